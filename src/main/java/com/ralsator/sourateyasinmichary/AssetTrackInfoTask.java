package com.ralsator.sourateyasinmichary;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an (uncompressed) asset through its file descriptor with
 * MediaMetadataRetriever on a background thread, then closes the descriptor. The callback gets
 * the result on the main thread; an unreadable asset gives TrackInfo.empty().
 */
public class AssetTrackInfoTask extends TagReaderTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(FileTrackInfoTask.OnTrackInfoReceivedCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Override
    void close(AssetFileDescriptor afd) {
        try {
            afd.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
