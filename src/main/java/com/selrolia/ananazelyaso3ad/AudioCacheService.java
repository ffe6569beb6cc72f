package com.selrolia.ananazelyaso3ad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the current AudioCacheMap, starts the downloader, saver, loader and updater services, and
 * reacts to their local broadcasts. These are delivered on the main thread.
 */
public class AudioCacheService extends Service implements StatusListener {

    /**
     * Static registry shared by every instance, keyed by cache file name. Separate saver and
     * updater services fetch a map from it with getCache, so a map must be registered before such
     * a service starts.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Incremented once per showForegroundNotification call. The DOWNLOADED, CANCELLED and ERROR
     * handlers decrement it and clamp it at zero, and stopForeground runs only at zero.
     */
    private int activeDownloads;
    /**
     * A set, so adding the same key twice is harmless. It is reset to null when it empties, and
     * every reader checks for null.
     */
    private Set<String> pendingKeys;

    private String loaderFilename;
    String currentKey = "";

    // Maintain the last time we saved the cache and the last time we did something to the cache
    private long lastSavedTime;
    private long lastStatusTime;
    // When the running save started; later changes may not be in the file it writes
    private long saverStartTime;

    // Cache file to load once the running save has finished
    private String saverFilename;
    private String pendingLoadFilename = "";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // Used for sending broadcasts inside the app
    LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Create the notification channel for the download progress
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; earlier versions use the builder
        // settings alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            // Hidden on the lock screen, with no badge, lights or vibration.
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }


        // The field initializer normally has already made a map. This replaces only a missing map
        // or the shared EMPTY one.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
        }
        // Needed because the field initializer ran before statusListener existed; without it,
        // status changes would not broadcast and would not mark the cache as unsaved.
        cache.statusCallback = statusListener;


        // Set the broadcast receivers for the audio cache service
        if (downloaderReceiver == null) {
            // Actions must match the strings the helper services broadcast. Listing
            // CATEGORY_DEFAULT lets intents carrying that category match.
            IntentFilter filter = new IntentFilter("com.selrolia.ananazelyaso3ad.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.selrolia.ananazelyaso3ad.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.selrolia.ananazelyaso3ad.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.selrolia.ananazelyaso3ad.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.selrolia.ananazelyaso3ad.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selrolia.ananazelyaso3ad.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.selrolia.ananazelyaso3ad.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.selrolia.ananazelyaso3ad.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                saverFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selrolia.ananazelyaso3ad.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.selrolia.ananazelyaso3ad.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.selrolia.ananazelyaso3ad.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.selrolia.ananazelyaso3ad.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loaderFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selrolia.ananazelyaso3ad.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.selrolia.ananazelyaso3ad.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.selrolia.ananazelyaso3ad.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregister the broadcast receivers

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save any unsaved changes to the current cache
        saveIfChanged();

        // Remove any references to event listeners
        if (cache != null) {
            // The map may still be held in the static caches registry, so its listeners are
            // cleared to stop it calling back into a destroyed service and keeping it reachable.
            cache.statusCallback = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.selrolia.ananazelyaso3ad.AudioCache.action.START")) {
            // Nothing to do, the service is running

        } else if (action.equals("com.selrolia.ananazelyaso3ad.AudioCache.action.SAVE_CACHE")) {
            // ACTION_SAVE_CACHE

            String filename = intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.FILENAME");
            // An empty name falls back to the current cache. If both are empty, startSaver ignores
            // the request.
            if ((filename == null || filename.length() == 0)
                    && currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }

            // Without ONLY_IF_CHANGED the cache is saved unconditionally.
            if (!intent.getBooleanExtra("com.selrolia.ananazelyaso3ad.extra.ONLY_IF_CHANGED", false)
                    || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.selrolia.ananazelyaso3ad.AudioCache.action.LOAD_CACHE")) {
            // ACTION_LOAD_CACHE
            String filename = intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }
            loadCache(filename);

        } else if (action.equals("com.selrolia.ananazelyaso3ad.AudioCache.action.SET_ITEM")) {
            // ACTION_SET_ITEM is not handled

        } else if (action.equals("com.selrolia.ananazelyaso3ad.AudioCache.action.DOWNLOAD")) {
            // ACTION_DOWNLOAD

            String key = intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.selrolia.ananazelyaso3ad.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.selrolia.ananazelyaso3ad.extra.AUTOPLAY", false);
            PendingIntent intentToResume =
                    intent.getParcelableExtra("com.selrolia.ananazelyaso3ad.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, intentToResume);

        } else if (action.equals("com.selrolia.ananazelyaso3ad.AudioCache.action.DELETE")) {
            // ACTION_DELETE

            String key = intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.FROM_URI");
            deleteCache(key);

        }
        // The system does not recreate the service after killing it unless start intents are still
        // pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    //region - Broadcasts

    /**
     * Send a broadcast to inform that the requested file is already in the cache
     */
    private void broadcastAlreadyInCache(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.selrolia.ananazelyaso3ad.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrolia.ananazelyaso3ad.extra.FROM_URI", fromUri);
        intent.putExtra("com.selrolia.ananazelyaso3ad.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.selrolia.ananazelyaso3ad.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrolia.ananazelyaso3ad.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.selrolia.ananazelyaso3ad.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrolia.ananazelyaso3ad.extra.FROM_URI", fromUri);
        intent.putExtra("com.selrolia.ananazelyaso3ad.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.selrolia.ananazelyaso3ad.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrolia.ananazelyaso3ad.extra.FROM_URI", fromUri);
        intent.putExtra("com.selrolia.ananazelyaso3ad.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.selrolia.ananazelyaso3ad.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrolia.ananazelyaso3ad.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.selrolia.ananazelyaso3ad.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrolia.ananazelyaso3ad.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.selrolia.ananazelyaso3ad.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.selrolia.ananazelyaso3ad.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrolia.ananazelyaso3ad.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.selrolia.ananazelyaso3ad.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrolia.ananazelyaso3ad.extra.FROM_URI", fromUri);
        intent.putExtra("com.selrolia.ananazelyaso3ad.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    //endregion Broadcasts

    final void loadCache(String filename) {
        // A load for the file already being loaded is ignored. loaderFilename is cleared by the
        // loader receiver on LOADED (not merge), FILE_NOT_FOUND, CANCELLED and ERROR.
        if (filename != null && filename.length() > 0 && !filename.equals(loaderFilename)) {

            // Create an intent and load the audio cache map from disk
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.selrolia.ananazelyaso3ad.extra.FILENAME", filename);
            loaderFilename = filename;
            startService(intent);

            // Starting the load here satisfies any load that was deferred until a save finished.
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Set the count value for a cache item
     *
     * @param key The audio url
     * @param value The count value
     */
    public final void setItemCount(String key, int value) {
        if (cache != null) {
            cache.setCount(key, value);
        }
    }

    /**
     * Set a flag value together with the status of a cache item
     *
     * @param key The audio url
     * @param compoundValue The flag value
     * @param status The file cache status
     */
    public final void setItemStatusFlag(String key, int compoundValue, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatusFlag(key, compoundValue, status);
        }
    }

    /**
     * Set the status of a cache item
     *
     * @param key The audio url
     * @param status The file cache status
     */
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Set the keep flag for the file
     *
     * @param key The audio url
     * @param flag The state of the keep flag
     */
    public final void setItemKeep(String key, boolean flag) {
        if (cache != null) {
            cache.setKeep(key, flag);
        }
    }

    /**
     * A null map removes the registration. An empty or null file name is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {

                if (cache != null) {
                    // Keeps a concurrent map of all registered cache maps
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Remember that we were unable to load this file before
     *
     * @param context The context to use
     * @param audioUrl The name to mark as not found
     */
    private static void markNotFound(Context context, String audioUrl) {
        // Stored under "notfound_" plus the name. apply writes asynchronously.
        if (audioUrl != null && audioUrl.length() > 0) {
            SharedPreferences prefs;

            prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor;
                prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + audioUrl, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Only one save per file name runs at a time; saverFilename blocks repeats until the saver
     * receiver clears it. Empty names and null maps are ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(saverFilename)) {

                Intent intent = new Intent(this, AudioCacheSaver.class);

                // Save this cache map so that the saver service can access it
                registerCache(filename, cache);

                // Save the cache in a new maintenance service
                intent.putExtra("com.selrolia.ananazelyaso3ad.extra.FILENAME", filename);
                saverFilename = filename;
                saverStartTime = System.currentTimeMillis();
                // On Android O and later the started service has to call startForeground within
                // the system time limit, or the process is stopped.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Retrieve the audio cache map for the given file name
     *
     * @param filename The filename to use with the cache map
     */
    public static AudioCacheMap getCache(String filename) {
        // Returns null for an empty name, an empty registry or an unregistered name.
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Construct a builder, if the builder already exists, it is returned
        if (notificationBuilder == null) {

            // Use a subtle notification that doesn't interrupt the user
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void showForegroundNotification(Notification notification) {
        // Increment the active download count
        ++activeDownloads;

        // Each call uses the same id, so repeated downloads update a single notification while the
        // counter tracks them.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Append a key to the pending downloads list
     *
     * @param key The remote url of the audio file
     */
    private void addPendingDownload(String key) {
        if (pendingKeys == null) {
            pendingKeys = new android.support.v4.util.ArraySet<>();
        }
        pendingKeys.add(key);
    }

    /**
     * Set the current audio cache map to match the new cache map
     *
     * @param newCache The name of the new cache to load
     */
    final void switchCache(String newCache, boolean saveOldCache) {
        // Reuses a map already registered under the new name. Otherwise it starts from an empty
        // map of the default size and fills it asynchronously from disk.
        AudioCacheMap newCacheMap = AudioCacheService.getCache(newCache);
        if (newCacheMap != null) {
            newCacheMap.deleteListener = cacheListener;
            newCacheMap.statusCallback = statusListener;
            // The old map is passed to merge into the new one, so entries changed in memory are
            // carried over. This is skipped when both are the same map.
            if (saveOldCache && cache != null && newCacheMap != cache) {
                newCacheMap.merge(cache);
            }
            cache = newCacheMap;
        } else {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
            cache.statusCallback = statusListener;
            registerCache(newCache, cache);
            loadCache(newCache);
        }
        // Set after loadCache returns. The LOADED result arrives later as a broadcast, and by then
        // currentKey already matches it.
        currentKey = newCache;
    }

    //region - Audio Cache Map Functions

    /**
     * Delete the given url from the cache
     *
     * @param key The remote url of the file
     * @return false if the file is not in the cache, true if delete request was added
     */
    public final boolean deleteCache(final String key) {
        // Returns false with no cache, an empty key, no connectivity or an item that is not
        // cached. It returns true for a cached item even if its path is empty.
        if (cache != null && key != null && key.length() > 0) {

            if (ConnectivityCheck.isAvailable()) {
                if (cache.isInCache(key)) {
                    String path = cache.getPath(key);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // Use the AsyncTask to delete the existing file
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        cache.setKeep(key, false);
                                        cache.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(new String[] { path });

                        } else {
                            // The file is already gone, only update the cache entry
                            cache.setKeep(key, false);
                            cache.setStatus(key, CacheItem.Status.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Download the given url with the default options
     *
     * @param key The url to download
     */
    public final boolean downloadOnly(String key) {
        return download(key, false, false, null);
    }

    /**
     * Download the audio from the specified url
     *
     * @param key The url to download
     */
    public final boolean download(String key,
                                  boolean overwrite,
                                  boolean autoplay,
                                  PendingIntent intentToResume) {

        // A key already pending returns true straight away, without touching the notification or
        // the counter.
        if (!isPending(key)) {
            if (cache != null) {

                if (key != null && key.length() > 0) {
                    // Check if the file is already cached on disk
                    if (overwrite || !cache.isInCache(key)
                            || !(new File(cache.getPath(key))).exists()) {

                        if (ConnectivityCheck.isAvailable()) {
                            cache.setStatus(key, CacheItem.Status.QUEUED);
                            // The cache directory must exist before the downloader writes into it.
                            // The result of mkdirs is not checked.
                            new File(cache.getDirectory()).mkdirs();
                            String toFile = cache.generatePath(key);
                            cache.setPath(key, toFile);
                            Intent intent = new Intent(this, FileDownloader.class);
                            intent.putExtra("com.selrolia.ananazelyaso3ad.extra.FROM_URI", key);
                            intent.putExtra("com.selrolia.ananazelyaso3ad.extra.TO_PATH", cache.getPath(key));
                            intent.putExtra("com.selrolia.ananazelyaso3ad.extra.ACCEPT_HEADER", "audio/*");
                            intent.putExtra("com.selrolia.ananazelyaso3ad.extra.AUTOPLAY", autoplay);
                            // Lets FileDownloaderReceiver tell whether a result belongs to the
                            // cache that is current when it arrives.
                            intent.putExtra("com.selrolia.ananazelyaso3ad.extra.AUDIO_CACHE_FILENAME", currentKey);
                            intent.putExtra("com.selrolia.ananazelyaso3ad.extra.TIMESTAMP", System.currentTimeMillis());
                            if (intentToResume != null) {
                                intent.putExtra("com.selrolia.ananazelyaso3ad.extra.AUTOPLAY_INTENT", intentToResume);
                            }
                            intent.putExtra("com.selrolia.ananazelyaso3ad.extra.OVERWRITE", false);
                            ArrayList<String> mimeTypes = new ArrayList<>();
                            mimeTypes.add("text/html");
                            // HTML responses are rejected, so a web page served at the url is not
                            // stored as an audio file.
                            intent.putStringArrayListExtra("com.selrolia.ananazelyaso3ad.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                            // Foreground mode starts and the counter goes up only for a download
                            // that starts, as only its result counts it down again.
                            showForegroundNotification(getNotificationBuilder()
                                    .setContentText("")
                                    .build());
                            startService(intent);
                            // Added after the service starts. The DOWNLOADING broadcast adds the
                            // key again, which the set absorbs.
                            addPendingDownload(key);
                            return true;

                        }
                    } else {
                        // The file is already cached, just mark that it is ready to play
                        String path = cache.getPath(key);
                        // No download is started, but the already-in-cache broadcast still tells
                        // listeners where the file is.
                        cache.setStatus(key, CacheItem.Status.READY);
                        broadcastAlreadyInCache(key, path);
                        return true;
                    }

                }
            }
            return false;

        } else {
            return true;
        }
    }

    final boolean isPending(String key) {
        return (pendingKeys != null && key != null && pendingKeys.contains(key));
    }

    /**
     * Get information for a specific item in the cache
     *
     * @param key The url of the file to lookup
     * @return information about this cache item or an empty item if there is no cache
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Check if the audio cache has an item in the map
     *
     * @param key The url of the file to check
     * @return true if the cache has an item for the url
     */
    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.hasItem(key);
        }
        return false;
    }

    /**
     * Check if the audio file is in the cache
     *
     * @param key The remote url of the file to check
     * @return true if the cache lists the file as cached
     */
    public final boolean isInCache(String key) {
        if (cache != null) {
            return cache.isInCache(key);
        }
        return false;
    }

    /**
     * Get the path of the cached file on the device
     *
     * @param key The url of the file to check
     * @return the full path of the audio cache file
     */
    public final String getItemPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    /**
     * Get the filename of the cached file on the device
     *
     * @param key The url of the file to check
     * @return the file name of the audio cache file
     */
    public final String getItemFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    /**
     * Get the directory where cache files are stored
     *
     * @return the path to the directory of the cache files
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Get the default audio cache size
     *
     * @return the default size of the AudioCacheMap created by the service
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    //endregion AudioCache Map Functions

    //region - Listeners

    private StatusListener.StatusCallback listener;

    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        /**
         * Reports the result of a file deletion
         *
         * @param url The url of the file deleted
         * @param deletedPath The full path of the file deleted
         * @param success Whether or not the file was actually deleted
         */
        @Override
        public void onFileDeleted(String url, String deletedPath, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(url, deletedPath);

            } else {
                AudioCacheService.this.broadcastErrorMessage(url,
                        getString(R.string.unable_to_delete_file, deletedPath));
            }
        }
    };

    // The current audio cache map
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);

    private StatusListener.StatusCallback statusListener = new StatusListener.StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status state) {
            // Every status change moves lastStatusTime forward, which is what hasUnsavedChanges
            // compares. For example, saved at 1000 ms and changed at 1500 ms means unsaved; a save
            // finishing at 2000 ms makes it clean again.
            AudioCacheService.this.lastStatusTime = System.currentTimeMillis();

            // Send a broadcast to inform that the status of a given item in the cache has changed
            Intent intent = new Intent();
            intent.setAction("com.selrolia.ananazelyaso3ad.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.selrolia.ananazelyaso3ad.extra.STATUS", state.name());
            intent.putExtra("com.selrolia.ananazelyaso3ad.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    //endregion Listeners

    //region - Helper Functions

    /**
     * Save any unsaved changes to the current cache
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentKey, cache);
        }
    }

    /**
     * Check if changes are pending
     */
    private boolean hasUnsavedChanges() {
        // Use the last status time, which indicates when the UI was notified of status changes
        return (lastStatusTime > lastSavedTime);
    }

    //endregion Helper Functions

    //region - Broadcast Receivers

    /**
     * Updates the cache map from the broadcasts of the FileDownloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String audioCacheFilename =
                    intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.AUDIO_CACHE_FILENAME");
            // A missing cache file name never counts as the active cache. Such results are then
            // handled only if the current map already has the item.
            boolean activeCache = (audioCacheFilename != null && audioCacheFilename.equals(currentKey));

            if ("com.selrolia.ananazelyaso3ad.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromFile = intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0) {
                    // Results are applied to the current map when it is the cache that started the
                    // download, or when it already knows the url.
                    if (activeCache || cache.hasItem(fromFile)) {
                        String toFile = intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.TO_PATH");

                        // Set the item to downloading
                        cache.setStatus(fromFile, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(fromFile);

                        // Broadcast the downloading message
                        broadcastDownloading(fromFile, toFile);
                    }
                }

            } else if ("com.selrolia.ananazelyaso3ad.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromFile = intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0) {
                    // Only handle items of the current cache or of items this cache knows
                    if (activeCache || cache.hasItem(fromFile)) {
                        String toFile = intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.TO_PATH");

                        // Set the item to downloaded
                        cache.setKeep(fromFile, true);
                        cache.setStatus(fromFile, CacheItem.Status.DOWNLOADED);

                        // Start the playback if it was requested
                        boolean autoplay = intent.getBooleanExtra("com.selrolia.ananazelyaso3ad.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent intentToResume =
                                    intent.getParcelableExtra("com.selrolia.ananazelyaso3ad.extra.AUTOPLAY_INTENT");
                            if (intentToResume != null) {
                                try {
                                    intentToResume.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The receiver no longer wants the result
                                }
                            }
                        }

                        // Only release the foreground state for the current cache or pending downloads
                        boolean activeDownload = (activeCache || isPending(fromFile));

                        // Remove the pending downloads key
                        if (pendingKeys != null) {
                            pendingKeys.remove(fromFile);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }

                        // Broadcast the ready message
                        broadcastDownloaded(fromFile, toFile);

                        if (activeDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // The status changes just made moved lastStatusTime forward, so
                                // this normally starts a save before foreground mode ends.
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // If we are not the active cache, then update the old cache map
                    if (!activeCache) {
                        String filePath = intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                                && fromFile != null && !fromFile.isEmpty()
                                && filePath != null && !filePath.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    "com.selrolia.ananazelyaso3ad.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader extras, including the autoplay ones, are copied
                                // first, so the explicit extras set below replace any copies with
                                // the same name.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.selrolia.ananazelyaso3ad.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateIntent.putExtra("com.selrolia.ananazelyaso3ad.extra.KEY", fromFile);
                            updateIntent.putExtra("com.selrolia.ananazelyaso3ad.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }

            } else if ("com.selrolia.ananazelyaso3ad.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromFile = intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0) {
                    if (activeCache || cache.hasItem(fromFile)) {
                        long bytesTransferred = intent.getLongExtra("com.selrolia.ananazelyaso3ad.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.selrolia.ananazelyaso3ad.extra.TOTAL_BYTES", 0);
                        String name = "";
                        String path = intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.TO_PATH");
                        if (path != null) {
                            // Takes the part after the last separator, falling back to a
                            // backslash. For example, "/a/b/c.mp3" shows "c.mp3"; a path without
                            // separators is used whole, and a null path shows nothing.
                            int separate = path.lastIndexOf('/');
                            if (separate < 0) {
                                separate = path.lastIndexOf('\\');
                            }
                            if (separate >= 0) {
                                name = path.substring(separate + 1);
                            } else {
                                name = path;
                            }
                        }
                        // Use a notification to show the progress
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int)bytesTotal, (int)bytesTransferred, false)
                                .build();
                        // The same id as the foreground notification, so each progress update
                        // replaces it instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.selrolia.ananazelyaso3ad.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromFile = intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0) {
                    if (activeCache || cache.hasItem(fromFile)) {
                        // Set the item to cancelled
                        cache.setStatus(fromFile, CacheItem.Status.CANCELLED);

                        // Only release the foreground state for the current cache or pending downloads
                        boolean activeDownload = (activeCache || isPending(fromFile));

                        // Only downloads this instance is tracking, or downloads for the active
                        // cache, release the counter.
                        if (activeDownload) {
                            // Remove the pending downloads key
                            if (pendingKeys != null) {
                                pendingKeys.remove(fromFile);
                                if (pendingKeys.isEmpty()) {
                                    pendingKeys = null;
                                }
                            }

                            // Decrease the active downloads count
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // Save the cache if changed
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("com.selrolia.ananazelyaso3ad.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromFile = intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0) {
                    if (activeCache || cache.hasItem(fromFile)) {
                        // Set the item to error
                        cache.setStatus(fromFile, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {

                            broadcastErrorMessage(fromFile, errorMessage);

                        } else {
                            // Sends an error with an empty file extra when no message is given.
                            broadcastError();
                        }

                        // Only release the foreground state for the current cache or pending downloads
                        boolean activeDownload = (activeCache || isPending(fromFile));

                        if (activeDownload) {
                            // Remove the pending downloads key
                            if (pendingKeys != null) {
                                pendingKeys.remove(fromFile);
                                if (pendingKeys.isEmpty()) {
                                    pendingKeys = null;
                                }
                            }

                            // Decrease the active downloads count
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // Save the cache if changed
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Handles the results of saving an audio cache map
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selrolia.ananazelyaso3ad.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.FILENAME");
                // Only the result of the save this instance started is handled. Clearing
                // saverFilename allows a new save of the same file.
                if (filename != null && filename.equals(saverFilename)) {

                    // Only status changes stamped before the save started count as saved; those
                    // made while the saver was running may be missing from the file.
                    lastSavedTime = saverStartTime;

                    Intent saverIntent = new Intent();
                    saverIntent.setAction("com.selrolia.ananazelyaso3ad.AudioCache.broadcast.SAVED");
                    saverIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saverIntent.putExtra("com.selrolia.ananazelyaso3ad.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(saverIntent);

                    saverFilename = "";

                    // Do any pending loads here
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }

            } else if ("com.selrolia.ananazelyaso3ad.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    broadcastCancelled(filename);

                    saverFilename = "";

                    // Do any pending loads here
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.selrolia.ananazelyaso3ad.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    broadcastError();

                    saverFilename = "";

                    // Do any pending loads here
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of loading an audio cache map
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selrolia.ananazelyaso3ad.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // The loaded map replaces the current one after the current entries are merged
                    // into it. Its file is then deleted, remembered as not found and dropped from
                    // the registry.
                    if (intent.getBooleanExtra("com.selrolia.ananazelyaso3ad.extra.MERGE_AND_DELETE", false)) {

                        boolean success = false;
                        if (filename != null && filename.length() > 0
                                && !filename.equals(currentKey)) {

                            // Merge the loaded audio cache map into the current one
                            AudioCacheMap newCacheMap = AudioCacheService.getCache(filename);

                            if (newCacheMap != null) {
                                newCacheMap.deleteListener = cacheListener;
                                newCacheMap.statusCallback = statusListener;
                                if (newCacheMap != cache && cache != null) {
                                    newCacheMap.merge(cache);
                                }
                                cache = newCacheMap;
                                // The merged map is registered under the current name, so the next
                                // save of currentKey writes the merged entries.
                                registerCache(currentKey, cache);

                                // The merged cache file is no longer needed
                                File f = getFileStreamPath(filename);
                                String fileToDelete = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // The result is not used
                                        }
                                    });
                                    // The deletion result is not used.
                                    deleteTask.execute(new String[] { fileToDelete });
                                }
                                // Remember that this cache file is gone
                                markNotFound(AudioCacheService.this, filename);
                                // Remove the reference to the audio cache map as it is no longer needed
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }

                                success = true;
                            }
                        }

                        if (success) {
                            // Marks the merged map as unsaved, so the next saveIfChanged writes it
                            // out.
                            lastStatusTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else if (filename.equals(currentKey)) {
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        // The loaded map counts as changed, so the merged result is saved on the
                        // next saveIfChanged.
                        lastStatusTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loaderFilename = "";
                    } else if (filename.equals(loaderFilename)) {
                        // Another cache file: its map stays registered for a later switchCache
                        loaderFilename = "";
                    }
                }

            } else if ("com.selrolia.ananazelyaso3ad.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.FILENAME");
                // A missing file for a merge is only remembered; no error is broadcast.
                if (intent.getBooleanExtra("com.selrolia.ananazelyaso3ad.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);

                } else if (filename != null && filename.equals(loaderFilename)) {
                    broadcastError();
                    loaderFilename = "";
                }

            } else if ("com.selrolia.ananazelyaso3ad.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.FILENAME");
                if (filename != null && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }

            } else if ("com.selrolia.ananazelyaso3ad.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.FILENAME");
                // Errors while loading a merge file are not reported.
                if (!intent.getBooleanExtra("com.selrolia.ananazelyaso3ad.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loaderFilename)) {
                    broadcastError();
                    loaderFilename = "";
                }

            }
        }
    }

    /**
     * Handles the results of the AudioCacheUpdater, which updates a cache map that was not
     * the current one when its download completed
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selrolia.ananazelyaso3ad.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromFile = intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.KEY");
                if (fromFile != null && fromFile.length() > 0) {

                    String toFile = intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.selrolia.ananazelyaso3ad.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent intentToResume =
                                intent.getParcelableExtra("com.selrolia.ananazelyaso3ad.extra.AUTOPLAY_INTENT");
                        if (intentToResume != null) {
                            try {
                                intentToResume.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The receiver no longer wants the result
                            }
                        }
                    }

                    // Only pending keys affect the counter here, and this is read before the key
                    // is removed below.
                    boolean activeDownload = isPending(fromFile);

                    // Remove the pending downloads key
                    if (pendingKeys != null) {
                        pendingKeys.remove(fromFile);
                        if (pendingKeys.isEmpty()) {
                            pendingKeys = null;
                        }
                    }

                    // Broadcast the ready message
                    broadcastDownloaded(fromFile, toFile);

                    if (activeDownload) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // Save the cache if changed
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.selrolia.ananazelyaso3ad.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromFile = intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.KEY");
                if (fromFile != null && fromFile.length() > 0) {
                    // Results for keys this instance is not tracking leave the counter and the
                    // foreground state alone.
                    if (isPending(fromFile)) {
                        // Remove the pending downloads key
                        if (pendingKeys != null) {
                            pendingKeys.remove(fromFile);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }

                        // Decrease the active downloads count
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // Save the cache if changed
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.selrolia.ananazelyaso3ad.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromFile = intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.KEY");
                if (fromFile != null && fromFile.length() > 0) {
                    if (isPending(fromFile)) {
                        // Remove the pending downloads key
                        if (pendingKeys != null) {
                            pendingKeys.remove(fromFile);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }

                        // Decrease the active downloads count
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // Save the cache if changed
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    //endregion Broadcast Receivers
}
