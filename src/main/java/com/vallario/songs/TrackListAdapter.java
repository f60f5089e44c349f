/*
 * Adapts a Playlist to a RecyclerView: the row count and content come from the playlist, each row
 * shows a track's title and description, and the current track's row is marked activated. Taps and
 * context menu requests on a row go to the two listeners with the row's adapter position as the
 * track index. A null playlist shows no rows, and setPlaylist redraws every row.
 */
package com.vallario.songs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a playlist's tracks: a tap plays one, a long press opens its context menu. */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onItemClick(int track);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int track);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * May be null, which the adapter treats as an empty list.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is refreshed, since nothing tells which tracks changed.
        notifyDataSetChanged();
    }

    public Object getItem(int track) {
        return playlist != null ? playlist.itemAt(track) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // RecyclerView only binds positions below getItemCount, so the playlist is non-null here.
        AudioItem item = playlist.itemAt(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set on every bind because holders are reused, so a recycled row never keeps the mark of
        // the track it showed before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_row_title);
            description = view.findViewById(R.id.track_row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be -1 (RecyclerView.NO_POSITION) while an update is pending;
            // the value reaches the listener as it is.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // The menu is filled by the listener for the track under the long press.
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
