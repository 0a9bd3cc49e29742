package com.ralsator.sourateyasinmichary;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bounded map of cache entries keyed by URL. Each entry holds a status, a saved position, the
 * name of its file in the cache directory and whether that file is kept. When the map grows past
 * its capacity the least recently used entry is evicted, its file is deleted and the result is
 * reported to the delete listener. Every status change is reported to the status listener.
 * The map is written as JSON by AudioCacheSaver and read back by AudioCacheLoader.
 * All methods may be called from any thread.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String url, String path, boolean deleted);
    }

    /** Placeholder with no room: it never holds an entry. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static volatile String directory = "";

    public volatile DeleteListener deleteListener;
    public volatile StatusListener statusListener;

    private final int capacity;
    // Access order: the first entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Sets the cache directory shared by all maps: the app's external files directory
     * "audio_cache", or the internal one when external storage is not available.
     */
    public static void init(Context context) {
        File dir = context.getExternalFilesDir("audio_cache");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "audio_cache");
        }
        directory = dir.getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    public boolean itemExists(String url) {
        if (url == null) {
            return false;
        }
        synchronized (this) {
            return items.containsKey(url);
        }
    }

    public void setStatus(String url, CacheItem.Status status) {
        setProgressAndStatus(url, null, status);
    }

    public CacheItem.Status getStatus(String key) {
        if (key == null) {
            return CacheItem.Status.NONE;
        }
        synchronized (this) {
            CacheItem item = items.get(key);
            return item != null ? item.status : CacheItem.Status.NONE;
        }
    }

    public void setKept(String url, boolean kept) {
        if (url == null) {
            return;
        }
        List<Map.Entry<String, CacheItem>> evicted;
        synchronized (this) {
            obtain(url).kept = kept;
            evicted = trim();
        }
        deleteFiles(evicted);
    }

    /**
     * Saved position in milliseconds, -1 when the URL is not in the map.
     */
    public int getProgress(String key) {
        if (key == null) {
            return -1;
        }
        synchronized (this) {
            CacheItem item = items.get(key);
            return item != null ? item.progress : -1;
        }
    }

    public void setProgress(String key, int progress) {
        if (key == null) {
            return;
        }
        List<Map.Entry<String, CacheItem>> evicted;
        synchronized (this) {
            obtain(key).progress = progress;
            evicted = trim();
        }
        deleteFiles(evicted);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgressAndStatus(key, Integer.valueOf(progress), status);
    }

    private void setProgressAndStatus(String key, Integer progress, CacheItem.Status status) {
        if (key == null || status == null) {
            return;
        }
        boolean changed;
        List<Map.Entry<String, CacheItem>> evicted;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (progress != null) {
                item.progress = progress.intValue();
            }
            changed = item.status != status;
            item.status = status;
            evicted = trim();
        }
        if (changed) {
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
        deleteFiles(evicted);
    }

    /**
     * True when the entry records a kept file. Whether the file still exists is not checked.
     */
    public boolean hasCachedFile(String url) {
        if (url == null) {
            return false;
        }
        synchronized (this) {
            CacheItem item = items.get(url);
            return item != null && item.kept && item.fileName != null && item.fileName.length() > 0;
        }
    }

    /**
     * Full path of the entry's file, "" when it has none.
     */
    public String getPath(String url) {
        String fileName = getFilename(url);
        return fileName.length() > 0 ? new File(directory, fileName).getAbsolutePath() : "";
    }

    public String getFilename(String key) {
        if (key == null) {
            return "";
        }
        synchronized (this) {
            CacheItem item = items.get(key);
            return item != null && item.fileName != null ? item.fileName : "";
        }
    }

    /**
     * A full path in the cache directory for the URL's file. The name comes from the last
     * segment of the URL, with characters other than letters, digits, '.', '-' and '_' replaced
     * by '_' ("audio" when nothing is left). The entry's current name is reused while no file
     * exists under it. Otherwise "_1", "_2", ... is added before the extension until the name is
     * used by no other entry and by no file.
     */
    public String generateName(String url) {
        synchronized (this) {
            CacheItem own = url != null ? items.get(url) : null;
            if (own != null && own.fileName != null && own.fileName.length() > 0
                    && !new File(directory, own.fileName).exists()) {
                return new File(directory, own.fileName).getAbsolutePath();
            }
            String base = baseName(url);
            String stem = base;
            String extension = "";
            int dot = base.lastIndexOf('.');
            if (dot > 0) {
                stem = base.substring(0, dot);
                extension = base.substring(dot);
            }
            String name = base;
            for (int n = 1; isNameTaken(url, name); n++) {
                name = stem + "_" + n + extension;
            }
            return new File(directory, name).getAbsolutePath();
        }
    }

    private static String baseName(String url) {
        String name = url != null ? url : "";
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        name = name.substring(0, end);
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == '_') {
                builder.append(c);
            } else {
                builder.append('_');
            }
        }
        name = builder.toString();
        if (name.replace(".", "").replace("_", "").length() == 0) {
            name = "audio";
        }
        return name;
    }

    // Caller holds the lock.
    private boolean isNameTaken(String url, String name) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(url) && name.equalsIgnoreCase(entry.getValue().fileName)) {
                return true;
            }
        }
        return new File(directory, name).exists();
    }

    /**
     * Records the entry's file. Only the name is stored; the file lives in the cache directory.
     * A new name clears the kept flag, which described the previous file.
     */
    public void updatePath(String url, String fullPath) {
        if (url == null) {
            return;
        }
        String fileName = fullPath != null && fullPath.length() > 0 ? new File(fullPath).getName() : "";
        List<Map.Entry<String, CacheItem>> evicted;
        synchronized (this) {
            CacheItem item = obtain(url);
            if (!fileName.equals(item.fileName)) {
                item.fileName = fileName;
                item.kept = false;
            }
            evicted = trim();
        }
        deleteFiles(evicted);
    }

    /**
     * A copy of the entry, or CacheItem.empty() when the URL is not in the map.
     */
    public CacheItem getItem(String url) {
        if (url == null) {
            return CacheItem.empty();
        }
        synchronized (this) {
            CacheItem item = items.get(url);
            return item != null ? new CacheItem(item) : CacheItem.empty();
        }
    }

    /**
     * Adds the other map's entries to this one. An entry of the other map replaces this map's
     * entry for the same URL, except that a kept file recorded here stays recorded when the other
     * entry keeps none (its status too, when the other entry has status NONE).
     */
    public void mergeMap(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<Map.Entry<String, CacheItem>> incoming = new ArrayList<Map.Entry<String, CacheItem>>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                incoming.add(new AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), new CacheItem(entry.getValue())));
            }
        }
        List<Map.Entry<String, CacheItem>> evicted;
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming) {
                CacheItem item = entry.getValue();
                CacheItem existing = items.get(entry.getKey());
                if (existing != null && existing.kept && !item.kept) {
                    item.fileName = existing.fileName;
                    item.kept = true;
                    if (item.status == CacheItem.Status.NONE) {
                        item.status = existing.status;
                    }
                }
                items.put(entry.getKey(), item);
            }
            evicted = trim();
        }
        deleteFiles(evicted);
    }

    /**
     * Writes the map to the private file filename as UTF-8 JSON:
     * {"items":[{"url","status","fileName","kept","progress"},...]}, least recently used first.
     */
    public void writeTo(Context context, String filename) throws IOException {
        String text;
        try {
            JSONArray array = new JSONArray();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject object = new JSONObject();
                    object.put("url", entry.getKey());
                    object.put("status", item.status.name());
                    object.put("fileName", item.fileName != null ? item.fileName : "");
                    object.put("kept", item.kept);
                    object.put("progress", item.progress);
                    array.put(object);
                }
            }
            JSONObject root = new JSONObject();
            root.put("items", array);
            text = root.toString();
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads the private file filename written by writeTo into a map of the service's size, with no
     * listeners yet. FileNotFoundException when there is no such file.
     */
    public static AudioCacheMap readFrom(Context context, String filename) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] bytes = new byte[8192];
            int count;
            while ((count = in.read(bytes)) != -1) {
                buffer.write(bytes, 0, count);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONObject root = new JSONObject(buffer.toString("UTF-8"));
            JSONArray array = root.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.fileName = object.optString("fileName", "");
                item.kept = object.optBoolean("kept", false);
                item.progress = object.optInt("progress", 0);
                map.items.put(object.getString("url"), item);
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
        map.deleteFiles(map.trim());
        return map;
    }

    // Caller holds the lock. New entries start with status NONE and position 0.
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    // Caller holds the lock. Removes least recently used entries beyond the capacity.
    private List<Map.Entry<String, CacheItem>> trim() {
        List<Map.Entry<String, CacheItem>> evicted = null;
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (evicted == null) {
                evicted = new ArrayList<Map.Entry<String, CacheItem>>();
            }
            evicted.add(new AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), entry.getValue()));
            iterator.remove();
        }
        return evicted;
    }

    // Called without the lock. Deletes the files of evicted entries that exist.
    private void deleteFiles(List<Map.Entry<String, CacheItem>> evicted) {
        if (evicted == null) {
            return;
        }
        for (Map.Entry<String, CacheItem> entry : evicted) {
            String fileName = entry.getValue().fileName;
            if (fileName == null || fileName.length() == 0) {
                continue;
            }
            final String url = entry.getKey();
            final String path = new File(directory, fileName).getAbsolutePath();
            if (new File(path).exists()) {
                new FileChecker(new FileChecker.CheckListener() {
                    @Override
                    public void onCheckResult(boolean success) {
                        DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDeleteResult(url, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }
}
