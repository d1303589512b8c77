package com.norneNix.almunchedhamoodalkhder;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode (track) of a playlist. Screens pass it in intents and bundles, hence Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of a track, as named in the PodcastNNNNN_track_types arrays. A FEED track is expanded
     * into the episodes of its RSS feed, which are REMOTE_FILE items.
     */
    public enum TrackType {
        ASSET,
        LOCAL_FILE,
        REMOTE_FILE,
        LIVE_STREAM,
        FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /** Asset path, file path or URL of the audio. */
    public String uri;
    public String title;
    public String description;
    /** Publication date as the feed gives it (RFC 822); DateParser reads it. */
    public String date;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public String author;
    public String artist;
    public String album;
    public String year;
    public TrackType type = TrackType.REMOTE_FILE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that is the same as no other item. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLocal() {
        return type == TrackType.LOCAL_FILE;
    }

    /** A remote file, which can be downloaded to the cache. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE;
    }

    /** A live stream can only be streamed, never downloaded whole. */
    public boolean isStreamingOnly() {
        return type == TrackType.LIVE_STREAM;
    }

    /** Same track: same uri. */
    public boolean isSameItem(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameItem(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(author);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.author = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
