package com.ralsator.sourateyasinmichary;

/**
 * Status of a live stream's server: the values of its SHOUTCAST-style status page (7.html) plus
 * the server name from the stream's icy-name header. The instance returned by empty() stands for
 * "no status" and is compared by identity.
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo("", "", 0, 0, 0, 0, 0, 0);

    private final String serverName;
    private final String songTitle;
    // 1 while the server has a source, 0 otherwise
    public final int onlineStatus;
    public final int currentListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    // kbps
    public final int bitrate;

    public StreamInfo(String serverName, String songTitle, int onlineStatus, int currentListeners,
                      int peakListeners, int maxListeners, int uniqueListeners, int bitrate) {
        this.serverName = (serverName != null) ? serverName : "";
        this.songTitle = (songTitle != null) ? songTitle : "";
        this.onlineStatus = onlineStatus;
        this.currentListeners = currentListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The stream's name (icy-name header); never null. */
    public String getServerName() {
        return serverName;
    }

    /** The song now playing (last field of the status page); never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
