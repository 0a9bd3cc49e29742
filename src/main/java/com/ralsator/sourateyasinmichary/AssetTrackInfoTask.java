package com.ralsator.sourateyasinmichary;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an (uncompressed) asset through its file descriptor with
 * MediaMetadataRetriever on a background thread, then closes the descriptor. The callback gets
 * the result on the main thread; an unreadable asset gives TrackInfo.empty().
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final FileTrackInfoTask.OnTrackInfoReceivedCallback callback;

    public AssetTrackInfoTask(FileTrackInfoTask.OnTrackInfoReceivedCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        if ((params == null) || (params.length == 0) || (params[0] == null)) {
            return TrackInfo.empty();
        }
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.fromRetriever(retriever);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing left to free
            }
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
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
