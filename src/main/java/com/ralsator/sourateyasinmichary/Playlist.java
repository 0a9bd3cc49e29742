package com.ralsator.sourateyasinmichary;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of {@link AudioItem}s with an id, a current index, repeat and shuffle modes, the
 * player state copied from AudioService and the class of the activity that shows it.
 * <p>
 * A list is made from four parallel string arrays (files, titles, descriptions, types); the types
 * are the lower-case {@link AudioItem.TrackType} names. {@link Builder} makes a list on the main
 * thread from every entry but "feed" ones; {@link PlaylistExpander} makes one on a playlist
 * manager's worker thread and turns each "feed" entry into the episodes of that RSS feed.
 * {@link PlaylistLoader} saves a list as JSON to a private file and reads it back.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    /** Folder under the app's assets that holds the files of "asset" entries. */
    static final String DEFAULT_AUDIO_FOLDER = "audio";

    /** Layout version of playlist data; a saved file with another version is not read. */
    static final int FORMAT_VERSION = 1;

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /**
     * Why the list moves on: MANUAL (the user asked for the next track; the end wraps to the start)
     * or COMPLETED (the current track ended; the repeat mode decides).
     */
    public enum AdvanceReason {MANUAL, COMPLETED}

    /** Order of the entries: MANUAL keeps the order of the track arrays (and of the feed). */
    public enum SortOrder {MANUAL}

    /** AUTOMATIC: "feed" entries are expanded by the playlist manager, not by the user. */
    public enum ExpandMode {AUTOMATIC}

    public String id;
    /** Display name; for an expanded list without one, the title of the first feed read. */
    public String title;
    /** Class name of the activity that shows this list (set through {@link Builder#detailActivityClass}). */
    public String activityClassName;
    /**
     * The activity part of the id (the text before '/': "Podcast27190" for
     * "Podcast27190/podcast_playlist_2"), so activities of that family recognise the list.
     */
    public String activityName;
    public String audioFolder = DEFAULT_AUDIO_FOLDER;
    public final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order of the item indices while shuffling; null until {@link #shuffle()}. */
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    /** Category of the feed the items came from (its channel category), or null. */
    public String category;
    /** Time in epoch milliseconds when the items were fetched (the list was expanded); 0 if never. */
    public long cacheMillis;
    /** URL of the feed the items were last read from, or null. */
    public String source;
    /** Layout version of the data the list was made from ({@link #FORMAT_VERSION}). */
    public int version = FORMAT_VERSION;

    private int currentIndex = -1;

    private static final Random random = new Random();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
        this.activityName = (id == null) ? "" : id.split("/", 2)[0];
    }

    /**
     * True when one of the track types names a "feed" entry with a URL, i.e. the list can only be
     * made by a {@link PlaylistExpander}.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesId);
        String[] files = res.getStringArray(filesId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.FEED
                    && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a list is synced with the service. A playlist is held wholly in memory once
     * built, expanded or read, so there is nothing left to load.
     */
    public static void ensureLoaded() {
    }

    static AudioItem createItem(String file, String title, String description, AudioItem.TrackType type) {
        return new AudioItem(file, title, description, type);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null for an invalid index (including -1). */
    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = get(index);
        return (item != null) ? item.uri : null;
    }

    public boolean isPlayable(int index) {
        AudioItem item = get(index);
        return item != null && item.hasUri();
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The current index, or -1 when there is none. */
    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /** Sets the current index; an invalid index leaves none current. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    /** Index of the first item equal to the given one ({@link AudioItem#areEqual}), or -1. */
    public int indexOf(AudioItem item) {
        if (item == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areEqual(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with the given URI, or -1. */
    public int indexOf(String uri) {
        if (uri == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** True when the other list has the same id. Null-safe. */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** True for the same instance, or a list with the same id and the same item URIs in order. */
    public boolean hasSameContent(Playlist other) {
        if (other == this) {
            return true;
        }
        if (!matches(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order that starts with the current item.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>(items.size());
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    private boolean usesShuffleOrder() {
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null
                && shuffleOrder.size() == items.size();
    }

    private int positionOf(int index) {
        return usesShuffleOrder() ? shuffleOrder.indexOf(index) : (isValidIndex(index) ? index : -1);
    }

    private int indexAt(int position) {
        return usesShuffleOrder() ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the previous item in play order; before the first it wraps to the last.
     */
    public void previous() {
        int count = items.size();
        if (count == 0) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && !usesShuffleOrder()) {
            shuffle();
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = count - 1;
        }
        currentIndex = indexAt(position);
    }

    /**
     * Moves to the next item in play order.
     * COMPLETED with repeat ONE_TRACK stays on the current item. Past the last item the list
     * wraps to the first for MANUAL or repeat ALL_TRACKS; otherwise it stays where it is.
     *
     * @return true when there is an item to play next, false at the end of a non-repeating list
     * or for an empty list.
     */
    public boolean advance(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && !usesShuffleOrder()) {
            shuffle();
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
                position = 0;
            } else {
                return false;
            }
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Makes a list on the calling thread from the track arrays, leaving out "feed" entries (only
     * a {@link PlaylistExpander} reads feeds). Also makes the template list a playlist manager
     * expands (build() without loadTracks).
     */
    public static class Builder {
        public String playlistId;
        public SortOrder sortOrder = SortOrder.MANUAL;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Class name of the activity that shows the list; becomes {@link Playlist#activityClassName}. */
        public String detailActivityClass;

        private final List<AudioItem> entries = new ArrayList<AudioItem>();

        /**
         * @param context Unused; the track arrays are read through the context given to loadTracks.
         */
        public Builder(Context context) {
        }

        /**
         * Adds an item for each entry of the four parallel arrays, except "feed" entries.
         * @return this builder
         */
        public Builder loadTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesId);
            String[] titles = res.getStringArray(titlesId);
            String[] descriptions = res.getStringArray(descriptionsId);
            String[] types = res.getStringArray(typesId);
            for (int i = 0; i < files.length; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
                if (type != AudioItem.TrackType.FEED) {
                    entries.add(createItem(files[i], titles[i], descriptions[i], type));
                }
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(playlistId, null);
            // SortOrder.MANUAL: the items keep the order of the arrays.
            playlist.items.addAll(entries);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = detailActivityClass;
            if (!playlist.items.isEmpty()) {
                playlist.currentIndex = 0;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Makes a list from the track arrays on a playlist manager's worker thread, downloading each
     * "feed" entry over HTTP and reading its RSS items. cancel() may come from another thread: it
     * stops the reading, and build() then returns null. A feed that cannot be read also makes
     * build() return null.
     */
    public static class PlaylistExpander {

        private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        private static final int CONNECT_TIMEOUT_MILLIS = 15000;
        private static final int READ_TIMEOUT_MILLIS = 30000;

        private enum State {PENDING, RUNNING, FINISHED}

        /** Copied from the list being expanded into the expanded list. */
        public String category;
        public long cacheMillis;
        public String source;
        public int version = FORMAT_VERSION;

        private final String id;
        private final String title;
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;
        private Playlist result;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops a running expansion; a download in progress is disconnected. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        /**
         * Makes the list from the four parallel arrays. Blocks while feeds download.
         * @return this expander, whose build() gives the list
         */
        public PlaylistExpander addEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            result = null;
            try {
                long startedAt = System.currentTimeMillis();
                Playlist playlist = new Playlist(id, title);
                playlist.category = category;
                playlist.cacheMillis = cacheMillis;
                playlist.source = source;
                playlist.version = version;
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
                    if (type == AudioItem.TrackType.FEED) {
                        readFeed(files[i], playlist);
                    } else {
                        playlist.items.add(createItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                if (!cancelled) {
                    playlist.cacheMillis = startedAt;
                    if (!playlist.items.isEmpty()) {
                        playlist.currentIndex = 0;
                    }
                    result = playlist;
                }
            } catch (IOException e) {
                Log.w(TAG, "Cannot expand playlist " + id + ": " + e);
            } catch (XmlPullParserException e) {
                Log.w(TAG, "Cannot read feed of playlist " + id + ": " + e);
            } finally {
                state = State.FINISHED;
            }
            return this;
        }

        /** The expanded list, or null when it was cancelled or a feed could not be read. */
        public Playlist build() {
            return cancelled ? null : result;
        }

        private void readFeed(String url, Playlist playlist) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            try {
                if (cancelled) {
                    return;
                }
                conn.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                conn.setReadTimeout(READ_TIMEOUT_MILLIS);
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                InputStream in = conn.getInputStream();
                try {
                    parseFeed(in, playlist);
                } finally {
                    in.close();
                }
                playlist.source = url;
            } finally {
                connection = null;
                conn.disconnect();
            }
        }

        /**
         * Adds an item for each RSS &lt;item&gt; with an &lt;enclosure url&gt;: title, description,
         * pubDate, itunes:duration (seconds) and itunes:author. The channel's title fills an
         * empty playlist title, and its category the playlist category.
         */
        private void parseFeed(InputStream in, Playlist playlist) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            AudioItem item = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (cancelled) {
                    return;
                }
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    boolean plain = "".equals(parser.getNamespace());
                    boolean itunes = ITUNES_NS.equals(parser.getNamespace());
                    if (plain && "item".equals(name)) {
                        item = new AudioItem();
                        item.trackType = AudioItem.TrackType.REMOTE;
                    } else if (item != null) {
                        if (plain && "title".equals(name)) {
                            item.title = readText(parser);
                        } else if (plain && "description".equals(name)) {
                            item.description = readText(parser);
                        } else if (plain && "pubDate".equals(name)) {
                            item.pubDate = readText(parser);
                        } else if (plain && "enclosure".equals(name)) {
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if (itunes && "duration".equals(name)) {
                            item.duration = parseDuration(readText(parser));
                        } else if (itunes && "author".equals(name)) {
                            item.author = readText(parser);
                        }
                    } else if (parser.getDepth() == 3) {
                        // rss > channel > element
                        if (plain && "title".equals(name)) {
                            String channelTitle = readText(parser);
                            if (playlist.title == null) {
                                playlist.title = channelTitle;
                            }
                        } else if (itunes && "category".equals(name)) {
                            String text = parser.getAttributeValue(null, "text");
                            if (text != null) {
                                playlist.category = text;
                            }
                        } else if (plain && "category".equals(name)) {
                            playlist.category = readText(parser);
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && item != null
                        && "item".equals(parser.getName())) {
                    if (item.hasUri()) {
                        playlist.items.add(item);
                    }
                    item = null;
                }
                event = parser.next();
            }
        }

        /** The text of the current element; the parser is left on its end tag. */
        private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            StringBuilder text = new StringBuilder();
            int depth = parser.getDepth();
            int event = parser.next();
            while (event != XmlPullParser.END_DOCUMENT
                    && !(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                }
                event = parser.next();
            }
            return text.toString().trim();
        }

        /**
         * Reads an itunes:duration: "h:mm:ss", "mm:ss" or seconds. 0 when unreadable.
         */
        private static int parseDuration(String text) {
            if (text == null) {
                return 0;
            }
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Saves a list as JSON to a private file (Context.openFileOutput) and reads it back.
     * The file keeps the time the list was expanded ({@link Playlist#cacheMillis}); after
     * open(), {@link #lastModified} holds it, so saving a list that was read again does not make
     * it fresh. cancelMode may be set from another thread.
     * <p>
     * Layout: {"version":1, "expandedAt":ms, "id", "title", "category", "source", "audioFolder",
     * "activityClassName", "items":[{"uri", "title", "description", "artist", "album", "author",
     * "narrator", "pubDate", "duration", "trackType"}]}; absent keys are null.
     */
    public static class PlaylistLoader {

        public enum LoadCancelMode {NONE, CANCELLED}

        public volatile LoadCancelMode cancelMode = LoadCancelMode.NONE;
        /** Epoch milliseconds when the list in the file was expanded. */
        public long lastModified;

        private Playlist playlist;
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean error;

        public PlaylistLoader() {
        }

        /** @param playlist The list to save */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        public boolean isCancelled() {
            return cancelMode == LoadCancelMode.CANCELLED;
        }

        /** True when the last open() found a file it could not read as a playlist. */
        public boolean hasError() {
            return error;
        }

        /**
         * Reads the list from the private file.
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read
         */
        public void open(Context context, String filename) throws IOException {
            loading = true;
            error = false;
            playlist = null;
            try {
                String text = readAll(context.openFileInput(filename));
                if (isCancelled()) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(text);
                    if (json.getInt("version") != FORMAT_VERSION) {
                        error = true;
                        return;
                    }
                    long expandedAt = json.getLong("expandedAt");
                    Playlist read = new Playlist(json.optString("id", null), json.optString("title", null));
                    read.version = FORMAT_VERSION;
                    read.cacheMillis = expandedAt;
                    read.category = json.optString("category", null);
                    read.source = json.optString("source", null);
                    read.audioFolder = json.optString("audioFolder", null);
                    read.activityClassName = json.optString("activityClassName", null);
                    JSONArray array = json.getJSONArray("items");
                    for (int i = 0; i < array.length(); i++) {
                        if (isCancelled()) {
                            return;
                        }
                        JSONObject entry = array.getJSONObject(i);
                        AudioItem item = new AudioItem();
                        item.uri = entry.optString("uri", null);
                        item.title = entry.optString("title", null);
                        item.description = entry.optString("description", null);
                        item.artist = entry.optString("artist", null);
                        item.album = entry.optString("album", null);
                        item.author = entry.optString("author", null);
                        item.narrator = entry.optString("narrator", null);
                        item.pubDate = entry.optString("pubDate", null);
                        item.duration = entry.optInt("duration", 0);
                        item.trackType = AudioItem.TrackType.valueOf(entry.getString("trackType"));
                        read.items.add(item);
                    }
                    if (!read.items.isEmpty()) {
                        read.currentIndex = 0;
                    }
                    lastModified = expandedAt;
                    playlist = read;
                } catch (JSONException e) {
                    error = true;
                } catch (IllegalArgumentException e) {
                    // a trackType that names no type
                    error = true;
                }
            } finally {
                loading = false;
            }
        }

        /**
         * @param context Unused; the list was read by open()
         * @return The list read by open() (or given to the constructor), null if there is none.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the list given to the constructor to the private file.
         * @throws IOException when there is no list, saving was cancelled or writing failed
         */
        public void save(Context context, String filename) throws IOException {
            saving = true;
            try {
                if (playlist == null) {
                    throw new IOException("No playlist to save");
                }
                String text;
                try {
                    text = toJson(playlist).toString();
                } catch (JSONException e) {
                    throw new IOException("Cannot write playlist " + playlist.id + ": " + e.getMessage());
                }
                if (isCancelled()) {
                    throw new InterruptedIOException("Saving cancelled");
                }
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                lastModified = playlist.cacheMillis;
            } finally {
                saving = false;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("version", FORMAT_VERSION);
            json.put("expandedAt", playlist.cacheMillis);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("category", playlist.category);
            json.put("source", playlist.source);
            json.put("audioFolder", playlist.audioFolder);
            json.put("activityClassName", playlist.activityClassName);
            JSONArray array = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("author", item.author);
                entry.put("narrator", item.narrator);
                entry.put("pubDate", item.pubDate);
                entry.put("duration", item.duration);
                entry.put("trackType", item.trackType.name());
                array.put(entry);
            }
            json.put("items", array);
            return json;
        }

        private static String readAll(InputStream in) throws IOException {
            try {
                Reader reader = new InputStreamReader(in, "UTF-8");
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
                return text.toString();
            } finally {
                in.close();
            }
        }
    }
}
