/*
 * RelativeLayout that draws the insetForeground drawable over the system window inset bands,
 * matching the frame and linear variants. fitSystemWindows keeps the insets and turns drawing on,
 * and draw then paints the top, bottom, left and right bands above the children.
 */
package com.ralsator.sourateyasinmichary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Drawable scrimDrawable;

    private Rect insets;
    /**
     * Reused for each band, so draw creates no new rectangles.
     */
    private Rect scrimBounds = new Rect();

    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Uses the ScrimInsetsFrameLayout styleable.
        final TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if (typedArray == null) {
            return;
        }

        scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        typedArray.recycle();

        // No drawing happens until fitSystemWindows provides insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing the children first leaves the scrim on top.
        super.draw(canvas);

        int width = getWidth(), height = getHeight();

        if (insets != null && scrimDrawable != null) {
            final int saveCount = canvas.save();
            // The scroll offset is undone so the bands stay at the view's visible edges.
            canvas.translate(getScrollX(), getScrollY());

            // Example: width 1440, height 2560 and insets top 84, bottom 168, left 0, right 0 give
            // the bands (0,0,1440,84) and (0,2392,1440,2560); both side bands are empty, spanning
            // y from 84 to 2392.
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Side bands lie between the top and bottom bands, so the corners get one coat only.
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied, so the stored insets do not share the caller's Rect.
        this.insets = new Rect(insets);
        // Only draw when there is a scrim drawable.
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);

        // Returning true consumes the insets, so they are not passed on to children.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrimDrawable != null) {
            // Lets the drawable invalidate and animate through this view; the callback is cleared
            // on detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}
