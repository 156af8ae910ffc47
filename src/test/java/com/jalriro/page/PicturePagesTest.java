/*
 * Tests the picture pages end to end under Robolectric with native graphics. Each test writes
 * solid-colour JPEGs into the activity's files directory, opens a page with a JS spec through
 * PageScreen, drives its views with taps and synthesized MotionEvents, then checks the JSON line
 * the page logged for the event. The helpers form one path: jpegBytes renders an image, jpeg
 * stores it and returns the file: URI the spec embeds, waitFor blocks until the named event
 * appears, and fileOf with decode turns the URI in that event back into a Bitmap whose size is
 * asserted. The App is started before each test and closed after it, so no view or event log
 * carries over between tests.
 */
package com.jalriro.page;

import static com.jalriro.page.PageScreen.event;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalriro.App;
import com.jalriro.R;
import com.jalriro.imagezoom.ImageViewTouch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** The picture pages (D32–D40 but D41), opened by the app's JS and driven as the user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturePagesTest {
    /**
     * Recreated for every test by start(); every helper reaches the activity, views and event log
     * through it.
     */
    private App app;
    private PageScreen s;

    @Before public void start() { app = App.start(); s = new PageScreen(app); }
    @After public void stop() { app.close(); }

    /**
     * Renders a w×h ARGB_8888 bitmap filled with one colour and compresses it in memory as JPEG at
     * quality 90; later checks look only at dimensions, so the lossy encoding does not affect
     * them.
     */
    public static byte[] jpegBytes(int w, int h, int colour) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A w×h JPEG of one colour in filesDir; returns its file: URI. */
    static String jpeg(App app, String name, int w, int h, int colour) throws IOException {
        // The file goes into getFilesDir and overwrites any earlier file of that name; some tests
        // later expect the page's resaved output in this same directory.
        File f = new File(app.activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(jpegBytes(w, h, colour));
        }
        return Uri.fromFile(f).toString();
    }

    /**
     * Tests call this for events sent only after background work such as saving or rotating a
     * picture; app.until waits until event(name) is non-null, and the line is then read again and
     * returned.
     */
    String waitFor(String name) {
        app.until(() -> event(name) != null);
        return event(name);
    }

    /** The file whose file: URI a logged event carries. */
    static File fileOf(String line) {
        // Captures the first double-quoted string that starts with file:, e.g. from
        // ["rotate",1,"file:/data/x.jpg"] it yields file:/data/x.jpg; if there is none, the assert
        // fails with the whole line as its message.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"(file:[^\"]*)\"").matcher(line);
        assertTrue(line, m.find());
        // Uri.getPath drops the scheme, so the File names the plain local path.
        return new File(Uri.parse(m.group(1)).getPath());
    }

    static Bitmap decode(File f) throws IOException {
        // Reads the whole file and decodes it; BitmapFactory returns null for bytes it cannot
        // decode, so a later getWidth on the result would throw.
        byte[] b = Files.readAllBytes(f.toPath());
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    /** Taps the view that shows this text, or its nearest clickable ancestor. */
    void tap(String text) {
        // The text may sit in a child label that is not clickable itself. The loop climbs parents
        // until it finds a clickable view, and stops at the top view when the next parent is not a
        // View.
        View v = s.text(text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        s.tap(v);
    }

    static void touch(View v, int action, float x, float y, long down, long at) {
        // Builds a single-pointer event from down time, event time, action and position with no
        // meta state, dispatches it straight to the view, and returns it to the pool with recycle.
        MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void confirmShowsBottomTextAndSendsTheResavedPicture() throws Exception {
        // A 60×40 red picture; its width of 60 is checked at the end to show that the resaved file
        // still holds this picture.
        String pic = jpeg(app, "shown.jpg", 60, 40, 0xffff0000);
        // The spec sets the picture, a Yes/No question, a bottom text button labelled Retake, and
        // one icon button that sends note.
        s.open("Confirm", "p.setPicture({local_uri: '" + pic + "'}); p.setQuestion('Yes', 'No'); p.setBottomTextButton('Retake');"
                + "p.setBottomButtons([{icon: 'microphone', label: 'Note', event: 'note'}]);");
        assertEquals("Retake", ((TextView) app.view(R.id.page_confirm_bottom_text_button)).getText().toString());
        // The bottom bar keeps to the bottom: Yes and No stay on screen above it.
        View yes = s.text("Yes"), no = s.text("No"), bar = app.view(R.id.page_confirm_bottom_buttons);
        assertTrue(yes.getTop() >= 0 && bar.getTop() > no.getBottom());
        tap("Yes");
        String line = waitFor("question-yes");
        // The event's last element is null and the URI before it ends in .jpg, so the picture came
        // back resaved as a JPEG.
        assertTrue(line, line.endsWith(".jpg\",null]"));
        File saved = fileOf(line);
        // The resaved picture is put in filesDir, next to the source file.
        assertEquals(app.activity.getFilesDir(), saved.getParentFile());
        assertEquals(60, decode(saved).getWidth());
    }

    @Test
    public void confirmWithoutPictureSendsAtOnceWithNullUri() {
        s.open("Confirm", "p.setBack('Back', null, true);");
        tap("Back");
        // With no picture set, the back event is logged at once, so it is read directly without
        // waitFor, and null takes the place of the picture URI.
        assertEquals("[\"back\",null,null]", event("back"));
    }

    @Test
    public void annotateRotatesResavesAndSendsTheInputs() throws Exception {
        // 60×40, so a quarter turn shows up as the width and height swapping to 40×60.
        String pic = jpeg(app, "note.jpg", 60, 40, 0xff00ff00);
        // Two inputs, a TEXT and a NUMBER; their values come back in this order as {"text": ...}
        // objects after the picture URI.
        s.open("Annotate", "p.setKeyboardUp(false); p.setPicture({local_uri: '" + pic + "'});"
                + "p.setInputs([{content_type: 'TEXT', label: 'Make', value: 'Acme'}, {content_type: 'NUMBER', label: 'Qty', value: '2'}], false);");
        // Rotation is pressed only once the picture viewer is visible.
        app.until(() -> app.view(R.id.page_picture_viewer).getVisibility() == View.VISIBLE);
        app.view(R.id.page_picture_rotate).performClick();
        String line = waitFor("rotate");
        assertTrue(line, line.endsWith(".jpg\",[{\"text\":\"Acme\"},{\"text\":\"2\"}]]"));
        Bitmap saved = decode(fileOf(line));
        // The rotated file is 40 wide and 60 high, the source's 60×40 turned by a quarter.
        assertEquals(40, saved.getWidth());
        assertEquals(60, saved.getHeight());
    }

    @Test
    public void gallerySwipesZoomsRotatesDeletesAndDownloads() throws Exception {
        // The remote picture is served by MockWebServer as one queued 80×50 JPEG; binding to
        // loopback with port 0 lets the system pick a free port.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(jpegBytes(80, 50, 0xff0000ff))));
        server.start(java.net.InetAddress.getLoopbackAddress(), 0);
        try {
            // A 300×200 local second picture. Its width of 300 identifies it in the download
            // check, and its turned size of 200×300 identifies it in the rotate check.
            String local = jpeg(app, "second.jpg", 300, 200, 0xffffff00);
            s.open("Gallery", "p.setPictures([{id: 'g1', full_uri: '" + server.url("/g1.jpg") + "'}, {local_uri: '" + local + "'}], 0);"
                    + "p.setButton('Use');");
            // The remote picture counts as fetched once it is cached as fullpicture-g1.jpg in
            // cacheDir; the served request must be for /g1.jpg.
            app.until(() -> new File(app.activity.getCacheDir(), "fullpicture-g1.jpg").exists());
            assertEquals("/g1.jpg", server.takeRequest().getPath());

            // After next, the current index is 1, so the button, delete and rotate events all
            // carry 1.
            s.tap(R.id.page_gallery_next);
            tap("Use");
            assertEquals("[\"button\",1,null]", event("button"));

            ImageViewTouch viewer = shownViewer();
            float before = viewer.getScale();
            long t = SystemClock.uptimeMillis();
            // Two taps at the same point, 100 ms apart and each held for 30 ms, make a double tap.
            for (int i = 0; i < 2; i++) {
                touch(viewer, MotionEvent.ACTION_DOWN, 50, 50, t + 100 * i, t + 100 * i);
                touch(viewer, MotionEvent.ACTION_UP, 50, 50, t + 100 * i, t + 100 * i + 30);
            }
            // Four real 100 ms pauses, with the main looper idled after each, give time-based work
            // started by the double tap a chance to run before the scale is compared.
            for (int i = 0; i < 4; i++) {
                Thread.sleep(100);
                app.idle();
            }
            assertTrue("zoomed: " + before + " to " + viewer.getScale() + " max " + viewer.getMaxScale(), viewer.getScale() > before);

            s.tap(R.id.page_gallery_delete);
            s.tap(R.id.page_gallery_download);
            assertEquals("[\"delete\",1,null]", event("delete"));
            assertEquals("[\"downloadStart\",null,null]", event("downloadStart"));
            org.robolectric.Robolectric.setupContentProvider(CameraPagesTest.MediaStoreStandIn.class, android.provider.MediaStore.AUTHORITY);
            java.io.ByteArrayOutputStream stored = new java.io.ByteArrayOutputStream();
            org.robolectric.Shadows.shadowOf(app.activity.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/7"), stored);
            app.js("p.downloadPhoto();");
            assertEquals("[\"downloadComplete\",true,null]", waitFor("downloadComplete"));
            // The stored image is 300 wide, the local second picture, so the download took the
            // current picture.
            assertEquals(300, BitmapFactory.decodeByteArray(stored.toByteArray(), 0, stored.size()).getWidth());

            app.view(R.id.page_gallery_rotate).performClick();
            String line = waitFor("rotate");
            assertTrue(line, line.startsWith("[\"rotate\",1,\"file:"));
            Bitmap rotated = decode(fileOf(line));
            // Rotating the 300×200 picture gives a file 200 wide and 300 high.
            assertEquals(200, rotated.getWidth());
            assertEquals(300, rotated.getHeight());
        } finally {
            // Inside finally, so a failed assertion still stops the server.
            server.shutdown();
        }
    }

    /**
     * The pager can hold several page children. This waits until one is visible on screen and its
     * viewer has a drawable, then looks that viewer up again to return it.
     */
    private ImageViewTouch shownViewer() {
        app.until(() -> {
            View v = visibleViewer(app.view(R.id.page_gallery_pager));
            return v != null && ((ImageViewTouch) v).getDrawable() != null;
        });
        return (ImageViewTouch) visibleViewer(app.view(R.id.page_gallery_pager));
    }

    private static View visibleViewer(ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i).findViewById(R.id.page_gallery_picture_viewer);
            // getGlobalVisibleRect is false for a child lying wholly off screen, so neighbouring
            // pages kept by the pager are skipped; the first match wins, and null means none is
            // shown yet.
            if (v != null && v.getVisibility() == View.VISIBLE && v.getGlobalVisibleRect(new android.graphics.Rect())) return v;
        }
        return null;
    }

    @Test
    public void galleryOverviewSendsCellEventsAndCallsButtonThunks() throws Exception {
        String pic = jpeg(app, "cell.jpg", 20, 20, 0xff808080);
        // One section, Kitchen, whose subordinate cell sends open-room. The buttons are Add, whose
        // onclick is a JS function, and Done, which has no handler.
        s.open("GalleryOverview", "p.setData([{title: 'Kitchen', cells: [{cell_type: 'subordinate', event: 'open-room', name: 'Sink', picture: {local_uri: '" + pic + "'}}]}]);"
                + "p.setButtons([{label: 'Add', color: 'primary', onclick: function () { console.log('add tapped'); }}, {label: 'Done'}]);");
        // The button bar leaves the page to the grid.
        assertTrue(app.view(R.id.page_gallery_overview_listview).getHeight() > app.view(R.id.page_gallery_overview_buttons).getHeight());
        tap("Sink");
        String line = event("open-room");
        // The null check sits inside the assertion, so a missing event fails the test with a
        // message instead of a NullPointerException.
        assertTrue(line, line != null && line.contains("\"name\":\"Sink\""));
        tap("Add");
        // Only the JS onclick function logs add tapped, so finding that line shows the button
        // called it.
        assertTrue(App.console().contains("add tapped"));
    }

    @Test
    public void cropSendsTheSquareAroundTheTapPoint() throws Exception {
        // A 200×100 picture with the tap point at (150, 50), right of centre.
        String pic = jpeg(app, "wide.jpg", 200, 100, 0xff804020);
        s.open("PictureCrop", "p.setPicture({local_uri: '" + pic + "', tap_x: 150, tap_y: 50});");
        app.until(() -> app.view(R.id.page_picturecrop_viewer).getVisibility() == View.VISIBLE);
        app.view(R.id.page_picturecrop_done).performClick();
        Bitmap crop = decode(fileOf(waitFor("done")));
        // The crop is a 100×100 square, as tall as the picture.
        assertEquals(100, crop.getWidth());
        assertEquals(100, crop.getHeight());
    }

    @Test
    public void tapsSendsThePointsOfEachPicture() throws Exception {
        String a = jpeg(app, "a.jpg", 100, 100, 0xffffffff), b = jpeg(app, "b.jpg", 100, 100, 0xff000000);
        s.open("Taps", "p.setPictures([{local_uri: '" + a + "'}, {local_uri: '" + b + "'}], 0);");
        ViewGroup pager = app.view(R.id.page_taps_pager);
        // Waits until the first page of the pager exists and its image has a drawable before
        // reading the image matrix.
        app.until(() -> pager.getChildCount() > 0 && ((ImageViewTouch) pager.getChildAt(0).findViewById(R.id.page_taps_entry_image)).getDrawable() != null);
        ImageViewTouch image = pager.getChildAt(0).findViewById(R.id.page_taps_entry_image);
        float[] m = new float[9];
        // In the 3×3 values, m[0] and m[4] are the x and y scales and m[2] and m[5] the x and y
        // translations.
        image.getImageMatrix().getValues(m);
        // taps at picture points (20, 30) and (70, 80), then a second tap on (70, 80) takes it away
        for (float[] p : new float[][]{{20, 30}, {70, 80}, {70, 80}, {70, 30}}) {
            // A picture point maps to view coordinates as translation + point × scale.
            // onSingleTapConfirmed is called directly, so gesture timing plays no part.
            MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, m[2] + p[0] * m[0], m[5] + p[1] * m[4], 0);
            image.onSingleTapConfirmed(e);
        }
        s.tap(R.id.page_taps_done);
        // (70, 80) was tapped twice and dropped, leaving (20, 30) and (70, 30) in tap order for
        // the first picture; the second picture, never tapped, gives an empty list.
        assertEquals("[\"done\",[[{\"x\":20,\"y\":30},{\"x\":70,\"y\":30}],[]],null]", event("done"));
    }

    @Test
    public void signatureIsSavedAsPng() throws Exception {
        s.open("SignatureCapture", "p.setTitle('Sign here');");
        s.text("Sign here");
        View pad = app.view(R.id.page_signature_capture_canvas);
        long t = SystemClock.uptimeMillis();
        // One stroke: down at (40, 40), two moves and an up at (120, 50), all sharing down time t.
        touch(pad, MotionEvent.ACTION_DOWN, 40, 40, t, t);
        touch(pad, MotionEvent.ACTION_MOVE, 80, 60, t, t + 10);
        touch(pad, MotionEvent.ACTION_MOVE, 120, 50, t, t + 20);
        touch(pad, MotionEvent.ACTION_UP, 120, 50, t, t + 30);
        app.view(R.id.page_signature_capture_done).performClick();
        File png = fileOf(waitFor("done"));
        assertTrue(png.getName().endsWith(".png"));
        assertEquals(app.activity.getFilesDir(), png.getParentFile());
        byte[] head = Arrays.copyOf(Files.readAllBytes(png.toPath()), 4);
        // The first four bytes are the PNG signature: 0x89 followed by the ASCII letters P, N and
        // G.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
        assertTrue(decode(png).getWidth() > 80);
    }

    /**
     * One Photos section holding a single PICTURE item that sends view-picture; both
     * document-style tests use it.
     */
    static String section(String pic) {
        return "{title: 'Photos', event: 'photos', data: [{type: 'PICTURE', event: 'view-picture', picture: {local_uri: '" + pic + "'}}]}";
    }

    @Test
    public void pictureDocumentSendsDirtySaveAndNegative() throws Exception {
        String pic = jpeg(app, "doc.jpg", 40, 40, 0xff102030);
        s.open("PictureDocument", "p.setPictures(" + section(pic) + "); p.setTitle('Receipt'); p.setLabels({positive: 'Save', negative: 'Cancel'});");
        // Before any edit no dirty event exists, so opening the page and setting its fields does
        // not count as a change.
        assertEquals(null, event("dirty"));
        ((EditText) app.view(R.id.page_picture_document_title)).setText("Receipt 2");
        // Idling lets the page handle the edited title before Save is tapped.
        app.idle();
        tap("Save");
        tap("Cancel");
        assertEquals("[\"dirty\",null,null]", event("dirty"));
        // Save carries the edited title rather than the one from setTitle.
        assertEquals("[\"save\",\"Receipt 2\",null]", event("save"));
        assertEquals("[\"negative\",null,null]", event("negative"));
    }

    @Test
    public void pictureNoteSerializesAndSavesTitleAndText() throws Exception {
        String pic = jpeg(app, "note2.jpg", 40, 40, 0xff302010);
        s.open("ClaimPictureNote", "p.setPictures(" + section(pic) + "); p.setTitle('Leak'); p.setDescription('See www.example.com');"
                + "p.setLabels({positive: 'Save'});");
        ((EditText) app.view(R.id.page_claim_picturenote_text)).setText("Dripping");
        app.idle();
        // serialize hands the current title and text to the JS callback, which logs them as note
        // title/text.
        app.js("p.serialize(function (title, text) { console.log('note ' + title + '/' + text); });");
        assertTrue(App.console().contains("note Leak/Dripping"));
        tap("Save");
        assertEquals("[\"dirty\",null,null]", event("dirty"));
        // Save sends the title and the edited text as its two values.
        assertEquals("[\"save\",\"Leak\",\"Dripping\"]", event("save"));
    }
}
