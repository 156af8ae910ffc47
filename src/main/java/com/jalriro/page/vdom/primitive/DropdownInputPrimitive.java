/*
 * Implements a dropdown input: a single-line text view shows the current choice, and a list of
 * options from JSON props is shown in a RecyclerView that the focus input method inflates. Each
 * render reads the props, registers the focusable under its ref, applies changed focusColor and
 * hint values, swaps the selection-change thunk, and pushes the options and selected index into
 * one shared adapter. The shown text is refreshed only when the options or the selection changed.
 * Tapping a row updates the index through the update protocol, writes the row's text into the root
 * view and runs the JS thunk with the encoded update.
 */
package com.jalriro.page.vdom.primitive;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CheckResult;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.vdom.UpdateProtocol;
import com.jalriro.page.vdom.diff.StringDiff;
import com.jalriro.page.vdom.drawable.DropdownInputBackground;
import com.jalriro.page.vdom.render.Focusable;
import com.jalriro.page.vdom.render.Orchestrator;
import com.jalriro.page.vdom.render.RenderPass;
import com.jalriro.page.vdom.ui.Interaction;
import com.jalriro.util.Equalizer;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DropdownInputPrimitive extends Primitive {

  private final DropdownWidget root;
  private final DropdownAdapter adapter;

  public DropdownInputPrimitive(@NonNull Orchestrator orchestrator) {
    root = new DropdownWidget(orchestrator.context);
    // The lambda reads ref when the event fires, so it reports under the ref from the latest
    // render; before the first render that ref is null.
    root.setOnFocusChangeListener((v, hasFocus) -> orchestrator.setFocus(ref, hasFocus));
    // A click opens nothing by itself here; it only asks the orchestrator to focus this ref.
    root.setOnClickListener(v -> orchestrator.setFocus(ref, true));
    // Fires after a tap picks a different row: the text is set first, then the thunk runs with the
    // update JSON. The thunk field is read at call time, so the one from the latest render is
    // used.
    adapter = new DropdownAdapter((s, option) -> {
      root.setText(s);
      EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, onSelectedOptionChange, option);
    });
  }

  @NonNull
  @Override
  public View getRootView() {
    return root;
  }

  /**
   * Set on every render; the listeners made in the constructor read it later.
   */
  private String ref = null;

  private String nextFocusRef = null;
  private String prevFocusRef = null;

  private String label = null;
  private Interaction.Color focusColor = null;
  private Thunk onSelectedOptionChange = null;

  /**
   * Each getter reads its field at call time, so values set by the latest render are returned.
   */
  private Focusable focusable = new Focusable() {
    @NonNull
    @Override
    public View getView() {
      return root;
    }

    @Nullable
    @Override
    public InputMethod getInputMethod() {
      return focusableInputMethod;
    }

    @Nullable
    @Override
    public String getLabel() {
      return label;
    }

    @Nullable
    @Override
    public Interaction.Color getInteractionColor() {
      return focusColor;
    }

    @Nullable
    @Override
    public String getNextRef() {
      return nextFocusRef;
    }

    @Nullable
    @Override
    public String getPreviousRef() {
      return prevFocusRef;
    }
  };

  /**
   * Every inflate builds a new RecyclerView around the single adapter, so each list shows the same
   * options and selection.
   */
  private Focusable.InputMethod focusableInputMethod = new Focusable.InputMethod() {
    @NonNull
    @Override
    public DestroyableView inflate(@NonNull Context context) {
      return new DestroyableRecyclerView(context, adapter);
    }
  };


  @Override
  public void render(@NonNull RenderPass pass, @Nullable JSONObject oldProps, @NonNull JSONObject newProps) {

    ref = JsEnv.nullString(newProps, "ref");
    // Registered again on every pass, with the ref just read.
    pass.addFocusable(ref, focusable);

    prevFocusRef = JsEnv.nullString(newProps, "prevFocusRef");
    nextFocusRef = JsEnv.nullString(newProps, "nextFocusRef");

    label = JsEnv.nullString(newProps, "label");

    StringDiff focusColorDiff = new StringDiff(oldProps, newProps, "focusColor");
    // Only a change to a non-null colour is applied; if focusColor goes from set to absent,
    // hasChanged is true but next is null, so the previous colour stays on the view and adapter.
    if (focusColorDiff.hasChanged) {
      if (focusColorDiff.next != null) {
        focusColor = Interaction.Color.fromRgbaString(focusColorDiff.next);
        root.setFocusColor(focusColor);
        adapter.setSelectedColor(focusColor);
      }
    }

    StringDiff hintDiff = new StringDiff(oldProps, newProps, "hint");
    if (hintDiff.hasChanged) {
      // Applied even when next is null, which clears the hint.
      root.setHint(hintDiff.next);
    }

    // The previous thunk is disposed on every pass before the new one is read, even when the props
    // did not change it.
    EventLoop.disposeThunk(onSelectedOptionChange);
    onSelectedOptionChange = JsEnv.nullThunk(newProps, "onSelectedOptionChange");


    JSONArray optionsJSON = newProps.optJSONArray("options");
    boolean optionsChanged = adapter.setOptions(optionsJSON);

    JSONObject selectedOptionJSON = newProps.optJSONObject("selectedOption");
    boolean selectedOptionChanged = adapter.setSelectedOption(selectedOptionJSON);

    // The shown text depends on both the option list and the index. For example, if the options
    // change while the index stays 2, the text must be re-read at index 2.
    if (optionsChanged || selectedOptionChanged) {
      root.setText(adapter.getSelectedOptionText());
    }

  }

  @Override
  public void destroy(@NonNull JSONObject props) {
    // Nulled after disposal, so a tap after destroy hands runThunk null instead of the disposed
    // thunk.
    EventLoop.disposeThunk(onSelectedOptionChange);
    onSelectedOptionChange = null;
  }

  /**
   * Text view whose text colour follows the focus colour for the current drawable state, alongside
   * a background that gets the same colour.
   */
  private static class DropdownWidget extends AppCompatTextView {

    private final DropdownInputBackground background;
    private Interaction.Color focusColor;

    public DropdownWidget(Context context) {
      super(context);
      final Resources res = context.getResources();
      setTextColor(res.getColor(R.color.enBlack));
      setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.textLarge));
      setHintTextColor(res.getColor(R.color.enHint));
      setSingleLine();
      setFocusableInTouchMode(true);
      background = new DropdownInputBackground(context);
      setBackground(background);
    }

    @Override
    protected void drawableStateChanged() {
      super.drawableStateChanged();
      setTextColorByFocusColor();
    }

    public void setFocusColor(Interaction.Color color) {
      focusColor = color;
      background.setFocusColor(color);
      setTextColorByFocusColor();
    }

    public void setTextColorByFocusColor() {
      // With no focus colour the text keeps the colour set in the constructor.
      if (focusColor != null) {
        switch (Interaction.State.fromDrawableState(getDrawableState())) {
          case focused:
            this.setTextColor(focusColor.normal);
            break;
          case pressed:
            this.setTextColor(focusColor.pressed());
            break;
          case disabled:
            this.setTextColor(focusColor.disabled());
            break;
          // Any other state, such as plain unfocused, goes back to the default black.
          default:
            this.setTextColor(getResources().getColor(R.color.enBlack));
            break;
        }
      }
    }

  }

  private static class DropdownAdapter extends RecyclerView.Adapter<DropdownOptionViewHolder> {

    /**
     * RecyclerViews this adapter is attached to, kept so a selection coming from JS can scroll
     * each of them.
     */
    private final HashSet<RecyclerView> recyclerViews = new HashSet<>();

    @Nullable
    private Interaction.Color selectedColor;
    private SelectedOptionUpdateProtocol selectedOption = new SelectedOptionUpdateProtocol(null);
    private JSONArray options = new JSONArray();
    private final OnSelectedOptionChange onSelectedOptionChangeListener;

    private DropdownAdapter(OnSelectedOptionChange onSelectedOptionChangeListener) {
      this.onSelectedOptionChangeListener = onSelectedOptionChangeListener;
    }

    @CheckResult
    private boolean setOptions(JSONArray options) {
      // Compares element by element with optString and returns true only on a difference. For
      // example, ["a","b"] against ["a","c"] breaks at i=1, so the array is replaced and every row
      // rebound.
      boolean optionsEqual = this.options.length() == options.length();
      if (optionsEqual) {
        for (int i = 0; i < this.options.length(); i++) {
          optionsEqual = this.options.optString(i).equals(options.optString(i));
          if (!optionsEqual) break;
        }
      }
      if (optionsEqual) {
        return false;
      }
      this.options = options;
      notifyDataSetChanged();
      return true;
    }

    /**
     * Only the selected row shows the colour, so only that row is redrawn.
     */
    private void setSelectedColor(Interaction.Color color) {
      this.selectedColor = color;
      final Integer pos = selectedOption.content;
      if (pos != null) {
        notifyItemChanged(pos);
      }
    }

    @CheckResult
    boolean setSelectedOption(JSONObject json) {
      // A true result from updateFromJS means the selection changed. All rows are then rebound,
      // because the old row is not tracked here, and every attached list scrolls to the new index.
      if (selectedOption.updateFromJS(json)) {
        notifyDataSetChanged();
        if (selectedOption.content != null) {
          for (RecyclerView recyclerView : recyclerViews) {
            recyclerView.scrollToPosition(selectedOption.content);
          }
        }
        return true;
      }
      return false;
    }

    @Nullable
    String getSelectedOptionText() {
      if (selectedOption.content == null) {
        return null;
      } else {
        // Looks up the option string at the selected index in the current options array.
        return JsEnv.nullString(options, selectedOption.content);
      }
    }

    @Override
    public int getItemCount() {
      return options.length();
    }

    @NonNull
    @Override
    public DropdownOptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      final Context context = parent.getContext();
      final DropdownOption view = new DropdownOption(context);
      view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      // The listener is set once per created view. The position comes from the tag written in
      // onBindViewHolder, so a recycled view reports its current row. A tap on the row that is
      // already selected does nothing.
      view.setOnClickListener(v -> {
        final Integer prev = selectedOption.content;
        final Integer pos = (Integer) v.getTag();
        if (!Equalizer.equals(prev, pos)) {
          // Records the new index and returns the JSON that is passed to the thunk.
          final JSONObject update = selectedOption.updateFromNative(pos);
          onSelectedOptionChangeListener.onSelectedOptionChange(getSelectedOptionText(), update);
          if (prev != null) {
            // Both the old and the new row are redrawn so the check icon and text colour move.
            notifyItemChanged(prev);
          }
          if (pos != null) {
            notifyItemChanged(pos);
          }
        }
      });
      return new DropdownOptionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DropdownOptionViewHolder holder, int position) {
      final String payload = JsEnv.nonNullString(options, position);
      holder.view.setTag(position);
      holder.view.setText(payload);
      // The first row has no top border, so lines appear only between rows.
      holder.view.setShouldDrawBorder(position > 0);
      holder.view.setSelectedColor(selectedColor);
      // Equalizer is used because the selected index may be null.
      holder.view.setSelected(Equalizer.equals(selectedOption.content, position));
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
      super.onAttachedToRecyclerView(recyclerView);
      // onAttachedToRecyclerView and onDetachedFromRecyclerView keep recyclerViews in step with
      // the lists using this adapter.
      recyclerViews.add(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
      super.onDetachedFromRecyclerView(recyclerView);
      recyclerViews.remove(recyclerView);
    }

  }

  private static class DropdownOptionViewHolder extends RecyclerView.ViewHolder {
    private final DropdownOption view;

    DropdownOptionViewHolder(@NonNull DropdownOption view) {
      super(view);
      this.view = view;
    }
  }

  private static class DropdownOption extends AppCompatTextView {

    @ColorInt
    private final int normalColor;
    /**
     * The background draws the row separator and the check icon for the selected row.
     */
    private final DropdownOptionBackground background;

    @Nullable
    private Interaction.Color selectedColor;

    public DropdownOption(Context context) {
      super(context);
      normalColor = context.getResources().getColor(R.color.enBlack);
      setTextColor(normalColor);
      background = new DropdownOptionBackground(context);
      setBackground(background);
    }

    public void setShouldDrawBorder(boolean shouldDrawBorder) {
      background.setShouldDrawBorder(shouldDrawBorder);
    }

    public void setSelectedColor(@Nullable Interaction.Color color) {
      selectedColor = color;
      // The filter reaches only the check icon, since DropdownOptionBackground forwards
      // setColorFilter to it; SRC_ATOP tints the icon with the colour's normal value.
      background.setColorFilter(color == null ? null : new PorterDuffColorFilter(color.normal, PorterDuff.Mode.SRC_ATOP));
      invalidateTextColor();
    }

    @Override
    public void setSelected(boolean selected) {
      super.setSelected(selected);
      background.setShouldDrawIcon(selected);
      invalidateTextColor();
    }

    private void invalidateTextColor() {
      // The row text takes the colour only when a colour is set and the row is selected; otherwise
      // it is black.
      setTextColor(selectedColor != null && isSelected() ? selectedColor.normal : normalColor);
    }

  }

  private static class SelectedOptionUpdateProtocol extends UpdateProtocol<Integer> {

    /**
     * Encoding writes JSONObject.NULL when there is no selection, so the key is present with a
     * null value; decoding reads it back through nullInt.
     */
    private static Codec<Integer> integerCodec = new Codec<Integer>() {

      @Override
      public void encode(@NonNull JSONObject json, @NonNull String key, @Nullable Integer content) throws JSONException {
        json.put(key, content == null ? JSONObject.NULL : content);
      }

      @Nullable
      @Override
      public Integer decode(@NonNull JSONObject json, @NonNull String key) {
        return JsEnv.nullInt(json, key);
      }

    };

    SelectedOptionUpdateProtocol(@Nullable Integer content) {
      super(content, integerCodec);
    }

  }

  private static class DropdownOptionBackground extends Drawable {

    /**
     * Both sizes are in dp and are converted to pixels in the constructor.
     */
    private static final float PADDING = 16;
    private static final float BORDER_SIZE = 1;
    private boolean shouldDrawBorder = true;
    private boolean shouldDrawIcon = true;

    private final Drawable selectedIcon;
    private final Paint borderPaint;
    private final float borderSize;
    private final float padding;

    DropdownOptionBackground(@NonNull Context context) {
      final Resources res = context.getResources();
      final DisplayMetrics metrics = res.getDisplayMetrics();
      borderPaint = new Paint();
      borderPaint.setAntiAlias(true);
      borderPaint.setColor(res.getColor(R.color.enBorderGray));
      borderPaint.setStyle(Paint.Style.FILL);
      borderSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BORDER_SIZE, metrics);
      padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING, metrics);
      selectedIcon = res.getDrawable(R.drawable.vdom_circle_check);
      // The bounds sit at the origin; draw moves the canvas to place the icon.
      selectedIcon.setBounds(0, 0, selectedIcon.getIntrinsicWidth(), selectedIcon.getIntrinsicHeight());
    }

    void setShouldDrawBorder(boolean shouldDrawBorder) {
      this.shouldDrawBorder = shouldDrawBorder;
      invalidateSelf();
    }

    void setShouldDrawIcon(boolean shouldDrawIcon) {
      this.shouldDrawIcon = shouldDrawIcon;
      invalidateSelf();
    }

    @Override
    public boolean getPadding(@NonNull Rect outPadding) {
      // The right inset reserves the icon plus padding on both sides, and the top adds the border.
      // For example, at density 2 with a 48 px icon: left 32, top 34, right 112, bottom 32.
      outPadding.set(
          Math.round(padding),
          Math.round(padding + borderSize),
          Math.round(padding * 2 + selectedIcon.getBounds().width()),
          Math.round(padding)
      );
      return true;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
      final Rect bounds = getBounds();
      final Rect iconBounds = selectedIcon.getBounds();
      if (shouldDrawBorder) {
        canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.top + borderSize, borderPaint);
      }
      if (shouldDrawIcon) {
        // The icon is placed one padding width in from the right edge and centred vertically using
        // the bounds height.
        float x = bounds.right - (padding + iconBounds.width());
        float y = (bounds.height() - iconBounds.height()) / 2;
        canvas.save();
        canvas.translate(x, y);
        selectedIcon.draw(canvas);
        canvas.restore();
      }
    }

    /**
     * Alpha is ignored; only the border paint and the icon are drawn.
     */
    @Override
    public void setAlpha(int alpha) { /* ignore */ }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
      selectedIcon.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
      // Translucent, because only a border strip and the icon are drawn over the row.
      return PixelFormat.TRANSLUCENT;
    }

  }

  private static class DestroyableRecyclerView implements Focusable.InputMethod.DestroyableView {

    private final RecyclerView recyclerView;

    DestroyableRecyclerView(@NonNull Context context, @NonNull DropdownAdapter adapter) {
      recyclerView = new RecyclerView(context);
      recyclerView.setHasFixedSize(true);
      recyclerView.setLayoutManager(new LinearLayoutManager(context));
      recyclerView.setAdapter(adapter);
    }

    @NonNull
    @Override
    public View getView() {
      return recyclerView;
    }

    @Override
    public void destroy() {
      // Clearing the adapter detaches it, which removes this list from the adapter's recyclerViews
      // set.
      recyclerView.setAdapter(null);
    }

  }

  /**
   * Receives the selected option's text, which may be null, and the JSON update produced by the
   * selection protocol.
   */
  interface OnSelectedOptionChange {
    void onSelectedOptionChange(@Nullable String text, @NonNull JSONObject option);
  }

}
