/*
 * Shows the rows of a Playlist that a screen hands in, with an AudioCacheApi that may be null.
 * Either setter swaps its reference and redraws every row. Each bind looks the row up through
 * getItem, sets the title and its weight, then builds the detail line in getDetail. ViewHolder
 * forwards a tap or a long press to the screen's two interfaces, with the row's adapter position.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The episode rows of a list screen. A row shows the episode's title and a detail line: its cache
 * status (and saved position) when the audio cache knows the episode, otherwise its date and
 * duration. The current episode's title is bold. A tap goes to the screen's onItemClick, a long
 * press lets the screen build the row's context menu.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuCreator contextMenuCreator;
    private final int layoutId;
    /**
     * May be null, which gives a list of zero rows.
     */
    private Playlist playlist;
    private AudioCacheApi audioCacheApi;

    public EpisodeAdapter(Context context, ItemClickListener itemClickListener, ContextMenuCreator contextMenuCreator,
                          Playlist playlist, AudioCacheApi audioCacheApi, int layoutId) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuCreator = contextMenuCreator;
        this.playlist = playlist;
        this.audioCacheApi = audioCacheApi;
        this.layoutId = layoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** null while the cache service is not bound: the rows then show dates and durations. */
    public void setAudioCacheApi(AudioCacheApi audioCacheApi) {
        this.audioCacheApi = audioCacheApi;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Yields null when there is no playlist or isValidIndex rejects the position, so callers
        // can pass any index.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null)
            return;
        holder.titleText.setText(item.title);
        // The typeface is set on every bind because rows are reused, so a row bound to the current
        // episode would otherwise stay bold when rebound to another.
        holder.titleText.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.detailText.setText(getDetail(item));
    }

    private String getDetail(AudioItem item) {
        // A missing cache API counts as NONE, so the branch below only runs with a bound API.
        CacheItem.CacheStatus status = audioCacheApi != null ? audioCacheApi.getStatus(item.uri) : CacheItem.CacheStatus.NONE;
        if (status != CacheItem.CacheStatus.NONE) {
            int progress = audioCacheApi.getProgress(item.uri);
            String label = status.getLabel(context);
            // With no saved position only the label shows; with one the label and formatTime of
            // the position go into episode_row_status_at.
            return progress > 0 ? context.getString(R.string.episode_row_status_at, label, FormatUtils.formatTime(progress)) : label;
        }
        String date = "";
        // A date that none of the RFC 822 forms matches leaves the date empty.
        Date parsed = DateParser.parse(item.date);
        if (parsed != null)
            date = DateUtils.formatDateTime(context, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        // With no known duration the line is the date alone, or empty when the date did not parse
        // either.
        if (item.duration <= 0)
            return date;
        String duration = FormatUtils.formatDuration(item.duration);
        // With both parts the line is episode_row_date_duration filled with the date and
        // formatDuration of the duration; without a date it is the duration alone.
        return date.length() > 0 ? context.getString(R.string.episode_row_date_duration, date, duration) : duration;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleText;
        final TextView detailText;

        ViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.title_text);
            detailText = (TextView) itemView.findViewById(R.id.detail_text);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passes getAdapterPosition as it stands, which RecyclerView gives as NO_POSITION (-1)
            // while the row has no position.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuCreator.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
