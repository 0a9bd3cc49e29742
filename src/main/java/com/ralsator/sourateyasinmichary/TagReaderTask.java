package com.ralsator.sourateyasinmichary;

import android.media.MediaMetadataRetriever;

/**
 * The part FileTrackInfoTask and AssetTrackInfoTask share: reads the tags of one source with
 * MediaMetadataRetriever on a background thread and hands them to the callback on the main
 * thread. A source that cannot be read gives TrackInfo.empty().
 */
abstract class TagReaderTask<Source> extends TrackInfoTask<Source, TrackInfo> {

    private final FileTrackInfoTask.OnTrackInfoReceivedCallback callback;

    TagReaderTask(FileTrackInfoTask.OnTrackInfoReceivedCallback callback) {
        this.callback = callback;
    }

    /** Gives the source to the retriever; throws a RuntimeException when it cannot be read. */
    abstract void setDataSource(MediaMetadataRetriever retriever, Source source);

    /** Frees the source once it has been read; nothing to free by default. */
    void close(Source source) {
    }

    @Override
    protected TrackInfo doInBackground(Source... params) {
        if ((params == null) || (params.length == 0) || (params[0] == null)) {
            return TrackInfo.empty();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, params[0]);
            return TrackInfo.fromRetriever(retriever);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing left to free
            }
            close(params[0]);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (callback != null) {
            callback.onTrackInfoReceived(trackInfo);
        }
    }
}
