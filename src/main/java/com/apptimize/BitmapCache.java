package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StrictMode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Class that orchestrates download and caching of a URI-referenced bitmap, as
 * well as handing the bitmap to a BitmapSink. These operations happen asynchronously
 * on a passed-in ExecutorService.
 */
public class BitmapCache {

    private static final String TAG = BitmapCache.class.getSimpleName();

    private static final String[] STRINGS;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    /**
     * Reverses the XOR obfuscation applied to the string table.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 96;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private ExecutorService executor;

    private final NetworkMonitor networkMonitor;

    private BitmapSink bitmapSink;

    Context context;

    private final DownloadTracker downloadTracker;

    public BitmapCache(BitmapSink imageFetcher, Context context, ExecutorService executor, NetworkMonitor networkMonitor, DownloadTracker downloadTracker) {
        this.bitmapSink = imageFetcher;
        this.context = context;
        this.executor = executor;
        this.networkMonitor = networkMonitor;
        this.downloadTracker = downloadTracker;

        this.executor.submit(new DiskCacheInitTask(this));
    }

    final void createCacheDir() {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            File cacheDir = getCacheDir(this.context);
            cacheDir.mkdir();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Schedules a Runnable that will retrieve a bitmap and pass it
     * to the bitmap sink when finished.
     */
    public void fetch(URI uri, int variantId) {
        this.executor.submit(new LoadTask(this, uri, variantId));
    }

    /**
     * Loads a bitmap from the cache or downloads it from the source URI.
     */
    void loadBitmap(URI uri, int variantId) {
        // Try to load from disk first
        Bitmap cachedBitmap = null;

        if (isRemoteUri(uri)) {
            cachedBitmap = readBitmapFromDisk(uri);
        }

        if (cachedBitmap != null) {
            downloadTracker.markDone(uri);
            bitmapSink.onBitmapLoaded(uri, cachedBitmap, variantId);
            return;
        }

        // If not in cache, download from the source
        Bitmap bitmap = downloadBitmap(uri);

        downloadTracker.markDone(uri);

        if (bitmap != null) {
            bitmapSink.onBitmapLoaded(uri, bitmap, variantId);
        }
    }

    private Bitmap downloadBitmap(URI uri) {
        Bitmap bitmap;
        if (networkMonitor.isOffline()) {
            Logger.debug(TAG, STRINGS[6] + uri);
            return null;
        }

        if (downloadTracker.isInProgress(uri)) {
            downloadTracker.awaitCompletion(uri);
            return readBitmapFromDisk(uri);
        }

        try {
            DeviceUtils.setThreadStatsTag();

            URL url = uri.toURL();
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.connect();
            InputStream is = null;

            is = new BufferedInputStream(conn.getInputStream());

            byte[] buffer = CryptoUtils.readAllBytes(is);

            //Save it to disk
            saveToDisk(uri,buffer);

            //Convert it into a bitmap
            bitmap = BitmapFactory.decodeByteArray(buffer,0,buffer.length);
            return bitmap;
        } catch (MalformedURLException ex) {
            Logger.infoAltTagThrowable(TAG, STRINGS[8], ex);
        } catch (SocketTimeoutException ste) {
            Logger.infoAltTag(TAG, STRINGS[5] + uri);
        } catch (IOException ex) {
            Logger.warningAltTagThrowable(TAG, STRINGS[7], ex);
        }
        return null;
    }

    /**
     * Attempts to decode the file directly, returning null on failure.
     * @param uri  Image Uri to load the bitmap from
     */
    public Bitmap readBitmapFromDisk(URI uri) {
        Bitmap bitmap = null;
        File file = new File(getCacheDir(this.context), toFileName(uri));
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            if (!file.exists()) {
                return null;
            }

            InputStream is = null;
            try {
                is = new BufferedInputStream(new FileInputStream(file));
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            } catch (Exception ex) {
                Logger.infoAltTagThrowable(TAG, STRINGS[3] + uri, ex);

                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception ex2) {
                    //Could not close...nothing to do
                }

                return null;
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
        return bitmap;
    }

    public void saveToDisk(URI uri, byte[] imageData) {
        File file = new File(BitmapCache.getCacheDir(this.context), toFileName(uri));
        try {
            //Save it to disk
            StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
            try (FileOutputStream fileOut = new FileOutputStream(file)) {
                FileChannel fileChannel = fileOut.getChannel();
                fileChannel.write(ByteBuffer.wrap(imageData));
            } finally {
                StrictMode.setThreadPolicy(oldPolicy);
            }
        } catch (Exception ex) {
            Logger.infoAltTagThrowable(TAG, STRINGS[4] + uri, ex);
        }
    }

    public boolean isRemoteUri(URI uri) {
        String scheme = uri.getScheme();
        return scheme.equals(STRINGS[0]) || scheme.equals(STRINGS[1]);
    }


    /**
     * Turns the URI into a flat file name by replacing slashes.
     */
    String toFileName(URI uri) {
        return uri.toString().replace('/','_');
    }

    /**
     * Schedules a CacheCleanupTask for the given set of image URIs.
     * @param allImageUris Image Uris handed to the cleanup task.
     */
    public void prefetch(Set<URI> allImageUris) {
        executor.submit(new CacheCleanupTask(this, allImageUris));
    }

    public static File getCacheDir(Context context) {
        StrictMode.ThreadPolicy oldValue = StrictMode.allowThreadDiskWrites();
        try {
            return new File(context.getFilesDir().getPath(), STRINGS[2]);
        } finally {
            StrictMode.setThreadPolicy(oldValue);
        }
    }
}
