/*
 * Checks the image cache's download, decode, disk and cleanup path against a local HTTP server,
 * the compressor's detection of changed regions, and the drawable codecs together with the
 * processor registries built on them. Setup runs before each test; tearDown clears the client and
 * stops the server if one was started. Work that finishes on other threads is waited for with
 * await, which polls a condition.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ImageAndCodecTest {
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Apptimize.setup(app, "key", new ApptimizeOptions());
    }

    @After
    public void tearDown() {
        Apptimize.client = null;
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Polls every 20 ms and fails the test once 5 seconds have passed without the condition
     * holding.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; !condition.call(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    @Test
    public void imageIsDownloadedDecodedCachedAndCleanedUp() throws Exception {
        // A 4 by 3 red image, served as PNG, whose size and colour can be checked after the
        // download.
        Bitmap red = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        server = new StandInServer(0);
        server.start();
        server.serveFile("/img.png", png.toByteArray());
        final ImageCache cache = Apptimize.viewTracker.imageCache;
        final URI uri = URI.create(server.baseUrl() + "/img.png");
        cache.loader.fetch(uri, 1);
        await(() -> {
            // drawables is read under the cache's monitor while the loader fills it on another
            // thread.
            synchronized (cache) {
                return cache.drawables.containsKey(uri);
            }
        });
        Bitmap loaded = ((BitmapDrawable) cache.drawables.get(uri)).getBitmap();
        assertEquals(4, loaded.getWidth());
        // Pixel (3, 2) is the bottom-right corner of the 4 by 3 image.
        assertEquals(Color.RED, loaded.getPixel(3, 2));
        // The downloaded file sits in the cache directory under the name toFileName gives for the
        // URI.
        final File file = new File(BitmapCache.getCacheDir(app), cache.loader.toFileName(uri));
        assertTrue(file.exists());
        assertEquals(3, cache.loader.readBitmapFromDisk(uri).getHeight());
        // The cache dir's hidden name is "", so it is the files dir: cleanup also deletes files that are not images.
        final File other = new File(BitmapCache.getCacheDir(app), "other");
        assertTrue(other.createNewFile());
        // Flushing pending downloads triggers a cleanup that deletes the extra file but keeps the
        // image file.
        DownloadTracker.flushPending(cache.storage);
        await(() -> !other.exists());
        assertTrue(file.exists());
        // Prefetching an empty set removes cached files for URIs outside that set, so afterwards
        // the disk read returns null.
        cache.loader.prefetch(Collections.<URI>emptySet());
        await(() -> !file.exists());
        assertNull(cache.loader.readBitmapFromDisk(uri));
    }

    @Test
    public void trimmedCompressionSendsOnlyWhatChanged() {
        ImageCompressor compressor = new ImageCompressor();
        Bitmap frame = Bitmap.createBitmap(700, 20, Bitmap.Config.ARGB_8888); // longest side 700: scale 1
        // The first frame is sent whole: the crop covers all 700 by 20 pixels and the result is
        // marked trimmed.
        CompressionResult first = compressor.compressTrimmed(frame);
        assertEquals(new Rect(0, 0, 700, 20), first.cropRect);
        assertEquals(1.0, first.scale, 0);
        assertTrue(first.trimmed);
        // An unchanged frame gives null, meaning there is nothing to send.
        assertNull(compressor.compressTrimmed(frame));
        frame.setPixel(30, 5, Color.WHITE);
        frame.setPixel(40, 12, Color.WHITE);
        // The changed pixels (30, 5) and (40, 12) give the bounding box from 30 to 41 and from 5
        // to 13 (exclusive ends), which is an 11 by 8 JPEG.
        CompressionResult diff = compressor.compressTrimmed(frame);
        assertEquals(new Rect(30, 5, 41, 13), diff.cropRect);
        Bitmap jpeg = BitmapFactory.decodeByteArray(diff.data.toByteArray(), 0, diff.data.size());
        assertEquals(11, jpeg.getWidth());
        assertEquals(8, jpeg.getHeight());
        // The frame already sent is unchanged, so the result is null again.
        assertNull(compressor.compressTrimmed(frame));
        // compressWithQuality with false gives a result that is not trimmed.
        assertFalse(compressor.compressWithQuality(frame, false).trimmed);
        // a frame of another size is sent whole
        assertEquals(new Rect(0, 0, 350, 700), compressor.compressTrimmed(Bitmap.createBitmap(10, 20,
                Bitmap.Config.ARGB_8888)).cropRect);
    }

    @Test
    public void codecsWithHiddenRegistryKeys() throws Exception {
        // Every codec below resolves URIs through this handler from the shared image cache.
        DrawableUriResolver resolver = Apptimize.viewTracker.imageCache.createHandler();
        // colour: the four components share the hidden key "", so blue is all that is left
        Codec<JSONObject, SolidColorBackground> colour = CompositeCodecs.combine(new SolidColorConverter(), new IntColorConverter());
        // Colour rgb(10, 20, 30) gives JSON with one entry and decodes as rgb(30, 30, 30).
        JSONObject json = colour.toJson(new SolidColorBackground(null, Color.rgb(10, 20, 30)));
        assertEquals(1, json.length());
        assertEquals(Color.rgb(30, 30, 30), colour.fromJson(json).getColor());
        // URI
        UriCodec uris = new UriCodec(resolver);
        // Decoding a URI gives a source with no drawable loaded yet; encoding it gives back the
        // same string.
        DrawableSource image = uris.fromJson("http://host/a.png");
        assertNull(image.getDrawable());
        assertEquals("http://host/a.png", uris.toJson(image));
        try {
            uris.toJson((DrawableSource) DrawableSource.from(new BitmapDrawable()));
            fail();
        } catch (PropertyException expected) {
            // a drawable the cache does not know has no URI
        }
        try {
            // "a b" contains a space and is not a valid URI, so decoding throws JSONException.
            uris.fromJson("a b");
            fail();
        } catch (JSONException expected) {
        }
        // state list: its item keys are all "", so only an empty list round-trips
        StateListCodec states = new StateListCodec(resolver);
        JSONObject none = new JSONObject().put("", new JSONArray());
        // An empty item array decodes to zero states and encodes back to the same JSON text.
        StateListData empty = states.decode(none);
        assertEquals(0, empty.getStateCount());
        assertEquals(none.toString(), states.encode(empty).toString());
        try {
            // An item holding an array instead of the expected structure throws JSONException.
            states.decode(new JSONObject("{\"\":[{\"\":[1]}]}"));
            fail();
        } catch (JSONException expected) {
        }
        // registries: all four keys are "", so each keeps only its last codec (null, and state list for the full one)
        ProcessorRegistry base = ProcessorRegistry.createDefault(resolver);
        ProcessorRegistry full = ProcessorRegistry.create(resolver);
        // EmptyValue encodes with type "" and a JSON null value, and decodes back to EmptyValue.
        JSONObject nothing = base.toJson(new EmptyValue());
        assertEquals("", nothing.getString(BaseRegistry.TYPE_KEY));
        assertTrue(nothing.isNull(BaseRegistry.VALUE_KEY));
        assertTrue(base.fromJson(nothing) instanceof EmptyValue);
        // Under type "" the full registry decodes an empty state list.
        assertTrue(full.fromJson(new JSONObject().put(BaseRegistry.TYPE_KEY, "").put(BaseRegistry.VALUE_KEY, none))
                instanceof StateListData);
        for (WrapperView value : new WrapperView[]{new SolidColorBackground(null, Color.RED), image}) {
            try {
                // The base registry refuses colour and URI values with PropertyException.
                base.toJson(value);
                fail();
            } catch (PropertyException expected) {
            }
        }
        try {
            // The full registry refuses EmptyValue, because its "" codec is the state-list codec.
            full.toJson(new EmptyValue());
            fail();
        } catch (PropertyException expected) {
        }
        try {
            full.fromJson(nothing);
            fail();
        } catch (JSONException expected) {
            // the state-list codec wants an object
        }
        try {
            // A type name no codec is registered under gives PropertyException.
            full.fromJson(new JSONObject().put(BaseRegistry.TYPE_KEY, "uri"));
            fail();
        } catch (PropertyException expected) {
        }
    }
}
