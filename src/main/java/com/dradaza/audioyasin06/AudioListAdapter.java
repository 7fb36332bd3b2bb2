/*
 * Binds a playlist's tracks to RecyclerView rows in the layout resource the screen gives, and
 * passes taps and long presses back to the screen by adapter position. The playlist can be swapped
 * or null; a null playlist shows an empty list. Each row's activated flag and state icon are read
 * at bind time from the playlist's current index and its playbackState field, which the service
 * writes. Rows therefore change only when the screen makes the adapter rebind them.
 */
package com.dradaza.audioyasin06;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of the playlist, in the layout the screen passes: title and description, the
 * current track marked with its play or pause state. A tap selects the track; a long press opens
 * the row's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            state = (ImageView) row.findViewById(R.id.state);
        }
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout inflated for every row. It must contain views with ids title, description and state,
     * or the holder's finds return null.
     */
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, TrackClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // This rebinds every row, because the new playlist may differ in size and in its current
        // track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Returns null when there is no playlist.
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated against the parent for its layout params but not attached, because
        // RecyclerView attaches it itself.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, not captured here, because a holder is reused
                // for other rows. During a layout change it can be RecyclerView.NO_POSITION, which
                // is -1.
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The long-pressed row's position goes to the screen, which fills the menu for
                // that track.
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // This assumes a playlist is set. With none, getItemCount returns 0, so no bind takes
        // place.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        AudioService.PlaybackState state = playlist.playbackState;
        // The icon shows only on the current row while Playing or Paused, so Preparing and Stopped
        // hide it. INVISIBLE keeps the icon's space, so the text does not shift when the state
        // changes.
        if (current && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused)) {
            holder.state.setImageResource(state == AudioService.PlaybackState.Playing
                    ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.INVISIBLE);
        }
    }
}
