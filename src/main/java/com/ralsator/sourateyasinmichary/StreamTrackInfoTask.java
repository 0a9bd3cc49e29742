package com.ralsator.sourateyasinmichary;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's server status on a background thread and hands it to the callback on
 * the main thread.
 * <p>
 * The status comes from the SHOUTCAST-style page "7.html" next to the stream (for
 * http://host:port/live that is http://host:port/7.html), whose body is one line
 * "current,status,peak,max,unique,bitrate,song title", usually wrapped in &lt;html&gt;&lt;body&gt;.
 * The page has no server name, so the stream itself is then asked for its response headers:
 * icy-name gives the name, and icy-br the bitrate when the page shows none. A page that cannot be
 * fetched or does not parse gives StreamInfo.empty().
 */
public class StreamTrackInfoTask extends TrackInfoTask<String, StreamInfo> {

    public interface OnStatusReceivedCallback {
        void onStatusReceived(StreamInfo info);
    }

    private static final int TIMEOUT_MILLIS = 15000;
    private static final String STATUS_PAGE = "7.html";

    private final OnStatusReceivedCallback callback;

    public StreamTrackInfoTask(OnStatusReceivedCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        if ((params == null) || (params.length == 0) || (params[0] == null)) {
            return StreamInfo.empty();
        }
        try {
            URL streamUrl = new URL(params[0]);
            String page = readStatusPage(new URL(streamUrl, STATUS_PAGE));
            if ((page == null) || isCancelled()) {
                return StreamInfo.empty();
            }

            // Only the body counts (a head may hold other text); tags and entities go.
            String lower = page.toLowerCase();
            int bodyStart = lower.indexOf("<body");
            if (bodyStart >= 0) {
                int bodyEnd = lower.indexOf("</body", bodyStart);
                page = page.substring(page.indexOf('>', bodyStart) + 1,
                        (bodyEnd >= 0) ? bodyEnd : page.length());
            }
            String line = Html.fromHtml(page).toString().trim();
            String[] fields = line.split(",", 7);
            if (fields.length < 6) {
                return StreamInfo.empty();
            }
            int currentListeners = Integer.parseInt(fields[0].trim());
            int onlineStatus = Integer.parseInt(fields[1].trim());
            int peakListeners = Integer.parseInt(fields[2].trim());
            int maxListeners = Integer.parseInt(fields[3].trim());
            int uniqueListeners = Integer.parseInt(fields[4].trim());
            int bitrate = Integer.parseInt(fields[5].trim());
            String songTitle = (fields.length > 6) ? fields[6].trim() : "";

            String serverName = "";
            if (!isCancelled()) {
                HttpURLConnection connection = (HttpURLConnection) streamUrl.openConnection();
                try {
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    // Only the response headers are read; the audio body is left unread.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        String icyName = connection.getHeaderField("icy-name");
                        if (icyName != null) {
                            serverName = icyName.trim();
                        }
                        String icyBitrate = connection.getHeaderField("icy-br");
                        if ((bitrate == 0) && (icyBitrate != null)) {
                            try {
                                bitrate = Integer.parseInt(icyBitrate.split(",")[0].trim());
                            } catch (NumberFormatException e) {
                                bitrate = 0;
                            }
                        }
                    }
                } catch (IOException e) {
                    // the page was read, so the status stands without a name
                } finally {
                    connection.disconnect();
                }
            }

            return new StreamInfo(serverName, songTitle, onlineStatus, currentListeners,
                    peakListeners, maxListeners, uniqueListeners, bitrate);
        } catch (NumberFormatException e) {
            return StreamInfo.empty();
        } catch (IOException e) {
            return StreamInfo.empty();
        }
    }

    /**
     * Returns the page body, or null unless the server answers 200. SHOUTCAST servers give the
     * status page only to browsers, hence the browser User-Agent.
     */
    private static String readStatusPage(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            String charset = "UTF-8";
            String contentType = connection.getContentType();
            if (contentType != null) {
                for (String part : contentType.split(";")) {
                    part = part.trim();
                    if (part.toLowerCase().startsWith("charset=")) {
                        charset = part.substring("charset=".length()).replace("\"", "").trim();
                    }
                }
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toString(charset);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (callback != null) {
            callback.onStatusReceived(info);
        }
    }
}
