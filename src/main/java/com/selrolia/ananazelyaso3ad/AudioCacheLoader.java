package com.selrolia.ananazelyaso3ad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file FILENAME into a new audio cache map and registers it under that name.
 * MERGE_AND_DELETE, where the caller gives it, is sent back with the result.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String result = "ERROR";
        try (InputStream in = openFileInput(filename)) {
            cache.read(in);
            AudioCacheService.registerCache(filename, cache);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.selrolia.ananazelyaso3ad.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selrolia.ananazelyaso3ad.extra.FILENAME", filename);
        broadcast.putExtra("com.selrolia.ananazelyaso3ad.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.selrolia.ananazelyaso3ad.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
