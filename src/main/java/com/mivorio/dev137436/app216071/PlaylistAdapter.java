/*
 * Binds a playlist that may be null to rows inflated from a caller-chosen layout, showing zero
 * rows while no playlist is set. setPlaylist swaps the playlist and redraws every row. Each view
 * holder registers itself for taps and context-menu creation on its row, and forwards them to the
 * two listeners with the row's current adapter position.
 */
package com.mivorio.dev137436.app216071;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a station's playlist in its RecyclerView: one row per track with its title and
 * description, the current track activated. A tap on a row and a long press (the row's context
 * menu) are handed to the station with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener
    {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** The track at position, or null. */
    public AudioItem getItem(int position)
    {
        // With no playlist set there is no track, which matches getItemCount reporting zero.
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // The adapter cannot tell which rows changed, so every row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        // Binding only happens for positions below getItemCount, so the playlist is non-null here.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // A row layout may leave out the description view, in which case findViewById gave null.
        if (holder.description != null)
        {
            holder.description.setText(item.description);
        }
        // The activated state is set on every bind, so a recycled row does not keep the highlight
        // of the track it showed before.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        TrackViewHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The position is NO_POSITION while the row is being removed or a data change awaits
            // layout; the tap is then dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION)
            {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            // As with taps, the menu is left unfilled when the row has no valid position.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION)
            {
                contextMenuListener.onItemContextMenu(menu, position);
            }
        }
    }
}
