/*
 * Tests how the service keeps its cache state in app-private files: saving, loading, merging and
 * deleting. SAVE_CACHE, LOAD_CACHE and DELETE intents go to the service, and the loader and saver
 * services run through Host. Each result comes back as a SAVED, LOADED, ERROR or DELETED
 * broadcast. readFile reads a saved file into a fresh map, so the assertions check what reached
 * the disk rather than what the service holds in memory.
 */
package com.selrolia.ananazelyaso3ad;

import static com.selrolia.ananazelyaso3ad.Host.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {

    private final Host host = new Host("AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
            "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED");
    /**
     * The service is bound while the test object is built, and field initializers run in order, so
     * host must be declared above this field.
     */
    private AudioCacheService service = host.bind(AudioCacheService.class);

    private Intent action(String name) {
        return new Intent(P + "AudioCache.action." + name).setClass(host.app, AudioCacheService.class);
    }

    /**
     * Room for ten items is plenty for the few items these tests write.
     */
    private AudioCacheMap readFile(String name) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (FileInputStream in = host.app.openFileInput(name)) {
            map.read(in);
        }
        return map;
    }

    @Test
    public void savedItemsComeBackInANewInstance() throws Exception {
        // The name chosen here is the file that the saves and the reload below use.
        service.switchCache("cache", false);
        service.setItemStatus("http://a/1", CacheItem.Status.QUEUED);
        service.setItemCount("http://a/1", 5);
        // The FILENAME extra names the file, and SAVED reports the same name back.
        host.start(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "cache"));
        assertEquals("cache", host.await("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(5, readFile("cache").getItem("http://a/1").count);

        // Clearing the list lets the next check count only what the second save starts.
        host.started.clear();
        // Nothing has changed since the last save, so with ONLY_IF_CHANGED the service's own
        // intent is the only one that starts.
        host.start(action("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        assertTrue(host.started.get(0).getComponent().getClassName().endsWith("AudioCacheService"));
        assertEquals(1, host.started.size());

        // The process ends; a new one loads the file
        host.destroy(AudioCacheService.class);
        // With the instance destroyed and the static caches cleared, the next switchCache finds no
        // map in memory and has to read the file.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        service = host.bind(AudioCacheService.class);
        service.switchCache("cache", false);
        // The load finishes in the background and is announced by LOADED with the file's name.
        assertEquals("cache", host.await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(5, service.getItem("http://a/1").count);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("http://a/1").status);

        // Without a FILENAME extra the load still answers LOADED, and the count is still 5.
        host.start(action("LOAD_CACHE"));
        host.await("AudioCache.broadcast.LOADED");
        assertEquals(5, service.getItem("http://a/1").count);
    }

    @Test
    public void aMissingOrBrokenFileEndsInError() throws Exception {
        // The file holds text that is not a saved map.
        try (FileOutputStream out = host.app.openFileOutput("broken", Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes());
        }
        // A file that does not exist and a file that cannot be parsed both end in ERROR, and
        // neither sends LOADED.
        for (String name : new String[] { "missing", "broken" }) {
            host.start(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", name));
            host.await("AudioCache.broadcast.ERROR");
        }
        assertFalse(host.received("AudioCache.broadcast.LOADED"));
    }

    @Test
    public void aChangeMadeAfterTheSaverWroteIsSavedNextTime() throws Exception {
        service.switchCache("cache", false);
        // One pass of the looper lets the switch settle before the save is queued.
        host.until(() -> true);
        service.saveCache("cache");
        // The saver writes the map, then the item changes before the saver's result comes in
        host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(host.app).getNextStartedService());
        // The sleep puts the change at least two milliseconds after the write.
        Thread.sleep(2);
        service.setItemStatus("http://a/1", CacheItem.Status.QUEUED);
        host.await("AudioCache.broadcast.SAVED");
        // The file was written before the change, so the item is not in it.
        assertFalse(readFile("cache").hasItem("http://a/1"));

        // This time ONLY_IF_CHANGED does save, because the change came after the last write.
        host.start(action("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.await("AudioCache.broadcast.SAVED");
        assertEquals(CacheItem.Status.QUEUED, readFile("cache").getItem("http://a/1").status);
    }

    @Test
    public void unsavedChangesAreSavedOnDestroy() throws Exception {
        service.switchCache("cache", false);
        service.setItemStatus("http://a/1", CacheItem.Status.CANCELLED);
        // No save was asked for; destroying the service with an unsaved change is what writes the
        // file, and the write can finish after destroy returns, hence the wait.
        host.destroy(AudioCacheService.class);
        host.until(() -> host.app.getFileStreamPath("cache").length() > 4);
        assertEquals(CacheItem.Status.CANCELLED, readFile("cache").getItem("http://a/1").status);
    }

    @Test
    public void aMergeLoadAbsorbsTheCurrentCacheAndDeletesItsFile() throws Exception {
        service.switchCache("current", false);
        service.setItemStatus("http://a/1", CacheItem.Status.READY);
        // The other file holds a new item, url 2, and an entry for url 1 that conflicts with the
        // current cache.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("http://a/2", CacheItem.Status.DOWNLOADED);
        other.setStatus("http://a/1", CacheItem.Status.ERROR);
        try (FileOutputStream out = host.app.openFileOutput("other", Context.MODE_PRIVATE)) {
            other.write(out);
        }

        // The loader is started directly with MERGE_AND_DELETE set, instead of going through the
        // service.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "other")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        assertEquals("other", host.await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        // The current cache's entry wins over the file's
        assertEquals(CacheItem.Status.READY, service.getItem("http://a/1").status);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("http://a/2").status);
        // The file is removed after LOADED may already have been sent, so its deletion is waited
        // for.
        host.until(() -> !host.app.getFileStreamPath("other").exists());
        // The merged item sits in the map registered as "current", so the merge fills the current
        // cache rather than replacing it.
        assertTrue(AudioCacheService.getCache("current").hasItem("http://a/2"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        File file = File.createTempFile("audio", ".mp3", host.app.getCacheDir());
        File folder = new File(host.app.getCacheDir(), "folder");
        new File(folder, "inside").mkdirs();
        for (String url : new String[] { "http://a/1", "http://a/2" }) {
            // Paths are set straight on the service's map, with no download: url 1 gets a plain
            // file and url 2 a folder that holds a file.
            service.cache.setPath(url, (url.endsWith("1") ? file : folder).getPath());
            service.setItemKeep(url, true);
            host.start(action("DELETE").putExtra(P + "extra.FROM_URI", url));
        }
        assertEquals("http://a/1", host.await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isInCache("http://a/1"));
        // After a delete the item is back in READY status and out of the cache.
        assertEquals(CacheItem.Status.READY, service.getItem("http://a/1").status);
        // A folder that holds a file can't be deleted
        assertEquals("Unable to delete file " + folder.getPath(),
                host.await("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // A delete that fails leaves the item in the cache.
        assertTrue(service.isInCache("http://a/2"));

        // deleteCache answers false for a url the cache has no item for.
        assertFalse(service.deleteCache("http://a/3"));
    }
}
