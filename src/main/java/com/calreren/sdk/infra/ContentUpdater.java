/*
 * Downloads a content file on a background thread into a "content" folder under the app's files
 * directory. The download is written to content.part first and then renamed to content.dat. reset
 * and that final delete-and-rename both lock on the class, so neither can run inside the other.
 * Any failure deletes the partial file and logs the error, and a success is logged as well.
 */
package com.calreren.sdk.infra;

import android.content.Context;

import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keeps the app's downloaded content package: the server names a newer content version with its
 * url, the old package is dropped and the new one is fetched in the background into the files
 * folder ("content/content.dat"). The file is swapped in only once it arrived whole.
 */
public class ContentUpdater {
    static final String TAG = ContentUpdater.class.getSimpleName();

    private ContentUpdater() {
    }

    private static File contentDir() {
        Context context = CalrerenCore.getInstance().getContext();
        // This is null until CalrerenCore has a context, and both callers treat null as nothing to
        // do.
        return context == null ? null : new File(context.getFilesDir(), "content");
    }

    /**
     * Deletes the downloaded content, so nothing of an older version is used.
     */
    public static synchronized void reset() {
        File dir = contentDir();
        // listFiles gives null when the folder is missing, so an absent folder is a no-op. Only
        // the folder's direct files are removed.
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Fetches the url on a background thread; an empty url does nothing.
     */
    public static void download(final String url) {
        final File dir = contentDir();
        if (!StringUtils.isNotEmpty(url) || dir == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(url, dir);
            }
        }, TAG).start();
    }

    static void fetch(String url, File dir) {
        dir.mkdirs();
        File part = new File(dir, "content.part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Integer division keeps only the class of the status code: 204 gives 2 and passes,
            // while 304 gives 3 and throws.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            // The delete and the rename run under the same lock as reset, so a reset never falls
            // between them.
            synchronized (ContentUpdater.class) {
                File target = new File(dir, "content.dat");
                target.delete();
                part.renameTo(target);
            }
            ReportManager.getInstance().logInfoSimple(LogCategory.DEBUG_GENERIC_INFO, "content downloaded: " + url);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, for example the ClassCastException of a url that
            // does not open an HttpURLConnection. The partial file is removed on every failure
            // path.
            part.delete();
            ReportManager.getInstance().logError(LogCategory.DEBUG_GENERIC_ERROR, "content download failed: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
