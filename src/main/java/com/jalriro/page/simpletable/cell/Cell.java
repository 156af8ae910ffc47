package com.jalriro.page.simpletable.cell;

import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.AbstractSimpleTablePage;
import com.jalriro.page.simpletable.CellViewType;
import com.jalriro.page.simpletable.SimpleTableUtil;
import com.jalriro.page.simpletable.viewholder.NoteViewHolder;

import org.json.JSONObject;

/**
 * Base row built from a JSON spec. Subclasses read their own fields in the constructor and
 * override getCellViewType and bindViewholder. A plain Cell renders as an empty note row.
 */
public class Cell {
    final JSONObject spec;
    final String background_color;

    public Cell( JSONObject spec ) {
        this.spec = spec;
        // A missing background_color falls back to "white".
        this.background_color = JsEnv.nonNullString( spec, "background_color", "white" );
    }
    
    /**
     * Returns a Cell corresponding to the {@code type} field of {@code spec}, or a plain Cell if the {@code type}
     * field is null or unknown.
     */
    static public Cell fromJSON( JSONObject spec ) {
        String type = JsEnv.nonNullString( spec, "type" );
        if( type == null ) {
            return new Cell( spec );
        }
        else switch( type ) {
            case "note":
                return new NoteCell( spec );
            case "title":
                return new TitleCell( spec );
            case "text_field":
                return new TextFieldCell( spec );
            case "typeahead":
                return new TypeAheadCell( spec );
            case "document":
                return new DocumentCell( spec );
            case "details":
                return new DetailsCell( spec );
            case "event":
                return new EventCell( spec );
            case "event_button":
                return new EventButtonCell( spec );
            case "event_option":
                return new EventOptionCell( spec );
            case "event_toggle":
                return new EventToggleCell( spec );
            case "segment_circle":
                return new SegmentCircleCell( spec );
            case "segment_bar":
                return new SegmentBarCell( spec );
            case "large_button":
                return new LargeButtonCell( spec );
            case "permission":
                return new PermissionCell( spec );
            default:
                return new Cell( spec );
        }
    }

    /**
     * A specialty method that identifies both the viewholder type needed and the cell bind class and is used to
     * initialize the recycler view for this cell.
     *
     * @return CellViewType A CellViewType class
     */
    public CellViewType getCellViewType() {
        // The base cell pairs with the note view holder, which bindViewholder below casts to.
        // Subclasses that change one must change the other.
        return CellViewType.note;
    }

    /**
     * Bind contents of this cell {@code spec} to {@code viewHolder} interpreted within {@code page}. This holder is
     * meant to be overridden and passed along to appropriate specific cells, which in turn pass along to their
     * respective parents.
     *
     * @param viewHolder The ViewHolder that should be used for this
     * @param page       The page that hosts that recyclerview that is driving this
     */
    public void bindViewholder( RecyclerView.ViewHolder viewHolder, AbstractSimpleTablePage page ) {
        final NoteViewHolder holder = ( NoteViewHolder ) viewHolder;
        // The text is cleared so a recycled holder shows no leftover note text.
        holder.noteText.setText( "" );
        holder.background.setBackgroundColor(
                SimpleTableUtil.getColor( background_color, holder.background.getContext() ) );
    }
}
