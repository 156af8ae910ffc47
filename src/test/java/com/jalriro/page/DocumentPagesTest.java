/*
 * Drives four document pages in a Robolectric-run app. Each test opens a page through PageScreen
 * with a line of JS that feeds it data, acts on the Android views, and checks the JSON event array
 * the page sends back. That array holds the event name, a payload and a third slot. The list and
 * table tests end with pickDocument, which writes a file to external storage, walks the file
 * picker activity the JS starts, and hands its result back to the app. assertUploaded then checks
 * the copied file and the upload event.
 */
package com.jalriro.page;

import static com.jalriro.page.PageScreen.clickable;
import static com.jalriro.page.PageScreen.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriro.App;
import com.jalriro.R;

import droidninja.filepicker.FilePickerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** D42, D43, D46 and D47: document list and table with the file picker, form-document and rich-text previews. */
@RunWith(RobolectricTestRunner.class)
public class DocumentPagesTest {
    /**
     * A fresh App is made for each test by start and closed by stop. The helpers read its activity
     * and run JS on it through this field.
     */
    private App app;
    private PageScreen s;

    @Before public void start() { app = App.start(); s = new PageScreen(app); }
    @After public void stop() { app.close(); }

    /** Puts a document on the device's storage, lets the JS open the picker, ticks the document and taps Done. */
    private void pickDocument(String name, String content) throws IOException {
        // The file is written at the top of external storage, where the picker is to list it. Its
        // text becomes bytes in the platform default charset, which assertUploaded reads back the
        // same way.
        File doc = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(doc)) {
            out.write(content.getBytes());
        }
        // The JS call makes the page start the picker for a result. The next intent started for a
        // result is taken, so no other such start may come in between.
        app.js("p.openFileChooser();");
        ShadowActivity.IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
        // The picker is built from the very intent the app sent, so it gets the same extras. setup
        // takes it through create, start and resume.
        Activity picker = Robolectric.buildActivity(FilePickerActivity.class, request.intent).setup().get();
        // The picker's views are reached by position: child 1 of its root is the file list and
        // child 2 is the Done control. A change in the picker's layout breaks these casts.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(1);
        // Item 0 is ticked, so the written file must be the first entry the picker shows.
        list.performItemClick(null, 0, 0);
        root.getChildAt(2).performClick();
        // Done must have set RESULT_OK before the result is fed back; otherwise the test fails
        // here rather than at the upload check.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result is delivered to the app's activity by hand, matched to the original
        // intent. idle then lets the app handle it and run the JS callback.
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        app.idle();
    }

    private void assertUploaded(String name, String mime, String content) throws IOException {
        // The expected array is the event name, the file URI of a copy in the app's files
        // directory under the picked name, and the MIME type. The copy's bytes must equal what
        // pickDocument wrote.
        String ev = event("onUploadDocumentFileSelected");
        File copy = new File(app.activity.getFilesDir(), name);
        assertEquals("[\"onUploadDocumentFileSelected\",\"" + copy.toURI() + "\",\"" + mime + "\"]", ev);
        assertEquals(content, new String(Files.readAllBytes(copy.toPath())));
    }

    @Test public void documentListSendsTapsAndThePickedFile() throws IOException {
        s.open("DocumentList", "p.setDocuments([{title: 'Lease', subtitle: '2 pages'}, {title: 'Invoice', subtitle: 'March'}]);");
        ListView list = app.view(R.id.page_document_list_listview);
        assertEquals("March", ((TextView) list.getChildAt(1).findViewById(R.id.page_document_list_item_subtitle)).getText().toString());
        // Position 1, with its own child view, picks the second document. The event carries that
        // item object as given to setDocuments, with null in the third slot.
        list.performItemClick(list.getChildAt(1), 1, 1);
        app.idle();
        assertEquals("[\"click-document\",{\"title\":\"Invoice\",\"subtitle\":\"March\"},null]", event("click-document"));
        s.tap(R.id.page_document_list_upload);
        s.tap(R.id.page_document_list_create);
        // Upload and Create each send an event by name only; their payloads are not checked.
        assertTrue(event("uploadDocument") != null && event("create") != null);
        // The .pdf name must come out as application/pdf in the upload event.
        pickDocument("report.pdf", "%PDF-1.4 report");
        assertUploaded("report.pdf", "application/pdf", "%PDF-1.4 report");
    }

    @Test public void documentsTableSendsSortButtonsCellsAndThePickedFile() throws IOException {
        s.open("DocumentsSimpleTable", "p.setItems([{header: 'Documents', items: [{type: 'document', title: 'Lease.pdf',"
            + " details: '2 MB', extension: 'pdf', event: 'open-doc'}]}]);"
            + "p.setFilterBar({title: 'All documents', subtitle: 'Newest first'});"
            + "p.setButtons([{label: 'Upload', intent: 'primary', trigger: 'upload'}, {label: 'Scan', intent: 'neutral', trigger: 'scan'}]);"
            + "p.setLoading(false);");
        s.text("Newest first");
        s.tap(clickable(s.text("Lease.pdf")));
        // The row sends the event name given in its item, 'open-doc', with the item as payload.
        assertTrue(event("open-doc"), event("open-doc").contains("\"title\":\"Lease.pdf\""));
        // Tapping the filter bar sends 'sort', and the Scan button sends its trigger name, 'scan'.
        s.tap(R.id.page_documents_simple_table_header_filter_bar);
        s.tap(s.text("Scan"));
        assertTrue(event("sort") != null && event("scan") != null);
        // The .txt name must come out as text/plain.
        pickDocument("notes.txt", "plain notes");
        assertUploaded("notes.txt", "text/plain", "plain notes");
    }

    @Test public void formDocumentPreviewShowsParagraphsAndItsBottomBar() {
        s.open("FormDocumentPreview", "p.setPreview([{content: [{text: 'Lease', bold: true, size: 'large'}], align: 'center'},"
            + " {indent: 2, marker: '1.', content: [{text: 'Rent is due monthly'}]}]);"
            + "p.setBottom([{type: 'text', text: 'Signed: no'}, {type: 'button', text: 'Sign', color: 'primary', event: 'sign'},"
            + " {type: 'button', text: 'Later', color: 'black', event: 'later'}]);");
        TextView title = s.text("Lease");
        // A single StyleSpan over the five characters of 'Lease' shows that the bold flag reached
        // the text. Size and alignment are not checked.
        assertEquals(1, ((Spanned) title.getText()).getSpans(0, 5, StyleSpan.class).length);
        s.text("1.");
        s.text("Rent is due monthly");
        s.text("Signed: no");
        s.tap(s.text("Sign"));
        // Bottom buttons send their event name with null in both other slots.
        assertEquals("[\"sign\",null,null]", event("sign"));
        // A null bottom list hides the whole bar rather than emptying it.
        app.js("p.setBottom(null);");
        assertEquals(View.GONE, app.view(R.id.page_form_document_preview_bottom).getVisibility());
    }

    @Test public void hermesPreviewStylesHunksAndSendsSignatureTaps() {
        s.open("HermesPreview", "p.setFry([{blockType: 'paragraph', align: 'center', hunks: [{text: 'Hello ', bold: true, italic: true},"
            + " {text: 'world', underline: true, fontSizeMultiplier: 2}]},"
            + " {blockType: 'signature', label: 'Tenant', tag: 't1'}]);"
            + "p.setButtons([{label: 'Back', color: 'gray', event: 'back'}, {label: 'Finish', color: 'primary', event: 'finish'}]);");
        // The two hunks of the paragraph join into one TextView reading 'Hello world', with spans
        // per hunk.
        Spanned hello = (Spanned) s.text("Hello world").getText();
        StyleSpan[] styles = hello.getSpans(0, 6, StyleSpan.class);
        // bold and italic together make one BOLD_ITALIC span over 'Hello ', offsets 0 to 6.
        assertEquals(Typeface.BOLD_ITALIC, styles[0].getStyle());
        // The underline starts at 6, the length of 'Hello ', so it covers only 'world'.
        assertEquals(6, hello.getSpanStart(hello.getSpans(0, 11, UnderlineSpan.class)[0]));
        s.tap(clickable(s.text("Tenant")));
        // The signature block's tap sends the whole block object as payload.
        assertEquals("[\"signature:click\",{\"blockType\":\"signature\",\"label\":\"Tenant\",\"tag\":\"t1\"},null]", event("signature:click"));
        s.tap(s.text("Finish"));
        assertEquals("[\"finish\",null,null]", event("finish"));
    }
}
