/*
 * Keeps per-url cache records in an access-ordered LinkedHashMap that evicts past a size limit and
 * deletes the evicted record's file. Getters and setters share one lock on the map, and setters
 * create a record on first use through item, which can push out the eldest. write and read turn
 * the map into a JSON array and back, oldest first, so the recency order survives a round trip.
 */
package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: at most maxSize entries keyed by url, the least recently used evicted first
 * with its offline file. Offline files live in one directory on external storage.
 */
public class AudioCacheMap {
    public interface RemovalListener {
        void onRemoved(String fromUri, String toPath, boolean deleted);
    }

    /**
     * With maxSize 0 this map holds nothing: any put brings the size to 1, which exceeds 0 and
     * evicts the entry at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public RemovalListener removalListener;
    public CacheStatusListener statusListener;
    /**
     * Access order is on, so get and put move an entry to the end and the first entry is the least
     * recently used; containsKey and iteration leave the order alone.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, RemovalListener removalListener) {
        this.removalListener = removalListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every insertion. Example: maxSize 2 holding a then b; getItem(a)
                // reorders them to b, a; adding c makes the size 3, so b is evicted.
                if (size() <= maxSize) {
                    return false;
                }
                File file = new File(eldest.getValue().path);
                // A file that is already gone counts as deleted, so the listener hears false only
                // when a present file could not be removed.
                boolean deleted = !file.exists() || file.delete();
                if (AudioCacheMap.this.removalListener != null) {
                    AudioCacheMap.this.removalListener.onRemoved(eldest.getKey(), file.getPath(), deleted);
                }
                return true;
            }
        };
    }

    /**
     * Creates and inserts a record for an unknown url, which may evict the eldest entry and delete
     * its file.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // An unknown url gets CacheItem.empty() and is not added, while a hit still marks the url
        // as most recently used.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String url) {
        return getItem(url).state;
    }

    public synchronized boolean isCached(String url) {
        return getItem(url).saved;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /** A url that has no path yet, or a bare file name, gives its place in the cache directory. */
    public synchronized String getFilePath(String url) {
        CacheItem item = getItem(url);
        return item.path.length() > 0 ? item.path : getPendingPath(url);
    }

    public synchronized String getFileName(String url) {
        CacheItem item = getItem(url);
        if (item.fileName.length() > 0) {
            return item.fileName;
        }
        // Without a stored name, the url's last path segment is used, else the hex hash of the url
        // text; a null url hashes the string null.
        String name = url != null ? Uri.parse(url).getLastPathSegment() : null;
        return name != null && name.length() > 0 ? name : Integer.toHexString(String.valueOf(url).hashCode());
    }

    /** Where a download of the url writes its file. */
    public String getPendingPath(String url) {
        return new File(getDirectory(), getFileName(url)).getPath();
    }

    public synchronized void setPath(String url, String path) {
        CacheItem item = item(url);
        item.path = path;
        item.fileName = new File(path).getName();
    }

    public void setState(String url, CacheItem.CacheState state) {
        CacheStatusListener listener;
        synchronized (this) {
            CacheItem item = item(url);
            if (item.state == state) {
                return;
            }
            item.state = state;
            // The listener is read under the lock but called after it is released, and only when
            // the state really changes; the record is created even when the method returns early.
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    public synchronized void setFlag(String url, boolean saved) {
        item(url).saved = saved;
    }

    public synchronized void setSize(String url, int size) {
        item(url).size = size;
    }

    public void setSizeAndState(String url, int size, CacheItem.CacheState state) {
        // Size and state are set under two separate locks, so another thread can see the new size
        // before the new state.
        setSize(url, size);
        setState(url, state);
    }

    public synchronized void setPlaybackPosition(String url, int millis) {
        item(url).playbackPosition = millis;
    }

    /** Folds the other map's entries into this one; on the same url the other's entry wins. */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // Entries are copied under the other map's lock, then inserted under this one's; the
            // two locks are never held together.
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // The same CacheItem objects end up in both maps, and each insert counts as use
                // and may evict this map's oldest entries with their files.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("url", entry.getKey())
                        .put("state", item.state.name())
                        .put("saved", item.saved)
                        .put("fileName", item.fileName)
                        .put("path", item.path)
                        .put("size", item.size)
                        .put("position", item.playbackPosition));
            }
            out.write(array.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static AudioCacheMap read(InputStream in, int maxSize) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // Records are re-inserted in file order, rebuilding the recency order; this map
                // has no removal listener, so when the file holds more than maxSize records the
                // oldest are evicted and their files deleted with no listener call.
                CacheItem item = map.item(object.getString("url"));
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                item.saved = object.getBoolean("saved");
                item.fileName = object.getString("fileName");
                item.path = object.getString("path");
                item.size = object.getInt("size");
                item.playbackPosition = object.getInt("position");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // An unknown state name makes valueOf throw IllegalArgumentException, which is wrapped
            // like a missing or mistyped field.
            throw new IOException(e);
        }
        return map;
    }
}
