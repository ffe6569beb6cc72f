/*
 * Tests the audio cache service under Robolectric in three ways: starting it with the START
 * action, calling a bound instance directly, and filling a two-slot cache until it drops a file.
 * Host records the service's local broadcasts, and each check that expects one waits for it with
 * await. That wait also runs any service the app started in the meantime, so each assertion reads
 * the service's own answer.
 */
package com.selrolia.ananazelyaso3ad;

import static com.selrolia.ananazelyaso3ad.Host.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Only these five service actions are recorded, so awaiting any other action here fails after
     * ten seconds.
     */
    private final Host host = new Host("AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADING",
            "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED");

    @Test
    public void startMakesTheChannelAndRegistersTheReceivers() {
        // Host.start runs the main looper and the started service before returning, so the channel
        // already exists when it is looked up.
        host.start(new Intent(P + "AudioCache.action.START").setClass(host.app, AudioCacheService.class));
        NotificationChannel channel = ((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("audio_cache");
        assertEquals("Audio downloads", channel.getName());

        // Each receiver answers a helper's result with the service's own broadcast
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(host.app);
        // The filename extra is empty; only the source URI is checked, copied into the service's
        // own DOWNLOADING broadcast.
        manager.sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADING")
                .putExtra(P + "extra.FROM_URI", "http://a/1.mp3").putExtra(P + "extra.AUDIO_CACHE_FILENAME", ""));
        assertEquals("http://a/1.mp3", host.await("AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
        // The saver's ERROR and the loader's ERROR both come back as the same service ERROR
        // action, and each await takes one recorded intent, so the two awaits prove two separate
        // answers.
        manager.sendBroadcast(new Intent(P + "AudioCacheSaver.broadcast.ERROR").putExtra(P + "extra.FILENAME", ""));
        host.await("AudioCache.broadcast.ERROR");
        manager.sendBroadcast(new Intent(P + "AudioCacheLoader.broadcast.ERROR").putExtra(P + "extra.FILENAME", ""));
        host.await("AudioCache.broadcast.ERROR");
        // The updater names the item by KEY, and the service's DOWNLOADED answer carries that same
        // value as FROM_URI.
        manager.sendBroadcast(new Intent(P + "AudioCacheUpdater.broadcast.SAVED").putExtra(P + "extra.KEY", "http://a/2.mp3"));
        assertEquals("http://a/2.mp3", host.await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void aBoundCallerSetsAndReadsItems() {
        AudioCacheService service = host.bind(AudioCacheService.class);
        String url = "http://a/1.mp3";
        // An unknown url is not an item, yet getItem still hands back one in READY status.
        assertFalse(service.hasItem(url));
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);

        service.setItemStatus(url, CacheItem.Status.QUEUED);
        Intent change = host.await("AudioCache.broadcast.STATUS_CHANGE");
        // The status travels as its enum name and the url as the FILE extra.
        assertEquals("QUEUED", change.getStringExtra(P + "extra.STATUS"));
        assertEquals(url, change.getStringExtra(P + "extra.FILE"));
        // One call sets both the flag and the status; the flag value 7 is read back below.
        service.setItemStatusFlag(url, 7, CacheItem.Status.DOWNLOADED);
        assertEquals("DOWNLOADED", host.await("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
        service.setItemCount(url, 3);
        service.setItemKeep(url, true);

        CacheItem item = service.getItem(url);
        assertEquals(7, item.statusFlag);
        assertEquals(3, item.count);
        assertTrue(item.keep);
        assertTrue(service.hasItem(url));
        // Kept, but with no file the url is not in the cache
        assertFalse(service.isInCache(url));
        // With no file behind the item, path and file name come back as empty strings.
        assertEquals("", service.getItemPath(url));
        assertEquals("", service.getItemFileName(url));
        assertEquals(new File(host.app.getCacheDir(), "audio_cache").getPath(), service.getCacheDirectory());
    }

    @Test
    public void aFullCacheDropsTheLeastRecentlyUsedFile() throws Exception {
        AudioCacheService service = host.bind(AudioCacheService.class);
        // A map that holds two items, so a third one has to push one out.
        AudioCacheMap cache = new AudioCacheMap(2, null);
        File[] files = new File[2];
        for (int i = 0; i < 2; i++) {
            // Real files are made so that the eviction's delete can be seen on disk.
            files[i] = File.createTempFile("audio", ".mp3", host.app.getCacheDir());
            cache.setPath("http://a/" + i, files[i].getPath());
        }
        // Registered under a name, the map is what switchCache picks up for "small".
        AudioCacheService.registerCache("small", cache);
        service.switchCache("small", false);
        // Reading url 0 makes it the most recently used, which leaves url 1 as the least recently
        // used.
        service.getItem("http://a/0");

        // The third url overfills the cache; url 1's file is deleted, its item is gone, and url
        // 0's file stays.
        service.setItemStatus("http://a/2", CacheItem.Status.QUEUED);
        Intent deleted = host.await("AudioCache.broadcast.DELETED");
        assertEquals("http://a/1", deleted.getStringExtra(P + "extra.FROM_URI"));
        assertFalse(files[1].exists());
        assertTrue(files[0].exists());
        assertFalse(service.hasItem("http://a/1"));
    }
}
