/*
 * Draws one match as a white pill whose title shows in orange the characters that matched the
 * typed input. It wraps a PillInfo like those TypeAheadCell.fuzzyRefresh builds, which carries the
 * text, the matched indices and the input field to fill. Tapping the title copies the match into
 * that field.
 */
package com.jalriro.page.simpletable.cell;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.page.AbstractSimpleTablePage;
import com.jalriro.page.simpletable.viewholder.TextPillViewHolder;
import com.jalriro.util.viewholder.ViewHolder;

/**
 * Created only through fromPillInfo; the wrapped PillInfo supplies all displayed data.
 */
public class TextPill {
    private PillInfo info;
    private TextPill(PillInfo info) {
        this.info = info;
    }
    public static TextPill fromPillInfo(PillInfo info) {
        return new TextPill(info);
    }

    /**
     * Stops before setting anything when the page has no fragment; otherwise it sets the pill
     * background, the click action and the highlighted title.
     */
    public void bindViewholder(final RecyclerView.ViewHolder rawViewHolder, AbstractSimpleTablePage page) {

        final TextPillViewHolder viewHolder = (TextPillViewHolder) rawViewHolder;
        final Context ctx = viewHolder.background.getContext();

        AbstractSimpleTablePage.BaseSimpleTableFragment fragment =
                (AbstractSimpleTablePage.BaseSimpleTableFragment) page.getFragment();
        if (fragment == null) {
            return;
        }

        final Paint pill_paint = new Paint();
        pill_paint.setColor(ContextCompat.getColor(ctx, R.color.enWhite));

        final android.graphics.drawable.Drawable pill = new android.graphics.drawable.Drawable() {
            @Override
            public void draw(@androidx.annotation.NonNull Canvas canvas) {
                RectF bounds = new RectF(getBounds());
                // Half the shorter side makes the short ends semicircles; for example, 200x60
                // bounds give a radius of 30.
                float cornerRadius = Math.min(bounds.width(), bounds.height()) / 2;
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, pill_paint);
            }

            @Override
            public void setAlpha(@androidx.annotation.IntRange(from = 0, to = 255) int alpha) {

            }

            @Override
            public void setColorFilter(@androidx.annotation.Nullable android.graphics.ColorFilter colorFilter) {

            }

            @Override
            public int getOpacity() {
                // TRANSLUCENT because the rounded corners leave transparent pixels.
                return android.graphics.PixelFormat.TRANSLUCENT;
            }
        };

        final SpannableStringBuilder spanSB = new SpannableStringBuilder();

        // When edit is a TypeAheadCell input, clearing its focus triggers that cell's focus
        // listener, which hides the keyboard and empties the tray. Pills with no linked input
        // ignore taps.
        viewHolder.title.setOnClickListener(v -> {

            if (info.edit == null)
                return;
            EventLoop.runOnUiThread(() -> {
                ViewHolder.setTextHelper(info.edit, info.text);
                // Places the cursor after the last character of the copied text.
                info.edit.setSelection(info.text.length());
                info.edit.setEnabled(false);
                info.edit.clearFocus();
                info.edit.setEnabled(true);
            });
        });


        // Builds the title one span per character and colors orange the positions listed in
        // indices. For example, "apple" with [1, 3] colors the first 'p' and the 'l'.
        for (int i = 0; i < info.text.length(); i++) {
            final String s = String.valueOf(info.text.charAt(i));
            final SpannableString c = new SpannableString(s);
            if (info.indices.contains(i)) {
                c.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ctx, R.color.enOrange)), 0, s.length(), 0);
            }
            spanSB.append(c);
        }

        viewHolder.background.setBackground(pill);
        viewHolder.title.setText(spanSB);
    }

    public RecyclerView.ViewHolder getViewType(){
        return null;
    }
}
