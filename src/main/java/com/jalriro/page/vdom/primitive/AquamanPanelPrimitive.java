/*
 * Builds and updates a horizontal panel row from JSON event objects: a square avatar on the left,
 * a vertical stack of styled text lines filling the middle, and a three-dots button on the right.
 * Each render compares the previous event with the new one. When the avatar type changes, the
 * avatar drawable is replaced; otherwise the existing drawable updates only the fields that
 * differ. The line views are rebuilt as a whole whenever any line differs. The more-click callback
 * is swapped on every render and released in destroy, and all sizes come from one Sizing built in
 * the constructor.
 */
package com.jalriro.page.vdom.primitive;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextUtils;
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
import androidx.annotation.Nullable;

import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.vdom.diff.StringDiff;
import com.jalriro.page.vdom.drawable.CircleTextDrawable;
import com.jalriro.page.vdom.render.Orchestrator;
import com.jalriro.page.vdom.render.RenderPass;
import com.jalriro.page.vdom.ui.Interaction;
import com.jalriro.page.vdom.ui.InteractiveImageView;
import com.jalriro.page.vdom.ui.LineSpan;
import com.jalriro.util.EnDrawUtil;
import com.facebook.fbui.textlayoutbuilder.TextLayoutBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Panel primitive whose views are created once in the constructor and then driven by repeated
 * render calls with old and new event JSON.
 */
public final class AquamanPanelPrimitive extends Primitive {

  /**
   * Pixel sizes converted once from the context's display metrics and shared with the avatar
   * drawables and line views.
   */
  private final Sizing sizing;
  private final LinearLayout rootView;
  /**
   * Holds one TextView per entry of the event's lines array, in array order, and is cleared and
   * refilled together.
   */
  private final LinearLayout linesView;
  private final ImageView avatarView;

  // Populated in first render
  @Nullable private AvatarDrawable avatarDrawable;
  /**
   * Replaced on every render and read only when a click happens, so the click listener never has
   * to be re-registered.
   */
  private Thunk onMoreClick;

  /**
   * Adds children in the order avatar, lines, three-dots. The lines container gets zero width with
   * weight 1f, so it takes whatever horizontal space the fixed avatar and the wrap-content button
   * leave over.
   */
  public AquamanPanelPrimitive(@NonNull Orchestrator orchestrator) {
    final Context context = orchestrator.context;
    final Resources res = context.getResources();
    sizing = new Sizing(context);
    rootView = new LinearLayout(context);
    rootView.setOrientation(LinearLayout.HORIZONTAL);

    avatarView = new ImageView(context);
    rootView.addView(avatarView,
        EnDrawUtil.linearLp(sizing.avatarSizePx, sizing.avatarSizePx, 0f, Gravity.CENTER_VERTICAL));

    linesView = new LinearLayout(context);
    linesView.setOrientation(LinearLayout.VERTICAL);
    // Only left padding, which separates the text from the avatar.
    linesView.setPadding(sizing.paddingPx, 0, 0, 0);
    rootView.addView(
        linesView,
        EnDrawUtil.linearLp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, Gravity.CENTER_VERTICAL));

    InteractiveImageView threeDots = new InteractiveImageView(context);
    threeDots.setInteractionColor(new Interaction.Color(Sizing.GRAY));
    threeDots.setImageDrawable(res.getDrawable(R.drawable.three_dots));
    threeDots.setScaleType(ImageView.ScaleType.CENTER);
    // Bottom padding is twice the other sides, which lifts the icon within its touch area since
    // the button is top-aligned.
    threeDots.setPadding(
        sizing.paddingPx, sizing.paddingPx, sizing.paddingPx, sizing.paddingPx * 2);
    // Reads the field at click time, so the callback installed by the latest render is the one
    // that runs.
    threeDots.setOnClickListener(
        v -> EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, onMoreClick));
    rootView.addView(
        threeDots,
        EnDrawUtil.linearLp(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            0f,
            Gravity.TOP));
  }

  @Override
  @NonNull
  public View getRootView() {
    return rootView;
  }

  /**
   * Updates in three independent steps: avatar, lines, then the click callback. A null oldEvent
   * means first render, so every diff and check treats all fields as new.
   */
  @Override
  public void render(
      @NonNull final RenderPass rp,
      @Nullable final JSONObject oldEvent,
      @NonNull final JSONObject newEvent) {
    JSONObject oldAvatarObject = oldEvent == null ? null : oldEvent.optJSONObject("avatar");
    final JSONObject newAvatarObject = newEvent.optJSONObject("avatar");
    // The avatar type is diffed on its own because a type change needs a different drawable class
    // rather than a field update.
    final StringDiff diff = new StringDiff(oldAvatarObject, newAvatarObject, "avatarType");
    if (diff.hasChanged && diff.next != null) {
      avatarDrawable = AvatarType.valueOf(diff.next).getDrawable(sizing);
      avatarView.setImageDrawable(avatarDrawable);
      // A freshly created drawable has no text yet, so clearing the old object makes its render
      // diff against nothing and apply every field. For example, switching from labelled to
      // circleNumber with an unchanged number still sets that number on the new circle.
      oldAvatarObject = null;
    }
    // Stays null until some event supplies an avatarType; until then avatar fields are ignored.
    if (avatarDrawable != null) {
      avatarDrawable.render(oldAvatarObject, newAvatarObject);
    }

    final JSONArray oldLinesArray = oldEvent == null ? null : oldEvent.optJSONArray("lines");
    final JSONArray newLinesArray = newEvent.optJSONArray("lines");

    // Rebuilds every line, not only the changed ones, so line views are never patched in place.
    if (lineArrayShouldUpdate(oldLinesArray, newLinesArray)) {
      linesView.removeAllViews();
      for (int i = 0; i < newLinesArray.length(); i += 1) {
        JSONObject lineJson = newLinesArray.optJSONObject(i);
        // valueOf throws IllegalArgumentException unless lineSize is exactly large or small,
        // including when the key is absent.
        LineSize lineSize = LineSize.valueOf(lineJson.optString("lineSize"));
        float lineTextSizePx = lineSize.getTextSize(sizing);
        TextView lineView = new TextView(rootView.getContext());
        lineView.setTextColor(Sizing.GRAY);
        lineView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lineTextSizePx);
        lineView.setText(
            LineSpan.build(
                lineTextSizePx, lineJson.optJSONArray("spans"), rootView.getContext()));
        linesView.addView(
            lineView,
            EnDrawUtil.linearLp(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0f,
                Gravity.START));
      }
    }

    // The previous callback is released before the new one is read, so each render owns exactly
    // one live thunk.
    EventLoop.disposeThunk(onMoreClick);
    onMoreClick = JsEnv.nullThunk(newEvent, "onMoreClick");
  }

  /**
   * Clears the avatar, drops all line views and releases the callback; nulling the field means a
   * late click passes null to runThunk.
   */
  @Override
  public void destroy(@NonNull final JSONObject destroyProps) {
    avatarView.setImageDrawable(null);
    linesView.removeAllViews();
    EventLoop.disposeThunk(onMoreClick);
    onMoreClick = null;
  }

  /**
   * Maps each lineSize string from the event to its pixel text size in Sizing; constant names must
   * match the JSON values exactly.
   */
  private enum LineSize {
    large {
      @Override
      float getTextSize(Sizing sizing) {
        return sizing.lineSizeLargePx;
      }
    },
    small {
      @Override
      float getTextSize(Sizing sizing) {
        return sizing.lineSizeSmallPx;
      }
    };

    abstract float getTextSize(Sizing sizing);
  }

  /**
   * Factory per avatarType string; each constant builds a new drawable sized from the shared
   * Sizing.
   */
  private enum AvatarType {
    circleNumber {
      @Override
      AvatarDrawable getDrawable(Sizing sizing) {
        return new CircleNumberAvatar(
            sizing.avatarCircleNumberDiameterPx, sizing.avatarCircleNumberTextSizePx);
      }
    },
    labelled {
      @Override
      AvatarDrawable getDrawable(Sizing sizing) {
        return new LabelledAvatar(sizing);
      }
    };

    abstract AvatarDrawable getDrawable(Sizing sizing);
  }

  /**
   * Avatar drawable contract: render receives the previous and current avatar objects and updates
   * only what differs, with a null previous object meaning apply everything.
   */
  abstract static class AvatarDrawable extends Drawable {

    public abstract void render(
        @Nullable JSONObject oldAvatarObject, @NonNull JSONObject newAvatarObject);
  }

  /**
   * Draws a fixed-size circle with text centered inside whatever bounds the ImageView gives it;
   * alpha and color filters are ignored.
   */
  private static class CircleNumberAvatar extends AvatarDrawable {

    private final int size;
    private final CircleTextDrawable circleText;

    private CircleNumberAvatar(float diameter, int textSize) {
      // The inner drawable's bounds stay at the origin with this square size, and draw moves the
      // canvas instead of changing those bounds.
      this.size = Math.round(diameter);
      this.circleText = new CircleTextDrawable(textSize);
      circleText.setBounds(0, 0, size, size);
    }

    @Override
    public void render(
        @Nullable final JSONObject oldAvatarObject, @NonNull final JSONObject newAvatarObject) {
      StringDiff diff = new StringDiff(oldAvatarObject, newAvatarObject, "number");
      if (diff.hasChanged) {
        circleText.setText(diff.next);
      }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
      Rect bounds = getBounds();
      // Offsets the canvas so the square sits centered in the bounds; with bounds 0 to 72 and size
      // 36 the circle is drawn at 18,18.
      float cx = bounds.exactCenterX() - size / 2f;
      float cy = bounds.exactCenterY() - size / 2f;
      canvas.save();
      canvas.translate(cx, cy);
      circleText.draw(canvas);
      canvas.restore();
    }

    @Override
    public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(final int alpha) {}

    @Override
    public void setColorFilter(@Nullable final ColorFilter colorFilter) {}
  }

  /**
   * Stacks three layers over a solid background: a badge in the top-right corner, a centered
   * middle label over a soft band, and a bottom label over a gradient rising from the bottom edge.
   */
  private static class LabelledAvatar extends AvatarDrawable {

    private final Paint backgroundPaint;
    private final TopTextDrawable topTextDrawable;
    private final MiddleTextDrawable middleTextDrawable;
    private final BottomTextDrawable bottomTextDrawable;

    private LabelledAvatar(Sizing sizing) {
      backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
      backgroundPaint.setColor(0xFF0000FF);
      topTextDrawable = new TopTextDrawable(sizing);
      middleTextDrawable = new MiddleTextDrawable(sizing);
      bottomTextDrawable = new BottomTextDrawable(sizing);
    }

    @Override
    public void render(@Nullable JSONObject oldAvatarObject, @NonNull JSONObject newAvatarObject) {
      // Each of the three text fields is diffed and applied separately, so one changed label
      // leaves the others and their layouts untouched.
      StringDiff topDiff = new StringDiff(oldAvatarObject, newAvatarObject, "top");
      if (topDiff.hasChanged) {
        topTextDrawable.setText(topDiff.next);
      }
      StringDiff middleDiff = new StringDiff(oldAvatarObject, newAvatarObject, "middle");
      if (middleDiff.hasChanged) {
        middleTextDrawable.setText(middleDiff.next);
      }
      StringDiff bottomDiff = new StringDiff(oldAvatarObject, newAvatarObject, "bottom");
      if (bottomDiff.hasChanged) {
        bottomTextDrawable.setText(bottomDiff.next);
      }
    }

    /**
     * Every layer gets the full avatar bounds and positions itself inside them; the text layers
     * rebuild their layouts to the new width.
     */
    @Override
    protected void onBoundsChange(final Rect bounds) {
      super.onBoundsChange(bounds);
      topTextDrawable.setBounds(bounds);
      middleTextDrawable.setBounds(bounds);
      bottomTextDrawable.setBounds(bounds);
    }

    /**
     * Draw order sets stacking: background first, then badge, middle and bottom labels on top of
     * it.
     */
    @Override
    public void draw(@NonNull Canvas canvas) {
      canvas.drawRect(getBounds(), backgroundPaint);
      topTextDrawable.draw(canvas);
      middleTextDrawable.draw(canvas);
      bottomTextDrawable.draw(canvas);
    }

    @Override
    public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(final int alpha) {}

    @Override
    public void setColorFilter(@Nullable final ColorFilter colorFilter) {}

    /**
     * Corner badge: a small circle with text drawn inset by the labelled padding from the top and
     * right edges, skipped entirely when the circle has nothing to draw.
     */
    private static class TopTextDrawable extends Drawable {

      private final CircleTextDrawable circleNumber;
      final int padding;
      final int diameter;

      TopTextDrawable(Sizing sizing) {
        this.padding = sizing.avatarLabelledPaddingPx;
        this.diameter = Math.round(sizing.avatarLabelledTopDiameterPx);
        this.circleNumber = new CircleTextDrawable(sizing.avatarLabelledTopTextSizePx);
        // SRC_ATOP paints the fixed color only where the circle already has pixels, so the tint
        // keeps the circle's shape.
        circleNumber.setColorFilter(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_ATOP));
        circleNumber.setBounds(0, 0, diameter, diameter);
      }

      public void setText(@Nullable String text) {
        circleNumber.setText(text);
      }

      @Override
      public void draw(@NonNull Canvas canvas) {
        if (circleNumber.wouldDrawNothing()) {
          return;
        }
        Rect bounds = getBounds();
        // Places the badge's left edge one padding plus one diameter in from the right; for width
        // 72, padding 4 and diameter 16 the badge sits at 52,4.
        float cx = bounds.width() - padding - diameter;
        float cy = padding;
        canvas.save();
        canvas.translate(cx, cy);
        circleNumber.draw(canvas);
        canvas.restore();
      }

      @Override
      public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
      }

      @Override
      public void setAlpha(final int alpha) {}

      @Override
      public void setColorFilter(@Nullable final ColorFilter colorFilter) {}
    }

    /**
     * Centered single-line label drawn on a horizontal band whose gradient fades from clear to
     * dark and back to clear, vertically centered in the bounds.
     */
    private static class MiddleTextDrawable extends Drawable {

      @ColorInt private static final int TEXT_COLOR = 0xFFFFFFFF;

      // Colors for middle-text-shadow gradient
      @ColorInt private static final int DARKEST = 0x2c000000;
      @ColorInt private static final int LIGHTEST = 0x00000000;

      private final Sizing sizing;

      private final Paint shadowPaint;
      private final float shadowHeight;

      @Nullable private String text;
      @Nullable private Layout textLayout;

      MiddleTextDrawable(Sizing sizing) {
        this.sizing = sizing;
        // The band is 1.2 times the middle text size, so a text size of 60 px gives a 72 px band,
        // slightly taller than the text.
        this.shadowHeight = sizing.avatarLabelledMiddleTextSizePx * 1.2f;
        this.shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        shadowPaint.setShader(new LinearGradient(0f, 0f, 0f, shadowHeight,
            new int[] {LIGHTEST, DARKEST, LIGHTEST}, null, Shader.TileMode.CLAMP));
      }

      public void setText(String text) {
        this.text = text;
        invalidateTextLayout();
      }

      /**
       * A width change must re-lay out the text because the layout is built for a fixed width;
       * with null text the layout is already null, so there is nothing to redo.
       */
      @Override
      protected void onBoundsChange(final Rect bounds) {
        super.onBoundsChange(bounds);
        if (text != null) {
          invalidateTextLayout();
        }
      }

      @Override
      public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();

        // With no text neither the band nor the label is drawn.
        if (textLayout == null) {
          return;
        }

        float sx = bounds.left;
        // Centers the band on the bounds' vertical middle, the same center the text uses below.
        float sy = bounds.exactCenterY() - shadowHeight / 2f;
        canvas.save();
        canvas.translate(sx, sy);
        canvas.drawRect(0, 0, bounds.width(), shadowHeight, shadowPaint);
        canvas.restore();

        float tx = bounds.left;
        float ty = bounds.exactCenterY() - textLayout.getHeight() / 2f;
        canvas.save();
        canvas.translate(tx, ty);
        textLayout.draw(canvas);
        canvas.restore();
      }

      @Override
      public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
      }

      @Override
      public void setAlpha(int alpha) {}

      @Override
      public void setColorFilter(@Nullable ColorFilter colorFilter) {}

      /**
       * Builds the text layout at the current bounds width, centered and ellipsized at the end on
       * one line. If text arrives before bounds are set, the width is 0; the rebuild in
       * onBoundsChange then lays it out at the real width.
       */
      private void invalidateTextLayout() {
        if (text == null) {
          textLayout = null;
        } else {
          int w = getBounds().width();
          textLayout =
              new TextLayoutBuilder()
                  .setText(text)
                  .setTextColor(TEXT_COLOR)
                  .setTextSize(sizing.avatarLabelledMiddleTextSizePx)
                  .setWidth(w)
                  .setAlignment(Layout.Alignment.ALIGN_CENTER)
                  .setEllipsize(TextUtils.TruncateAt.END)
                  .setSingleLine(true)
                  .build();
        }
        invalidateSelf();
      }
    }

    /**
     * Bottom label drawn over a gradient that goes from clear at its top to dark at the bottom
     * edge of the avatar, with the text sitting one padding above that edge.
     */
    private static class BottomTextDrawable extends Drawable {

      @ColorInt private static final int TEXT_COLOR = 0xFFFFFFFF;

      // Colors for bottom-text-shadow gradient
      @ColorInt private static final int DARKEST = 0xc8000000;
      @ColorInt private static final int LIGHTEST = 0x00000000;

      private final Sizing sizing;

      private final Paint shadowPaint;
      private final float shadowHeight;

      @Nullable private String text;
      @Nullable private Layout textLayout;

      /**
       * The halving in the shadow height is integer division because both sizes are ints; for
       * padding 8 and text size 21 the band is 8 + 10 = 18 px.
       */
      BottomTextDrawable(Sizing sizing) {
        this.sizing = sizing;
        // Shadow covers the padding plus half the text size at the bottom
        this.shadowHeight = sizing.avatarLabelledPaddingPx + sizing.avatarLabelledBottomTextSizePx / 2;
        this.shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        shadowPaint.setShader(
            new LinearGradient(
                0f, 0f, 0f, shadowHeight, new int[] {LIGHTEST, DARKEST}, null, Shader.TileMode.CLAMP));
      }

      public void setText(String text) {
        this.text = text;
        invalidateTextLayout();
      }

      @Override
      protected void onBoundsChange(final Rect bounds) {
        super.onBoundsChange(bounds);
        if (text != null) {
          invalidateTextLayout();
        }
      }

      @Override
      public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();

        if (textLayout == null) {
          return;
        }

        float sx = bounds.left;
        // Anchors the band's bottom to the bounds' bottom so the darkest part of the gradient
        // meets the edge.
        float sy = bounds.height() - shadowHeight;
        canvas.save();
        canvas.translate(sx, sy);
        canvas.drawRect(0, 0, bounds.width(), shadowHeight, shadowPaint);
        canvas.restore();

        float tx = bounds.left;
        // Puts the bottom of the text layout one labelled padding above the bounds' bottom, inside
        // the dark part of the band.
        float ty = bounds.height() - sizing.avatarLabelledPaddingPx - textLayout.getHeight();
        canvas.save();
        canvas.translate(tx, ty);
        textLayout.draw(canvas);
        canvas.restore();
      }

      @Override
      public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
      }

      @Override
      public void setAlpha(int alpha) {}

      @Override
      public void setColorFilter(@Nullable ColorFilter colorFilter) {}

      /**
       * Builds the layout at the current bounds width, centered and ellipsized on one line; the
       * same width-0 case before bounds are set is redone in onBoundsChange.
       */
      private void invalidateTextLayout() {
        if (text == null) {
          textLayout = null;
        } else {
          int w = getBounds().width();
          textLayout =
              new TextLayoutBuilder()
                  .setText(text)
                  .setTextColor(TEXT_COLOR)
                  .setTextSize(sizing.avatarLabelledBottomTextSizePx)
                  .setWidth(w)
                  .setAlignment(Layout.Alignment.ALIGN_CENTER)
                  .setEllipsize(TextUtils.TruncateAt.END)
                  .setSingleLine(true)
                  .build();
        }
        invalidateSelf();
      }
    }
  }

  /**
   * Returns true when the line views must be rebuilt: no previous lines, a different count, or any
   * line whose lineSize or spans differ at the same index. For example, two old lines and three
   * new ones rebuild at once without comparing contents.
   */
  private static boolean lineArrayShouldUpdate(
      @Nullable final JSONArray oldLines, @NonNull final JSONArray newLines) {
    if (oldLines == null) {
      return true;
    }
    if (oldLines.length() != newLines.length()) {
      return true;
    }
    // Lengths are equal here, so index i is valid in both arrays.
    for (int i = 0; i < newLines.length(); i += 1) {
      final JSONObject oldLine = oldLines.optJSONObject(i);
      final JSONObject newLine = newLines.optJSONObject(i);

      final StringDiff stringDiff = new StringDiff(oldLine, newLine, "lineSize");
      if (stringDiff.hasChanged) {
        return true;
      }

      final JSONArray oldSpans = oldLine.optJSONArray("spans");
      final JSONArray newSpans = newLine.optJSONArray("spans");
      // Span comparison is delegated to LineSpan so that rebuilding follows the same rule that
      // builds the span text.
      if (LineSpan.arrayShouldUpdate(oldSpans, newSpans)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Converts the dp and sp constants to pixels once per panel; some results are kept as ints for
   * view and bounds sizes, others as floats for text sizes and diameters.
   */
  private static class Sizing {

    /**
     * Shared by the line text color and the three-dots press color.
     */
    @ColorInt static final int GRAY = 0xFF666666;

    private static final float PADDING_PX = 8f;

    private static final float LINE_SIZE_LARGE_SP = 16f;
    private static final float LINE_SIZE_SMALL_SP = 10.5f;

    private static final float AVATAR_SIZE_PX = 72f;

    private static final float AVATAR_CIRCLE_NUMBER_DIAMETER_PX = 36f;
    private static final float AVATAR_CIRCLE_NUMBER_TEXT_SIZE_SP = 16f;

    private static final float AVATAR_LABELLED_PADDING_PX = 4f;
    private static final float AVATAR_LABELLED_TOP_DIAMETER_PX = 16f;
    private static final float AVATAR_LABELLED_TOP_TEXT_SIZE_SP = 10.5f;
    private static final float AVATAR_LABELLED_MIDDLE_TEXT_SIZE_SP = 24f;
    private static final float AVATAR_LABELLED_BOTTOM_TEXT_SIZE_SP = 10.5f;

    final int paddingPx;
    final float lineSizeLargePx;
    final float lineSizeSmallPx;
    final int avatarSizePx;
    final int avatarCircleNumberDiameterPx;
    final int avatarCircleNumberTextSizePx;
    final int avatarLabelledPaddingPx;
    final float avatarLabelledTopDiameterPx;
    final int avatarLabelledTopTextSizePx;
    final int avatarLabelledMiddleTextSizePx;
    final int avatarLabelledBottomTextSizePx;

    /**
     * Every field is filled from the same DisplayMetrics, so all sizes scale together with display
     * density and font scale.
     */
    Sizing(@NonNull Context context) {
      final DisplayMetrics m = context.getResources().getDisplayMetrics();

      paddingPx = EnDrawUtil.dpToPxOffset(m, PADDING_PX);
      lineSizeLargePx = EnDrawUtil.spToPx(m, LINE_SIZE_LARGE_SP);
      lineSizeSmallPx = EnDrawUtil.spToPx(m, LINE_SIZE_SMALL_SP);
      avatarSizePx = EnDrawUtil.dpToPxSize(m, AVATAR_SIZE_PX);
      avatarCircleNumberDiameterPx = EnDrawUtil.dpToPxSize(m, AVATAR_CIRCLE_NUMBER_DIAMETER_PX);
      avatarCircleNumberTextSizePx = EnDrawUtil.spToPxSize(m, AVATAR_CIRCLE_NUMBER_TEXT_SIZE_SP);
      avatarLabelledPaddingPx = EnDrawUtil.dpToPxOffset(m, AVATAR_LABELLED_PADDING_PX);
      avatarLabelledTopDiameterPx = EnDrawUtil.dpToPx(m, AVATAR_LABELLED_TOP_DIAMETER_PX);
      avatarLabelledTopTextSizePx = EnDrawUtil.spToPxSize(m, AVATAR_LABELLED_TOP_TEXT_SIZE_SP);
      avatarLabelledMiddleTextSizePx = EnDrawUtil.spToPxSize(m, AVATAR_LABELLED_MIDDLE_TEXT_SIZE_SP);
      avatarLabelledBottomTextSizePx = EnDrawUtil.spToPxSize(m, AVATAR_LABELLED_BOTTOM_TEXT_SIZE_SP);
    }
  }
}
