/*
 * Binds a Playlist to RecyclerView rows: each row shows a track's title and description, and only
 * the current track's row shows the playlist's playerState name. The click and long-press
 * listeners are attached once per holder in onCreateViewHolder. They read the holder's adapter
 * position when the event fires, so they still match the right item after the row is rebound.
 * setPlaylist swaps the data and redraws every row; a null playlist gives zero rows.
 */
package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * PlaylistAdapter - shows the tracks of a Playlist as rows (title, description, and the player
 * state on the current track). A tap selects the track; a long-press opens the activity's context
 * menu for the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /** The three text views of a row. */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        public ViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener listener;
    private final ContextMenuListener contextMenuListener;
    /**
     * This layout resource is inflated for each row and must contain the row_title,
     * row_description and row_state views that ViewHolder looks up.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context ctx, OnTrackSelectedListener l, ContextMenuListener cml, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(ctx);
        this.listener = l;
        this.contextMenuListener = cml;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        // Redraws every row, because nothing compares the old playlist with the new one.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not captured at bind time; NO_POSITION means
                // the row no longer maps to an item, so the tap is dropped.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) listener.onTrackSelected(position);
            }
        });
        // The menu built here is the activity's context menu: the window hands its selections to
        // the activity's onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) contextMenuListener.onCreateTrackContextMenu(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Rows are bound only while getItemCount is nonzero, so playlist is non-null here and
        // position is within its size.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Clearing the text on the other rows matters because holders are recycled; otherwise a
        // row once bound as current would keep showing the old state.
        holder.state.setText(playlist.isCurrentIndex(position) ? playlist.playerState.name() : "");
    }
}
