// Stand-in for FilePicker's document picker screen (droidninja.filepicker), which is not served by
// any registry. Written from the project's callers: lists the documents on external storage (and
// in the app's external files, which it can read when the rest is closed to it), sorted as asked,
// lets the user tick up to the maximum count and returns their paths as the SELECTED_DOCS extra.
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import droidninja.filepicker.models.sort.SortingTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FilePickerActivity extends Activity {
    static final String EXTRA_MAX_COUNT = "MAX_COUNT";
    static final String EXTRA_SORT = "SORT";
    public static final String KEY_SELECTED_DOCS = "SELECTED_DOCS";
    private static final List<String> EXTENSIONS = Arrays.asList("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt");

    private final List<File> documents = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int maxCount = getIntent().getIntExtra(EXTRA_MAX_COUNT, Integer.MAX_VALUE);

        final Set<String> seen = new LinkedHashSet<>();
        collect(Environment.getExternalStorageDirectory(), seen);
        collect(getExternalFilesDir(null), seen);
        if (SortingTypes.name.name().equals(getIntent().getStringExtra(EXTRA_SORT))) {
            documents.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        }
        final List<String> names = new ArrayList<>();
        for (File file : documents) names.add(file.getName());

        final TextView title = new TextView(this);
        title.setText(documents.isEmpty() ? "No documents found" : "Choose up to " + Math.min(maxCount, documents.size()));
        title.setPadding(24, 24, 24, 24);

        final ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (list.getCheckedItemCount() > maxCount) list.setItemChecked(position, false);
        });

        final Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(v -> {
            final ArrayList<String> paths = new ArrayList<>();
            for (int i = 0; i < documents.size(); i++) {
                if (list.isItemChecked(i)) paths.add(documents.get(i).getAbsolutePath());
            }
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(KEY_SELECTED_DOCS, paths));
            finish();
        });

        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(title);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(done);
        setContentView(root);
    }

    /** Adds the documents under dir, depth first, skipping hidden files and what was seen. */
    private void collect(File dir, Set<String> seen) {
        final File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.getName().startsWith(".") || !seen.add(file.getAbsolutePath())) continue;
            if (file.isDirectory()) {
                collect(file, seen);
            } else {
                final String name = file.getName();
                final String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
                if (name.contains(".") && EXTENSIONS.contains(extension) && file.canRead()) documents.add(file);
            }
        }
    }
}
