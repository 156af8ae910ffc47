// Stand-in for FilePicker's builder (droidninja.filepicker), which is not served by any registry.
// Written from the project's callers: pickFile opens FilePickerActivity for the fragment, which
// gets the chosen paths in onActivityResult (request code 234, string list extra SELECTED_DOCS).
package droidninja.filepicker;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import droidninja.filepicker.models.sort.SortingTypes;

public class FilePickerBuilder {
    public static final int REQUEST_CODE_DOC = 234;

    /** Kotlin companion style: FilePickerBuilder.Companion.getInstance(). */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {}

        public FilePickerBuilder getInstance() {
            return new FilePickerBuilder();
        }
    }

    private int maxCount = Integer.MAX_VALUE;
    private SortingTypes sortingType = SortingTypes.none;

    public FilePickerBuilder setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public FilePickerBuilder sortDocumentsBy(SortingTypes type) {
        this.sortingType = type;
        return this;
    }

    public void pickFile(Fragment fragment) {
        final Intent intent = new Intent(fragment.requireContext(), FilePickerActivity.class)
                .putExtra(FilePickerActivity.EXTRA_MAX_COUNT, maxCount)
                .putExtra(FilePickerActivity.EXTRA_SORT, sortingType.name());
        fragment.startActivityForResult(intent, REQUEST_CODE_DOC);
    }
}
