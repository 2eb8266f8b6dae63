package com.dalrinor.westlifemp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of a playlist in the screen's row layout: title, description and, on the
 * current row, the player state. A tap plays the row; a long press opens its context menu with
 * the screen's items followed by the download cache and player items that apply to the row.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    // the cache file the screens make current in AudioCacheService
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * A null playlist is allowed and leaves the list empty. Every row is rebound, because the old
     * rows cannot be matched to the new tracks.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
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
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // An empty or null description hides its line, so the title fills the row alone.
        holder.description.setVisibility(item.description != null && item.description.length() > 0
                ? View.VISIBLE : View.GONE);

        AudioService.State state = getState(position);
        // Preparing shows the play icon too, so a tapped row is marked before its track actually
        // starts.
        if (state == AudioService.State.Playing || state == AudioService.State.Preparing) {
            holder.state.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else if (state == AudioService.State.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
    }

    // the player state of the current row; every other row counts as stopped
    private AudioService.State getState(int position) {
        return playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.State.Stopped;
    }

    /**
     * Adds the cache and player groups that apply to the row; the item id is the row's position
     * and the group says what the screen's onContextItemSelected does with it.
     */
    private void addRowItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        boolean live = item.streamType.isLive();
        boolean remote = item.isRemote();
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE_NAME);
        // With no current cache the row counts as having no file, no running download and no
        // progress. The delete, cancel and reset items then stay out, but the download items can
        // still appear.
        CacheItem record = cache != null ? cache.getCacheItem(item.uri) : CacheItem.empty();
        boolean hasFile = record.hasFile;
        boolean downloading = record.status == CacheItem.Status.QUEUED || record.status == CacheItem.Status.DOWNLOADING;
        AudioService.State state = getState(position);

        // Downloading is offered only for a remote, non-live track with no copy and no download
        // under way, and only while caching is enabled.
        if (remote && !live && !hasFile && !downloading && AudioCachePreferences.isCacheEnabled()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // A Paused row gets play or stream plus stop. A Preparing row gets only stop, and a
        // Playing row gets pause and stop.
        if (state != AudioService.State.Playing && state != AudioService.State.Preparing) {
            // a remote track without a downloaded copy is streamed
            if (remote && !hasFile) {
                menu.add(15, position, 0, R.string.audio_context_menu_stream);
            } else {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
        }
        if (state == AudioService.State.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (state != AudioService.State.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Live streams keep no resume position, so there is nothing for them to reset.
        if (!live && record.progress > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
        }
        if (hasFile) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * The menu is built by the row view itself, so the items reach the activity's
     * onContextItemSelected.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (ImageView) itemView.findViewById(R.id.row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // A row that is being removed, or is not laid out yet, has no position, and no menu is
            // built for it.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The screen's items go in first, so they come before the row's own items.
            menuListener.onItemContextMenu(menu, position);
            addRowItems(menu, position);
        }
    }
}
