/*
 * Hosts a sketch editor screen and lets script-side calls feed it data while its view is created
 * and destroyed. Each page setter runs on the UI thread, stores its value in the fragment's State
 * and calls update on the sketch view holder. State is registered in the constructor as that
 * holder's OnViewSet callback; it pushes pending values into the EnSketchView and clears most of
 * them once applied. When the view is torn down, onDestroyView copies the drawing's matrix,
 * history, nodes, grid flag and layer choice back into State and the fragment's fields, so a
 * rebuilt view starts where the old one stopped.
 */
package com.jalriro.page;

import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.model.picture.Picture;
import com.jalriro.model.sketch.SketchDeviceConfig;
import com.jalriro.model.sketch.SketchHistory;
import com.jalriro.model.sketch.shape.SketchChamber;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.ui.EnToggleBar;
import com.jalriro.ui.sketch.EnSketchContainer;
import com.jalriro.ui.sketch.EnSketchEditToolbar;
import com.jalriro.ui.sketch.EnSketchView;
import com.jalriro.util.UnaryTuple;
import com.jalriro.util.viewholder.ViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Editor page for the Sketch
 */
public class SketchEditorPage extends BasePage {

	/**
	 * Owns the views and the state that must outlive one view instance. The page sets parent right
	 * after construction, before any view is built, and the click handlers below rely on it.
	 */
	public static class SketchEditorFragment extends BaseFragment {
		SketchEditorPage parent;
		ViewHolder<EnSketchView> sketch_view = new ViewHolder<>();
		ViewHolder<EnToggleBar> layer_selector = new ViewHolder<>();
		ViewHolder<EnSketchContainer> sketch_container = new ViewHolder<>(0);
		ViewHolder<EnSketchEditToolbar> sketch_toolbar = new ViewHolder<>(0);

		/**
		 * Read only in onCreateView, so a chamber passed to centerOnChamber affects the bounds
		 * given to the next view created, not one already showing.
		 */
		JSONObject centerChamberJson;

		State state;
		/**
		 * Grid visibility starts on. It is refreshed from the drawing in each onDestroyView and
		 * handed to setParent when the view is rebuilt.
		 */
		Boolean grid_state;
		/**
		 * Index of the selected layer button. It is saved in onDestroyView and passed as the
		 * initial selection when setLayers builds the buttons.
		 */
		int layer_selection;

		public SketchEditorFragment() {
			centerChamberJson = null;
			state = new State();
			grid_state = true;
			layer_selection = 0;
		}

		public EnSketchEditToolbar getToolbar() {
			return sketch_toolbar.getView();
		}

		@Override
		public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			EnSketchContainer view = (EnSketchContainer)inflater.inflate(R.layout.page_sketch_editor, container, false);

			EnSketchView sketch = view.findViewById(R.id.page_sketch_editor_sketchview);

			// With a chamber, its bounds come from a SketchChamber built against the view's
			// context and go to setParent; without one, null bounds are passed.
			if (centerChamberJson != null) {
				SketchChamber chamber =  new SketchChamber(new SketchDeviceConfig(sketch.getContext()), centerChamberJson, null);
				sketch.setParent(parent, grid_state, chamber.getBounds());
			} else {
				sketch.setParent(parent, grid_state, null);
			}

			sketch.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			// The page's setters and State reach these views only through the holders, which keep
			// them until onDestroyView destroys the holders.
			sketch_view.setView(sketch);
			sketch_toolbar.setView(view.findViewById(R.id.page_sketch_editor_toolbar));
			sketch_container.setView(view);
			layer_selector.setView(view.findViewById(R.id.page_sketch_editor_layer));

			view.findViewById(R.id.page_sketch_editor_back).setOnClickListener(
				__ -> parent.trigger("back")
			);

			// Done sends the serialized drawing with the event, read from the holder at the moment
			// of the click.
			view.findViewById(R.id.page_sketch_editor_done).setOnClickListener(
				__ -> parent.trigger("done", sketch_view.getView().getDrawable().serialize())
			);

			view.findViewById(R.id.page_sketch_editor_undo).setOnClickListener(
					__ -> sketch_view.getView().getDrawable().undo()
			);

			view.findViewById(R.id.page_sketch_editor_redo).setOnClickListener(
					__ -> sketch_view.getView().getDrawable().redo()
			);

			return view;
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();

			// The drawing's state is copied into State before the holders are destroyed, so the
			// next onViewSet can restore it onto the new view.
			EnSketchView view = sketch_view.getView();

			if (view != null) {
				state.matrix = view.getDrawMatrix();
				state.history = view.getDrawable().getHistory();
				state.nodes = view.getDrawable().serializeNodes();
				grid_state = view.getDrawable().isGridVisible();
			}

			EnToggleBar bar = layer_selector.getView();

			if (bar != null) {
				layer_selection = bar.getSelection();
			}

			sketch_view.destroy();
			layer_selector.destroy();
			sketch_container.destroy();
			sketch_toolbar.destroy();
		}
	}

	/**
	 * Values waiting to be applied to the sketch view; null or false means nothing is pending. The
	 * UnaryTuple wrappers let a null picture or null text still count as pending and be applied.
	 */
	static class State implements ViewHolder.OnViewSet<EnSketchView> {
		UnaryTuple<Picture> background;
		JSONArray nodes;
		JSONObject overlay;
		UnaryTuple<String> overlay_text;
		JSONArray chambers;
		Matrix matrix;
		SketchHistory history;
		boolean call_centre = false;

		@Override
		public void onViewSet(EnSketchView sketch) {
			// Values are applied in this order: history, background, overlay, nodes, chambers,
			// text, matrix, then centring. Each consumed field is nulled, so a later update does
			// not apply it again.
			if ( history != null ) {
				sketch.getDrawable().setHistory(history);
				history = null;
			}
			if ( background != null ) {
				sketch.setBackgroundPicture(background.get());
				background = null;
			}
			if ( overlay != null ) {
				sketch.setOverlay(overlay);
				overlay = null;
			}
			if ( nodes != null ) {
				sketch.getDrawable().setNodes(nodes);
				nodes = null;
			}
			// Chambers are never cleared here, so the same array is set again on every later
			// onViewSet until setChambers replaces it.
			if (chambers != null) {
				sketch.getDrawable().setChambers(chambers);
			}
			if ( overlay_text != null ) {
				sketch.setOverlayText(overlay_text.get());
				overlay_text = null;
			}
			if ( matrix != null ) {
				sketch.setDrawMatrix(matrix);
				matrix = null;
			}
			// The flag is cleared before centre() runs, so each request is consumed exactly once
			// even if centring throws.
			if ( call_centre ) {
				call_centre = false;
				sketch.centre();
			}
		}
	}

	boolean drawArea;
	SketchEditorFragment fragment;

	/**
	 * Links the fragment back to this page and registers State as the sketch holder's callback
	 * before any setter can queue values.
	 */
	public SketchEditorPage() {
		super();
		drawArea = false;
		fragment = new SketchEditorFragment();
		fragment.parent = this;
		fragment.sketch_view.withView(fragment.state);
	}

	@Override
	public BaseFragment getFragment() {
		return fragment;
	}

	/**
	 * Requests a one-off centring, which State performs on its next pass over the view.
	 */
	public void centre() {
		EventLoop.runOnUiThread(() -> {
			fragment.state.call_centre = true;
			fragment.sketch_view.update();
		});
	}

	public void centerOnChamber(JSONObject chamberJson) {
		EventLoop.runOnUiThread(() -> {
			fragment.centerChamberJson = chamberJson;
		});
	}

	public void setNodes(JSONArray nodes) {
		EventLoop.runOnUiThread(() -> {
			fragment.state.nodes = nodes;
			fragment.sketch_view.update();
		});
	}

	public void setChambers(JSONArray chambers) {
		EventLoop.runOnUiThread(() -> {
			fragment.state.chambers = chambers;
			fragment.sketch_view.update();
		});
	}

	public void setOverlay(JSONObject overlay) {
		EventLoop.runOnUiThread(() -> {
			fragment.state.overlay = overlay;
			fragment.sketch_view.update();
		});
	}

	public void setOverlayText(String text) {
		EventLoop.runOnUiThread(() -> {
			fragment.state.overlay_text = new UnaryTuple<>(text);
			fragment.sketch_view.update();
		});
	}

	/**
	 * The thunk runs with the serialized drawing only when a sketch view exists. In both cases it
	 * is disposed afterwards, so without a view it is dropped unrun.
	 */
	public void serializeOverlay(Thunk serializeThunk) {
		EventLoop.runOnUiThread(() -> {
			EnSketchView view = fragment.sketch_view.getView();
			if ( view != null ) {
				EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, serializeThunk, view.getDrawable().serialize());
			}
			EventLoop.disposeThunk(serializeThunk);
		});
	}

	public void setBackground(JSONObject background) {
		EventLoop.runOnUiThread(() -> {
			fragment.state.background = new UnaryTuple<>(Picture.fromJSON(background));
			fragment.sketch_view.update();
		});
	}

	/**
	 * Buttons are built from each layer's "title", preselecting the saved layer_selection. A tap
	 * triggers "layer:change" with the title and the index boxed as an Integer.
	 */
	public void setLayers(JSONArray layers) {
		EventLoop.runOnUiThread(() -> {
			fragment.layer_selector.withView(view -> {
				view.setButtons(layers, "title", fragment.layer_selection);
				view.setListener((idx, layerTitle) -> trigger("layer:change", layerTitle, Integer.valueOf(idx)));
			});
		});
	}

	public void setToolbar(JSONObject buttons) {
		EventLoop.runOnUiThread(() -> {
			fragment.sketch_toolbar.withView(bar -> bar.setToolbar(buttons));
		});
	}

	/**
	 * Sets the toolbar's room tool to AREA; enableDrawChamber switches it to CHAMBER in the same
	 * way.
	 */
	public void enableDrawArea() {
		EventLoop.runOnUiThread(() ->
			fragment.sketch_toolbar.withView(editToolbar ->
					editToolbar.roomFunction = EnSketchEditToolbar.DrawRoomToolFunction.AREA));
	}

	public void enableDrawChamber() {
		EventLoop.runOnUiThread(() ->
			fragment.sketch_toolbar.withView(editToolbar ->
					editToolbar.roomFunction = EnSketchEditToolbar.DrawRoomToolFunction.CHAMBER));
	}
}
