package com.nortenex.audioscriptureministries;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Single shared in-memory cache of album art. Each art URL keeps two bitmaps: a big image for the
 * player screen and a small icon for the media session and its notification.
 */
public class AlbumArtCache {
    private static final String TAG = "AlbumArtCache";

    /**
     * Longest side, in pixels, of the big image.
     */
    private static final int MAX_ART_SIZE = 800;
    /**
     * Longest side, in pixels, of the icon.
     */
    private static final int MAX_ICON_SIZE = 128;
    /**
     * Cache limit in bytes. A quarter of the heap is used instead when that is smaller.
     */
    private static final int MAX_CACHE_BYTES = 12 * 1024 * 1024;

    private static final int BIG_IMAGE_INDEX = 0;
    private static final int ICON_INDEX = 1;

    private static volatile AlbumArtCache soleInstance;

    /**
     * LruCache is thread safe, so downloads store into it off the main thread.
     */
    private final LruCache<String, Bitmap[]> mCache;

    public interface FetchListener {
        void onFetched(String artUrl, Bitmap bitmap, Bitmap icon);
    }

    private AlbumArtCache() {
        int maxSize = (int) Math.min(MAX_CACHE_BYTES, Runtime.getRuntime().maxMemory() / 4);
        mCache = new LruCache<String, Bitmap[]>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap[] value) {
                return value[BIG_IMAGE_INDEX].getByteCount() + value[ICON_INDEX].getByteCount();
            }
        };
    }

    public static AlbumArtCache getInstance() {
        if (soleInstance == null) {
            synchronized (AlbumArtCache.class) {
                if (soleInstance == null) soleInstance = new AlbumArtCache();
            }
        }
        return soleInstance;
    }

    /**
     * @return the cached big image, or null when this URL has not been fetched.
     */
    public Bitmap getBigImage(String artUrl) {
        Bitmap[] bitmaps = mCache.get(artUrl);
        return bitmaps == null ? null : bitmaps[BIG_IMAGE_INDEX];
    }

    /**
     * Calls the listener at once on a cache hit. Otherwise downloads the image on a pool thread
     * and calls the listener on the main thread once it is cached. A failed download is logged
     * and the listener is not called.
     */
    public void fetch(final String artUrl, final FetchListener listener) {
        Bitmap[] cached = mCache.get(artUrl);
        if (cached != null) {
            listener.onFetched(artUrl, cached[BIG_IMAGE_INDEX], cached[ICON_INDEX]);
            return;
        }

        // The pool executor keeps art downloads from queueing behind the catalog tasks on the
        // serial executor.
        new AsyncTask<Void, Void, Bitmap[]>() {
            @Override
            protected Bitmap[] doInBackground(Void... params) {
                try {
                    Bitmap bitmap = downloadBitmap(artUrl, MAX_ART_SIZE);
                    Bitmap icon = scaleToFit(bitmap, MAX_ICON_SIZE);
                    Bitmap[] bitmaps = new Bitmap[] {bitmap, icon};
                    mCache.put(artUrl, bitmaps);
                    return bitmaps;
                } catch (IOException e) {
                    Log.e(TAG, "Could not fetch art " + artUrl, e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap[] bitmaps) {
                if (bitmaps != null) {
                    listener.onFetched(artUrl, bitmaps[BIG_IMAGE_INDEX], bitmaps[ICON_INDEX]);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the whole image, decodes it at the largest power-of-two reduction that keeps its
     * longest side at least maxSize, then scales it to fit maxSize.
     */
    private static Bitmap downloadBitmap(String artUrl, int maxSize) throws IOException {
        byte[] bytes;
        InputStream in = null;
        try {
            URLConnection connection = new URL(artUrl).openConnection();
            in = new BufferedInputStream(connection.getInputStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            bytes = out.toByteArray();
        } finally {
            if (in != null) {
                in.close();
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        int longestSide = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        while (longestSide / (sampleSize * 2) >= maxSize) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (decoded == null) {
            throw new IOException("Not a decodable image: " + artUrl);
        }
        return scaleToFit(decoded, maxSize);
    }

    /**
     * Keeps the aspect ratio. A bitmap that already fits is returned as it is.
     */
    private static Bitmap scaleToFit(Bitmap source, int maxSize) {
        int longestSide = Math.max(source.getWidth(), source.getHeight());
        if (longestSide <= maxSize) {
            return source;
        }
        float scale = (float) maxSize / longestSide;
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        return Bitmap.createScaledBitmap(source, width, height, true);
    }
}
