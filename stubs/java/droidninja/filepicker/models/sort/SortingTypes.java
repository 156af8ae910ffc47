// Stand-in for FilePicker's sorting types (droidninja.filepicker), which is not served by any
// registry. Written from the project's callers: how FilePickerActivity orders the documents.
package droidninja.filepicker.models.sort;

public enum SortingTypes {
    /** By file name, ignoring case. */
    name,
    /** In the order they are found. */
    none
}
