package com.mivorio.dev230101.app214462;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's clips by title, the current one selected. A tap on a row goes to the
 * OnItemClickListener; a long press opens the row's context menu through the
 * ItemContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the row's adapter position at tap time, which can be RecyclerView.NO_POSITION (-1)
     * for a row that is being removed.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int itemIndex);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * May be null. Then the list shows no rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, ItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, so the selected row also follows the new playlist.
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
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    /**
     * Only called for positions below getItemCount, so playlist is not null here.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.titleView.setText(getItem(position).title);
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
    }

    /**
     * Inner class so it can reach the adapter's listeners. Each holder is its own click and menu
     * listener, and reads its position when the event fires, not at bind time, so rows that have
     * moved still report the right index.
     */
    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.item_title);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
