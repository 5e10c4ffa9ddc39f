package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each in the row layout the screen passes in (a layout with
 * the views {@code R.id.row_title} and {@code R.id.row_description}). The current track's row is
 * marked as activated. Clicks and context menus of a row go to the screen with the row's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Told the index of the row that was clicked (-1 when no row applies any more). */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of the row at this index. */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Created once, so every row uses the context's theme and the one row layout.
     */
    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null; the adapter then shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final ItemClickListener itemClickListener,
                           final ContextMenuListener contextMenuListener, final Playlist playlist,
                           final int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** The AudioItem at this index, or null. */
    public Object getItem(final int position) {
        // Gives null when there is no playlist, without asking the playlist.
        return (null == this.playlist) ? null : this.playlist.getItem(position);
    }

    /**
     * Replaces the playlist and redraws every row; null empties the list.
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (null == this.playlist) ? 0 : this.playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Not attached here: the RecyclerView adds the row itself, and passing the parent keeps
        // the row layout's own size attributes.
        return new RowHolder(this.inflater.inflate(this.rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        // Only called for indexes below getItemCount, so the playlist is not null here.
        final AudioItem item = this.playlist.getItem(position);
        // A track without a title shows where it is instead.
        holder.title.setText((null == item.title || item.title.isEmpty()) ? item.uri : item.title);
        holder.description.setText(item.description);
        // Hidden rather than left blank, so a row without a description takes no space for it.
        holder.description.setVisibility((null == item.description || item.description.isEmpty())
                ? View.GONE : View.VISIBLE);
        // Set on every bind, because holders are reused and a row would otherwise keep the mark of
        // the track it showed before.
        holder.itemView.setActivated(this.playlist.isCurrentIndex(position));
    }

    /** One row's views; it reports its clicks and context menus by the row's current index. */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(final View row) {
            super(row);
            this.title = (TextView) row.findViewById(R.id.row_title);
            this.description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            if (null != PlaylistAdapter.this.itemClickListener) {
                // The row's current index, which is -1 once its data was removed or changed and
                // not yet laid out again.
                PlaylistAdapter.this.itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view,
                                        final ContextMenu.ContextMenuInfo menuInfo) {
            if (null != PlaylistAdapter.this.contextMenuListener) {
                // The same index rule as for clicks: -1 when the row no longer has a place.
                PlaylistAdapter.this.contextMenuListener.onCreateItemContextMenu(menu,
                        getAdapterPosition());
            }
        }
    }
}
