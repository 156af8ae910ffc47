/*
 * Builds a horizontal row with a title on the left, which takes the width left over, and a
 * three-dots image button on the right, both centred vertically. render rebuilds the styled title
 * only on the first render or when the "title" span array differs. On every render it disposes the
 * two click thunks it held and takes new ones from the props. The click listeners read the thunk
 * fields when a click happens, so a click runs whichever thunks the latest render stored; destroy
 * disposes them and clears both fields.
 */
package com.jalriro.page.vdom.primitive;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.vdom.render.Orchestrator;
import com.jalriro.page.vdom.render.RenderPass;
import com.jalriro.page.vdom.ui.Interaction;
import com.jalriro.page.vdom.ui.InteractiveImageView;
import com.jalriro.page.vdom.ui.LineSpan;
import com.jalriro.util.EnDrawUtil;

import org.json.JSONObject;

/**
 * <SecondLevelTitleRow />
 */
public class SecondLevelTitleRowPrimitive extends Primitive {
    // the height in dp of the row.
    private static final float ROW_HEIGHT_DP = 30f;
    // the padding in dp from the left edge of the screen to begin text.
    private static final float ROW_LEFT_PADDING_DP = 19f;
    // the padding in dp from the right egde of the screen where text ends (relative to '...' button).
    // this is less than \ROW_LEFT_PADDING_DP because the '...' button is slightly to the left, by design.
    private static final float ROW_RIGHT_PADDING_DP = ROW_LEFT_PADDING_DP - 5;
    // 'title' font size.
    private static final float TEXT_SIZE_SP = 14;
    // pixel size of \TEXT_SIZE_SP.
    private final float textSizePx;
    // interaction color of the '...' button; rgba(102, 102, 102, 1).
    @ColorInt private static final int GRAY = Color.argb(255, 102, 102, 102);

    // view.
    private final LinearLayout rootView;
    private final TextView textView;

    // runtime state.
    private Thunk onClickTitle;
    /**
     * Both thunk fields hold whatever JsEnv.nullThunk returned for the current props, and each
     * render overwrites them.
     */
    private Thunk onOpenMore;

    /**
     * Converts each dp or sp constant to pixels once, using the current display metrics; the
     * layout never recomputes them afterwards.
     */
    public SecondLevelTitleRowPrimitive(Orchestrator orchestrator) {
        Resources stone = orchestrator.context.getResources();
        DisplayMetrics display = stone.getDisplayMetrics();
        // The int casts truncate to whole pixels. The right padding comes from
        // ROW_RIGHT_PADDING_DP, which is 19 - 5 = 14dp.
        int rowLeftPaddingPx = (int) EnDrawUtil.dpToPxSize(display, ROW_LEFT_PADDING_DP);
        int rowRightPaddingPx = (int) EnDrawUtil.dpToPxSize(display, ROW_RIGHT_PADDING_DP);
        // Kept as an unrounded float field because render passes the same size to LineSpan.build,
        // so the spans are sized against the TextView's own text size.
        textSizePx = EnDrawUtil.spToPxSize(display, TEXT_SIZE_SP);
        int rowHeightPx = (int) EnDrawUtil.dpToPxSize(display, ROW_HEIGHT_DP);

        rootView = new LinearLayout(orchestrator.context);
        rootView.setOrientation(LinearLayout.HORIZONTAL);
        rootView.setPadding(rowLeftPaddingPx, 0, rowRightPaddingPx, 0);
        // This is only a minimum, so the row grows taller when the title wraps or its spans need
        // more room.
        rootView.setMinimumHeight(rowHeightPx);

        // add title textview
        textView = new TextView(orchestrator.context);
        // The size is already in pixels, so COMPLEX_UNIT_PX stops a second sp scaling.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        // Width 0 with weight 1 gives the text all the space the button leaves, so a long title
        // wraps instead of pushing the button out of the row.
        rootView.addView(textView, EnDrawUtil.linearLp(0,
                                                       ViewGroup.LayoutParams.WRAP_CONTENT,
                                                       1, Gravity.CENTER_VERTICAL));

        // add '...' button.
        InteractiveImageView button = new InteractiveImageView(orchestrator.context);
        button.setInteractionColor(new Interaction.Color(GRAY));
        button.setImageDrawable(stone.getDrawable(R.drawable.three_dots));
        // CENTER draws the drawable at its own size, centred in the view, with no scaling.
        button.setScaleType(ImageView.ScaleType.CENTER);
        // Weight 0 and wrap-content keep the button at its natural size; it is added after the
        // text so it sits at the right end.
        rootView.addView(button, EnDrawUtil.linearLp(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                     ViewGroup.LayoutParams.WRAP_CONTENT,
                                                     0f, Gravity.CENTER_VERTICAL));

        // Each lambda reads its field when the click happens, not when the listener is set, so
        // thunks swapped in by later renders are the ones that run.
        textView.setOnClickListener(v -> EventLoop.runThunk(EventLoop.ThunkMode.EXCLUSIVE, onClickTitle));
        button.setOnClickListener(v -> EventLoop.runThunk(EventLoop.ThunkMode.EXCLUSIVE, onOpenMore));
    }
    @Override
    @NonNull
    public View getRootView() { return rootView; }

    @Override
    public void render(@NonNull RenderPass pass, JSONObject old, @NonNull JSONObject next) {
        // On the first render old is null, so the title is always set once; after that it is
        // rebuilt only when arrayShouldUpdate reports a change.
        if (old == null || LineSpan.arrayShouldUpdate(old.optJSONArray("title"), next.optJSONArray("title"))) {
            textView.setText(LineSpan.build(textSizePx, next.optJSONArray("title"),
                                            rootView.getContext()));
        }

        // replace the previous thunks.
        EventLoop.disposeThunk(onClickTitle);
        // Each previous thunk is disposed before the field is overwritten, since afterwards
        // nothing here references it.
        EventLoop.disposeThunk(onOpenMore);
        onClickTitle = JsEnv.nullThunk(next, "onClickTitle");
        onOpenMore = JsEnv.nullThunk(next, "onOpenMore");
    }

    @Override
    public void destroy(@NonNull JSONObject old) {
        // dispose thunks.
        EventLoop.disposeThunk(onClickTitle);
        EventLoop.disposeThunk(onOpenMore);
        // Clearing the fields stops a later click from handing an already disposed thunk to
        // runThunk.
        onClickTitle = null;
        onOpenMore = null;
    }
}
