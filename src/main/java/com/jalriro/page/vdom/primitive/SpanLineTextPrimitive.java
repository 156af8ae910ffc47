/*
 * Shows a styled span line in a TextView at a font size taken from props, 16sp by default. render
 * applies the shared styling through renderStyled, then records any change to fontSize or text in
 * fields. Each change calls inValidateText, which sets the pixel size and rebuilds the spans at
 * that size, so one render can rebuild twice. destroy puts both fields back to their starting
 * values.
 */
package com.jalriro.page.vdom.primitive;

import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.R;
import com.jalriro.page.vdom.diff.IntegerDiff;
import com.jalriro.page.vdom.render.Orchestrator;
import com.jalriro.page.vdom.render.RenderPass;
import com.jalriro.page.vdom.ui.LineSpan;
import com.jalriro.util.EnDrawUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <SpanLineText />
 */
public final class SpanLineTextPrimitive extends Primitive {

    /* view */
    private final TextView root;
    /* diffing */
    private int fontSizeSp = 16;
    /**
     * Holds the last "text" span array; while it is null, inValidateText changes only the size.
     */
    private JSONArray spanLine = null;

    public SpanLineTextPrimitive(@NonNull Orchestrator orchestrator) {
        root = new TextView(orchestrator.context);
        root.setTextColor(orchestrator.context.getResources().getColor(R.color.enBlack));
        // default layout params
        root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                                          FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override @NonNull public View getRootView() { return root; }

    @Override public void render(@NonNull RenderPass pass, @Nullable JSONObject old, @NonNull JSONObject next) {
        renderStyled(root, old, next);

        // The diff compares the "fontSize" prop between the old and next props; a change replaces
        // the stored size and reapplies the text at the new size.
        IntegerDiff fontSize = new IntegerDiff(old, next, "fontSize");
        if (fontSize.hasChanged) {
            fontSizeSp = fontSize.next;
            inValidateText();
        }

        // On the first render old is null, so the text is always set once, even if the array is
        // null.
        if (old == null || LineSpan.arrayShouldUpdate(old.optJSONArray("text"), next.optJSONArray("text"))) {
            spanLine = next.optJSONArray("text");
            inValidateText();
        }
    }

    @Override public void destroy(@NonNull JSONObject old) {
        // Restores the same defaults the fields start with.
        fontSizeSp = 16;
        spanLine = null;
    }

    private void inValidateText() {
        // The size is truncated to whole pixels, and that same value is used for the TextView and
        // for LineSpan.build, so the spans and the base text agree; for example, 16sp on a 2.0
        // scale gives 32px.
        int px = (int) EnDrawUtil.spToPxSize(root.getContext().getResources().getDisplayMetrics(), fontSizeSp);
        root.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
        if (spanLine != null) {
            root.setText(LineSpan.build(px, spanLine, root.getContext()));
        }
    }
}
