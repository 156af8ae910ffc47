package com.jalriro.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.jalriro.R;
import com.jalriro.adapter.internal.EnBaseAdapter;
import com.jalriro.drawable.FloorFadeDrawable;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.model.picture.Picture;
import com.jalriro.page.internal.BasePage;
import com.jalriro.ui.EnAspectLinearLayout;
import com.jalriro.ui.EnButton2;
import com.jalriro.ui.EnTextView;
import com.jalriro.ui.EnThumbnail;
import com.jalriro.ui.brand.Brand;
import com.jalriro.ui.sketch.EnSketchView;
import com.jalriro.util.JalriroError;
import com.jalriro.util.JSONArrayIterable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.jalriro.jsenv.JsEnv.nonNullString;

/**
 * Every row reports its section's id as its header id, so consecutive rows of one section share a
 * single header view from getHeaderView.
 */
public class ContentPickerAdapter extends EnBaseAdapter<JSONArray> {
    private static final String TAG = "ContentPickerAdapter";
    ArrayList<Section> data=null;
    /**
     * Sum of rowCount() over all sections built by setData and the value of getCount, so setData
     * resets it before rebuilding.
     */
    int totalRows=0;
    /**
     * Passed to every EnAspectLinearLayout created for a grid row; rows that inflate a fixed
     * layout ignore it.
     */
    float aspect = 0.75f;
    // Maps the first list row of each section to that section
    private TreeMap<Integer, Section> rowSectionMap = new TreeMap<>();
    /**
     * Stays null until the first setData; before that getCount is 0, so no row or header binding
     * reaches it.
     */
    private ContentSelection contentSelection;
    /**
     * Used as the top and right padding of each grid row, the bottom padding of the last grid row
     * and the left margin of every cell.
     */
    final int padding;
    /**
     * Handed down to cell binding, where SketchRow passes it to the sketch view.
     */
    final BasePage page;
    /**
     * When true, header select-all buttons are hidden and ContentSelection keeps at most one item
     * selected across all sections.
     */
    private boolean singleSelection;

    /**
     * No data is set here; the adapter reports zero rows until setData is called.
     */
    public ContentPickerAdapter(int padding, @NonNull BasePage page, boolean singleSelection) {
        this.padding = padding;
        this.page = page;
        this.singleSelection = singleSelection;
    }

    /**
     * One view type per RowType constant, six in all, so the list only hands back a recycled view
     * for a row of the same kind. getView depends on this, because it builds a new row only when
     * convertView is null.
     */
    @Override
    public int getViewTypeCount() {
        return RowType.values().length;
    }

    /**
     * Finds the owning section and asks for the type of the row at the offset; e.g. with sections
     * starting at flat rows 0 and 3, position 5 maps to the second section at offset 2.
     */
    @Override
    public int getItemViewType(int position) {
        Map.Entry<Integer, Section> sectionEntry = getItem(position);
        int sectionPosition = position - sectionEntry.getKey();
        Section section = sectionEntry.getValue();
        return section.getRowType(sectionPosition).ordinal();
    }

    /**
     * Rebuilds the row index and the selection from scratch, so any earlier selection is dropped
     * and replaced by the "selected" flags in json. Sections are numbered by their position in the
     * array, which is also the index ContentSelection uses, keeping the two in step. A render_type
     * with no ActualSectionType constant makes valueOf throw IllegalArgumentException before
     * notifyDataSetChanged runs.
     */
    @Override
    public void setData(JSONArray json) {
        totalRows = 0;
        rowSectionMap.clear();
        this.data = new ArrayList<>();
        contentSelection = new ContentSelection(json, singleSelection);
        int sectionId = 0;
        for(JSONObject sectionObject : new JSONArrayIterable(json)) {
            // render_type chooses the Section subclass; asset and sketch both build a
            // SimpleSection.
            Section section = ActualSectionType.valueOf(nonNullString(sectionObject, "render_type"))
                    .buildSection(sectionObject, sectionId);
            // Keyed by the flat index of the section's first row. A section that yields zero rows
            // gets the same key as the next one, whose put replaces it, so it shows no rows or
            // header even though it still takes a sectionId.
            rowSectionMap.put(totalRows, section);
            totalRows += section.rowCount();
            data.add(section);
            // Counted for every section object, including ones without rows, so ids stay equal to
            // array indices.
            sectionId += 1;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return totalRows;
    }

    public ContentSelection getSelection() {
        return contentSelection;
    }

    /**
     * Returns the map entry rather than a row object: the key is the section's first flat row, so
     * callers subtract it from position to get the row inside the section.
     */
    @Override
    public Map.Entry<Integer, Section> getItem(int position) {
        return getSection(position);
    }

    /**
     * Section start rows ascend in the order sections were added, so the greatest start not above
     * position is the owning section.
     */
    public Map.Entry<Integer, Section> getSection(int position) {
        return this.rowSectionMap.floorEntry(position);
    }

    /**
     * All rows of a section share one id, the section's index in the array.
     */
    @Override
    public long getItemId(int position) {
        return getSectionId(position);
    }

    public long getSectionId(int position) {
        return this.getSection(position).getValue().sectionId;
    }

    /**
     * A non-null convertView was built for the same view type, so only the binding step is
     * repeated on it. createRow also takes the offset inside the section, because picture note
     * sections choose a header, content or footer layout by it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map.Entry<Integer, Section> sectionEntry = getItem(position);
        int sectionPosition = position - sectionEntry.getKey();
        Section section = sectionEntry.getValue();
        if(convertView == null) {
            convertView = section.createRow(parent, aspect, padding, sectionPosition);
        }
        return section.convertRow(sectionPosition, convertView, parent, section,
                ContentPickerAdapter.this, page);
    }

    /**
     * Header for the section that owns position; its button label reflects whether every item in
     * that section is currently selected.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.content_picker_list_header, parent, false);
        }
        EnTextView title = (EnTextView) convertView.findViewById(R.id.content_picker_list_header_label);
        EnButton2 button = (EnButton2) convertView.findViewById(R.id.content_picker_list_header_button);
        final Section section = getItem(position).getValue();
        title.setText(section.headerName);
        if(singleSelection) {
            button.setVisibility(View.GONE);
        } else {
            // notAllSelected is captured at bind time, so a click selects everything when
            // something was missing and clears everything otherwise. notifyDataSetChanged then
            // rebinds this header so the label flips.
            final boolean notAllSelected = !contentSelection.isAllSelected(section.sectionId);
            button.setVisibility(View.VISIBLE);
            button.setText(notAllSelected ? R.string.action_select_all : R.string.action_deselect_all);
            button.setOnClickListener(v -> {
                ContentPickerAdapter.this.contentSelection.toggleAll(notAllSelected, section.sectionId);
                ContentPickerAdapter.this.notifyDataSetChanged();
            });
        }
        return convertView;
    }

    /**
     * Same value as the section id, so the list groups all rows of a section under one header.
     */
    @Override
    public long getHeaderId(int position) {
        return getItemId(position);
    }

    /**
     * Constant names must match the "placeholder" strings in item JSON exactly, because from()
     * resolves them with valueOf; each one maps to a small drawable.
     */
    enum SubordinatePlaceholder {
        placeholder_home_black {
            @Override
            int getResourceId() {
                return R.drawable.placeholder_home_small_black;
            }
        },
        placeholder_room_black {
            @Override
            int getResourceId() {
                return R.drawable.placeholder_room_small_black;
            }
        },
        placeholder_asset_black {
            @Override
            int getResourceId() {
                return R.drawable.placeholder_asset_small_black;
            }
        };

        /**
         * Callers only reach this after checking that "placeholder" is not null; a name with no
         * matching constant makes valueOf throw IllegalArgumentException.
         */
        static SubordinatePlaceholder from(JSONObject json) {
            return SubordinatePlaceholder.valueOf(JsEnv.nonNullString(json, "placeholder"));
        }

        abstract int getResourceId();
    }

    /**
     * Picks the ItemRow subclass for a SimpleSection from its render_type; it has only the two
     * names that ActualSectionType routes to SimpleSection.
     */
    enum SimpleSectionType {
        sketch{
            @Override
            protected SectionRow buildRow(List<JSONObject> data, boolean lastRow, int rowId) {
                return new SketchRow(data, lastRow, rowId);
            }
        }, asset {
            @Override
            protected SectionRow buildRow(List<JSONObject> data, boolean lastRow, int rowId) {
                return new AssetRow(data, lastRow, rowId);
            }
        };

        protected abstract SectionRow buildRow(List<JSONObject> data, boolean lastRow, int rowId);
    }

    /**
     * Constant names are the render_type strings setData accepts; each builds the Section that
     * lays out that kind of content.
     */
    enum ActualSectionType{
        asset {
            @Override
            protected Section buildSection(JSONObject sectionObject, int sectionId) {
                return new SimpleSection(sectionObject, sectionId);
            }
        },
        textnote {
            @Override
            protected Section buildSection(JSONObject sectionObject, int sectionId) {
                return new TextNoteSection(sectionObject, sectionId);
            }
        },
        picturenote {
            @Override
            protected Section buildSection(JSONObject sectionObject, int sectionId) {
                return new PictureNoteSection(sectionObject, sectionId);
            }
        },
        sketch {
            @Override
            protected Section buildSection(JSONObject sectionObject, int sectionId) {
                return new SimpleSection(sectionObject, sectionId);
            }
        };

        protected abstract Section buildSection(JSONObject sectionObject, int sectionId);
    }

    /**
     * Ordinals are the list view types. asset, textnote and sketch are also looked up from
     * render_type with valueOf, so renaming them breaks section building, while the three
     * picturenote types are chosen per row inside a picture note group.
     */
    enum RowType {
        asset, textnote, picturenoteheader, picturenotecontent, picturenotefooter, sketch
    }

    /**
     * A row that is one inflated layout with no grid cells; subclasses only name the layout, and
     * aspect and padding go unused.
     */
    private abstract static class NoteRow extends SectionRow {
        @Override
        protected View createRow(ViewGroup parent, float aspect, int padding) {
            return LayoutInflater.from(parent.getContext())
                    .inflate(layoutId(), parent, false);
        }
        protected abstract int layoutId();
    }

    /**
     * One row per text note; rowId is the note's index in the section's "content" array, the same
     * index SimpleSectionSelection stores.
     */
    private static class TextNoteRow extends NoteRow {
        private final JSONObject textNoteData;
        private final int rowId;

        public TextNoteRow(JSONObject textNoteData, int rowId) {
            this.textNoteData = textNoteData;
            this.rowId = rowId;
        }

        protected int layoutId() {
            return R.layout.content_picker_textnote_row;
        }

        @Override
        protected View convertRow(View convertView, ViewGroup parent, Section section,
                               ContentPickerAdapter adapter, BasePage page) {
            // The inflated root must be a RelativeLayout for this cast to hold.
            RelativeLayout content = (RelativeLayout) convertView;
            TextView title = (TextView) content
                    .findViewById(R.id.content_picker_textnote_row_title);
            TextView description = (TextView) content
                    .findViewById(R.id.content_picker_textnote_row_description);
            RelativeLayout overlay = (RelativeLayout) content
                    .findViewById(R.id.content_picker_textnote_row_overlay);
            title.setText(nonNullString(textNoteData, "title"));
            description.setText(nonNullString(textNoteData, "description"));
            boolean selected = adapter.contentSelection.isSelected(section.sectionId, rowId);
            // The overlay is a translucent green wash from fade, shown only while the note is
            // selected.
            int noteColor = parent.getResources().getColor(R.color.enGreen);
            overlay.setBackgroundColor(fade(noteColor));
            overlay.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            // Toggles, shows the new state at once, then notifies so the section header label is
            // refreshed and, in single-selection mode, any row whose item was just cleared is
            // rebound.
            content.setOnClickListener(view -> {
                adapter.contentSelection.toggleSelection(section.sectionId, rowId);
                boolean selectedNow = adapter.contentSelection.isSelected(section.sectionId, rowId);
                overlay.setVisibility(selectedNow ? View.VISIBLE : View.INVISIBLE);
                adapter.notifyDataSetChanged();
            });
            return content;
        }
    }

    /**
     * First row of each picture note, with its own select-all button that acts only on that note's
     * pictures.
     */
    private static class PictureNoteHeader extends SectionRow {
        final String headerName;
        final int noteId;

        public PictureNoteHeader(String headerName, int noteId) {
            this.headerName = headerName;
            this.noteId = noteId;
        }

        /**
         * noteId is passed in explicitly even though the field holds the same value; the call goes
         * through ContentSelection to the section's PictureNoteSelection list.
         */
        public boolean isAllSelected(int sectionId, int noteId, ContentPickerAdapter adapter) {
            return adapter.contentSelection.isAllSelected(sectionId, noteId);
        }

        public void toggleAll(boolean notAllSelected,
                    int sectionId, int noteId, ContentPickerAdapter adapter) {
            adapter.contentSelection.toggleAll(notAllSelected, sectionId, noteId);
        }

        @Override
        protected View createRow(ViewGroup parent, float aspect, int padding) {
            return LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.content_picker_photonote_header, parent, false);
        }

        @Override
        protected View convertRow(View convertView, ViewGroup parent, Section section,
                               ContentPickerAdapter adapter, BasePage page) {
            EnTextView title = (EnTextView) convertView
                    .findViewById(R.id.content_picker_photonote_header_title);
            EnButton2 button = (EnButton2) convertView
                    .findViewById(R.id.content_picker_photonote_header_button);
            title.setText(headerName);
            if(adapter.singleSelection) {
                button.setVisibility(View.GONE);
            } else {
                // Captured at bind time, like the section header, so a click selects the whole
                // note when something was missing and clears it otherwise.
                final boolean notAllSelected = !isAllSelected(section.sectionId, noteId, adapter);
                button.setVisibility(View.VISIBLE);
                button.setText(notAllSelected ? R.string.action_select_all : R.string.action_deselect_all);
                button.setOnClickListener(view -> {
                    toggleAll(notAllSelected, section.sectionId, noteId, adapter);
                    adapter.notifyDataSetChanged();
                });
            }
            return convertView;
        }
    }

    /**
     * Last row of each picture note; it binds nothing, so the inflated layout is returned as is.
     */
    private static class PictureNoteFooter extends SectionRow {
        @Override
        protected View createRow(ViewGroup parent, float aspect, int padding) {
            return LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.content_picker_photonote_footer, parent, false);
        }

        @Override
        protected View convertRow(View convertView, ViewGroup parent, Section section,
                               ContentPickerAdapter adapter, BasePage page) {
            return convertView;
        }
    }

    // A picture note laid out as a header row, rows of pictures and a footer row
    private static class PictureNoteRowGroup {
        List<PictureNoteRow> contentRows;
        PictureNoteHeader header;
        PictureNoteFooter footer;
        int noteId;

        /**
         * Splits the note's "pictures" array into rows of CELLS_PER_ROW; e.g. 5 pictures give rows
         * [0,1], [2,3], [4] with rowId 0, 1 and 2, and only the last is flagged lastRow.
         */
        public PictureNoteRowGroup(JSONObject noteObject, int noteId) {
            this.header = new PictureNoteHeader(nonNullString(noteObject, "title"), noteId);
            this.footer = new PictureNoteFooter();
            this.noteId = noteId;
            ArrayList<PictureNoteRow> pictureNoteSections = new ArrayList<>();
            int rowId = 0;
            List<JSONObject> rowPictures = new ArrayList<>();
            Iterator<JSONObject> pictureIterator = new JSONArrayIterable
                    .JSONArrayIterator(noteObject.optJSONArray("pictures"));
            while (pictureIterator.hasNext()) {
                rowPictures.add(pictureIterator.next());
                if(rowPictures.size() >= SectionRow.CELLS_PER_ROW) {
                    // True only when this full row also ends the array, as with the second row of
                    // a 4-picture note.
                    boolean lastRow = !pictureIterator.hasNext();
                    pictureNoteSections.add(new PictureNoteRow(rowPictures, lastRow, noteId, rowId));
                    rowId += 1;
                    rowPictures = new ArrayList<>();
                }
            }
            // A partial row remains only after the loop has ended, so the iterator is spent and
            // lastRow is always true here.
            if(rowPictures.size() > 0) {
                boolean lastRow = !pictureIterator.hasNext();
                pictureNoteSections.add(new PictureNoteRow(rowPictures, lastRow, noteId, rowId));
            }
            this.contentRows = pictureNoteSections;
        }

        /**
         * index counts from the group's header, as produced by PictureNoteSection's floor lookup.
         */
        public View createRow(ViewGroup parent, float aspect, int padding, int index) {
            SectionRow row = getRow(index);
            return row.createRow(parent, aspect, padding);
        }

        public View convertView(int index, View convertView, ViewGroup parent, Section section,
                                ContentPickerAdapter adapter, BasePage page) {
            SectionRow row = getRow(index);
            return row.convertRow(convertView, parent, section, adapter, page);
        }

        /**
         * Index 0 is the header, 1 to n are the content rows and n+1 is the footer; with 2 content
         * rows, index 2 maps to contentRows.get(1) and index 3 is the footer. A note with no
         * pictures has only indices 0 and 1.
         */
        public SectionRow getRow(int index) {
            if(index == 0) {
                return header;
            } else if(index == (contentRows.size()+1)) {
                return footer;
            }
            return contentRows.get(index-1);
        }

        /**
         * Uses the same index layout as getRow, and must stay in step with it, since the list
         * reuses views by this type.
         */
        public RowType getRowType(int index) {
            if(index == 0) {
                return RowType.picturenoteheader;
            } else if(index == (contentRows.size()+1)) {
                return RowType.picturenotefooter;
            }
            return RowType.picturenotecontent;
        }

        /**
         * Two extra rows for the header and footer.
         */
        public int rowCount() {
            return contentRows.size()+2;
        }
    }

    /**
     * A grid row of up to two pictures inside one note; selection is keyed by note id plus picture
     * index instead of the section-wide item index ItemRow uses.
     */
    private static class PictureNoteRow extends ItemRow {
        private final int noteId;

        public PictureNoteRow(List<JSONObject> data, boolean lastRow, int noteId, int rowId) {
            super(data, lastRow, rowId);
            this.noteId = noteId;
        }

        /**
         * rowId here is the picture index ItemRow derives from row and cell, so together with
         * noteId it names one picture within the section.
         */
        @Override
        protected void toggleSelection(int sectionId, int rowId, ContentPickerAdapter adapter) {
            adapter.contentSelection.toggleSelection(sectionId, noteId, rowId);
        }

        @Override
        protected boolean isSelected(int sectionId, int rowId, ContentPickerAdapter adapter) {
            return adapter.contentSelection.isSelected(sectionId, noteId, rowId);
        }

        @Override
        protected View createRow(ViewGroup parent, float aspect, int padding) {
            return LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.content_picker_photonote_row, parent, false);
        }

        /**
         * Passes the inner container rather than the inflated root, so ItemRow's cast and cell
         * insertion apply to it; the container in that layout must therefore be an
         * EnAspectLinearLayout.
         */
        @Override
        protected View convertRow(View convertView, ViewGroup parent, Section section,
                ContentPickerAdapter adapter, BasePage page) {
            return super.convertRow(convertView.findViewById(R.id.content_picker_photonote_row_thumbnail_container),
                    parent, section, adapter, page);
        }

        /**
         * The placeholder is only set when the item names one, and it is set before the picture is
         * assigned.
         */
        @Override
        protected void convertCell(View cell, JSONObject data, boolean selected, BasePage page) {
            super.convertCell(cell, data, selected, page);
            JSONObject pictureJSON = data.optJSONObject("picture");
            EnThumbnail enThumbnail = cell.findViewById(R.id.grid_adapter_cell_photonote_thumbnail);
            if (!data.isNull("placeholder")) {
                SubordinatePlaceholder placeholder = SubordinatePlaceholder.from(data);
                enThumbnail.setPlaceholder(placeholder.getResourceId());
            }
            enThumbnail.setPicture(Picture.fromJSON(pictureJSON));
        }

        @Override
        protected int cellLayoutId() {
            return R.layout.grid_adapter_cell_photonote;
        }

        @Override
        protected int cellOverlayId() {
            return R.id.grid_adapter_cell_photonote_overlay;
        }

        @Override
        protected int cellBackdropId() {
            return R.id.grid_adapter_cell_photonote_backdrop;
        }
    }

    /**
     * Used for asset and sketch sections: the "content" array is cut into rows of two cells, and
     * every row reports the section's single row type.
     */
    private static final class SimpleSection extends Section {
        private List<SectionRow> data;
        RowType rowType;

        public SimpleSection(JSONObject sectionObject, int sectionId) {
            super(nonNullString(sectionObject, "title"), sectionId);
            ArrayList<SectionRow> sections = new ArrayList<>();
            Iterator<JSONObject> pictureIterator = new JSONArrayIterable
                    .JSONArrayIterator(sectionObject.optJSONArray("content"));
            // The same render_type is resolved twice, into a row class and into a view type, so
            // both enums need a constant with that name.
            SimpleSectionType sectionType = SimpleSectionType.valueOf(nonNullString(sectionObject, "render_type"));
            this.rowType = RowType.valueOf(nonNullString(sectionObject, "render_type"));
            List<JSONObject> rowPictures = new ArrayList<>();
            int rowCount = 0;
            // Same chunking as PictureNoteRowGroup; rowCount becomes each row's rowId, from which
            // ItemRow derives every cell's item index.
            while (pictureIterator.hasNext()) {
                rowPictures.add(pictureIterator.next());
                if (rowPictures.size() >= SectionRow.CELLS_PER_ROW) {
                    boolean lastRow = !pictureIterator.hasNext();
                    sections.add(sectionType.buildRow(rowPictures, lastRow, rowCount));
                    rowPictures = new ArrayList<>();
                    rowCount += 1;
                }
            }
            if (rowPictures.size() > 0) {
                boolean lastRow = !pictureIterator.hasNext();
                sections.add(sectionType.buildRow(rowPictures, lastRow, rowCount));
            }
            this.data = sections;
        }

        /**
         * rowIndex is the offset inside the section computed by the adapter; there is no header
         * row here, since section headers come from getHeaderView.
         */
        public View createRow(ViewGroup parent, float aspect, int padding, int rowIndex) {
            return data.get(rowIndex).createRow(parent, aspect, padding);
        }

        public View convertRow(int rowIndex, View convertView, ViewGroup parent, Section section,
                               ContentPickerAdapter adapter, BasePage page) {
            return data.get(rowIndex).convertRow(convertView, parent, section, adapter, page);
        }

        @Override
        public int rowCount() {
            return data.size();
        }

        @Override
        public RowType getRowType(int rowIndex) {
            return rowType;
        }
    }

    /**
     * One TextNoteRow per entry of "content", numbered from 0, with no grid chunking.
     */
    private static class TextNoteSection extends Section {
        private List<TextNoteRow> rows;
        RowType rowType;

        public TextNoteSection(JSONObject sectionObject, int sectionId) {
            super(nonNullString(sectionObject, "title"), sectionId);
            ArrayList<TextNoteRow> sections = new ArrayList<>();
            Iterator<JSONObject> contentIterator = new JSONArrayIterable
                    .JSONArrayIterator(sectionObject.optJSONArray("content"));
            rowType = RowType.valueOf(nonNullString(sectionObject, "render_type"));
            int rowCount = 0;
            while (contentIterator.hasNext()) {
                sections.add(new TextNoteRow(contentIterator.next(), rowCount));
                rowCount += 1;
            }
            this.rows = sections;
        }

        public View createRow(ViewGroup parent, float aspect, int padding, int rowIndex) {
            return rows.get(rowIndex).createRow(parent, aspect, padding);
        }

        public View convertRow(int rowIndex, View convertView, ViewGroup parent, Section section,
                               ContentPickerAdapter adapter, BasePage page) {
            return rows.get(rowIndex).convertRow(convertView, parent, section, adapter, page);
        }

        @Override
        public int rowCount() {
            return rows.size();
        }

        @Override
        public RowType getRowType(int rowIndex) {
            return rowType;
        }
    }

    /**
     * Stacks one PictureNoteRowGroup per note and keys each group by its first row inside the
     * section, the same floor-lookup scheme the adapter uses for sections.
     */
    private static class PictureNoteSection extends Section {
        private TreeMap<Integer, PictureNoteRowGroup> rows = new TreeMap<>();
        private int rowCount;

        public PictureNoteSection(JSONObject sectionObject, int sectionId) {
            super(nonNullString(sectionObject, "title"), sectionId);
            int noteId = 0;
            int rowCount = 0;
            // Notes of 3 and 0 pictures give groups of 4 and 2 rows, keyed 0 and 4, so rowCount
            // ends at 6. Each note's index becomes its noteId for selection.
            for(JSONObject noteObject : new JSONArrayIterable(sectionObject.optJSONArray("content"))) {
                PictureNoteRowGroup row = new PictureNoteRowGroup(noteObject, noteId);
                rows.put(rowCount, row);
                rowCount += row.rowCount();
                noteId += 1;
            }
            this.rowCount = rowCount;
        }

        @Override
        public View createRow(ViewGroup parent, float aspect, int padding, int rowIndex) {
            // With the groups above, rowIndex 5 finds key 4 and local index 1, which is the second
            // note's footer.
            Map.Entry<Integer, PictureNoteRowGroup> rowGroup = rows.floorEntry(rowIndex);
            PictureNoteRowGroup rowGroupSection = rowGroup.getValue();
            int rowGroupIndex = rowIndex - rowGroup.getKey();
            return rowGroupSection.createRow(parent, aspect, padding, rowGroupIndex);
        }

        @Override
        public View convertRow(int rowIndex, View convertView, ViewGroup parent, Section section,
                               ContentPickerAdapter adapter, BasePage page) {
            Map.Entry<Integer, PictureNoteRowGroup> rowGroup = rows.floorEntry(rowIndex);
            PictureNoteRowGroup rowGroupSection = rowGroup.getValue();
            int rowGroupIndex = rowIndex - rowGroup.getKey();
            return rowGroupSection.convertView(rowGroupIndex, convertView, parent, section,
                    adapter, page);
        }

        @Override
        public int rowCount() {
            return rowCount;
        }

        @Override
        public RowType getRowType(int rowIndex) {
            // Must resolve the same group and local index as createRow and convertRow, or a
            // recycled view of the wrong type would be handed to a row.
            Map.Entry<Integer, PictureNoteRowGroup> rowGroup = rows.floorEntry(rowIndex);
            PictureNoteRowGroup rowGroupSection = rowGroup.getValue();
            int rowGroupIndex = rowIndex - rowGroup.getKey();
            return rowGroupSection.getRowType(rowGroupIndex);
        }
    }

    /**
     * Grid cells showing a sketch overlay drawn over a background picture, with the item's title
     * as label.
     */
    private static class SketchRow extends ItemRow {
        public SketchRow(List<JSONObject> data, boolean lastRow, int rowId) {
            super(data, lastRow, rowId);
        }

        @Override
        protected int cellLayoutId() {
            return R.layout.grid_adapter_cell_sketch;
        }

        @Override
        protected int cellOverlayId() {
            return R.id.grid_adapter_cell_sketch_overlay;
        }

        @Override
        protected int cellBackdropId() {
            return R.id.grid_adapter_cell_sketch_backdrop;
        }

        @Override
        protected void convertCell(View cell, JSONObject data, boolean selected, BasePage page) {
            super.convertCell(cell, data, selected, page);
            // Each item needs a "sketch" object, because its "overlay" member is read without a
            // null check; a missing "background" reaches Picture.fromJSON as null.
            JSONObject overlay = data.optJSONObject("sketch");
            JSONObject bgPicture = data.optJSONObject("background");
            Picture background = Picture.fromJSON(bgPicture);
            EnSketchView sketchThumbnail = (EnSketchView) cell
                    .findViewById(R.id.grid_adapter_cell_sketch_thumbnail);

            sketchThumbnail.setParent(page, false, null);
            sketchThumbnail.setOverlay(overlay.optJSONObject("overlay"));
            sketchThumbnail.setBackgroundPicture(background);
            TextView label = (TextView) cell
                    .findViewById(R.id.grid_adapter_cell_sketch_label);
            label.setText(nonNullString(data, "title"));
        }
    }

    /**
     * Grid cells showing a framed thumbnail with the item's name below it.
     */
    private static class AssetRow extends ItemRow {
        public AssetRow(List<JSONObject> data, boolean lastRow, int rowId) {
            super(data, lastRow, rowId);
        }

        @Override
        protected int cellLayoutId() {
            return R.layout.grid_adapter_cell_subordinate;
        }


        @Override
        protected int cellOverlayId() {
            return R.id.grid_adapter_cell_subordinate_overlay;
        }

        @Override
        protected int cellBackdropId() {
            return R.id.grid_adapter_cell_subordinate_backdrop;
        }

        @Override
        protected void convertCell(View cell, JSONObject data, boolean selected, BasePage page) {
            super.convertCell(cell, data, selected, page);
            EnThumbnail framedThumbnail = (EnThumbnail) cell
                    .findViewById(R.id.grid_adapter_cell_subordinate_thumbnail);
            if (!data.isNull("placeholder")) {
                SubordinatePlaceholder placeholder = SubordinatePlaceholder.from(data);
                framedThumbnail.setPlaceholder(placeholder.getResourceId());
            }
            Picture picture = Picture.fromJSON(data.optJSONObject("picture"));
            framedThumbnail.setPicture(picture);
            TextView label = (TextView) cell
                    .findViewById(R.id.grid_adapter_cell_subordinate_label);
            label.setText(nonNullString(data, "name"));
            // Without a picture the backdrop is hidden and the label turns gray; with one, the
            // backdrop shows behind a white label. Both branches set both properties, so a
            // recycled cell never keeps the other state.
            if(picture == null) {
                cell.findViewById(R.id.grid_adapter_cell_subordinate_backdrop).setVisibility(View.GONE);
                label.setTextColor(ContextCompat.getColor(cell.getContext(), R.color.enGray1));
            } else {
                cell.findViewById(R.id.grid_adapter_cell_subordinate_backdrop).setVisibility(View.VISIBLE);
                label.setTextColor(ContextCompat.getColor(cell.getContext(), R.color.enWhite));
            }

            // The delete control in this shared cell layout is hidden on every bind.
            cell.findViewById(R.id.grid_adapter_cell_subordinate_delete).setVisibility(View.GONE);
        }
    }

    /**
     * Base for a section: header text, its index in the section array, which is also its index in
     * ContentSelection, and row building by offset inside the section.
     */
    private static abstract class Section {
        private String headerName;
        private int sectionId;

        public Section(String name, int sectionId) {
            this.sectionId = sectionId;
            this.headerName = name;
        }

        /**
         * createRow builds the empty view for a row and convertRow binds it; getRowType must agree
         * with what createRow builds, since the list reuses views by that type.
         */
        public abstract View createRow(ViewGroup parent, float aspect, int padding, int rowIndex);

        public abstract View convertRow(int rowIndex, View convertView,
                                        ViewGroup parent, Section section,
                                        ContentPickerAdapter adapter, BasePage page);

        public abstract int rowCount();

        public abstract RowType getRowType(int rowIndex);
    }

    private abstract static class SectionRow {
        /**
         * Cells per grid row; it drives the chunking of content, the row's weight sum and the
         * conversion from row and cell number to item index.
         */
        protected static final int CELLS_PER_ROW = 2;

        protected abstract View createRow(ViewGroup parent, float aspect, int padding);

        protected abstract View convertRow(View convertView, ViewGroup parent,
                                           Section section, ContentPickerAdapter adapter,
                                           BasePage page);
    }

    /**
     * A grid row of up to CELLS_PER_ROW items: cells holds this row's JSON items, isLast adds
     * bottom padding, and rowId is the row's index in its section or note.
     */
    private abstract static class ItemRow extends SectionRow {
        private final List<JSONObject> cells;
        private final boolean isLast;
        protected final int rowId;

        /**
         * Default selection key is the section id plus the item's index in the section;
         * PictureNoteRow overrides this and isSelected to add its note id.
         */
        protected void toggleSelection(int sectionId, int rowId, ContentPickerAdapter adapter) {
            adapter.contentSelection.toggleSelection(sectionId, rowId);
        }

        protected boolean isSelected(int sectionId, int rowId, ContentPickerAdapter adapter) {
            return adapter.contentSelection.isSelected(sectionId, rowId);
        }

        protected abstract int cellLayoutId();

        protected abstract int cellOverlayId();

        protected abstract int cellBackdropId();

        public ItemRow(List<JSONObject> data, boolean lastRow, int rowId) {
            this.cells = data;
            this.isLast = lastRow;
            this.rowId = rowId;
        }

        /**
         * Returns an empty row; its cells are added on first bind by populateRow, so a recycled
         * row already has them and none are added twice.
         */
        @Override
        protected View createRow(ViewGroup parent, float aspect, int padding) {
            EnAspectLinearLayout rowView = new EnAspectLinearLayout(parent.getContext(), aspect);
            rowView.setPadding(0, padding, padding, 0);
            return rowView;
        }

        /**
         * The backdrop gets a FloorFadeDrawable built from the single-pixel dimension, the border
         * gray color and the brand's primary color.
         */
        protected View createCell(ViewGroup parent) {
            View cell = LayoutInflater.from(parent.getContext())
                    .inflate(cellLayoutId(), parent, false);
            Resources res = parent.getResources();
            FloorFadeDrawable backdrop = new FloorFadeDrawable(
                    res.getDimensionPixelSize(R.dimen.singlePixel),
                    res.getColor(R.color.enBorderGray),
                    Brand.getPrimary()
            );
            cell.findViewById(cellBackdropId()).setBackgroundDrawable(backdrop);
            return cell;
        }

        // Adds cells until the row holds CELLS_PER_ROW of them
        protected void populateRow(EnAspectLinearLayout rowView, int padding) {
            // A weight sum of 2 with weight 1 per cell gives each cell half the row's width.
            rowView.setWeightSum(CELLS_PER_ROW);
            while(rowView.getChildCount() < CELLS_PER_ROW) {
                View cell = createCell(rowView);
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                params.setMargins(padding, 0, 0, 0);
                rowView.addView(cell, params);
            }
        }

        /**
         * Cells get an item index from row and position; in row 2, cell 1 is item 2*2+1 = 5, which
         * matches the item's index in the content array chunked by the section.
         */
        @Override
        protected View convertRow(View convertView, ViewGroup parent, Section section,
                                  ContentPickerAdapter adapter, BasePage page) {
            EnAspectLinearLayout rowView = (EnAspectLinearLayout) convertView;
            populateRow(rowView, adapter.padding);
            int i = 0;
            for(JSONObject cellData : cells) {
                final int sectionId = section.sectionId;
                final int rowId = this.rowId*CELLS_PER_ROW+i;
                final View cell = rowView.getChildAt(i);
                final boolean selected = isSelected(sectionId, rowId, adapter);
                // Made visible again because a recycled row may have hidden this cell for a
                // shorter row.
                cell.setVisibility(View.VISIBLE);
                convertCell(cell, cellData, selected, page);
                // Toggles, updates this cell's overlay at once, then notifies so headers and, in
                // single-selection mode, cleared cells elsewhere are rebound.
                cell.setOnClickListener(view -> {
                    toggleSelection(sectionId, rowId, adapter);
                    boolean selectedNow = isSelected(sectionId, rowId, adapter);
                    ((ImageView) cell.findViewById(cellOverlayId()))
                            .setVisibility(selectedNow ? View.VISIBLE : View.INVISIBLE);
                    adapter.notifyDataSetChanged();
                });
                i += 1;
            }
            // Unused cells become INVISIBLE rather than GONE, so they keep their half of the width
            // and a lone item is the same size as items in full rows.
            for(;i < CELLS_PER_ROW; i++) {
                rowView.getChildAt(i).setVisibility(View.INVISIBLE);
            }
            // Only the last row of a section or note gets bottom padding; earlier rows rely on the
            // next row's top padding for the gap.
            int bottomPadding = isLast ? adapter.padding : 0;
            rowView.setPadding(0, adapter.padding, adapter.padding, bottomPadding);
            return rowView;
        }

        /**
         * Shared part of cell binding: subclasses call this first for the check overlay, then fill
         * in their own content.
         */
        protected void convertCell(View cell, JSONObject data, boolean selected, BasePage page) {
            ImageView selectionOverlay = cell.findViewById(cellOverlayId());
            selectionOverlay.setImageResource(R.drawable.box_assign_check);
            selectionOverlay.setBackgroundColor(fade(cell.getResources().getColor(R.color.enGreen)));
            selectionOverlay.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }
    }

    // Returns the color at about 30% opacity
    static int fade(int color) {
        // Alpha is Math.round(256 * 0.3f) = 77 out of 255, and any alpha in the input color is
        // discarded.
        return Color.argb(Math.round(256 * 0.3f),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Selection state parallel to the adapter's sections: one SectionSelection per section object
     * in array order, so a sectionId indexes the list directly. picturenote sections track
     * selections per note, while every other render_type tracks a flat set of item indices.
     */
    public class ContentSelection {
        private List<SectionSelection> sections;
        boolean singleSelection;

        ContentSelection(JSONArray contentJson, boolean singleSelection) {
            this.singleSelection = singleSelection;
            ArrayList<SectionSelection> sections = new ArrayList<>();
            for(JSONObject sectionObject : new JSONArrayIterable(contentJson)) {
                if(nonNullString(sectionObject, "render_type").equals("picturenote")) {
                    sections.add(new PictureNoteSectionSelection(sectionObject));
                } else {
                    sections.add(new SimpleSectionSelection(sectionObject));
                }
            }
            this.sections = sections;
        }

        /**
         * Walks the given array and the section list in step and writes each section's state into
         * the matching object in place. Extra entries on either side are skipped, so the array
         * must be ordered like the one passed to setData.
         */
        public void mergeIntoJSON(JSONArray mutedJSON) {
            Iterator<JSONObject> sectionJSONIterator =
                    new JSONArrayIterable.JSONArrayIterator(mutedJSON);
            Iterator<SectionSelection> sectionSelectionIterator =
                    sections.iterator();
            while (sectionJSONIterator.hasNext() && sectionSelectionIterator.hasNext()) {
                JSONObject sectionObject = sectionJSONIterator.next();
                SectionSelection sectionSelection = sectionSelectionIterator.next();
                sectionSelection.mergeIntoJSON(sectionObject);
            }
        }

        private void toggleAll(boolean notAllSelected, int sectionId) {
            sections.get(sectionId).toggleAll(notAllSelected);
        }

        private void toggleAll(boolean notAllSelected, int sectionId, int noteId) {
            sections.get(sectionId).toggleAll(notAllSelected, noteId);
        }

        /**
         * In single-selection mode the toggle is followed by a sweep: the touched section keeps at
         * most the toggled item and every other section is cleared. E.g. item 3 of section 1
         * turning on leaves {3} there and nothing elsewhere; turning it off leaves nothing
         * selected anywhere.
         */
        private void toggleSelection(int sectionId, int pictureId) {
            sections.get(sectionId).toggleSelection(pictureId);
            if(singleSelection) {
                int i = 0;
                for(SectionSelection sectionSelection : sections) {
                    if(sectionId == i) {
                        sectionSelection.deselect(pictureId);
                    } else {
                        sectionSelection.deselect();
                    }
                    i += 1;
                }
            }
        }

        /**
         * Same sweep for picture notes: only the toggled picture in that note may stay selected,
         * and the section's deselect(noteId, pictureId) clears its other notes.
         */
        private void toggleSelection(int sectionId, int noteId, int pictureId) {
            sections.get(sectionId).toggleSelection(noteId, pictureId);
            if(singleSelection) {
                int i = 0;
                for(SectionSelection sectionSelection : sections) {
                    if(sectionId == i) {
                        sectionSelection.deselect(noteId, pictureId);
                    } else {
                        sectionSelection.deselect();
                    }
                    i += 1;
                }            }
        }

        private boolean isAllSelected(int sectionId) {
            return sections.get(sectionId).isAllSelected();
        }

        private boolean isAllSelected(int sectionId, int noteId) {
            return sections.get(sectionId).isAllSelected(noteId);
        }

        private boolean isSelected(int sectionId, int rowId) {
            return sections.get(sectionId).isSelected(rowId);
        }

        private boolean isSelected(int sectionId, int noteId, int pictureId) {
            return sections.get(sectionId).isSelected(noteId, pictureId);
        }
    }

    /**
     * Flat selection for every section that is not a picture note section: a set of indices into
     * "content", seeded from each item's "selected" flag. The note-based overloads of
     * SectionSelection do not apply here; they log an error and change nothing.
     */
    private class SimpleSectionSelection implements SectionSelection {
        private HashSet<Integer> selectedItems = new HashSet<>();
        /**
         * Number of items in "content", used as the upper bound for select-all and the
         * all-selected check.
         */
        private int noteSize;

        public SimpleSectionSelection(JSONObject noteObject) {
            int rowId = 0;
            for(JSONObject selectedItemObject : new JSONArrayIterable(noteObject.optJSONArray("content"))) {
                if(selectedItemObject.optBoolean("selected")) {
                    selectedItems.add(rowId);
                }
                rowId += 1;
            }
            this.noteSize = rowId;
        }

        @Override
        public void mergeIntoJSON(JSONObject sectionJson) {
            JSONArray itemsArray = sectionJson.optJSONArray("content");
            int itemId = 0;
            for(JSONObject picture : new JSONArrayIterable(itemsArray)) {
                boolean selected = selectedItems.contains(itemId++);
                try {
                    picture.put("selected", selected);
                } catch (JSONException e) {
                    handleJSONException(e);
                }
            }
        }

        @Override
        public void deselect() {
            selectedItems.clear();
        }

        /**
         * Keeps pictureId only if it was already selected and clears the rest; this is the
         * single-selection sweep's step for the section that was touched.
         */
        @Override
        public void deselect(int pictureId) {
            boolean selected = selectedItems.contains(pictureId);
            selectedItems.clear();
            if(selected) {
                selectedItems.add(pictureId);
            }
        }

        @Override
        public void deselect(int noteId, int pictureId) {
            Log.e(TAG, "Invalid State");
        }

        /**
         * Clears first, so false empties the set and true fills it with every index from 0 to
         * noteSize - 1.
         */
        @Override
        public void toggleAll(boolean selectAll) {
            selectedItems.clear();
            if(selectAll) {
                for(int i=0; i<noteSize; i++) {
                    selectedItems.add(i);
                }
            }
        }

        @Override
        public void toggleAll(boolean selectAll, int noteId) {
            Log.e(TAG, "Invalid State");
        }

        @Override
        public void toggleSelection(int pictureId) {
            if(selectedItems.contains(pictureId)) {
                selectedItems.remove(pictureId);
            } else {
                selectedItems.add(pictureId);
            }
        }

        @Override
        public void toggleSelection(int noteId, int pictureId) {
            Log.e(TAG, "Invalid State");
        }

        @Override
        public boolean isSelected(int pictureId) {
            return selectedItems.contains(pictureId);
        }

        @Override
        public boolean isSelected(int noteId, int pictureId) {
            Log.e(TAG, "Invalid State");
            return false;
        }

        /**
         * Compares set size to item count; an empty section counts as all selected, so its header
         * offers "deselect all".
         */
        @Override
        public boolean isAllSelected() {
            return selectedItems.size() == noteSize;
        }

        @Override
        public boolean isAllSelected(int noteId) {
            Log.e(TAG, "Invalid State");
            return false;
        }
    }

    /**
     * Selection of the pictures in one note, stored as indices into its "pictures" array and
     * seeded from their "selected" flags.
     */
    private class PictureNoteSelection {
        private HashSet<Integer> selectedItems = new HashSet<>();
        private int noteSize;

        public PictureNoteSelection(JSONObject noteObject) {
            int rowId = 0;
            for(JSONObject selectedItemObject : new JSONArrayIterable(noteObject.optJSONArray("pictures"))) {
                if(selectedItemObject.optBoolean("selected")) {
                    selectedItems.add(rowId);
                }
                rowId += 1;
            }
            this.noteSize = rowId;
        }

        /**
         * Writes a flag on every picture, then sets the note's own "selected" to true when at
         * least one of its pictures is selected.
         */
        public void mergeIntoJSON(JSONObject noteObject) {
            JSONArray picturesArray = noteObject.optJSONArray("pictures");
            int pictureId = 0;
            for(JSONObject picture : new JSONArrayIterable(picturesArray)) {
                boolean selected = selectedItems.contains(pictureId++);
                try {
                    picture.put("selected", selected);
                } catch (JSONException e) {
                    handleJSONException(e);
                }
            }
            try {
                noteObject.put("selected", isAnySelected());
            } catch (JSONException e) {
                handleJSONException(e);
            }
        }

        public void deselect() {
            selectedItems.clear();
        }

        /**
         * Keeps pictureId only if it was already selected; used when the single-selection sweep
         * reaches the touched note.
         */
        public void deselect(int pictureId) {
            boolean selected = selectedItems.contains(pictureId);
            selectedItems.clear();
            if(selected) {
                selectedItems.add(pictureId);
            }
        }

        public void toggleAll(boolean selectAll) {
            selectedItems.clear();
            if(selectAll) {
                for(int i=0; i<noteSize; i++) {
                    selectedItems.add(i);
                }
            }
        }

        public void toggleSelection(int pictureId) {
            if(selectedItems.contains(pictureId)) {
                selectedItems.remove(pictureId);
            } else {
                selectedItems.add(pictureId);
            }
        }

        public boolean isSelected(int pictureId) {
            return selectedItems.contains(pictureId);
        }

        public boolean isAnySelected() {
            return selectedItems.size() > 0;
        }

        /**
         * A note with no pictures counts as all selected.
         */
        public boolean isAllSelected() {
            return selectedItems.size() == noteSize;
        }
    }

    /**
     * Reports the failure as non-fatal with a fixed message, so the merge loop moves on to the
     * next item.
     */
    private static void handleJSONException(JSONException e) {
        handleJSONException(e, "Error selecting items");
    }

    private static void handleJSONException(JSONException e, String message) {
        JalriroError.nonfatal(TAG, message, e);
    }

    /**
     * One interface for both selection shapes so ContentSelection can keep them in one list; each
     * implementation handles only the overloads for its own shape, flat item ids or note plus
     * picture.
     */
    private interface SectionSelection {
        void mergeIntoJSON(JSONObject sectionJSON);

        void deselect();
        void deselect(int rowId);
        void deselect(int noteId, int rowId);

        void toggleAll(boolean notAllSelected);
        void toggleAll(boolean notAllSelected, int noteId);

        void toggleSelection(int rowId);
        void toggleSelection(int noteId, int rowId);
        boolean isSelected(int rowId);
        boolean isSelected(int noteId, int rowId);

        boolean isAllSelected();
        boolean isAllSelected(int noteId);
    }

    /**
     * One PictureNoteSelection per entry of "content", in order, so a noteId indexes the list
     * directly.
     */
    private class PictureNoteSectionSelection implements SectionSelection {
        List<PictureNoteSelection> pictureNotes;

        public PictureNoteSectionSelection(JSONObject noteObject) {
            ArrayList<PictureNoteSelection> pictureNotes = new ArrayList<>();
            for(JSONObject pictureNoteObject : new JSONArrayIterable(noteObject.optJSONArray("content"))) {
                pictureNotes.add(new PictureNoteSelection(pictureNoteObject));
            }
            this.pictureNotes = pictureNotes;
        }

        @Override
        public void mergeIntoJSON(JSONObject sectionJSON) {
            JSONArray contentJSON = sectionJSON.optJSONArray("content");
            Iterator<JSONObject> contentIterator = new JSONArrayIterable.JSONArrayIterator(contentJSON);
            Iterator<PictureNoteSelection> noteIterator = pictureNotes.iterator();
            while(contentIterator.hasNext() && noteIterator.hasNext()) {
                JSONObject noteObject = contentIterator.next();
                PictureNoteSelection note = noteIterator.next();
                note.mergeIntoJSON(noteObject);
            }
        }

        @Override
        public void deselect() {
            for(PictureNoteSelection note : pictureNotes) {
                note.deselect();
            }
        }

        @Override
        public void deselect(int rowId) {
            Log.e(TAG, "Invalid State");
        }

        /**
         * Keeps the given picture, if it was selected, in the given note and clears every other
         * note in the section.
         */
        @Override
        public void deselect(int noteId, int rowId) {
            int i = 0;
            for(PictureNoteSelection note : pictureNotes) {
                if(noteId == i) {
                    note.deselect(rowId);
                } else {
                    note.deselect();
                }
                i += 1;
            }
        }

        @Override
        public void toggleSelection(int rowId) {
            Log.e(TAG, "Invalid State");
        }

        /**
         * Applies select-all or clear to every note, which is what the section header button does
         * for picture note sections.
         */
        @Override
        public void toggleAll(boolean notAllSelected) {
            for(PictureNoteSelection note : pictureNotes) {
                note.toggleAll(notAllSelected);
            }
        }

        @Override
        public void toggleAll(boolean notAllSelected, int noteId) {
            pictureNotes.get(noteId).toggleAll(notAllSelected);
        }

        @Override
        public boolean isSelected(int rowId) {
            Log.e(TAG, "Invalid State");
            return false;
        }

        @Override
        public boolean isSelected(int noteId, int rowId) {
            return pictureNotes.get(noteId).isSelected(rowId);
        }

        @Override
        public void toggleSelection(int noteId, int rowId) {
            pictureNotes.get(noteId).toggleSelection(rowId);
        }

        /**
         * True only when every note is fully selected; a section with no notes counts as all
         * selected.
         */
        @Override
        public boolean isAllSelected() {
            for(PictureNoteSelection note : pictureNotes) {
                if(!note.isAllSelected()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean isAllSelected(int noteId) {
            return pictureNotes.get(noteId).isAllSelected();
        }
    }
}
