/*
 * Binds rows to a Playlist the adapter holds by reference, reading its current index and state at
 * bind time. Taps and long presses are forwarded to the two listeners as adapter positions.
 * Changes to that playlist show only after the owner calls setPlaylist or another notify method.
 */
package com.ralratra.orgen;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks with their descriptions; the current track is bold, and marked while
 * it plays or is paused. A tap plays a row and a long press opens its context menu.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {

    interface ItemClickListener {
        void onItemPlay(int position);
    }

    interface ItemMenuListener {
        void buildItemContextMenu(ContextMenu menu, int itemId);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemMenuListener menuListener;
    /**
     * May be null, in which case the list is empty.
     */
    Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the new playlist may differ in size and order.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        // RecyclerView binds only positions below getItemCount, so the item is in range.
        AudioItem item = playlist.getItem(position);
        // A current index of -1 matches no row, so no row is bold.
        boolean current = position == playlist.getCurrentIndex();
        String mark = "";
        // The current row gets a right-pointing triangle while Playing and a double bar while
        // Paused; when Stopped it has no mark but stays bold.
        if (current && playlist.state == AudioService.PlaybackState.Playing) {
            mark = "\u25B6 ";
        } else if (current && playlist.state == AudioService.PlaybackState.Paused) {
            mark = "\u2016 ";
        }
        row.title.setText(mark + item.title);
        row.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        row.description.setText(item.description);
    }

    class Row extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        Row(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION, -1, while the row's position is
            // pending in a layout, and that value is passed on as it is.
            clickListener.onItemPlay(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The row's position is passed as the menu's item id.
            menuListener.buildItemContextMenu(menu, getAdapterPosition());
        }
    }
}
