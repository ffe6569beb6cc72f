package com.selrolia.ananazelyaso3ad;

/**
 * Implemented by components that report the status changes of cache items through a
 * StatusCallback.
 */
public interface StatusListener {

    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.Status state);
    }
}
