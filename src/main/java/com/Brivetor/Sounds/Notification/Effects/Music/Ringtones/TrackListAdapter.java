/*
 * Adapts a Playlist, which setPlaylist can swap or set to null, to RecyclerView rows. Each holder
 * gets its tap and context-menu listeners once, when it is created, and they look up the holder's
 * adapter position only when the event fires. onBindViewHolder styles a row from the playlist's
 * current index, and the two listener interfaces decide what a selection or a menu does.
 */
package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one track a row, the current track in bold on a tinted row. A tap selects a
 * track and a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface TrackSelectListener {
        void onTrackSelected(int position);
    }

    public interface TrackContextListener {
        void onCreateTrackContextMenu(ContextMenu contextMenu, int position);
    }

    /**
     * Keeps the row's two text views so binding does not search the layout again.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_name);
            description = itemView.findViewById(R.id.track_description);
        }
    }

    private final Context context;
    private final TrackSelectListener selectListener;
    private final TrackContextListener contextListener;
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackSelectListener selectListener,
                            TrackContextListener contextListener, Playlist playlist) {
        this.context = context;
        this.selectListener = selectListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because the new playlist can differ in length, items and current
        // index.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows. onBindViewHolder is then never called, so it can use the
        // playlist without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(
                LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so it stays right after rows move. While the
                // adapter is updating it can be RecyclerView.NO_POSITION (-1), and that value is
                // passed on as is.
                selectListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // Non-current rows are reset to NORMAL and transparent below because a recycled holder
        // keeps the style of the row it showed last.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // 0x33 is the alpha byte of a translucent blue. 0 is fully transparent.
        holder.itemView.setBackgroundColor(current ? 0x331565C0 : 0);
    }
}
