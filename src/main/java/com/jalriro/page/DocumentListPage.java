/*
 * Shows a list of JSON documents in a fragment and reports user actions back as page trigger
 * events. DocumentListPage owns one DocumentListFragment and links it back to itself in its
 * constructor. The fragment holds the ListView through a ListViewHolder, whose adapter renders
 * each array entry as a title/subtitle row. setDocuments swaps the adapter data on the UI thread,
 * a row click triggers "click-document" with that row's JSON object, and the upload and create
 * buttons trigger their own events. openFileChooser starts a one-file picker whose result returns
 * to the fragment, which copies the file into app storage and triggers
 * "onUploadDocumentFileSelected".
 */
package com.jalriro.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.adapter.internal.EnBaseAdapter;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.ui.EnTextView;
import com.jalriro.util.JalriroError;
import com.jalriro.util.viewholder.ListViewHolder;

import droidninja.filepicker.FilePickerBuilder;
import droidninja.filepicker.models.sort.SortingTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentListPage extends BasePage {
    public final static String TAG = "DocumentListPage";

    /**
     * The fragment is created together with the page, so getFragment always returns this same
     * instance.
     */
    DocumentListFragment fragment = new DocumentListFragment();

    public DocumentListPage() {
        super();

        // The back-reference must be set before the fragment's listeners fire, because every click
        // handler and the picker result call page.trigger.
        fragment.page = this;
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

    /**
     * The change is posted to the UI thread, so the adapter is only touched there whichever thread
     * calls this. The array is kept by reference and not copied.
     */
    public void setDocuments(final JSONArray newDocuments) {
        EventLoop.runOnUiThread(() -> fragment.list.setData(newDocuments));
    }

    /**
     * At most one file can be picked, and the list is sorted by name. The result is delivered to
     * the fragment's onActivityResult rather than to the page.
     */
    public void openFileChooser() {
        FilePickerBuilder.Companion.getInstance()
                .setMaxCount(1)
                .sortDocumentsBy(SortingTypes.name)
                .pickFile(fragment);
    }

    /**
     * Caches a row's child views once per inflated row, so recycled rows skip the findViewById
     * lookups.
     */
    static class RowTag {
        final EnTextView title;
        final EnTextView subtitle;
        final View separator;
        RowTag(EnTextView title, EnTextView subtitle, View separator) {
            this.title = title;
            this.subtitle = subtitle;
            this.separator = separator;
        }
    };
    /**
     * Adapter over a JSONArray of document objects. Before setData is first called, data is null
     * and the list shows no rows.
     */
    static class DocumentListAdapter extends EnBaseAdapter<JSONArray> {
        JSONArray data = null;

        @Override
        public void setData(JSONArray data) {
            this.data = data;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.length();
        }

        @Override
        public JSONObject getItem(int i) {
            // optJSONObject returns null for an entry that is not a JSON object.
            return data.optJSONObject(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is just its position, so ids change whenever the array is replaced.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            JSONObject document = getItem(position);
            View rowView;
            // Views are inflated and tagged only when no recycled row is offered. A recycled row
            // already carries its RowTag.
            if (convertView == null) {
                rowView = LayoutInflater.from(container.getContext()).inflate(R.layout.page_document_list_item, container, false);
                rowView.setTag(new RowTag(
                        rowView.findViewById(R.id.page_document_list_item_title),
                        rowView.findViewById(R.id.page_document_list_item_subtitle),
                        rowView.findViewById(R.id.page_document_list_item_separator)
                ));
            } else {
                rowView = convertView;
            }

            final RowTag rowTag = (RowTag) rowView.getTag();
            rowTag.title.setText(JsEnv.nonNullString(document, "title"));
            rowTag.subtitle.setText(JsEnv.nonNullString(document, "subtitle"));
            // Hiding the separator on the first row leaves lines only between rows.
            rowTag.separator.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            // The row's JSON object is stored on the title view so the item click listener can
            // pass it on unchanged.
            rowTag.title.setTag(document);

            return rowView;
        }
    }
    public static class DocumentListFragment extends BaseFragment {

        DocumentListPage page;
        ListViewHolder<DocumentListAdapter, JSONArray> list = new ListViewHolder<>();

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.page_document_list, parent, false);

            // The progress view is registered before the list so the holder can manage both views
            // from the start.
            list.setProgress(view.findViewById(R.id.page_document_list_loading));

            final DocumentListFragment _this = this;

            list.setList((ListView)view.findViewById(R.id.page_document_list_listview), new DocumentListAdapter())
                    .setOnItemClickListener((adapterView, view1, i, l) -> {
                        // view1 is the row view returned by getView, so its tag is the RowTag set
                        // there.
                        final RowTag rowTag = (RowTag) view1.getTag();
                        _this.page.trigger("click-document", rowTag.title.getTag());
                    });

            view
                    .findViewById(R.id.page_document_list_upload)
                    .setOnClickListener(view1 -> _this.page.trigger("uploadDocument"));

            view
                    .findViewById(R.id.page_document_list_create)
                    .setOnClickListener(view1 -> _this.page.trigger("create"));

            return view;
        }

        @Override public void onDestroyView() {
            super.onDestroyView();
            // Runs after the superclass teardown and releases the holder set up in onCreateView.
            list.destroy();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // 234 is the file picker's document request code
            if ((requestCode & 0xFFFF) == 234) {
                if (resultCode == Activity.RESULT_OK) {
                    // The picker returns the chosen paths under the "SELECTED_DOCS" extra, and
                    // they are copied into a new list.
                    final ArrayList<String> docPaths = new ArrayList<>(data.getStringArrayListExtra("SELECTED_DOCS"));

                    if (!docPaths.isEmpty()) {
                        // Only one selected file is allowed
                        final String path = docPaths.get(0);

                        // Copy the file from where it currently is to app-local storage, which we have access to
                        final String blobPath;
                        {
                            // Keeps the text after the last slash, so "/storage/Docs/report.pdf"
                            // gives "report.pdf". A path with no slash gives lastIndexOf -1 + 1 =
                            // 0, which keeps the whole string.
                            final String filename = path.substring(path.lastIndexOf('/') + 1);
                            blobPath = this.getActivity().getFilesDir().getAbsolutePath() + "/" + filename;
                        }
                        final File blobFile = new File(blobPath);

                        // The type is guessed from the file name's extension only and can be null
                        // when the extension is unknown.
                        final String contentType = URLConnection.guessContentTypeFromName(path);
                        // FileOutputStream overwrites any earlier copy with the same name.
                        // Try-with-resources closes both streams even when copying fails.
                        try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(blobFile)) {
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                        } catch (IOException e) {
                            JalriroError.nonfatal(TAG, "An error occured in copying a file for the creation of a Blob Document", e);
                            // Returning here means no upload event is triggered for a failed or
                            // partial copy.
                            return;
                        }

                        // The page receives a file: URI of the app-local copy, not the picker's
                        // original path.
                        page.trigger("onUploadDocumentFileSelected", blobFile.toURI().toString(), contentType);
                    } else {
                        JalriroError.nonfatal(TAG, "No files selected from File Picker", null);
                    }
                } else {
                    JalriroError.nonfatal(TAG, "File Picker gave with a non-OK result", null);
                }
            } else {
                // Request codes that do not belong to the picker go to the default handling.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
