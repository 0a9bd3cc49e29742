/*
 * Exercises the long-press menu of the Audio215849 list. It covers track info for a bundled asset,
 * a remote episode and a live stream (with and without its status page), and setting a row as
 * ringtone or alarm. setUp registers with Robolectric's retriever the tags that deviceReads parses
 * from the real bytes, for the remote URL and for any file descriptor the app opens.
 * MediaStoreProvider records what the app inserts, so assertSoundIsCopy can follow the default
 * sound's URI back to the copied file and compare bytes.
 */
package com.ralsator.sourateyasinmichary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Track info and set-as-sound from Audio215849's row menu (long-press a row, choose an entry). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp")
public class TrackInfoTest {
    /**
     * Adapter positions of the rows used here; choose scrolls to each one before touching its view
     * holder.
     */
    private static final int ASSET = 0, REMOTE = 3, LIVE = 4;
    /**
     * setUp reads this file over the network, so the server behind this address must already be
     * answering when setUp runs.
     */
    private static final String REMOTE_URL = "http://127.0.0.1:8089/episodes/1.mp3";

    @Rule
    public final Host.Stubs stubs = new Host.Stubs();
    private Host host;
    /**
     * The controller is kept so a test can recreate the screen; activity stays the instance from
     * before any recreation.
     */
    private ActivityController<Audio215849> screen;
    private Audio215849 activity;

    @Before
    public void setUp() throws IOException {
        // The device's retriever reads the tags of the file it is given: a remote URL as served,
        // an asset through its file descriptor.
        deviceReads(DataSource.toDataSource(REMOTE_URL), readAll(new URL(REMOTE_URL).openStream()));
        // Each file descriptor passed to the retriever gets a key built from its hash and offset.
        // Up to 64 KiB from that offset are parsed and registered under the key before the key is
        // returned, so the metadata is in place when the retriever looks it up.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                String key = "fd:" + fd.hashCode() + "@" + offset;
                ByteBuffer head = ByteBuffer.allocate(64 * 1024);
                try {
                    // A positional channel read fills head from offset without moving the
                    // descriptor's own position. It may read fewer bytes, so only head.position()
                    // bytes are passed on.
                    new FileInputStream(fd).getChannel().read(head, offset);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                deviceReads(DataSource.toDataSource(key), Arrays.copyOf(head.array(), head.position()));
                return key;
            }
        });
        // Registers the fake under the real MediaStore authority so the app's inserts, and the
        // queries in assertSoundIsCopy, reach it.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        host = new Host();
        screen = host.launch(Audio215849.class);
        activity = screen.get();
    }

    @After
    public void tearDown() {
        // The transform is set through a static call, so clearing it here keeps it from carrying
        // into later tests.
        DataSource.reset();
    }

    @Test
    public void trackInfoOfAssetShowsItsTags() {
        choose(ASSET, R.string.audio_context_menu_track_info);
        View dialog = latestDialogView();
        assertEquals("Bundled track 1", text(dialog, R.id.title_text));
        assertEquals("Placeholder Artist", text(dialog, R.id.artist_text));
        assertEquals("Placeholder Sounds", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        // The bitrate comes from the asset's first audio frame header through deviceReads; title,
        // artist, album and year come from its ID3 frames.
        assertEquals("Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfAssetStillShowsAfterRotationWhileTheListReloads() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The first menu entry is clicked without a settle and the screen is recreated at once.
        // The dialog must still be filled in on the new instance.
        list.findViewHolderForAdapterPosition(ASSET).itemView.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        screen.recreate();
        // The system's part: the recreated screen shows its saved progress dialog again at once.
        screen.get().showDialog(Audio215849.AUDIO_DIALOG_GET_TRACK_INFO);
        host.settle();
        assertEquals("Bundled track 1", text(latestDialogView(), R.id.title_text));
    }

    @Test
    public void trackInfoOfRemoteTrackShowsItsTags() {
        choose(REMOTE, R.string.audio_context_menu_track_info);
        View dialog = latestDialogView();
        assertEquals("Episode 1: Welcome", text(dialog, R.id.title_text));
        assertEquals("Stub Host", text(dialog, R.id.artist_text));
        assertEquals("Stub Podcast", text(dialog, R.id.album_text));
        assertEquals("2025", text(dialog, R.id.year_text));
    }

    @Test
    public void trackInfoOfLiveStreamShowsServerStatus() {
        choose(LIVE, R.string.audio_context_menu_track_info);
        View dialog = latestDialogView();
        assertTrue(text(dialog, R.id.title_text).endsWith("Stub Live Stream"));
        String status = text(dialog, R.id.shoutcast_text);
        // The message argument makes a failure print the whole status text.
        assertTrue(status, status.startsWith("Stream is online"));
        assertTrue(status, status.contains("Max listeners: 32"));
        assertTrue(status, status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void trackInfoOfLiveStreamWithStatusPageDownShowsNoStatus() {
        // Stopping the stubs makes the status page unreachable. The dialog must fall back to the
        // plain title and hide the status view.
        stubs.stop();
        choose(LIVE, R.string.audio_context_menu_track_info);
        View dialog = latestDialogView();
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setAsRingtoneCopiesAssetAndSetsIt() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings starts refused, so the app must send the user to the system screen before
        // anything is copied.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);

        choose(ASSET, R.string.audio_context_menu_ringtone);
        // Write-settings step: confirm, the system screen opens, the user allows it and comes back.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // The permission is switched to allowed before the result is delivered, so a check made on
        // return finds it granted.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Storage step: the system asks, the user grants.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // 0 is PackageManager.PERMISSION_GRANTED. The request code is taken from the recorded
        // request so it matches the activity's own code.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                asked, new int[]{0});
        host.settle();

        // The copy must hold exactly the bundled asset's bytes.
        assertSoundIsCopy(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                app.getAssets().open("audio/track1.mp3"));
    }

    @Test
    public void setAsAlarmOnUncachedRemoteTrackCopiesServedFile() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both permissions are granted up front, so choosing the entry leads straight to the copy
        // with no dialogs.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        choose(REMOTE, R.string.audio_context_menu_alarm_sound);

        // The expected bytes are fetched again from the server, so the copy is compared with the
        // file as it is served.
        assertSoundIsCopy(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, new URL(REMOTE_URL).openStream());
    }

    @Test
    public void setAsRingtoneOnLiveStreamShowsToast() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(LIVE, R.string.audio_context_menu_ringtone);
        // The expected toast is built from the same resources: the format string filled with the
        // ringtone label.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }

    /** The sound of that type is set to a copy, in that public folder, of the original's bytes. */
    private static void assertSoundIsCopy(int type, String directory, InputStream original) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        // The default URI points into the fake media store, whose query returns the DATA path of
        // the inserted row.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        Cursor row = app.getContentResolver().query(sound, null, null, null, null);
        assertTrue(row.moveToFirst());
        File copy = new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
        // The copy must sit directly in the public folder for that type, e.g. DIRECTORY_ALARMS for
        // TYPE_ALARM.
        assertEquals(Environment.getExternalStoragePublicDirectory(directory), copy.getParentFile());
        assertArrayEquals(readAll(original), readAll(new FileInputStream(copy)));
    }

    /** Long-presses the row and picks the menu entry, as the user does. */
    private void choose(int row, int entry) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The holder of an off-screen row can be null, so the list scrolls and settles before the
        // long-press.
        list.scrollToPosition(row);
        host.settle();
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        host.settle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        String title = activity.getString(entry);
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by title text, since the dialog's adapter items are MenuItems. A
            // missing entry fails with the AssertionError below.
            if (title.equals(String.valueOf(((MenuItem) items.getItem(i)).getTitle()))) {
                menu.getListView().performItemClick(null, i, i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    private static View latestDialogView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is still showing when its views are read.
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * What the device's retriever finds in a file: the ID3v2.3 text frames (title, artist, album,
     * year) and the bitrate of the first MPEG-1 Layer III frame.
     */
    private static void deviceReads(DataSource source, byte[] file) {
        // at ends on the first byte after the ID3 tag, or stays 0 when there is no tag; the frame
        // check below starts there.
        int at = 0;
        if (file.length > 10 && file[0] == 'I' && file[1] == 'D' && file[2] == '3') {
            // The tag size follows the 10-byte header, 7 bits per byte: size bytes 0, 0, 2, 1 give
            // (2 << 7) | 1 = 257, so end = 267.
            int end = 10 + ((file[6] << 21) | (file[7] << 14) | (file[8] << 7) | file[9]);
            // Stops at a zero byte, where padding begins, or when less than a 10-byte frame header
            // is left before end.
            for (at = 10; at + 10 < end && file[at] != 0; ) {
                String id = new String(file, at, 4, StandardCharsets.ISO_8859_1);
                // ID3v2.3 frame sizes are plain 32-bit big-endian, unlike the tag size above.
                int size = ((file[at + 4] & 0xFF) << 24) | ((file[at + 5] & 0xFF) << 16)
                        | ((file[at + 6] & 0xFF) << 8) | (file[at + 7] & 0xFF);
                // Skips the 10-byte frame header and the one encoding byte, leaving size - 1 bytes
                // of text.
                String value = new String(file, at + 11, size - 1, StandardCharsets.ISO_8859_1);
                // Only the four text frames listed here are registered; any other frame gets -1
                // and is skipped.
                int key = id.equals("TIT2") ? MediaMetadataRetriever.METADATA_KEY_TITLE
                        : id.equals("TPE1") ? MediaMetadataRetriever.METADATA_KEY_ARTIST
                        : id.equals("TALB") ? MediaMetadataRetriever.METADATA_KEY_ALBUM
                        : id.equals("TYER") ? MediaMetadataRetriever.METADATA_KEY_YEAR : -1;
                if (key >= 0) {
                    ShadowMediaMetadataRetriever.addMetadata(source, key, value);
                }
                at += 10 + size;
            }
            at = end;
        }
        // Accepts sync byte 0xFF followed by 0xFA or 0xFB (MPEG-1 Layer III); the mask ignores the
        // lowest bit, the CRC flag.
        if (file.length > at + 2 && (file[at] & 0xFF) == 0xFF && (file[at + 1] & 0xFE) == 0xFA) {
            // Indexed by the high nibble of the third header byte: 0x90 gives kbps[9] = 128,
            // registered as "128000" bits per second.
            int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE,
                    String.valueOf(kbps[(file[at + 2] & 0xF0) >> 4] * 1000));
        }
    }

    /** The device's media store: keeps the inserted rows, and a row's URI gives back its file. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Each row's id is its 1-based position in this list.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The id is the new size, so the first insert gets id 1, and query subtracts 1 to find
            // the row again.
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the DATA column is returned, whatever projection is asked for; an id that was
            // never inserted makes rows.get throw.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA)});
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes and updates are accepted but change nothing.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * Reads the stream to its end and closes it; used for the served file, the asset and the copy
     * alike.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
