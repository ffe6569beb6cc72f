package com.selrolia.ananazelyaso3ad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches one url at a time into its TO_PATH and reports each step as a local broadcast that
 * carries the request's extras.
 */
public class FileDownloader extends IntentService {

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            broadcastManager.sendBroadcast(result("DOWNLOADING", intent));
            connection = (HttpURLConnection) new URL(
                    intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.selrolia.ananazelyaso3ad.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.selrolia.ananazelyaso3ad.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            long total = connection.getContentLength();
            long done = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    broadcastManager.sendBroadcast(result("PROGRESS", intent)
                            .putExtra("com.selrolia.ananazelyaso3ad.extra.PROGRESS_BYTES", done)
                            .putExtra("com.selrolia.ananazelyaso3ad.extra.TOTAL_BYTES", total));
                }
            }
            broadcastManager.sendBroadcast(result("DOWNLOADED", intent));
        } catch (IOException e) {
            file.delete();
            broadcastManager.sendBroadcast(result("ERROR", intent)
                    .putExtra("com.selrolia.ananazelyaso3ad.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent result(String name, Intent request) {
        Intent intent = new Intent("com.selrolia.ananazelyaso3ad.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }
}
