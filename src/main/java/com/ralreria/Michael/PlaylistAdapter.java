/*
 * Shows a playlist as RecyclerView rows, each with a title and a status. On the current row the
 * status comes from the playlist's player state; otherwise it comes from the download state that
 * cacheRequest reports for the track's uri. Taps and long presses are passed to the two listeners
 * with the row's adapter position, and setPlaylist rebinds every row.
 */
package com.ralreria.Michael;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: the title, and on the current track whether it plays, else the track's
 * download state as the screen's cache tells it. A tap selects the track, a long press opens its
 * context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    interface PlaylistItemListener {
        void onTrackSelected(int position);
    }

    interface PlaylistContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final PlaylistItemListener itemListener;
    private final PlaylistContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    /** The cache the rows read their download state from; null shows none. */
    CacheRequest cacheRequest;

    PlaylistAdapter(Context context, PlaylistItemListener itemListener, PlaylistContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when no playlist is set or the position is out of range.
     */
    Object getItem(int position) {
        return playlist != null ? playlist.getTrack(position) : null;
    }

    @Override
    public int getItemCount() {
        // No playlist means zero rows, so onBindViewHolder is never asked for a row of a null
        // playlist.
        return playlist != null ? playlist.getTrackCount() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getTrack(position);
        // A track with a null or empty title shows its uri instead.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        String state = "";
        // Playing and Preparing both read as playing and Paused as paused. Any other player state
        // leaves the text empty, so the cache state can show through.
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playerState) {
                case Playing:
                case Preparing:
                    state = context.getString(R.string.status_playing);
                    break;
                case Paused:
                    state = context.getString(R.string.status_paused);
                    break;
                default:
                    break;
            }
        }
        // Only rows without player text consult the cache, so a playing or paused current track
        // never shows its download state.
        if (state.length() == 0 && cacheRequest != null) {
            state = getCacheText(cacheRequest.getCacheItem(item.uri));
        }
        holder.status.setText(state);
        // Only the current row is marked activated, and each rebind clears the mark from rows that
        // lost it.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    private String getCacheText(CacheItem cacheItem) {
        // Pinned wins over any status; a status other than queued, downloading or error shows
        // nothing.
        if (cacheItem.pinned) {
            return context.getString(R.string.status_downloaded);
        }
        switch (cacheItem.status) {
            case QUEUED:
                return context.getString(R.string.status_queued);
            case DOWNLOADING:
                return context.getString(R.string.status_downloading);
            case ERROR:
                return context.getString(R.string.status_download_failed);
            default:
                return "";
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time and can be NO_POSITION (-1) while the adapter is
            // being updated.
            itemListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
