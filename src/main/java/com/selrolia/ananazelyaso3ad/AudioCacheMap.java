package com.selrolia.ananazelyaso3ad;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * Maps audio urls to their CacheItem, least recently used first. Every call holds the map's lock,
 * so a worker thread may read or write it while the main thread changes it. Past its capacity the
 * least recently used entry is dropped and its file deleted.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String url, String deletedPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile StatusListener.StatusCallback statusCallback;
    volatile DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The entry of a url, added when there is none; a full map drops its least recently used one
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.key = key;
            items.put(key, item);
            Iterator<CacheItem> eldest = items.values().iterator();
            while (items.size() > capacity && eldest.hasNext()) {
                CacheItem old = eldest.next();
                if (old != item) {
                    eldest.remove();
                    deleteFile(old);
                }
            }
        }
        return item;
    }

    private void deleteFile(CacheItem old) {
        if (old.path.length() > 0) {
            File file = new File(old.path);
            boolean success = file.delete() || !file.exists();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(old.key, old.path, success);
            }
        }
    }

    public synchronized void setCount(String key, int value) {
        item(key).count = value;
    }

    public synchronized void setStatusFlag(String key, int flag, CacheItem.Status status) {
        item(key).statusFlag = flag;
        setStatus(key, status);
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        StatusListener.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, status);
        }
    }

    public synchronized void setKeep(String key, boolean flag) {
        item(key).keep = flag;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item.copyTo(new CacheItem()) : CacheItem.empty());
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * A downloaded file stays listed until it is deleted: it is kept and has a path
     */
    public synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return (item != null && item.keep && item.path.length() > 0);
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item.path : "");
    }

    public String getFileName(String key) {
        String path = getPath(key);
        return (path.length() > 0 ? new File(path).getName() : "");
    }

    /**
     * The folder of the audio files, under java.io.tmpdir, which Android sets to the app's cache
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A file in the cache folder whose name is made from the url
     */
    public String generatePath(String url) {
        return new File(getDirectory(), UUID.nameUUIDFromBytes(url.getBytes()).toString()).getPath();
    }

    /**
     * Carry the other map's entries into this one; theirs win for the same url
     */
    public void merge(AudioCacheMap other) {
        List<CacheItem> theirs = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                theirs.add(item.copyTo(new CacheItem()));
            }
        }
        synchronized (this) {
            for (CacheItem item : theirs) {
                item.copyTo(item(item.key));
            }
        }
    }

    public synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(items.size());
        for (CacheItem item : items.values()) {
            data.writeUTF(item.key);
            data.writeUTF(item.path);
            data.writeUTF(item.status.name());
            data.writeBoolean(item.keep);
            data.writeInt(item.count);
            data.writeInt(item.statusFlag);
        }
        data.flush();
    }

    /**
     * Add the entries that write put in the stream, least recently used first
     *
     * @throws IllegalArgumentException for a status that is not a CacheItem.Status
     */
    public synchronized void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        for (int count = data.readInt(); count > 0; count--) {
            CacheItem item = item(data.readUTF());
            item.path = data.readUTF();
            item.status = CacheItem.Status.valueOf(data.readUTF());
            item.keep = data.readBoolean();
            item.count = data.readInt();
            item.statusFlag = data.readInt();
        }
    }
}
