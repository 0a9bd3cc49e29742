package com.ralsator.sourateyasinmichary;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file or asset, as read by FileTrackInfoTask and AssetTrackInfoTask. The
 * instance returned by empty() stands for "no info" and is compared by identity.
 */
public class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo("", "", "", "", "", 0);

    public final String title;
    public final String album;
    public final String artist;
    public final String date;
    public final String comment;
    // kbps, 0 when unknown
    public final int bitrate;

    public TrackInfo(String title, String album, String artist, String date, String comment, int bitrate) {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.date = date;
        this.comment = comment;
        this.bitrate = bitrate;
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Reads the tags from a retriever whose data source is already set. Missing tags become "".
     * The year tag is preferred to the full date. MediaMetadataRetriever has no key for a comment
     * tag, so comment stays "".
     */
    static TrackInfo fromRetriever(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist == null) {
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (date == null) {
            date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        int bitrate = 0;
        String bitsPerSecond = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitsPerSecond != null) {
            try {
                bitrate = Integer.parseInt(bitsPerSecond.trim()) / 1000;
            } catch (NumberFormatException e) {
                bitrate = 0;
            }
        }
        return new TrackInfo(orEmpty(title), orEmpty(album), orEmpty(artist), orEmpty(date), "", bitrate);
    }

    private static String orEmpty(String value) {
        return (value != null) ? value : "";
    }
}
