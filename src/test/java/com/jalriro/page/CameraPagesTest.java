package com.jalriro.page;

import static com.jalriro.page.PageScreen.event;
import static com.jalriro.page.PicturePagesTest.fileOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.io.File;
import java.io.FileOutputStream;

/** Camera, video capture and video player (D29–D31), with Robolectric's device shadows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraPagesTest.FocusingCamera.class)
public class CameraPagesTest {
    /** Robolectric's camera, but one that focuses and whose shutter delivers a JPEG, as a device's does. */
    @Implements(Camera.class)
    public static class FocusingCamera extends ShadowCamera {
        @RealObject Camera camera;

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            callback.onAutoFocus(true, camera);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(PicturePagesTest.jpegBytes(64, 48, 0xff3060c0), camera);
        }
    }

    private App app;
    private PageScreen s;

    @Before public void start() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        app = App.start();
        s = new PageScreen(app);
    }

    @After public void stop() { app.close(); }

    /** The user allows what the page asked for in the system dialog. */
    private void grantRequested() {
        app.until(() -> shadowOf(app.activity).getLastRequestedPermission() != null);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        int[] grants = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
        shadowOf(app.activity.getApplication()).grantPermissions(request.requestedPermissions);
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
        app.idle();
    }

    @Test
    public void cameraTakesAPictureSavedUnderFilesDir() throws Exception {
        s.open("Camera", "p.setSavePhotos(false); p.setTitle('Kitchen'); p.setButton('Done', 'primary');"
                + "p.askPermission(function (ok) { console.log('camera allowed ' + ok); });");
        grantRequested();
        assertTrue(App.console().contains("camera allowed true"));
        app.until(this::previewing);
        s.tap(R.id.page_camera_button);
        assertEquals("[\"button\",null,null]", event("button"));
        app.view(R.id.page_camera_snap).performClick();
        app.until(() -> event("picture-taken") != null);
        File f = fileOf(event("picture-taken"));
        assertEquals(app.activity.getFilesDir(), f.getParentFile());
        assertTrue(f.getName(), f.getName().startsWith("local-") && f.getName().endsWith(".jpg"));
        assertEquals(64, android.graphics.BitmapFactory.decodeByteArray(java.nio.file.Files.readAllBytes(f.toPath()), 0, (int) f.length()).getWidth());
    }

    private boolean previewing() {
        CameraPage.CameraPageFragment fragment = fragment(CameraPage.CameraPageFragment.class);
        return fragment != null && fragment.camera_handle != null
                && fragment.camera_handle.getState() == com.jalriro.page.camera.CameraHandle.CameraState.PREVIEWING;
    }

    /** The shown fragment of that class, or null. */
    private <F extends androidx.fragment.app.Fragment> F fragment(Class<F> cls) {
        for (androidx.fragment.app.Fragment f : app.activity.getSupportFragmentManager().getFragments()) {
            for (androidx.fragment.app.Fragment c : f.getChildFragmentManager().getFragments())
                if (cls.isInstance(c)) return cls.cast(c);
            if (cls.isInstance(f)) return cls.cast(f);
        }
        return null;
    }


    @Test
    public void videoCaptureRecordsAndSendsTheVideo() throws Exception {
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_480P, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 1));
        s.open("VideoCapture", "p.askPermission(function (ok) { console.log('video allowed ' + ok); });");
        grantRequested();
        assertTrue(App.console().contains("video allowed true"));
        app.until(() -> {
            VideoCapturePage.VideoCaptureFragment f = fragment(VideoCapturePage.VideoCaptureFragment.class);
            return f != null && f.camera_handle != null;
        });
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
        @Override public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(android.content.Intent.EXTRA_STREAM, Uri.parse("content://media/external/video/media/1"));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, android.content.ContentValues v) { return android.content.ContentUris.withAppendedId(u, 7); }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void videoPlayerShowsTheVideoAndSendsItsButtons() throws Exception {
        org.robolectric.Robolectric.setupContentProvider(MediaStoreStandIn.class, android.provider.MediaStore.AUTHORITY);
        new File(android.os.Environment.getExternalStorageDirectory(), "DCIM").mkdirs(); // as on a device
        File clip = new File(app.activity.getFilesDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        String uri = Uri.fromFile(clip).toString();
        s.open("VideoPlayer", "p.setVideo({local_uri: '" + uri + "'}); p.setButton('Share', 'primary'); p.setBack('Back', 'black');");
        VideoView viewer = app.view(R.id.page_video_player_viewer);
        ShadowVideoView video = shadowOf(viewer);
        assertEquals(uri, video.getVideoURIString());
        s.tap(R.id.page_video_player_button);
        assertEquals("[\"button\",null,null]", event("button"));
        app.view(R.id.page_video_player_download).performClick();
        app.until(() -> event("downloadComplete") != null);
        assertEquals("[\"downloadComplete\",true,null]", event("downloadComplete"));
        File[] saved = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Jalriro").listFiles();
        assertEquals(8, saved[0].length());
    }
}
