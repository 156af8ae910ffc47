package com.jalriro.page.vdom.primitive;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalriro.page.vdom.diff.StringDiff;
import com.jalriro.page.vdom.render.Orchestrator;
import com.jalriro.page.vdom.render.RenderPass;
import com.jalriro.util.EnDrawUtil;

import org.json.JSONObject;

/**
 * A single TextView row showing a plain string title with left padding and a minimum height.
 */
public class TopLevelTitleRowPrimitive extends Primitive {
    private static final String TAG = "TopLevelTitleRow";
    // the height in dp of the row.
    private static final float ROW_HEIGHT_DP = 30f;
    // 'title' font size, the textSize with which the TextView is built.
    private static final float TEXT_SIZE_SP = 18;
    // the padding in dp from the left edge of the screen to begin text.
    private static final float ROW_LEFT_PADDING_DP = 19f;

    private TextView rootTextView;

    public TopLevelTitleRowPrimitive(Orchestrator orchestrator) {
        Resources stone = orchestrator.context.getResources();
        DisplayMetrics display = stone.getDisplayMetrics();
        int rowHeightPx = (int) EnDrawUtil.dpToPxSize(display, ROW_HEIGHT_DP);
        int rowLeftPaddingPx = (int) EnDrawUtil.dpToPxSize(display, ROW_LEFT_PADDING_DP);
        // Truncated to whole pixels before use.
        int textSizePx = (int) EnDrawUtil.spToPxSize(display, TEXT_SIZE_SP);

        rootTextView = new TextView(orchestrator.context);
        // set font size
        rootTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        // set left padding
        rootTextView.setPadding(rowLeftPaddingPx, 0, 0, 0);
        // center text vertically
        rootTextView.setGravity(Gravity.CENTER_VERTICAL);
        // minimum row height; the height itself is not fixed, because font and padding stack.
        rootTextView.setMinHeight(rowHeightPx);
    }

    @NonNull
    @Override
    public View getRootView() { return rootTextView; }

    @Override
    public void render(@NonNull RenderPass pass, JSONObject old, @NonNull JSONObject next) {
        // The text is set only when the title changes. A null title clears it.
        StringDiff titleDiff = new StringDiff(old, next, "title");
        if (titleDiff.hasChanged) {
            rootTextView.setText(titleDiff.next);
        }
    }

    @Override
    public void destroy(@NonNull JSONObject old) {
        // do nothing.
    }
}
