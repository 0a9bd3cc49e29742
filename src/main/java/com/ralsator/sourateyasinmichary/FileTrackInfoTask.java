package com.ralsator.sourateyasinmichary;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a local file or a remote URL with MediaMetadataRetriever on a background
 * thread and hands them to the callback on the main thread. A source that cannot be read gives
 * TrackInfo.empty().
 */
public class FileTrackInfoTask extends TagReaderTask<String> {

    public interface OnTrackInfoReceivedCallback {
        void onTrackInfoReceived(TrackInfo trackInfo);
    }

    public FileTrackInfoTask(OnTrackInfoReceivedCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else if (uri.startsWith("file:")) {
            retriever.setDataSource(Uri.parse(uri).getPath());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
