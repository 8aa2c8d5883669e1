/*
 * Reads tracks straight from the Playlist on every bind instead of copying them, and setPlaylist
 * swaps that source and redraws every row. Clicks and context menus report the adapter position,
 * not an AudioItem, so the screen has to look the track up itself, for example through getItem.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's list: one per track of the playlist, from the screen's row layout,
 * with the track's title and description. A tap and a long press (the context menu) go to the
 * screen through the two listeners.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * The layout resource for each row. It must contain TextViews with the ids audio_title and
     * audio_description.
     */
    private final int rowLayoutRes;
    /**
     * May be null, in which case getItemCount returns 0 and getItem returns null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener,
                            ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Every row is redrawn, because the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    // The track at the position, or null where there is none.
    public AudioItem getItem(int position)
    {
        // The index is checked against the playlist, so a stale position returns null instead of
        // reaching playlist.getItem. For example, a row at position 5 after a three-track playlist
        // replaced a longer one gives null.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);

        // A null item empties both TextViews instead of leaving text from the row's previous use.
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.audio_title);
            description = (TextView) row.findViewById(R.id.audio_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // getAdapterPosition can return RecyclerView.NO_POSITION, which is -1, while the list
            // is being updated, and the listener receives it unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
