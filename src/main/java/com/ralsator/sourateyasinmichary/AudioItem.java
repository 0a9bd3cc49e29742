package com.ralsator.sourateyasinmichary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One entry of a {@link Playlist}: an asset file, a remote file, a live stream or a podcast episode
 * read from a feed.
 */
public class AudioItem implements Parcelable {

    /**
     * How an entry of the *_track_types arrays is read. The array values are the lower-case names:
     * "asset" (a file under the playlist's audioFolder in the app's assets), "remote" (a file by
     * URL), "live" (a live stream URL) and "feed" (a podcast RSS feed URL that
     * {@link Playlist.PlaylistExpander} turns into its episodes; no item keeps this type).
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE, FEED;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * @param name A value of a *_track_types array, e.g. "asset"
         * @throws IllegalArgumentException for a value that names no type
         */
        public static TrackType fromName(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String author;
    public String narrator;
    /** Publication date as given by the source (RFC-822 in podcast feeds), read by DateParser. */
    public String pubDate;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public TrackType trackType = TrackType.REMOTE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        author = in.readString();
        narrator = in.readString();
        pubDate = in.readString();
        duration = in.readInt();
        trackType = TrackType.valueOf(in.readString());
    }

    /**
     * An item with no URI and an empty title, for comparisons where there is no current item.
     */
    public static AudioItem emptyItem() {
        return new AudioItem("", "", "", TrackType.REMOTE);
    }

    /**
     * Null-safe equality of content: two nulls are equal; otherwise both must have the same URI
     * and title.
     */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return sameString(a.uri, b.uri) && sameString(a.title, b.title);
    }

    private static boolean sameString(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    public boolean hasUri() {
        return uri != null && uri.length() > 0;
    }

    /**
     * True when the other item has the same URI. Null-safe; items without a URI match nothing.
     */
    public boolean matches(AudioItem other) {
        return other != null && hasUri() && uri.equals(other.uri);
    }

    /** A file or stream reached over HTTP(S). */
    public boolean isRemote() {
        return !isAsset() && hasUri()
                && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A file under the playlist's audioFolder in the app's assets. */
    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** A file on the device, given as a path or a file: URI. */
    public boolean isLocalFile() {
        return !isAsset() && hasUri() && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    /** A raw resource of the app, given as an android.resource: URI. */
    public boolean isRawResource() {
        return !isAsset() && hasUri() && uri.startsWith("android.resource:");
    }

    public boolean isLocal() {
        return isLocalFile() || isRawResource();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(author);
        dest.writeString(narrator);
        dest.writeString(pubDate);
        dest.writeInt(duration);
        dest.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
