package com.dalrinor.westlifemp3;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is an asset file name (no scheme, relative to the playlist's
 * folder) or a URL.
 */
public class AudioItem implements Parcelable {

    /** A finite file, or a live stream that has no end and no length. */
    public enum StreamType {
        FILE,
        STREAM;

        public boolean isLive() {
            return this == STREAM;
        }
    }

    /**
     * Shared by every caller of empty(). Its fields are public, so a change to one is seen by all.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.FILE);

    public String uri;
    public String title;
    public String description;
    /**
     * Blank rather than null for items built by the constructor; createFromParcel can still
     * restore null.
     */
    public String album = "";
    public String artist = "";
    public String track = "";
    public String year = "";
    public StreamType streamType;

    AudioItem(String uri, String title, String description, StreamType streamType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.streamType = streamType;
    }

    /** The shared item that stands for "no item". */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when the uri has no scheme, so the file is one of the app's assets. */
    public boolean isAsset() {
        return uri.length() > 0 && Uri.parse(uri).getScheme() == null;
    }

    /** True for an http or https uri, which can be streamed or downloaded. */
    public boolean isRemote() {
        String scheme = Uri.parse(uri).getScheme();
        // A uri with no scheme gives null here, and equalsIgnoreCase treats that as no match.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** True when the uri is a link worth sharing with the title. */
    public boolean hasLink() {
        return isRemote();
    }

    /** The same track: equal uri, title and stream type. */
    public boolean isSame(AudioItem other) {
        // Description, album, artist, track and year are ignored.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && streamType == other.streamType;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and an item are not.
        return a == null ? b == null : a.isSame(b);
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
        out.writeString(album);
        out.writeString(artist);
        out.writeString(track);
        out.writeString(year);
        // Written by name, so reading it back needs the same enum constant names.
        out.writeString(streamType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // In writeToParcel's order the stream type comes last; it then replaces FILE.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), StreamType.FILE);
            item.album = in.readString();
            item.artist = in.readString();
            item.track = in.readString();
            item.year = in.readString();
            item.streamType = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
