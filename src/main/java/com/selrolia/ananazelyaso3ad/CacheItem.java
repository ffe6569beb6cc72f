package com.selrolia.ananazelyaso3ad;

/**
 * One url's entry in an AudioCacheMap: the cached file, its download status and the caller's
 * keep flag, count and status flag.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String key = "";
    public String path = "";
    public Status status = Status.READY;
    public boolean keep;
    public int count;
    public int statusFlag;

    /**
     * The item for a url that has no entry
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copy every field of this item into another one
     *
     * @param to The item to overwrite
     * @return the item written
     */
    final CacheItem copyTo(CacheItem to) {
        to.key = key;
        to.path = path;
        to.status = status;
        to.keep = keep;
        to.count = count;
        to.statusFlag = statusFlag;
        return to;
    }
}
