/*
 * Shows a Playlist in a RecyclerView, one row per track with its title, and on the current track
 * an icon chosen from the playlist's playerState. Clicks and context-menu requests go to the two
 * listeners with the row's bound position. setPlaylist swaps the list and notifies the view so the
 * rows are rebound.
 */
package net.velrefen.mp3.naruto;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track: its title, and on the current track a mark for the player's state.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Assigning this field directly skips notifyDataSetChanged, unlike setPlaylist, so the rows
     * are not rebound until the adapter is notified.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;

    PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows as an empty list.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
        // Rows are reused, so the listeners read the row's position when they are called.
        holder.itemView.setOnClickListener(v -> itemClickListener.onItemClick(holder.position));
        holder.itemView.setOnCreateContextMenuListener((menu, v, info) -> contextMenuListener.onCreateItemContextMenu(menu, holder.position));
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Stored for the click and context-menu listeners set up in onCreateViewHolder.
        holder.position = position;
        AudioItem item = playlist.getItem(position);
        // Falls back to the uri when the title is null or empty.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        if (playlist.isCurrentIndex(position)) {
            holder.state.setImageResource(stateMark(playlist.playerState));
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned across
            // rows.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    private static int stateMark(AudioService.State state) {
        // Playing and Preparing both show the play icon, and every state other than Paused,
        // Stopped included, shows the stop icon.
        switch (state) {
            case Playing:
            case Preparing:
                return android.R.drawable.ic_media_play;
            case Paused:
                return android.R.drawable.ic_media_pause;
            default:
                return R.drawable.ic_stop_black_24dp;
        }
    }

    static final class RowHolder extends RecyclerView.ViewHolder {

        final ImageView state;
        final TextView title;
        int position;

        RowHolder(View itemView) {
            super(itemView);
            state = itemView.findViewById(R.id.row_state);
            title = itemView.findViewById(R.id.row_title);
        }
    }
}
