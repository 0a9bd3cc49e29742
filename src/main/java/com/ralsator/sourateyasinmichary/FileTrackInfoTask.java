package com.ralsator.sourateyasinmichary;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a local file or a remote URL with MediaMetadataRetriever on a background
 * thread and hands them to the callback on the main thread. A source that cannot be read gives
 * TrackInfo.empty().
 */
public class FileTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

    public interface OnTrackInfoReceivedCallback {
        void onTrackInfoReceived(TrackInfo trackInfo);
    }

    private final OnTrackInfoReceivedCallback callback;

    public FileTrackInfoTask(OnTrackInfoReceivedCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        if ((params == null) || (params.length == 0) || (params[0] == null)) {
            return TrackInfo.empty();
        }
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if (uri.startsWith("file:")) {
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.fromRetriever(retriever);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (callback != null) {
            callback.onTrackInfoReceived(trackInfo);
        }
    }
}
