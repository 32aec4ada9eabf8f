/*
 * Feeds a RecyclerView the rows of a Playlist that can be swapped at any time through setPlaylist,
 * which redraws every row. Each row holder gets its tap and long-press handlers once, when it is
 * created. These handlers read the holder's adapter position when the event happens, so a holder
 * reused for another row reports the right track. A long press lets the screen add its entries
 * first, then adds this adapter's download and transport entries. Binding marks the current track
 * as activated and shows a play or pause icon unless playback is stopped.
 */
package com.lantavel.popularyoungthugbestsong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows: title, description, and on the current track an icon for
 * the playback state. A tap reports the row; a long press builds the row's context menu through
 * the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the three child views once, so binding does not search the row again.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * Layout inflated for every row; it must hold a TextView row_title, a TextView row_description
     * and an ImageView row_state, because RowHolder casts them.
     */
    private final int rowLayout;
    /**
     * Not final because setPlaylist replaces it; when null, the adapter shows no rows and getItem
     * returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row because the swap gives no per-item change information; without it the
        // list keeps showing the old playlist.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; passing parent
        // still lets the row's layout params come from it.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not captured here, because this holder is
                // reused for other rows.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                // The screen's entries are added first, so this adapter's entries follow them.
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
                addRowEntries(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    /**
     * The entries the screens handle in groups 11-19: saving a remote file for offline use (or
     * cancelling or deleting that copy), and the transport of the current row.
     */
    private void addRowEntries(ContextMenu menu, int position) {
        // A null playlist, or no item at this position, adds no entries.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) return;
        // Only cacheable items that are not live streams get download entries.
        if (item.isCacheable() && !item.type.isLiveStream()) {
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            // An item the cache does not know, or a missing cache, counts as NONE.
            CacheItem.CacheState cacheState = cache != null && cache.hasItem(item.uri) ? cache.getStatus(item.uri) : CacheItem.CacheState.NONE;
            // A finished copy offers delete (group 19), and a queued or running download offers
            // cancel (13). Otherwise the menu offers download-and-play (11) and download (12).
            // Each entry's item id is the row position, which the screen reads back to find the
            // track.
            if (cache != null && cache.isCached(item.uri)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        AudioService.PlaybackState state = playlist.playerState;
        // A row that is not the current track, or any row while stopped, only offers Play (14).
        if (!playlist.isCurrentIndex(position) || state == AudioService.PlaybackState.Stopped) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            return;
        }
        // The current track, while playing or paused, gets resume (15) or pause (16), then stop
        // (17) and rewind (18).
        if (state == AudioService.PlaybackState.Paused) menu.add(15, position, 0, R.string.audio_context_menu_resume);
        else menu.add(16, position, 0, R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Unlike getItem, this assumes a non-null playlist; with a null playlist getItemCount is
        // 0, so no row is bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        // Set on every bind, so a reused row that was the current track loses its activated state.
        holder.itemView.setActivated(current);
        // Paused shows the pause icon; any other state except Stopped shows the play icon.
        if (current && playlist.playerState != AudioService.PlaybackState.Stopped) {
            holder.state.setImageResource(playlist.playerState == AudioService.PlaybackState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift
            // between tracks.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }
}
