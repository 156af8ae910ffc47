/*
 * Shows a simple table of documents with a filter bar, a sort trigger, a footer of script-defined
 * buttons and a file-upload flow. DocumentsSimpleTablePage hands a new
 * DocumentsSimpleTableFragment to AbstractSimpleTablePage, and its setters post view changes to
 * the UI thread through the fragment's ViewHolder fields. The fragment inflates the layout, wires
 * the table RecyclerView and a horizontal tray RecyclerView to adapters built from the parent
 * page, and exposes them through the SimpleTableFragment getters. setParent has to run before
 * onCreateView, because the adapters take the parent when they are created. A picked file is
 * copied into app storage and reported with the "onUploadDocumentFileSelected" event.
 */
package com.jalriro.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.simpletable.SimpleTableAdapter;
import com.jalriro.page.simpletable.SimpleTableFragment;
import com.jalriro.page.simpletable.SimpleTableTrayAdapter;
import com.jalriro.page.simpletable.cell.PillInfo;
import com.jalriro.ui.EnButton2;
import com.jalriro.ui.EnButtonIntentColor;
import com.jalriro.ui.EnTextView;
import com.jalriro.util.JalriroError;
import com.jalriro.util.viewholder.RecyclerViewHolder;
import com.jalriro.util.viewholder.ViewHolder;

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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentsSimpleTablePage extends AbstractSimpleTablePage<DocumentsSimpleTablePage.DocumentsSimpleTableFragment> {
    public final static String TAG = "DocumentsSimplePage";
    /**
     * These are the JSON keys read with JsEnv.nonNullString from filter bar data (title, subtitle)
     * and from each button object (label, intent, trigger).
     */
    private static final String SUBTITLE = "subtitle";
    private static final String TITLE = "title";
    private static final String BUTTON_LABEL = "label";
    private static final String BUTTON_INTENT = "intent";
    private static final String BUTTON_TRIGGER = "trigger";

    public DocumentsSimpleTablePage() {
        super(new DocumentsSimpleTableFragment());
    }

    public void setLoading(final boolean isLoading) {
        // The loading flag is applied on the UI thread through the fragment's table holder.
        EventLoop.runOnUiThread(() -> this.fragment.getRecyclerViewHolder().showLoading(isLoading));
    }

    public void setButtons(final JSONArray buttons) {
        // Each call adds one button per array entry to the footer and does not remove buttons
        // added earlier.
        EventLoop.runOnUiThread(() -> this.fragment.footer.withView(footer -> {
            Context context = footer.getContext();
            footer.setOrientation(LinearLayout.HORIZONTAL);
            // The skipMedium spacing is split evenly across the two sides of each later button.
            int buttonSpacing = context.getResources().getDimensionPixelSize(R.dimen.skipMedium);

            for (int i = 0; i < buttons.length(); i++) {
                // Each button needs its own params so the margins set here are not shared
                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

                // The first button gets no margin, and each later one gets half the spacing on
                // both sides. With a 16px spacing that is 8px left and right, so neighbouring
                // later buttons end up 16px apart.
                if (i == 0) {
                    buttonLayoutParams.setMargins(0, 0, 0, 0);
                } else {
                    buttonLayoutParams.setMargins(buttonSpacing / 2, 0, buttonSpacing / 2, 0);
                }

                EnButton2 button = new EnButton2(context);
                button.setLayoutParams(buttonLayoutParams);

                JSONObject buttonData = buttons.optJSONObject(i);
                // An entry that is not a JSON object still adds a plain button, but with no label,
                // color or click action.
                if (buttonData != null) {
                    button.setText(JsEnv.nonNullString(buttonData, BUTTON_LABEL));
                    // An intent that matches no constant name falls back to the neutral color.
                    EnButtonIntentColor intentColor;
                    try {
                        // The intent text must match an EnButtonIntentColor constant name exactly,
                        // because valueOf is case-sensitive.
                        intentColor = EnButtonIntentColor.valueOf(JsEnv.nonNullString(buttonData, BUTTON_INTENT));
                    } catch (IllegalArgumentException e) {
                        intentColor = EnButtonIntentColor.neutral;
                    }
                    button.setColor(intentColor.getButtonColor());
                    button.setFont(EnButton2.Button2Font.base_bold);
                    // The trigger name is read from buttonData when the button is clicked, and
                    // that event is fired on this page.
                    button.setOnClickListener(view -> trigger(JsEnv.nonNullString(buttonData, BUTTON_TRIGGER)));
                }

                footer.addView(button);
            }
        }));
    }

    public void setFilterBar(final JSONObject filterBarData) {
        // Both strings are read on the calling thread, and only the view updates are posted to the
        // UI thread.
        final String title = JsEnv.nonNullString(filterBarData, TITLE);
        final String subtitle = JsEnv.nonNullString(filterBarData, SUBTITLE);

        EventLoop.runOnUiThread(() -> {
            fragment.filter_bar_title.withView(textView -> textView.setText(title));
            fragment.filter_bar_subtitle.withView(textView -> textView.setText(subtitle));
        });
    }

    /**
     * The picker allows a single file sorted by name and sends its result to the fragment.
     */
    public void openFileChooser() {
        FilePickerBuilder.Companion.getInstance()
                .setMaxCount(1)
                .sortDocumentsBy(SortingTypes.name)
                .pickFile(fragment);
    }

    public static class DocumentsSimpleTableFragment extends BaseFragment implements SimpleTableFragment {
        /**
         * Stays null until setParent is called. onCreateView passes it to both adapters, and the
         * sort click handler reads it.
         */
        private AbstractSimpleTablePage parent = null;
        private RecyclerViewHolder<JSONArray, RecyclerView.ViewHolder, SimpleTableAdapter> recyclerView = new RecyclerViewHolder<>();
        private RecyclerViewHolder<List<PillInfo>, RecyclerView.ViewHolder, SimpleTableTrayAdapter> trayView = new RecyclerViewHolder<>();
        private ViewHolder<FrameLayout> message = new ViewHolder<>();
        private ViewHolder<FrameLayout> tray_message = new ViewHolder<>();
        private ViewHolder<FrameLayout> focus_blur = new ViewHolder<>();

        /**
         * These holders are package-visible so the page's setters can reach the filter bar text
         * views and the footer directly.
         */
        ViewHolder<RelativeLayout> filter_bar = new ViewHolder<>();
        ViewHolder<EnTextView> filter_bar_title = new ViewHolder<>();
        ViewHolder<EnTextView> filter_bar_subtitle = new ViewHolder<>();
        ViewHolder<LinearLayout> footer = new ViewHolder<>();

        /**
         * Created in onCreateView and handed out through getDisableScrolling, so it stays null
         * until the view exists.
         */
        RecyclerView.SimpleOnItemTouchListener disable_scrolling;

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.page_documents_simple_table, parent, false);
            RecyclerView recyclerView = view.findViewById(R.id.page_simple_table_recycler_view);
            // The shared configuration from AbstractSimpleTablePage is applied before the view is
            // registered with the holder.
            AbstractSimpleTablePage.configureRecyclerView(recyclerView, getContext());

            this.recyclerView.setProgress(view.findViewById(R.id.page_simple_table_progressbar));
            // The adapter gets the parent value as it is at this moment, so setParent must already
            // have been called.
            this.recyclerView.setRecyclerView(recyclerView, new SimpleTableAdapter(this.parent));

            RecyclerView trayRecycler = view.findViewById(R.id.page_simple_table_tray_view);
            // Unlike the main table, the tray scrolls horizontally.
            trayRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
            this.trayView.setRecyclerView(trayRecycler, new SimpleTableTrayAdapter(this.parent));

            this.message.setView(view.findViewById(R.id.page_simple_table_message));
            this.tray_message.setView(view.findViewById(R.id.page_simple_table_tray_message));
            this.focus_blur.setView(view.findViewById(R.id.page_simple_table_focus_blur));

            filter_bar.setView(view.findViewById(R.id.page_documents_simple_table_header_filter_bar));
            filter_bar_title.setView(view.findViewById(R.id.page_documents_simple_table_header_filter_bar_title));
            filter_bar_subtitle.setView(view.findViewById(R.id.page_documents_simple_table_header_filter_bar_subtitle));
            // this.parent is read when the filter bar is clicked, so the "sort" event goes to
            // whichever page is set at that time.
            filter_bar.withView(layout -> layout.setOnClickListener(view1 -> {
                this.parent.trigger("sort");
            }));

            footer.setView(view.findViewById(R.id.page_documents_simple_table_footer));

            // Touch events are intercepted only while the RecyclerView is being dragged, and all
            // other touches pass through.
            disable_scrolling = new RecyclerView.SimpleOnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                    return (rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING);//<-- Here we return true when we want to disable a scrolling
                }
            };

            return view;
        }

        /**
         * This is the only place parent is assigned, and it must be called before the view is
         * created.
         */
        @Override
        public void setParent(AbstractSimpleTablePage parent) {
            this.parent = parent;
        }

        @Override
        public RecyclerViewHolder<JSONArray, RecyclerView.ViewHolder, SimpleTableAdapter> getRecyclerViewHolder() {
            return recyclerView;
        }

        @Override
        public RecyclerViewHolder<List<PillInfo>, RecyclerView.ViewHolder, SimpleTableTrayAdapter> getTrayViewHolder() {
            return trayView;
        }

        @Override
        public ViewHolder<FrameLayout> getMessage() {
            return this.message;
        }

        @Override
        public ViewHolder<FrameLayout> getTrayMessage() {
            return this.tray_message;
        }

        @Override
        public ViewHolder<FrameLayout> getFocusBlur() {
            return this.focus_blur;
        }

        @Override
        public RecyclerView.SimpleOnItemTouchListener getDisableScrolling() {
            return this.disable_scrolling;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // 234 is the file picker's document request code
            if ((requestCode & 0xFFFF) == 234) {
                if (resultCode == Activity.RESULT_OK) {
                    // Copying the "SELECTED_DOCS" extra into a new list leaves the intent's own
                    // list untouched.
                    final ArrayList<String> docPaths = new ArrayList<>(data.getStringArrayListExtra("SELECTED_DOCS"));

                    if (!docPaths.isEmpty()) {
                        // Only one selected file is allowed
                        final String path = docPaths.get(0);

                        // Copy the file from where it currently is to app-local storage, which we have access to
                        final String blobPath;
                        {
                            // "/storage/Docs/a.pdf" becomes "a.pdf". When there is no slash, -1 +
                            // 1 = 0 and the whole path is kept.
                            final String filename = path.substring(path.lastIndexOf('/') + 1);
                            blobPath = this.getActivity().getFilesDir().getAbsolutePath() + "/" + filename;
                        }
                        final File blobFile = new File(blobPath);

                        // The content type comes from the original name's extension and may be
                        // null.
                        final String contentType = URLConnection.guessContentTypeFromName(path);
                        // The copy overwrites an existing app file with the same name, and
                        // try-with-resources closes both streams on every exit.
                        try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(blobFile)) {
                            byte[] buf = new byte[1024];
                            int len;
                            // read returns -1 at end of stream, which ends the loop, and each
                            // chunk is at most 1024 bytes.
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                        } catch (IOException e) {
                            JalriroError.nonfatal(TAG, "An error occured in copying a file for the creation of a Blob Document", e);
                            // A failed copy is logged as nonfatal and no event is sent to the
                            // page.
                            return;
                        }

                        // The event goes to the parent set through setParent, and it carries the
                        // copy's file URI and the guessed type.
                        parent.trigger("onUploadDocumentFileSelected", blobFile.toURI().toString(), contentType);
                    } else {
                        JalriroError.nonfatal(TAG, "No files selected from File Picker", null);
                    }
                } else {
                    JalriroError.nonfatal(TAG, "File Picker gave with a non-OK result", null);
                }
            } else {
                // Other request codes fall through to the default fragment handling.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
