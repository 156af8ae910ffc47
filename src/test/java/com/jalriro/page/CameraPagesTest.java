/*
 * Robolectric tests that open the Camera, VideoCapture and VideoPlayer pages through PageScreen,
 * drive them with clicks, permission results and activity results, and check the events the pages
 * log and the files they write. Each test gets a fresh App from start and closes it in stop.
 * Before the App starts, a back-facing camera is registered with ShadowCamera. The FocusingCamera
 * shadow, set for the whole class through @Config, focuses at once and has its shutter return a 64
 * by 48 JPEG, which the picture test reads back from disk. Asynchronous steps are awaited with
 * app.until, on a logged event or on fragment state, before the next action.
 */
package com.jalriro.page;

import static com.jalriro.page.PageScreen.event;
import static com.jalriro.page.PicturePagesTest.fileOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.widget.VideoView;

import com.jalriro.App;
import com.jalriro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Camera, video capture and video player (D29–D31), with Robolectric's device shadows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraPagesTest.FocusingCamera.class)
public class CameraPagesTest {
    /** Robolectric's camera, but one that focuses and whose shutter delivers a JPEG, as a device's does. */
    @Implements(Camera.class)
    public static class FocusingCamera extends ShadowCamera {
        /**
         * Robolectric sets this to the Camera the shadow belongs to; both callbacks receive it as
         * the camera that fired them.
         */
        @RealObject Camera camera;

        /**
         * Reports success synchronously, so code that waits for focus goes on without any looper
         * step.
         */
        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            callback.onAutoFocus(true, camera);
        }

        /**
         * Ignores the shutter and raw callbacks and calls only the jpeg one, with a 64 by 48
         * image; the picture test checks that width of 64 in the saved file.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(PicturePagesTest.jpegBytes(64, 48, 0xff3060c0), camera);
        }
    }

    /**
     * Built fresh in start for each test and closed in stop.
     */
    private App app;
    private PageScreen s;

    @Before public void start() {
        // One back-facing camera at index 0 is registered before App.start, so the camera page has
        // a device camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        app = App.start();
        s = new PageScreen(app);
    }

    @After public void stop() { app.close(); }

    /** The user allows what the page asked for in the system dialog. */
    private void grantRequested() {
        // The permission request reaches the shadow asynchronously, so this waits until one is
        // recorded before reading it.
        app.until(() -> shadowOf(app.activity).getLastRequestedPermission() != null);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        // One PERMISSION_GRANTED per requested name, in the same order as the names.
        int[] grants = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
        // Marks the permissions granted on the application first, so any permission check made
        // after the result is delivered agrees with it.
        shadowOf(app.activity.getApplication()).grantPermissions(request.requestedPermissions);
        // Delivers the result with the page's own request code, as the system dialog would; idle
        // then runs whatever the page posts in response.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
        app.idle();
    }

    @Test
    public void cameraTakesAPictureSavedUnderFilesDir() throws Exception {
        // The askPermission callback logs the outcome of the request, and the test asserts that
        // line after grantRequested.
        s.open("Camera", "p.setSavePhotos(false); p.setTitle('Kitchen'); p.setButton('Done', 'primary');"
                + "p.askPermission(function (ok) { console.log('camera allowed ' + ok); });");
        grantRequested();
        assertTrue(App.console().contains("camera allowed true"));
        // The camera fragment is only usable once its handle reaches PREVIEWING, so the test waits
        // for that before tapping.
        app.until(this::previewing);
        s.tap(R.id.page_camera_button);
        // The button event carries no data: both slots after the name are null.
        assertEquals("[\"button\",null,null]", event("button"));
        // The page's snap reaches FocusingCamera's takePicture, and the test then waits for the
        // page to log the saved file as picture-taken.
        app.view(R.id.page_camera_snap).performClick();
        app.until(() -> event("picture-taken") != null);
        // fileOf turns the file URI in the event into a File, which must sit directly in filesDir
        // and be named local-….jpg.
        File f = fileOf(event("picture-taken"));
        assertEquals(app.activity.getFilesDir(), f.getParentFile());
        assertTrue(f.getName(), f.getName().startsWith("local-") && f.getName().endsWith(".jpg"));
        // Width 64 matches the image FocusingCamera returned, so the saved file holds that shutter
        // image.
        assertEquals(64, android.graphics.BitmapFactory.decodeByteArray(java.nio.file.Files.readAllBytes(f.toPath()), 0, (int) f.length()).getWidth());
    }

    /**
     * False while the camera fragment or its handle is still null, true once the handle reports
     * PREVIEWING.
     */
    private boolean previewing() {
        CameraPage.CameraPageFragment fragment = fragment(CameraPage.CameraPageFragment.class);
        return fragment != null && fragment.camera_handle != null
                && fragment.camera_handle.getState() == com.jalriro.page.camera.CameraHandle.CameraState.PREVIEWING;
    }

    /** The shown fragment of that class, or null. */
    private <F extends androidx.fragment.app.Fragment> F fragment(Class<F> cls) {
        // Checks each top-level fragment's children before the fragment itself, so a nested match
        // wins over its parent; the first match in manager order is returned.
        for (androidx.fragment.app.Fragment f : app.activity.getSupportFragmentManager().getFragments()) {
            for (androidx.fragment.app.Fragment c : f.getChildFragmentManager().getFragments())
                if (cls.isInstance(c)) return cls.cast(c);
            if (cls.isInstance(f)) return cls.cast(f);
        }
        return null;
    }


    @Test
    public void videoCaptureRecordsAndSendsTheVideo() throws Exception {
        // Registers a 480p profile with a 640 by 480 frame for camera 0, so recording has a
        // quality to use.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_480P, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 1));
        s.open("VideoCapture", "p.askPermission(function (ok) { console.log('video allowed ' + ok); });");
        grantRequested();
        assertTrue(App.console().contains("video allowed true"));
        // Unlike the picture test, this waits only for a non-null camera handle, not for
        // PREVIEWING.
        app.until(() -> {
            VideoCapturePage.VideoCaptureFragment f = fragment(VideoCapturePage.VideoCaptureFragment.class);
            return f != null && f.camera_handle != null;
        });
        // The first click starts recording, awaited as the recording event; the second click stops
        // it, and the page then logs the saved file as video-taken.
        app.view(R.id.page_video_capture_snap).performClick();
        app.until(() -> event("recording") != null);
        app.view(R.id.page_video_capture_snap).performClick();
        app.until(() -> event("video-taken") != null);
        File f = fileOf(event("video-taken"));
        assertEquals(app.activity.getFilesDir(), f.getParentFile());
        assertTrue(f.getName(), f.getName().startsWith("localvideo-") && f.getName().endsWith(".mp4"));
    }


    /** The device's media store, as far as the pages use it: a scanned or inserted file gets a content URI. */
    public static class MediaStoreStandIn extends android.content.ContentProvider {
        /**
         * Every call, whatever its method, answers with the same video content URI under
         * EXTRA_STREAM.
         */
        @Override public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(android.content.Intent.EXTRA_STREAM, Uri.parse("content://media/external/video/media/1"));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        /**
         * Queries return no cursor; the other read and write methods return null or 0.
         */
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        /**
         * Appends id 7 to the given URI, so an insert into the media store succeeds with a content
         * URI.
         */
        @Override public Uri insert(Uri u, android.content.ContentValues v) { return android.content.ContentUris.withAppendedId(u, 7); }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void videoPlayerShowsTheVideoAndSendsItsButtons() throws Exception {
        // Registers that provider under the media store authority, so the page's media store calls
        // during the DCIM save reach it.
        org.robolectric.Robolectric.setupContentProvider(MediaStoreStandIn.class, android.provider.MediaStore.AUTHORITY);
        // The page saves into DCIM/Jalriro, which the end of the test lists.
        new File(android.os.Environment.getExternalStorageDirectory(), "DCIM").mkdirs(); // as on a device
        File clip = new File(app.activity.getFilesDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // Eight bytes that begin like an MP4 header; the saved copy must also be 8 bytes long.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        String uri = Uri.fromFile(clip).toString();
        // local_uri is the clip's file: URI, and the viewer must be given exactly that string.
        s.open("VideoPlayer", "p.setVideo({local_uri: '" + uri + "'}); p.setButton('Share', 'primary'); p.setBack('Back', 'black');");
        VideoView viewer = app.view(R.id.page_video_player_viewer);
        ShadowVideoView video = shadowOf(viewer);
        assertEquals(uri, video.getVideoURIString());
        s.tap(R.id.page_video_player_button);
        assertEquals("[\"button\",null,null]", event("button"));
        // Download copies the local clip into DCIM/Jalriro and logs downloadComplete with true as
        // its first data slot.
        app.view(R.id.page_video_player_download).performClick();
        app.until(() -> event("downloadComplete") != null);
        assertEquals("[\"downloadComplete\",true,null]", event("downloadComplete"));
        File[] saved = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Jalriro").listFiles();
        // The first file listed there must be 8 bytes long, the size of the clip, so the bytes
        // were copied whole.
        assertEquals(8, saved[0].length());
    }

    /** The local copies whose file: URIs a logged event carries, in order. */
    private static java.util.List<File> filesOf(String line) {
        // Collects each quoted string that starts with file:, in match order, and maps each URI's
        // path to a File; an event with none gives an empty list.
        java.util.List<File> files = new java.util.ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"(file:[^\"]*)\"").matcher(line);
        while (m.find()) files.add(new File(Uri.parse(m.group(1)).getPath()));
        return files;
    }

    @Test
    public void galleryPicksAreCopiedAndSentToTheJs() throws Exception {
        // A loopback server on an ephemeral port serves one 30 by 20 JPEG, for the pick given as
        // an http URL.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(PicturePagesTest.jpegBytes(30, 20, 0xff00ff00))));
        server.start(java.net.InetAddress.getLoopbackAddress(), 0);
        Uri photo = Uri.parse("content://media/external/images/media/3");
        // The content URI resolves, through the shadow content resolver, to a 40 by 30 JPEG.
        shadowOf(app.activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(PicturePagesTest.jpegBytes(40, 30, 0xffff0000)));
        s.open("Camera", "");
        app.js("p.openGallery({multiple: true});");
        // openGallery starts an activity for a result; with multiple: true it asks for images and
        // allows multiple selection.
        Intent asked = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", asked.getType());
        assertTrue(asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Two picks, the content URI first and the http URL second; the widths 40 then 30 below
        // check that the event keeps this order.
        ClipData picks = ClipData.newRawUri("", photo);
        picks.addItem(new ClipData.Item(Uri.parse(server.url("/p.jpg").toString())));
        Intent result = new Intent();
        result.setClipData(picks);
        // Hands the picks back to the activity as the picker would.
        shadowOf(app.activity).receiveResult(asked, Activity.RESULT_OK, result);
        app.until(() -> event("multiple-pictures-taken") != null);
        // The server is shut down only after the page has fetched the URL and logged the event.
        server.shutdown();
        java.util.List<File> pictures = filesOf(event("multiple-pictures-taken"));
        assertEquals(2, pictures.size());
        assertEquals(app.activity.getFilesDir(), pictures.get(0).getParentFile());
        assertEquals(40, PicturePagesTest.decode(pictures.get(0)).getWidth());
        assertEquals(30, PicturePagesTest.decode(pictures.get(1)).getWidth());

        // Second half: a single video picked from the gallery on the VideoCapture page.
        Uri clip = Uri.parse("content://media/external/video/media/4");
        shadowOf(app.activity.getContentResolver()).registerInputStream(clip, new ByteArrayInputStream(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}));
        s.open("VideoCapture", "");
        app.js("p.openGallery({});");
        asked = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals("video/*", asked.getType());
        // A single pick comes back as the intent's data, not as ClipData.
        shadowOf(app.activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(clip));
        app.until(() -> event("video-taken") != null);
        // The page also logs begin-save, with no data.
        assertEquals("[\"begin-save\",null,null]", event("begin-save"));
        File video = fileOf(event("video-taken"));
        assertTrue(video.getName(), video.getName().startsWith("local-") && video.getName().endsWith(".mp4"));
        // The copy is 8 bytes, the same as the registered stream.
        assertEquals(8, video.length());
    }

    @Test
    public void remoteVideoAsksTheJsToDownloadThenSavesIt() throws Exception {
        org.robolectric.Robolectric.setupContentProvider(MediaStoreStandIn.class, android.provider.MediaStore.AUTHORITY);
        new File(android.os.Environment.getExternalStorageDirectory(), "DCIM").mkdirs(); // as on a device
        MockWebServer server = new MockWebServer();
        // Serves this body once; its length is compared with the saved file.
        server.enqueue(new MockResponse().setBody("remote video bytes"));
        server.start(java.net.InetAddress.getLoopbackAddress(), 0);
        String url = server.url("/v.mp4").toString();
        s.open("VideoPlayer", "");
        // With no video set, the download tap logs no startDownload.
        s.tap(R.id.page_video_player_download);
        assertNull(event("startDownload"));
        // A remote uri, unlike local_uri, is handed to the viewer as the server URL.
        app.js("p.setVideo({uri: '" + url + "'});");
        assertEquals(url, shadowOf((VideoView) app.view(R.id.page_video_player_viewer)).getVideoURIString());
        s.tap(R.id.page_video_player_download);
        // With a remote video, the download tap asks JS to fetch it by logging startDownload
        // instead of copying anything itself.
        assertEquals("[\"startDownload\",null,null]", event("startDownload"));
        // as the app's JS answers it: fetch the file into the cache, then hand it to saveToPhotos
        File cached = new File(app.activity.getCacheDir(), "download_cache/v1/v.mp4");
        // The callback calls saveToPhotos without checking ok, and saveToPhotos logs
        // downloadComplete.
        app.js("EnFileManager.downloadFile('" + url + "', 'v1', 'v.mp4', function (ok) { p.saveToPhotos('" + Uri.fromFile(cached) + "'); });");
        app.until(() -> event("downloadComplete") != null);
        server.shutdown();
        assertEquals("[\"downloadComplete\",true,null]", event("downloadComplete"));
        File[] saved = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Jalriro").listFiles();
        // The saved length equals the served body's length.
        assertEquals("remote video bytes".length(), saved[0].length());
    }
}
