/*
 * Runs download requests one after another on the IntentService worker thread. Cancel requests
 * skip that queue: onStartCommand records them on the main thread in a concurrent map, and
 * onHandleIntent checks the map before connecting, after each read and after the last read. Bytes
 * go from the connection into the part file, which replaces the target only after a full,
 * uncancelled read. Each outcome leaves through sendResult, which tags the broadcast with the
 * request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME so receivers can match it to their request.
 */
package com.ralsator.sourateyasinmichary;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on a worker thread, and reports through
 * the local broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR. The file is
 * written next to TO_PATH with ".part" added and renamed when complete.
 * The CANCEL action is seen as soon as it arrives: it cancels the running download of its URL
 * and any queued one requested before it (by TIMESTAMP).
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.ralsator.sourateyasinmichary.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions are this prefix plus a name such as "PROGRESS", so receivers must register
     * for the full string.
     */
    private static final String BROADCAST = "com.ralsator.sourateyasinmichary.FileDownloader.broadcast.";
    private static final String EXTRA = "com.ralsator.sourateyasinmichary.extra.";

    private static final int BUFFER_SIZE = 8192;
    /**
     * At most one PROGRESS broadcast goes out per 250 ms of elapsed time, which keeps a fast
     * download from flooding receivers.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    // URL -> TIMESTAMP of the latest cancel request for it
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here, on the main thread, because the worker is busy with the running download.
        // The intent is still queued so that the service stops itself in order.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            if (url != null) {
                // A cancel without TIMESTAMP counts from now, so it covers any download of this
                // URL requested before it. A later cancel for the same URL replaces the stored
                // time.
                cancelRequests.put(url, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents carry no download work; they were already recorded in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP gets 0, so any cancel ever recorded for this URL also
        // cancels it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);

        if (url == null || url.length() == 0 || toPath == null || toPath.length() == 0) {
            sendError(intent, getString(R.string.download_error_invalid_request));
            return;
        }
        // Checked before any network work, so a request cancelled while queued never connects.
        if (isCancelled(url, timestamp)) {
            sendCancelled(intent);
            return;
        }
        File target = new File(toPath);
        boolean overwrite = intent.getBooleanExtra(EXTRA + "OVERWRITE", false);
        // OVERWRITE defaults to false, so an existing target ends the request with an error before
        // any connection is made.
        if (target.exists() && !overwrite) {
            sendError(intent, getString(R.string.download_error_file_exists, toPath));
            return;
        }

        sendResult(intent, "DOWNLOADING", null);

        File partFile = new File(toPath + ".part");
        URLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = new URL(url).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.connect();

            // Only HTTP connections have a status code; other URL schemes go straight on to the
            // content checks.
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                // Any code other than 200, such as 206 or 304, ends the request as an error.
                if (code != HttpURLConnection.HTTP_OK) {
                    String message = http.getResponseMessage();
                    sendError(intent, getString(R.string.download_error_http, code, message != null ? message : ""));
                    return;
                }
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Parameters are stripped before the comparison: "audio/mpeg; charset=x" is
                // compared as "audio/mpeg", ignoring case. A missing content type or a missing
                // list skips the check.
                int semicolon = mimeType.indexOf(';');
                if (semicolon >= 0) {
                    mimeType = mimeType.substring(0, semicolon);
                }
                mimeType = mimeType.trim();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null) {
                    for (String type : unacceptable) {
                        if (type != null && type.equalsIgnoreCase(mimeType)) {
                            sendError(intent, getString(R.string.download_error_mime_type, mimeType));
                            return;
                        }
                    }
                }
            }
            long totalBytes = 0;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    // A missing or unreadable Content-Length leaves the total at 0. Each PROGRESS
                    // broadcast then carries TOTAL_BYTES 0.
                    totalBytes = Long.parseLong(length.trim());
                } catch (NumberFormatException e) {
                    totalBytes = 0;
                }
            }

            File parent = partFile.getParentFile();
            if (parent != null) {
                // The mkdirs result is not checked. If the folder cannot be made, the
                // FileOutputStream below throws, and the catch block reports the error.
                parent.mkdirs();
            }
            in = connection.getInputStream();
            out = new FileOutputStream(partFile);
            byte[] buffer = new byte[BUFFER_SIZE];
            long progressBytes = 0;
            // Starting from 0 makes the first chunk send a PROGRESS broadcast at once, because
            // elapsed realtime is far past 250 ms.
            long lastProgressTime = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked once per read of at most 8192 bytes, so a cancel takes effect after the
                // current read returns.
                if (isCancelled(url, timestamp)) {
                    out.close();
                    // Nulling out keeps the finally block from closing the stream a second time.
                    out = null;
                    partFile.delete();
                    sendCancelled(intent);
                    return;
                }
                out.write(buffer, 0, count);
                progressBytes += count;
                long now = SystemClock.elapsedRealtime();
                if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgressTime = now;
                    sendProgress(intent, progressBytes, totalBytes);
                }
            }
            out.close();
            // Once the stream is closed and nulled, the finally block leaves the finished part
            // file in place for the rename.
            out = null;
            // A cancel that arrives during the last read is still honoured here, before the target
            // is touched.
            if (isCancelled(url, timestamp)) {
                partFile.delete();
                sendCancelled(intent);
                return;
            }
            // The final count always goes out, so the bar reaches its end before DOWNLOADED.
            sendProgress(intent, progressBytes, totalBytes);
            if (target.exists() && overwrite) {
                // The old file is removed first, so the rename never has to replace an existing
                // file.
                target.delete();
            }
            if (!partFile.renameTo(target)) {
                partFile.delete();
                sendError(intent, getString(R.string.download_error_save, toPath));
                return;
            }
            // Every start extra is echoed, so the receivers get AUTOPLAY and AUTOPLAY_INTENT.
            Intent downloaded = new Intent(BROADCAST + "DOWNLOADED");
            downloaded.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent.getExtras() != null) {
                downloaded.putExtras(intent.getExtras());
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
        } catch (IOException e) {
            // This covers failures in connecting, reading and writing. When the exception has no
            // message, its class name is sent, for example "SocketTimeoutException".
            partFile.delete();
            String message = e.getMessage();
            sendError(intent, message != null && message.length() > 0 ? message : e.getClass().getSimpleName());
        } finally {
            // out is still set only when writing stopped by an exception, so the incomplete part
            // file is removed here too.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
                partFile.delete();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            // Disconnecting here covers every exit, including the early returns after an HTTP or
            // MIME type error.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelRequests.get(url);
        // A cancel covers requests made at or before its time. With a cancel at 1000, a request
        // stamped 1000 is cancelled, but one stamped 1500 runs.
        return cancelTime != null && cancelTime.longValue() >= timestamp;
    }

    private void sendProgress(Intent request, long progressBytes, long totalBytes) {
        // This Intent serves only as a container for extras; its action is never set or read.
        Intent extras = new Intent();
        extras.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
        extras.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
        sendResult(request, "PROGRESS", extras);
    }

    private void sendCancelled(Intent request) {
        sendResult(request, "CANCELLED", null);
    }

    private void sendError(Intent request, String message) {
        Intent extras = new Intent();
        // Receivers read the failure text from ERROR_MESSAGE.
        extras.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendResult(request, "ERROR", extras);
    }

    /**
     * Sends FileDownloader.broadcast.<name> with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME of the
     * request plus the given extras.
     */
    private void sendResult(Intent request, String name, Intent extras) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying these three extras lets a receiver tie each broadcast to its own request. An
        // extra that the request lacks is put as null.
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        // Extras are added after the three request keys, so an extra with the same key would
        // replace the copied value.
        if (extras != null && extras.getExtras() != null) {
            intent.putExtras(extras.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
