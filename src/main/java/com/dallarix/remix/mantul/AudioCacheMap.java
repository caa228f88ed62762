package com.dallarix.remix.mantul;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one cache file, keyed by URL. It holds at most size items: past that the least
 * recently used one is dropped and its file deleted. Its methods are synchronized, since the
 * saver and updater services read and change maps on their worker threads.
 */
public class AudioCacheMap {

    /** Told when the map deleted an item's file. */
    public interface MapListener {
        void onFileDeleted(String fromUri, String toPath, boolean isSuccessful);
    }

    /** Marks a map that holds nothing yet. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Added to a file's path to give the file that a download writes until it completes. */
    static final String PARTIAL_SUFFIX = ".part";

    public volatile MapListener mapListener;
    public volatile AudioCache.StatusListener statusListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= maxSize) {
                return false;
            }
            CacheItem item = eldest.getValue();
            if (item.hasFile) {
                boolean deleted = new File(item.filePath).delete();
                MapListener listener = mapListener;
                if (listener != null) {
                    listener.onFileDeleted(eldest.getKey(), item.filePath, deleted);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int size, MapListener mapListener) {
        this.maxSize = size;
        this.mapListener = mapListener;
    }

    /** The item of a key, added when the map lacks it. */
    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.DownloadState getItemState(String key) {
        return getCacheItem(key).state;
    }

    public boolean hasCachedFile(String key) {
        return getCacheItem(key).hasFile;
    }

    public String getFilePath(String key) {
        return getCacheItem(key).filePath;
    }

    public String getPartialPath(String key) {
        return getFilePath(key) + PARTIAL_SUFFIX;
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    public synchronized void setItemFlag(String key, boolean flag) {
        item(key).hasFile = flag;
    }

    public synchronized void setItemProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setItemProgressState(String key, int progress, CacheItem.DownloadState state) {
        setItemProgress(key, progress);
        setItemState(key, state);
    }

    /** Sets the state, adding the item when it is missing, and tells statusListener of a change. */
    public void setItemState(String key, CacheItem.DownloadState state) {
        synchronized (this) {
            CacheItem item = item(key);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        AudioCache.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /** The folder downloads go to: the app's cache folder on external storage. */
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /** A new path in the cache folder for the file of a URL, ending in the URL's file name. */
    public String createFilePath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return new File(getCachePath(), UUID.randomUUID() + (name != null ? "-" + name : "")).getPath();
    }

    /** Takes in the items of another map, replacing those with the same keys. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> taken;
        synchronized (other) {
            taken = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(taken);
        }
    }

    /**
     * Writes the map to an app-private file as text, an item a line from the least recently used:
     * key, state, whether the file is there, file path and progress, separated by tabs.
     */
    public synchronized void save(Context context, String fileName) throws IOException {
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8"))) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.state + "\t" + item.hasFile + "\t" + item.filePath + "\t" + item.progress + "\n");
            }
        }
    }

    /** Reads a map that save wrote; FileNotFoundException when there is no such file. */
    public static AudioCacheMap load(Context context, String fileName, int size, MapListener mapListener) throws IOException {
        AudioCacheMap map = new AudioCacheMap(size, mapListener);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] fields = line.split("\t", -1);
                try {
                    CacheItem item = map.item(fields[0]);
                    item.state = CacheItem.DownloadState.valueOf(fields[1]);
                    item.hasFile = Boolean.parseBoolean(fields[2]);
                    item.filePath = fields[3];
                    item.progress = Integer.parseInt(fields[4]);
                } catch (RuntimeException e) {
                    throw new IOException("Not a cache line: " + line, e);
                }
            }
        }
        return map;
    }
}
