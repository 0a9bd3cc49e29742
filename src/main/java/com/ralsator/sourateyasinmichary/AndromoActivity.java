package com.ralsator.sourateyasinmichary;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens. It sets the subclass layout through the setContentView() hook, installs
 * the layout's R.id.toolbar as the support action bar and shows Up when a parent screen can be
 * reached. Once the subclass onCreate has finished, onToolbarSwatchReady is called with -1 for
 * both colours, since no header image gives a swatch colour here.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * No colour, passed to onToolbarSwatchReady for both the swatch and the title colour.
     */
    private static final int NO_COLOR = -1;

    private final ParentResolver parentResolver = new ParentResolver();

    /**
     * Sets the layout of the screen; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True when the subclass colours the window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names, without the package, of the screens that can be this screen's parent.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * True for a screen that shows one entry of a list; Up then returns to the list below it.
     */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called after onCreate with the toolbar colour and the colour for text on it; -1 means no
     * colour was found.
     */
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    }

    /**
     * Hook for loading an ad some time after the screen was built. The ad service is not part of
     * this app (see PlaybackRegistry), so nothing schedules it.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs after the subclass onCreate (and onStart), so the views it inflated exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        onToolbarSwatchReady(NO_COLOR, NO_COLOR);
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
        setTitle(resId);
    }

    /**
     * Finishes building the options menu the subclass inflated. Without preferences the
     * preferences item is removed.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        if (!showPreferences) {
            menu.removeItem(R.id.preferences);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navigateToParent();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A detail screen opened from its list just closes, which shows that list again. Otherwise the
     * parent given in the manifest, or else the first reachable one of getParentClassNamesArray,
     * is brought to the front and this screen closes.
     */
    private void navigateToParent() {
        if (isDetailActivity() && !isTaskRoot()) {
            finish();
            return;
        }

        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (upIntent == null) {
            String parentClassName = parentResolver.findParent(this);
            if (parentClassName != null) {
                upIntent = new Intent().setClassName(this, parentClassName);
            }
        }
        if (upIntent != null) {
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(upIntent);
        }
        finish();
    }

    /**
     * Tells whether the screen has a parent: the one given in the manifest, or else one of the
     * screens named by getParentClassNamesArray that exists in the manifest and is not the asking
     * screen itself.
     */
    public static class ParentResolver {

        /**
         * The style key names the look of the Up control; it does not change which parent is
         * found.
         */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * Full class name of the manifest parent, else of the first named parent declared in the
         * manifest, or null.
         */
        String findParent(Activity activity) {
            String manifestParent = NavUtils.getParentActivityName(activity);
            if (manifestParent != null || !(activity instanceof AndromoActivity)) {
                return manifestParent;
            }
            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            if (classNames == null) {
                return null;
            }

            PackageManager packageManager = activity.getPackageManager();
            String packagePrefix = activity.getPackageName() + ".";
            String ownClassName = activity.getClass().getName();

            for (String className : classNames) {
                if (className == null || className.length() == 0) {
                    continue;
                }
                String fullName = packagePrefix + className;
                if (fullName.equals(ownClassName)) {
                    continue;
                }
                try {
                    packageManager.getActivityInfo(new ComponentName(activity.getPackageName(), fullName), 0);
                    return fullName;
                } catch (PackageManager.NameNotFoundException e) {
                    // not in the manifest; try the next name
                }
            }
            return null;
        }
    }
}
