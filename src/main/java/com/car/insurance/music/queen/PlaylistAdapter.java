/*
 * Binds each position of the current playlist to a row holder inflated from the screen's layout,
 * and looks up each track's download state in a shared cache map named by a fixed file. A tap
 * passes the adapter position to the click listener. A long press lets the screen's listener fill
 * the context menu first, then appends download actions chosen from the cache item's pinned flag
 * and state. setPlaylist swaps the data and redraws every row, and a null playlist shows no rows.
 */
package com.car.insurance.music.queen;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the screen's row layout: the title, the description, the track's
 * download state and, on the current track, whether it plays or is paused. A tap plays the row; a
 * long press opens its context menu, where the screen's items are followed by the download items
 * that the track's state allows (the screens handle them by these group ids).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    /** the cache index that every screen makes current */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Used as menu group ids, with the row position as the item id, so a screen's handler learns
     * both the action and the track from the MenuItem.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_START_OVER = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in size and order.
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
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // An empty or null description removes its view from the layout, so the row shrinks to the
        // title.
        holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
        // A string id of 0 means no label, and the state view is then removed rather than left
        // blank.
        int stateText = stateText(cacheItem(item).state);
        holder.cacheState.setText(stateText == 0 ? "" : context.getString(stateText));
        holder.cacheState.setVisibility(stateText == 0 ? View.GONE : View.VISIBLE);
        // Only the current row shows the icon, and only while the player is not Stopped. Other
        // rows use INVISIBLE, so the icon keeps its space and the rows stay aligned.
        if (playlist.isCurrent(position) && playlist.playerState != AudioService.PlayerState.Stopped) {
            holder.playState.setImageResource(playlist.playerState == AudioService.PlayerState.Paused
                    ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
            holder.playState.setVisibility(View.VISIBLE);
        } else {
            holder.playState.setVisibility(View.INVISIBLE);
        }
    }

    private static CacheItem cacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getMap(CACHE_FILE);
        // Looks the map up by file name on every call and falls back to CacheItem.empty() when
        // there is none.
        return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    private static int stateText(CacheItem.CacheState state) {
        // DOWNLOADED and READY share a label; every other state returns 0, meaning no label.
        switch (state) {
            case QUEUED:
                return R.string.cache_state_queued;
            case DOWNLOADING:
                return R.string.cache_state_downloading;
            case DOWNLOADED:
            case READY:
                return R.string.cache_state_downloaded;
            case ERROR:
                return R.string.cache_state_error;
            default:
                return 0;
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView playState;
        final TextView cacheState;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            playState = (ImageView) row.findViewById(R.id.play_state);
            cacheState = (TextView) row.findViewById(R.id.cache_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be NO_POSITION (-1) during layout changes, and the listener
            // receives that value as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's own items go in first, so the download items always follow them.
            menuListener.populateContextMenu(menu, position);
            AudioItem item = getItem(position);
            // Live streams and tracks that cannot be downloaded get no download items, and a null
            // item covers a stale position.
            if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                return;
            }
            CacheItem cached = cacheItem(item);
            // A pinned track offers start over and delete, a queued or downloading one only
            // cancel, and any other state both download choices.
            if (cached.pinned) {
                menu.add(MENU_START_OVER, position, 0, R.string.audio_context_menu_start_over);
                menu.add(MENU_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
            } else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
        }
    }
}
