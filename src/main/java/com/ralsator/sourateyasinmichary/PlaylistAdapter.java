/*
 * Adapts a Playlist to RecyclerView rows. setPlaylist and setCacheController swap state and call
 * notifyDataSetChanged, so every visible row is bound again. getItemCount and getItem treat a
 * missing playlist as empty. onCreateViewHolder attaches the tap and context-menu listeners once
 * per holder, while onBindViewHolder refills the same holder's views for each position it is
 * reused for.
 */
package com.ralsator.sourateyasinmichary;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and, with a cache controller, the cache status and the
 * stored play position of each track. The current track is shown in bold. A tap reports the row
 * position; a long press opens the row's context menu, which the menu listener fills. The chosen
 * MenuItem then reaches the activity's onContextItemSelected with the ids the listener gave it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    private Playlist playlist;
    private AudioCacheController cacheController;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener menuListener, Playlist playlist) {
        // With no cache controller, onBindViewHolder never builds a status line and every status
        // view stays hidden.
        this(context, clickListener, menuListener, playlist, null);
    }

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener menuListener, Playlist playlist,
                           AudioCacheController cacheController) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheController = cacheController;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist may differ in length and order, so all rows are invalidated rather than
        // specific ranges.
        notifyDataSetChanged();
    }

    public void setCacheController(AudioCacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null without a playlist or outside it.
     */
    public Object getItem(int position) {
        // Checking the index first means onBindViewHolder gets null instead of an exception and
        // shows an empty row.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.get(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the layout's params apply.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.playlist_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The position is read when the tap happens, not when the holder is created,
                    // because holders are rebound to other positions; it can be
                    // RecyclerView.NO_POSITION (-1) while the list is being relaid out.
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        // Setting the listener also makes the row long-clickable.
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (menuListener != null) {
                    menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);

        String title = item != null ? item.title : null;
        holder.titleView.setText(title);
        // Only the row whose position equals the current index is bold, e.g. current index 3 makes
        // row 3 bold and resets every other row to the normal typeface.
        boolean current = playlist != null && playlist.getCurrentIndex() == position;
        holder.titleView.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        String description = item != null ? item.description : null;
        // An empty description hides the view with GONE so it takes no space; the text is still
        // cleared because the holder may carry a previous row's text.
        if (description != null && description.length() > 0) {
            holder.descriptionView.setText(description);
            holder.descriptionView.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionView.setText(null);
            holder.descriptionView.setVisibility(View.GONE);
        }

        CharSequence statusText = null;
        if (cacheController != null && item != null && item.uri != null) {
            StringBuilder text = new StringBuilder();
            CacheItem.Status status = cacheController.getStatus(item.uri);
            // A null or NONE status adds no label, leaving the line to the progress alone.
            if (status != null && status != CacheItem.Status.NONE) {
                text.append(status.getLabel(context));
            }
            int progress = cacheController.getProgress(item.uri);
            // Only a positive stored position is shown; 0 means nothing stored.
            if (progress > 0) {
                // The separator goes in only when a label precedes it, e.g. label plus position
                // gives "label · time", position alone gives just the time.
                if (text.length() > 0) {
                    text.append(" \u00b7 ");
                }
                text.append(TextFormatter.formatMillis(progress));
            }
            // An empty builder leaves statusText null, so a row with NONE status and no progress
            // hides the status view.
            if (text.length() > 0) {
                statusText = text;
            }
        }
        if (statusText != null) {
            holder.statusView.setText(statusText);
            holder.statusView.setVisibility(View.VISIBLE);
        } else {
            // Cleared and hidden explicitly, since a reused holder may still show another track's
            // status.
            holder.statusView.setText(null);
            holder.statusView.setVisibility(View.GONE);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        final TextView statusView;

        ViewHolder(View itemView) {
            super(itemView);
            // The lookups run once per holder, so binding never searches the view tree.
            titleView = itemView.findViewById(R.id.title_text);
            descriptionView = itemView.findViewById(R.id.description_text);
            statusView = itemView.findViewById(R.id.status_text);
        }
    }
}
