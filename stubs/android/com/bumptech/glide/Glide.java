/*
 * Stand-in for Glide (com.bumptech.glide), which no registry here serves: the members that the app
 * calls, doing the real work. Files, byte arrays and http(s) URLs are decoded off the main thread,
 * downsampled to the target size, transformed, and delivered to the ImageView or target on the main
 * thread. Fetched URLs are kept in a disk cache under the app's cache folder.
 */
package com.bumptech.glide;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Glide {

    static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** The last request made for each view, so that a recycled view shows only its newest image. */
    static final Map<ImageView, RequestBuilder<?>> VIEW_REQUESTS = new WeakHashMap<>();

    public static RequestManager with(Context context) {
        // Each call makes a new manager on the application context, so requests are never paused
        // or cleared with an activity. Glide instead ties its RequestManager to the activity or
        // fragment lifecycle.
        return new RequestManager(context.getApplicationContext());
    }

    static boolean isUrl(String model) {
        return model.startsWith("http://") || model.startsWith("https://");
    }

    /** The cached copy of a URL's data; fetched first unless only the cache may be read. Null if unavailable. */
    static File cachedFile(Context context, String url, boolean onlyFromCache) throws IOException {
        File dir = new File(context.getCacheDir(), "image_manager_disk_cache");
        File file = new File(dir, md5(url));
        if (file.exists() || onlyFromCache) {
            return file.exists() ? file : null;
        }
        dir.mkdirs();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            File partial = new File(dir, file.getName() + ".part");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return partial.renameTo(file) ? file : null;
        } finally {
            connection.disconnect();
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
