package com.jalriro.ui.sketch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.modal.SketchMeasurementEditorDialog;
import com.jalriro.modal.SketchTextEditorDialog;
import com.jalriro.model.sketch.SketchHistory;
import com.jalriro.model.sketch.serializable.SerializablePathPaint;
import com.jalriro.model.sketch.serializable.SerializableTextPaint;
import com.jalriro.model.sketch.shape.SketchMeasurement;
import com.jalriro.model.sketch.state.AbstractDrawHandler;
import com.jalriro.model.sketch.state.DrawAreaHandler;
import com.jalriro.model.sketch.state.DrawArrowHandler;
import com.jalriro.model.sketch.state.DrawChamberHandler;
import com.jalriro.model.sketch.state.DrawFreehandHandler;
import com.jalriro.model.sketch.state.DrawHandlerInterface;
import com.jalriro.model.sketch.state.DrawLineHandler;
import com.jalriro.model.sketch.state.DrawMeasurementHandler;
import com.jalriro.model.sketch.state.DrawNodeHandler;
import com.jalriro.model.sketch.state.DrawRoomHandler;
import com.jalriro.model.sketch.state.DrawTextHandler;
import com.jalriro.model.sketch.state.EditHandlerInterface;
import com.jalriro.model.sketch.state.EditMeasurementHandler;
import com.jalriro.model.sketch.state.EditTextHandler;
import com.jalriro.model.sketch.state.MoveHandler;
import com.jalriro.model.sketch.state.SketchState;
import com.jalriro.model.sketch.state.StateHandler;
import com.jalriro.model.sketch.state.StateOwner;
import com.jalriro.ui.EnButton2;
import com.jalriro.ui.EnToggleBar;
import com.jalriro.ui.EnToolbarButton;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sketch editor's tool bar, the last child of EnSketchContainer. From the top: the minibar,
 * which describes the current handler and holds its button, the palette of the active tool, and
 * the row of buttons. It follows the sketch's history and renders again on every change.
 * <p/>
 * setToolbar takes either {"tools": [{"tool", "label"}]}, one button per Tool, or {"node": spec},
 * a DrawNodeHandler spec ("namespace", "buttons"); that handler then stays active and lays out the
 * row itself.
 * <p/>
 * Tapping a tool starts it and opens its palette; the backdrop closes the palette, and tapping the
 * active tool again stops it.
 */
public class EnSketchEditToolbar extends LinearLayout implements Observer {

    public enum DrawRoomToolFunction { AREA, CHAMBER }

    /**
     * What the room tool draws: rooms while null, else areas or moisture chambers.
     */
    public DrawRoomToolFunction roomFunction = null;

    /**
     * The tools, named by the "tool" values of setToolbar. Each says which palette parts it uses;
     * every tool with a palette has a stroke colour.
     */
    enum Tool {
        room(false, false, false) {
            @Override
            StateHandler<?> create(EnSketchEditToolbar bar, StateOwner owner) {
                if (bar.roomFunction == DrawRoomToolFunction.AREA) {
                    return new DrawAreaHandler(owner);
                }
                if (bar.roomFunction == DrawRoomToolFunction.CHAMBER) {
                    return new DrawChamberHandler(owner);
                }
                return new DrawRoomHandler(owner);
            }
        },
        line(true, true, false) {
            @Override
            StateHandler<?> create(EnSketchEditToolbar bar, StateOwner owner) {
                return new DrawLineHandler(owner, SerializablePathPaint.create(bar.getContext(), bar.stroke, bar.fill));
            }
        },
        freehand(true, true, false) {
            @Override
            StateHandler<?> create(EnSketchEditToolbar bar, StateOwner owner) {
                return new DrawFreehandHandler(owner, SerializablePathPaint.create(bar.getContext(), bar.stroke, bar.fill));
            }
        },
        text(true, false, true) {
            @Override
            StateHandler<?> create(EnSketchEditToolbar bar, StateOwner owner) {
                return new DrawTextHandler(owner, SerializableTextPaint.create(bar.getContext(), bar.stroke, Color.TRANSPARENT, bar.size));
            }
        },
        measurement(true, false, true) {
            @Override
            StateHandler<?> create(EnSketchEditToolbar bar, StateOwner owner) {
                return new DrawMeasurementHandler(owner, bar.stroke, bar.size, SketchMeasurement.Placement.left);
            }
        },
        arrow(true, false, false) {
            @Override
            StateHandler<?> create(EnSketchEditToolbar bar, StateOwner owner) {
                return new DrawArrowHandler(owner, bar.stroke);
            }
        };

        final boolean stroke, fill, size;

        Tool(boolean stroke, boolean fill, boolean size) {
            this.stroke = stroke;
            this.fill = fill;
            this.size = size;
        }

        abstract StateHandler<?> create(EnSketchEditToolbar bar, StateOwner owner);

        /**
         * The tool whose handler this is, or null.
         */
        static Tool of(StateHandler<?> handler) {
            if (handler instanceof DrawRoomHandler || handler instanceof DrawAreaHandler || handler instanceof DrawChamberHandler) {
                return room;
            }
            if (handler instanceof DrawLineHandler) return line;
            if (handler instanceof DrawFreehandHandler) return freehand;
            if (handler instanceof DrawTextHandler) return text;
            if (handler instanceof DrawMeasurementHandler) return measurement;
            if (handler instanceof DrawArrowHandler) return arrow;
            return null;
        }
    }

    // palette values for the next tool started
    int stroke;
    int fill = Color.TRANSPARENT;
    SerializableTextPaint.TextSize size = SerializableTextPaint.TextSize.normal;

    /**
     * The tool of the current handler, as of the last render.
     */
    Tool active = null;
    JSONObject node = null;
    DrawNodeHandler nodeHandler = null;

    final LinearLayout minibar;
    final TextView description;
    final EnButton2 minibarButton;
    final EnToggleBar placement;
    final LinearLayout palette;
    final EnSketchColorPicker strokePicker;
    final EnSketchColorPicker fillPicker;
    final EnSketchTextSizePicker sizePicker;
    final LinearLayout row;

    public EnSketchEditToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        Resources res = context.getResources();
        setBackgroundColor(res.getColor(R.color.enWhite));
        int skip = res.getDimensionPixelSize(R.dimen.skipMedium);
        int pickerHeight = res.getDimensionPixelSize(R.dimen.headerHeight);

        minibar = new LinearLayout(context);
        minibar.setGravity(Gravity.CENTER_VERTICAL);
        minibar.setPadding(skip, skip, skip, skip);
        description = new TextView(context);
        minibar.addView(description, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        minibarButton = new EnButton2(context);
        minibarButton.setColor(EnButton2.Button2Color.primary);
        minibar.addView(minibarButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        placement = new EnToggleBar(context);
        minibar.addView(placement, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(minibar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        palette = new LinearLayout(context);
        palette.setOrientation(VERTICAL);
        palette.setVisibility(GONE);
        strokePicker = new EnSketchColorPicker(context, null);
        fillPicker = new EnSketchColorPicker(context, null);
        sizePicker = new EnSketchTextSizePicker(context, null);
        palette.addView(strokePicker, new LayoutParams(LayoutParams.MATCH_PARENT, pickerHeight));
        palette.addView(fillPicker, new LayoutParams(LayoutParams.MATCH_PARENT, pickerHeight));
        palette.addView(sizePicker, new LayoutParams(LayoutParams.MATCH_PARENT, pickerHeight));
        addView(palette, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The stroke colours are those the minibar can name; white gets a gray ring to show.
        int black = res.getColor(R.color.enBlack);
        int white = res.getColor(R.color.enWhite);
        int[] colors = {black, res.getColor(R.color.enBlue), res.getColor(R.color.enRed), res.getColor(R.color.enGreen)};
        fillPicker.addOption(new EnSketchColorPicker.ColorOption(Color.TRANSPARENT, black, black,
                AbstractDrawHandler.getFillDescription(context, Color.TRANSPARENT)));
        for (int color : colors) {
            strokePicker.addOption(new EnSketchColorPicker.ColorOption(color, Color.TRANSPARENT, white,
                    AbstractDrawHandler.getStrokeDescription(context, color)));
            fillPicker.addOption(new EnSketchColorPicker.ColorOption(color, Color.TRANSPARENT, white,
                    AbstractDrawHandler.getFillDescription(context, color)));
        }
        strokePicker.addOption(new EnSketchColorPicker.ColorOption(white, res.getColor(R.color.enLightGray), black,
                AbstractDrawHandler.getStrokeDescription(context, white)));

        // The pickers report their first option at once; the active tool restarts with each choice.
        strokePicker.setColorChangeListener(option -> {
            stroke = option.fillColor;
            restart();
        });
        fillPicker.setColorChangeListener(option -> {
            fill = option.fillColor;
            restart();
        });
        sizePicker.setSelected(size);
        sizePicker.setOnTextSizeChangedListener(textSize -> {
            size = textSize;
            restart();
        });

        row = new LinearLayout(context);
        // The height comes from the container once attached.
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    public void setToolbar(JSONObject buttons) {
        SketchHistory history = getHistory();
        node = buttons.optJSONObject("node");
        nodeHandler = node == null ? null : new DrawNodeHandler(history, node);

        row.removeAllViews();
        row.setTag(null);
        JSONArray tools = buttons.optJSONArray("tools");
        for (int i = 0; tools != null && i < tools.length(); i++) {
            JSONObject spec = tools.optJSONObject(i);
            // An unknown "tool" makes valueOf throw IllegalArgumentException.
            final Tool tool = Tool.valueOf(JsEnv.nonNullString(spec, "tool"));
            EnToolbarButton button = new EnToolbarButton(getContext(),
                    getResources().getDrawable(R.drawable.sketch_toolbar_edit),
                    JsEnv.nonNullString(spec, "label", tool.name()),
                    EnToolbarButton.EnToolbarButtonStyle.white);
            button.setTag(tool);
            button.setOnClickListener(v -> {
                closePalette();
                boolean stop = active == tool;
                use(stop ? new MoveHandler(getHistory()) : tool.create(this, getHistory()));
                if (!stop && tool.stroke) {
                    openPalette(tool);
                }
            });
            row.addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }

        closePalette();
        use(nodeHandler != null ? nodeHandler : new MoveHandler(history));
        render();
    }

    /**
     * Brings the bar in line with the current handler, and undo and redo with the history.
     */
    public void render() {
        SketchHistory history = getHistory();
        SketchState<?> state = history.getState();
        StateHandler<?> handler = state.getHandler();
        active = Tool.of(handler);

        if (nodeHandler != null) {
            nodeHandler.renderToolbar(this, row);
            // renderToolbar keeps its buttons while the row is tagged with its spec.
            row.setTag(node);
        } else {
            for (int i = 0; i < row.getChildCount(); i++) {
                EnToolbarButton button = (EnToolbarButton) row.getChildAt(i);
                button.setForceHighlight(button.getTag() == active);
            }
        }

        String text = null;
        minibarButton.setVisibility(GONE);
        placement.setVisibility(GONE);
        if (handler instanceof DrawHandlerInterface) {
            text = ((DrawHandlerInterface) handler).getMinibarDescription(getContext());
        } else if (handler instanceof EditHandlerInterface) {
            final EditHandlerInterface edit = (EditHandlerInterface) handler;
            text = edit.getMinibarDescription(getContext());
            String label = edit.getMinibarButton(getContext());
            if (label != null) {
                minibarButton.setText(label);
                minibarButton.setOnClickListener(v -> edit.onMinibarButtonClick(getHistory().getState()));
                minibarButton.setVisibility(VISIBLE);
            }
        } else if (handler instanceof EditMeasurementHandler) {
            // The minibar's toggle places the measurement's text on one side or the other.
            final EditMeasurementHandler edit = (EditMeasurementHandler) handler;
            final SketchMeasurement.ButtonInfo info = edit.getMinibarButtonInfo(getContext(), state);
            text = edit.getMinibarDescription(getContext());
            placement.setButtons(info.labels, info.direction);
            placement.setListener((index, __) -> edit.onMinibarButtonClick(index, getHistory().getState(), info));
            placement.setVisibility(VISIBLE);
        }
        description.setText(text);
        minibar.setVisibility(text == null ? GONE : VISIBLE);

        // While the palette is open the container hides undo and redo itself.
        if (palette.getVisibility() == GONE) {
            container().getUndo().setVisibility(history.hasUndo() ? VISIBLE : INVISIBLE);
            container().getRedo().setVisibility(history.hasRedo() ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * The shape types a long press may pick for editing: moisture chambers and nodes while the
     * room tool draws chambers, nodes in node mode, else everything but chambers.
     */
    public int getHit() {
        if (roomFunction == DrawRoomToolFunction.CHAMBER) {
            return SketchState.HIT_MOISTURE;
        }
        return node != null ? SketchState.HIT_NODE : SketchState.HIT_SKETCH;
    }

    public EnSketchView getSketch() {
        return container().getSketch();
    }

    /**
     * Edits the text of the EditTextHandler in charge; size and colour stay.
     */
    public void editText() {
        final SketchHistory history = getHistory();
        final EditTextHandler handler = (EditTextHandler) history.getState().getHandler();
        SketchTextEditorDialog dialog = SketchTextEditorDialog.newInstance(
                getResources().getString(R.string.action_edit_text),
                handler.getText(history.getState()));
        dialog.deferred.done(newText -> {
            SketchState<?> state = history.getState();
            handler.replace(state, newText, handler.getSize(state), handler.getColor(state));
        });
        getSketch().getDrawable().showDialog(dialog);
    }

    /**
     * Edits the text and placement of the EditMeasurementHandler in charge; size and colour stay.
     */
    public void editMeasurement() {
        final SketchHistory history = getHistory();
        final SketchState<?> current = history.getState();
        final EditMeasurementHandler handler = (EditMeasurementHandler) current.getHandler();
        SketchMeasurementEditorDialog dialog = SketchMeasurementEditorDialog.newInstance(
                handler.getText(current), handler.getPlacement(current),
                handler.getStart(current), handler.getEnd(current));
        dialog.deferred.done(value -> {
            SketchState<?> state = history.getState();
            handler.replace(state, value.text, value.placement, handler.getSize(state), handler.getColor(state));
        });
        getSketch().getDrawable().showDialog(dialog);
    }

    @Override
    public void update(Observable history, Object arg) {
        render();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Toolbar buttons fill the row's height, so the row takes the container's toolbar height.
        row.getLayoutParams().height = container().toolbar_height;
        getHistory().addObserver(this);
        render();
    }

    @Override
    protected void onDetachedFromWindow() {
        getHistory().deleteObserver(this);
        super.onDetachedFromWindow();
    }

    EnSketchContainer container() {
        return (EnSketchContainer) getParent();
    }

    SketchHistory getHistory() {
        return getSketch().getDrawable().getHistory();
    }

    /**
     * Makes the handler current, after the current one has finished.
     */
    void use(StateHandler<?> handler) {
        SketchHistory history = getHistory();
        history.pushState(history.getState().setHandler(handler));
    }

    void restart() {
        if (active != null) {
            use(active.create(this, getHistory()));
        }
    }

    void openPalette(Tool tool) {
        strokePicker.setVisibility(tool.stroke ? VISIBLE : GONE);
        fillPicker.setVisibility(tool.fill ? VISIBLE : GONE);
        sizePicker.setVisibility(tool.size ? VISIBLE : GONE);
        palette.setVisibility(VISIBLE);
        container().setOnBackdropClick(v -> {
            closePalette();
            render();
        });
    }

    void closePalette() {
        palette.setVisibility(GONE);
        container().setOnBackdropClick(null);
    }
}
