package com.norneNix.almunchedhamoodalkhder;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: a CacheItem for each key (an episode's source URI). It holds at most maxSize
 * items; one more drops the least recently used, and that item's downloaded file is deleted, with
 * the result going to the deleteListener. Status changes go to the statusListener. The loader,
 * saver and updater read and write it on their own threads, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public StatusListener statusListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.maxSize) {
                    return false;
                }
                final String key = eldest.getKey();
                final String path = pathOf(eldest.getValue().fileName);
                if (eldest.getValue().downloaded && new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (deleteListener != null) {
                                deleteListener.onDeleteResult(key, path, success);
                            }
                        }
                    }).execute(path);
                }
                return true;
            }
        };
    }

    public String getDirectory() {
        return StorageUtils.getCacheDirectory();
    }

    /**
     * A path in the cache folder for the key's download: a name unique to the key that ends in
     * the URI's own file name.
     */
    public String buildPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return pathOf(Integer.toHexString(key.hashCode()) + (name != null ? "_" + name : ""));
    }

    private String pathOf(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), fileName).getPath();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The key whose file is at the given path, or an empty string.
     */
    public synchronized String getKey(String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (pathOf(entry.getValue().fileName).equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * The full path of a cached file, found by its key or by its file name (CacheItem.fileName);
     * empty when the key has no file.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return pathOf(item != null ? item.fileName : key);
    }

    /**
     * The saved play position, or -1 for a key not in the cache.
     */
    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : -1;
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * Takes in every item of the other map; where both hold a key, the other map's item wins.
     */
    public void merge(AudioCacheMap other) {
        synchronized (other) {
            synchronized (this) {
                items.putAll(other.items);
            }
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    /**
     * Only the file name is kept; the path is rebuilt in the cache folder.
     */
    public synchronized void setPath(String key, String path) {
        obtain(key).fileName = new File(path).getName();
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * The statusListener hears of real changes only, outside the lock.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Adds the items of a cache file in the app's files to this map, least recently used first.
     */
    public synchronized void load(Context context, String fileName) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.downloaded = in.readBoolean();
                items.put(key, item);
            }
        } finally {
            in.close();
        }
    }

    public synchronized void save(Context context, String fileName) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.downloaded);
            }
        } finally {
            out.close();
        }
    }
}
