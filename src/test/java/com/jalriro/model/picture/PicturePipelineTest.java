/*
 * Drives the picture loader in a started app. A PictureViewerTask on Picture's shared thread pool
 * fetches a picture from a local MockWebServer, writes it to the cache directory and keeps the
 * decoded bitmap in memory until the activity reports low memory. A second test checks the
 * sample-size computers as pure arithmetic on decode bounds and on created bitmaps. A third test
 * loads a video thumbnail from a frame registered with Robolectric's metadata retriever. Native
 * graphics mode gives decoded and created bitmaps their real sizes and pixels.
 */
package com.jalriro.model.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalriro.App;
import com.jalriro.model.picture.bitmap.RefBitmap;
import com.jalriro.model.picture.sample.DimensionSampleSizeComputer;
import com.jalriro.model.picture.sample.FitDimensionSampleSizeComputer;
import com.jalriro.model.picture.sample.SampleSizeComputer;
import com.jalriro.page.PicturePagesTest;
import com.jalriro.page.internal.pictureviewer.PictureViewerTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** E5: download into the cache, memory cache, low-memory flush, and the sample-size rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturePipelineTest {

    private static RefBitmap load(App app, Picture picture) {
        // The callback's result goes into an AtomicReference, which the polling condition below
        // reads until it is no longer null.
        AtomicReference<RefBitmap> got = new AtomicReference<>();
        Picture.threadpool.submit(new PictureViewerTask(app.activity, picture, 0, got::set));
        app.until(() -> got.get() != null);
        return got.get();
    }

    @Test
    public void downloadsOnceThenServesFromMemoryUntilLowMemory() throws Exception {
        App app = App.start();
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(PicturePagesTest.jpegBytes(80, 50, 0xff00ff00))));
        // Port 0 picks a free port on loopback, and the picture's full_uri is then built from the
        // server's own URL.
        server.start(InetAddress.getLoopbackAddress(), 0);
        try {
            Picture picture = new Picture(new JSONObject().put("id", "p7").put("full_uri", server.url("/p7.jpg").toString()));
            SampleSizeComputer sampler = new SampleSizeComputer();
            RefBitmap first = load(app, picture);
            assertEquals(80, first.getBitmap().getWidth());
            // The cached file name is built from the picture id.
            File cached = new File(app.activity.getCacheDir(), "fullpicture-p7.jpg");
            assertTrue(cached.exists());
            assertEquals(1, server.getRequestCount());

            // The cached file is deleted, so a second load can succeed only from memory: it must
            // return the same RefBitmap and send no new request.
            assertTrue(cached.delete());
            assertSame(first, load(app, picture));
            assertEquals(1, server.getRequestCount());

            app.activity.onLowMemory();
            // The test polls instead of asserting at once, because the flush may finish only after
            // onLowMemory returns.
            app.until(() -> !picture.isBitmapCached(sampler, 0));
        } finally {
            server.shutdown();
            app.close();
        }
    }

    private static BitmapFactory.Options bounds(int w, int h) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.outWidth = w;
        o.outHeight = h;
        return o;
    }

    @Test
    public void sampleSizes() throws Exception {
        SampleSizeComputer max = new SampleSizeComputer();
        // A 1000×800 image needs no sampling with the default computer.
        assertEquals(1, max.compute(null, bounds(1000, 800)));
        assertEquals(3, max.compute(null, bounds(5000, 3000)));
        max.setSubsample(2);
        // For 5000×3000 the default gives 3, and a subsample of 2 doubles that to 6.
        assertEquals(6, max.compute(null, bounds(5000, 3000)));

        FitDimensionSampleSizeComputer fit = new FitDimensionSampleSizeComputer(800, 600);
        assertEquals(1, fit.compute(null, bounds(800, 600)));
        // 1600×900 is twice the 800 width, so the image is sampled by 2.
        assertEquals(2, fit.compute(null, bounds(1600, 900)));
        // postProcess scales to the 800 width and keeps the 16:9 shape, so 900 becomes 450.
        Bitmap fitted = fit.postProcess(null, Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888), 0);
        assertEquals(800, fitted.getWidth());
        assertEquals(450, fitted.getHeight());

        DimensionSampleSizeComputer dim = new DimensionSampleSizeComputer(400, 300);
        // Without a tap, a 2000×1000 image against 400×300 gets 5, which is 2000/400.
        assertEquals(5, dim.compute(null, bounds(2000, 1000)));
        // around a tap near the edge only a 400×300 part is wanted, so nothing is sampled away
        JSONObject tap = new JSONObject().put("tap_x", 200).put("tap_y", 400);
        assertEquals(1, dim.compute(tap, bounds(1000, 800)));
        // The result is exactly the 400×300 target, cut from the 1000×800 bitmap.
        Bitmap thumb = dim.postProcess(tap, Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888), 0);
        assertEquals(400, thumb.getWidth());
        assertEquals(300, thumb.getHeight());
        assertFalse(dim.getKey().equals(fit.getKey()));
    }

    @Test
    public void videoThumbnailIsTheFirstFrameOfTheLocalFile() throws Exception {
        App app = App.start();
        try {
            File clip = new File(app.activity.getFilesDir(), "thumb.mp4");
            Bitmap frame = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
            frame.eraseColor(0xff0000ff);
            ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 0, frame);
            // A video picture is built from its local_uri, and its thumbnail is the frame
            // registered at time 0 for that path.
            RefBitmap thumb = load(app, Picture.fromVideo(new JSONObject().put("id", "v9").put("local_uri", "file://" + clip.getPath())));
            // getFullWidth reports the source frame's width, 160.
            assertEquals(160, thumb.getFullWidth());
            assertEquals(0xff0000ff, thumb.getBitmap().getPixel(5, 5));
        } finally {
            app.close();
        }
    }
}
