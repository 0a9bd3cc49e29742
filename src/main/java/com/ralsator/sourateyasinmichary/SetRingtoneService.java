package com.ralsator.sourateyasinmichary;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound, on its worker thread.
 * <p>
 * Extras: AUDIO_ITEM (AudioItem), RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION
 * or TYPE_ALARM) and AUDIO_FOLDER (the playlist's asset folder). The track (an asset under the
 * folder, a local file, a remote file's cached copy or else the file read from its URL) is copied
 * into the public Ringtones, Notifications or Alarms folder, entered in MediaStore and set with
 * RingtoneManager.setActualDefaultRingtoneUri. The local broadcast RINGTONE_SET or ERROR follows.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.ralsator.sourateyasinmichary.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    // The cache file every screen selects in AudioCacheService
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);

        boolean set = false;
        if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            try {
                set = setAsSound(item, type, folder);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                // SecurityException without the write-settings grant, or a MediaStore failure
                e.printStackTrace();
            }
        }

        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setAsSound(AudioItem item, int type, String folder) throws IOException {
        String directoryType;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryType = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryType = Environment.DIRECTORY_ALARMS;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                directoryType = Environment.DIRECTORY_RINGTONES;
                break;
            default:
                return false;
        }

        InputStream in = openTrack(item, folder);
        if (in == null) {
            return false;
        }

        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            in.close();
            return false;
        }
        String fileName = getFileName(item.uri);
        File file = new File(directory, fileName);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        String path = file.getAbsolutePath();
        String title = ((item.title != null) && (item.title.length() > 0)) ? item.title : fileName;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if (item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A copy set before under the same path is replaced by the new entry.
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri soundUri = resolver.insert(contentUri, values);
        if (soundUri == null) {
            return false;
        }

        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    /**
     * Assets are opened under the playlist's folder (or by the URI alone when there is none), a
     * remote track through its cached file or else from its URL, a raw resource through its
     * android.resource URI and anything else as a local file (path or file: URI).
     * A host that can't be reached or answers an error throws IOException.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        String uri = item.uri;
        if (item.isAsset()) {
            String path = ((folder == null) || "".equals(folder)) ? uri : folder + "/" + uri;
            return getAssets().open(path);
        }
        if (item.isRemote()) {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
            if ((cacheMap != null) && cacheMap.hasCachedFile(uri)) {
                String path = cacheMap.getPath(uri);
                if ((path != null) && new File(path).exists()) {
                    return new FileInputStream(path);
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            if (connection.getResponseCode() / 100 != 2) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            return connection.getInputStream();
        }
        if (item.isRawResource()) {
            return getContentResolver().openInputStream(Uri.parse(uri));
        }
        if (uri.startsWith("file:")) {
            return new FileInputStream(Uri.parse(uri).getPath());
        }
        return new FileInputStream(uri);
    }

    /**
     * The last path segment of the URI without its query, e.g. "a.mp3" for
     * "http://host/files/a.mp3?x=1" or "audio/a.mp3".
     */
    private static String getFileName(String uri) {
        String name = uri;
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        if ((fragment >= 0) && (fragment < end)) {
            end = fragment;
        }
        name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1);
        return Uri.decode(name);
    }

    private static String getMimeType(String fileName) {
        String mimeType = null;
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileName.substring(dot + 1).toLowerCase());
        }
        if (mimeType == null) {
            mimeType = URLConnection.guessContentTypeFromName(fileName);
        }
        return (mimeType != null) ? mimeType : "audio/mpeg";
    }
}
