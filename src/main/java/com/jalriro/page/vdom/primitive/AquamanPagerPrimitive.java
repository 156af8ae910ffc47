/*
 * Builds a horizontal paging carousel for a virtual-DOM page: a snapping RecyclerView between two
 * arrow buttons, over a drawn background with one indicator dot per panel. Each render swaps the
 * onPositionChange thunk, hands the "panels" array to the adapter, tints arrows and dots from
 * "pagerColor", and scrolls to a position pushed from JS. Arrow clicks and scroll settling both
 * end in invalidatePosition, which moves the selected dot, enables or disables the arrows and
 * reports a changed page back to JS. The adapter gives every view holder its own panel primitive
 * and destroys the panel's rendered state when the holder is recycled.
 */
package com.jalriro.page.vdom.primitive;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.vdom.UpdateProtocol;
import com.jalriro.page.vdom.diff.StringDiff;
import com.jalriro.page.vdom.render.Orchestrator;
import com.jalriro.page.vdom.render.RenderPass;
import com.jalriro.page.vdom.ui.Interaction;
import com.jalriro.page.vdom.ui.InteractiveImageView;
import com.jalriro.util.EnDrawUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class AquamanPagerPrimitive extends Primitive
{
  /**
   * Converted with the display metrics before use, as are the other size constants in this file.
   */
  private static final float PAGER_HEIGHT_PX = 80f;
  private static final float ICON_PADDING_PX = 8f;

  private final AquamanPagerAdapter adapter;
  private final RecyclerView recyclerView;
  private final LinearLayoutManager layoutManager;
  private final InteractiveImageView leftIcon;
  private final InteractiveImageView rightIcon;
  private final LinearLayout root;
  private final AquamanPagerBackground background;

  private Thunk onPositionChange;
  /**
   * Starts at -1, below any valid panel index.
   */
  private PositionUpdateProtocol position = new PositionUpdateProtocol(-1);

  public AquamanPagerPrimitive(@NonNull final Orchestrator orchestrator)
  {
    final Resources res = orchestrator.context.getResources();
    final DisplayMetrics metrics = res.getDisplayMetrics();
    final int iconPadding = EnDrawUtil.dpToPxOffset(metrics, ICON_PADDING_PX);

    adapter = new AquamanPagerAdapter(orchestrator);
    recyclerView = new RecyclerView(orchestrator.context);
    recyclerView.setHasFixedSize(true);
    recyclerView.setAdapter(adapter);

    layoutManager = new LinearLayoutManager(orchestrator.context, RecyclerView.HORIZONTAL, false);
    recyclerView.setLayoutManager(layoutManager);

    final PagerSnapHelper snapHelper = new PagerSnapHelper();
    // Flings settle on a single panel, so at rest findFirstCompletelyVisibleItemPosition gives the
    // current page.
    snapHelper.attachToRecyclerView(recyclerView);

    leftIcon = new InteractiveImageView(orchestrator.context);
    leftIcon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
    leftIcon.setImageDrawable(res.getDrawable(R.drawable.vdom_arrow_left));
    // The arrows step one page; changePosition clamps the target to the panel range.
    leftIcon.setOnClickListener(view -> changePosition(-1));

    rightIcon = new InteractiveImageView(orchestrator.context);
    rightIcon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
    rightIcon.setImageDrawable(res.getDrawable(R.drawable.vdom_arrow_right));
    rightIcon.setOnClickListener(view -> changePosition(1));

    root = new LinearLayout(orchestrator.context);
    root.setOrientation(LinearLayout.HORIZONTAL);
    root.addView(leftIcon, EnDrawUtil.linearLp(WRAP_CONTENT, MATCH_PARENT, 0, Gravity.CENTER_VERTICAL));
    // Zero width with weight 1 gives the pager all the width left after the two icons.
    root.addView(recyclerView, EnDrawUtil.linearLp(0, EnDrawUtil.dpToPxSize(metrics, PAGER_HEIGHT_PX), 1, Gravity.CENTER_VERTICAL));
    root.addView(rightIcon, EnDrawUtil.linearLp(WRAP_CONTENT, MATCH_PARENT, 0, Gravity.CENTER_VERTICAL));

    background = new AquamanPagerBackground(orchestrator.context);
    // The background reports vertical padding from getPadding, which the view applies, leaving
    // room below the panels for the dot row.
    root.setBackground(background);

    // setPanels always calls notifyDataSetChanged, so onChanged is enough to keep the dot count
    // equal to the panel count.
    adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
    {
      @Override
      public void onChanged()
      {
        background.setNumberOfDots(adapter.getItemCount());
      }
    });

    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
    {
      @Override
      public void onScrollStateChanged(@NonNull final RecyclerView rv, final int newState)
      {
        // Reading the page only once scrolling stops avoids reporting the pages passed during a
        // fling; the result is -1 when no panel is fully visible.
        if (newState == RecyclerView.SCROLL_STATE_IDLE)
          invalidatePosition(layoutManager.findFirstCompletelyVisibleItemPosition());
      }
    });
  }

  @NonNull
  @Override
  public View getRootView()
  {
    return root;
  }

  @Override
  public void render(@NonNull final RenderPass pass,
                     @Nullable final JSONObject prev,
                     @NonNull final JSONObject next)
  {
    {
      // The previous thunk is disposed before the new props are read, so it is released even when
      // next has no onPositionChange.
      EventLoop.disposeThunk(onPositionChange);
      onPositionChange = JsEnv.nullThunk(next, "onPositionChange");
    }

    {
      // The whole array is replaced on every render, and every bound holder rebinds against it.
      adapter.setPanels(next.optJSONArray("panels"));
    }

    {
      final StringDiff pagerColorDiff = new StringDiff(prev, next, "pagerColor");
      // Tinting happens only on a change to a non-null value, so a cleared pagerColor leaves the
      // previous tint in place.
      if (pagerColorDiff.hasChanged && (pagerColorDiff.next != null))
      {
        final Interaction.Color color = Interaction.Color.fromRgbaString(pagerColorDiff.next);
        leftIcon.setInteractionColor(color);
        rightIcon.setInteractionColor(color);
        // SRC_ATOP recolours the dot pixels while keeping their coverage; the gray fill uses its
        // own paint and stays untinted. A colour string that fails to parse removes the filter.
        background.setColorFilter(color != null ? new PorterDuffColorFilter(color.normal, PorterDuff.Mode.SRC_ATOP) : null);
      }
    }

    {
      if (position.updateFromJS(next.optJSONObject("position")))
      {
        if (position.content != null)
        {
          // Dots and arrows update at once, before the smooth scroll ends. invalidatePosition
          // compares against position.content, so a value JS has just set is not echoed back once
          // content equals it.
          invalidatePosition(position.content);
          recyclerView.smoothScrollToPosition(position.content);
        }
      }
    }
  }

  @Override
  public void destroy(@NonNull final JSONObject prev)
  {
    EventLoop.disposeThunk(onPositionChange);
    onPositionChange = null;
    // Detaching the adapter recycles every attached and cached holder, which destroys its panel.
    recyclerView.setAdapter(null);
  }

  private void changePosition(final int incrementBy)
  {
    final int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
    // With 5 panels, moving right from 4 gives min(4, 5) = 4. From -1, moving left gives -2, which
    // is raised to 0. With no panels, min(-1, …) is raised to 0.
    final int boundedPosition = Math.max(0, Math.min(adapter.getItemCount() - 1, currentPosition + incrementBy));
    recyclerView.smoothScrollToPosition(boundedPosition);
  }

  private void invalidatePosition(final int newPosition)
  {
    background.setSelectedDot(newPosition);
    // With 3 panels, position 2 disables the right arrow because 2 < 2 is false. Position -1
    // disables the left arrow and leaves the right one enabled.
    leftIcon.setEnabled(newPosition > 0);
    rightIcon.setEnabled(newPosition < adapter.getItemCount() - 1);

    // Boxing the int allows an equality test against content even when content is null.
    if (!Integer.valueOf(newPosition).equals(position.content))
    {
      final JSONObject pageChange = position.updateFromNative(newPosition);
      EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, onPositionChange, pageChange);
    }
  }

  /* -- ADAPTER -- */

  private static class AquamanPagerAdapter extends RecyclerView.Adapter<AquamanPanelViewHolder>
  {
    private final Orchestrator orchestrator;

    /**
     * Starts empty, so the item count and dot count are 0 before the first render.
     */
    private JSONArray panels = new JSONArray();

    private AquamanPagerAdapter(final Orchestrator orchestrator)
    {
      this.orchestrator = orchestrator;
    }

    void setPanels(final JSONArray panels)
    {
      this.panels = panels;
      notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
      return panels.length();
    }

    @NonNull
    @Override
    public AquamanPanelViewHolder onCreateViewHolder(@NonNull final ViewGroup vg, final int viewType)
    {
      // There is a single view type, and each holder owns a new panel primitive.
      return new AquamanPanelViewHolder(orchestrator, new AquamanPanelPrimitive(orchestrator));
    }

    @Override
    public void onBindViewHolder(@NonNull final AquamanPanelViewHolder holder, final int position)
    {
      final JSONObject panel = panels.optJSONObject(position);
      // Only the panel's "child" object is rendered into the holder.
      holder.render(panel.optJSONObject("child"));
    }

    @Override
    public void onViewRecycled(@NonNull final AquamanPanelViewHolder holder)
    {
      super.onViewRecycled(holder);
      // After destroy, prev is null, so a later rebind renders the panel as new, with no earlier
      // props to diff against.
      holder.destroy();
    }
  }

  private static class AquamanPanelViewHolder extends RecyclerView.ViewHolder
  {
    final Orchestrator orchestrator;
    final AquamanPanelPrimitive primitive;

    @Nullable
    private JSONObject prev;

    AquamanPanelViewHolder(final Orchestrator orchestrator, final AquamanPanelPrimitive primitive)
    {
      super(primitive.getRootView());
      this.orchestrator = orchestrator;
      this.primitive = primitive;
      // Filling the parent in both directions makes each panel as wide as the pager viewport, so
      // the snap helper shows one panel per page.
      itemView.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    void render(@NonNull final JSONObject nextJson)
    {
      primitive.render(orchestrator.ephemeralRenderPass, prev, nextJson);
      prev = nextJson;
    }

    void destroy()
    {
      // A holder that was never rendered has nothing to destroy.
      if (prev != null)
        primitive.destroy(prev);

      prev = null;
    }
  }

  /* -- STATE -- */

  private static class PositionUpdateProtocol extends UpdateProtocol<Integer>
  {
    private static UpdateProtocol.Codec<Integer> integerCodec = new Codec<Integer>()
    {
      @Override
      public void encode(@NonNull final JSONObject json,
                         @NonNull final String key,
                         final Integer plain)
        throws JSONException
      {
        json.put(key, plain);
      }

      @Override
      public Integer decode(@NonNull final JSONObject json, @NonNull final String key)
      {
        // optInt returns 0 when the key is missing or not numeric.
        return json.optInt(key);
      }
    };

    PositionUpdateProtocol(@NonNull final Integer initialValue)
    {
      super(initialValue, integerCodec);
    }
  }

  /* -- DRAWABLES -- */

  private static class AquamanPagerBackground extends Drawable
  {
    private static final float VERTICAL_PADDING_PX = 16;
    private static final float DOT_DIAMETER_PX = 8;
    private static final float DOT_BORDER_PX = 1;
    private static final float DOT_IN_BETWEEN_MARGIN_PX = 4;

    @ColorInt private static final int GRAY_BACKGROUND = Color.argb(0xFF, 0xE6, 0xE6, 0xE6);

    private final int verticalPaddingPx;
    private final float dotDiameterPx;
    private final float dotRadiusPx;
    private final float dotInnerRadiusPx;
    private final float dotBorderSizePx;
    private final float dotInBetweenMarginPx;
    private final float dotBottomMarginPx;

    private final Paint backgroundPaint;
    private final Paint dotPaint;
    private final Paint dotSelectedPaint;

    private int numberOfDots = 0;
    private int selectedDot = -1;

    AquamanPagerBackground(@NonNull final Context context)
    {
      final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      this.verticalPaddingPx = EnDrawUtil.dpToPxOffset(metrics, VERTICAL_PADDING_PX);
      this.dotDiameterPx = EnDrawUtil.dpToPx(metrics, DOT_DIAMETER_PX);
      this.dotRadiusPx = dotDiameterPx / 2;
      // The inner radius is the diameter minus both borders, halved: (8 − 2) / 2 = 3 dp. The 1 dp
      // stroke centred on it spans 2.5 to 3.5 dp, which stays inside the 4 dp outer radius.
      this.dotInnerRadiusPx = EnDrawUtil.dpToPx(metrics, DOT_DIAMETER_PX - (2 * DOT_BORDER_PX)) / 2;
      this.dotBorderSizePx = EnDrawUtil.dpToPx(metrics, DOT_BORDER_PX);
      this.dotInBetweenMarginPx = EnDrawUtil.dpToPx(metrics, DOT_IN_BETWEEN_MARGIN_PX);
      this.dotBottomMarginPx = EnDrawUtil.dpToPx(metrics, 4);

      backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
      backgroundPaint.setColor(GRAY_BACKGROUND);

      dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
      // Unselected dots are drawn as rings. The selected dot is filled with the same stroke width.
      dotPaint.setStyle(Paint.Style.STROKE);
      dotPaint.setStrokeWidth(dotBorderSizePx);

      dotSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
      dotSelectedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      dotSelectedPaint.setStrokeWidth(dotBorderSizePx);
    }

    void setNumberOfDots(final int newNumberOfDots)
    {
      numberOfDots = newNumberOfDots;
      invalidateSelf();
    }

    void setSelectedDot(final int newSelectedDot)
    {
      selectedDot = newSelectedDot;
      invalidateSelf();
    }

    @Override
    public boolean getPadding(@NonNull final Rect padding)
    {
      // The 16 dp bottom padding holds the 8 dp dot plus its 4 dp bottom margin.
      padding.set(0, verticalPaddingPx, 0, verticalPaddingPx);
      return true;
    }

    @Override
    public void draw(@NonNull final Canvas canvas)
    {
      final Rect bounds = getBounds();
      canvas.drawRect(bounds, backgroundPaint);

      if (numberOfDots == 0)
        return;

      // Compute total size of the row of dots
      final float totalDotSize = (numberOfDots * dotDiameterPx) + ((numberOfDots - 1) * dotInBetweenMarginPx);

      // Start rendering the dots. Center the row horizontally, and place the dots at the bottom
      final float xTranslate = bounds.left + ((bounds.width() - totalDotSize) / 2);
      // The row's top edge sits one diameter plus the bottom margin above the bounds' bottom: 8 +
      // 4 = 12 dp.
      final float yTranslate = bounds.top + (bounds.height() - dotBottomMarginPx - dotDiameterPx);
      canvas.save();
      canvas.translate(xTranslate, yTranslate);
      for (int dot = 0; dot < numberOfDots; dot++)
      {
        // Dot 2 is centred at 2 × (8 + 4) + 4 = 28 dp from the row's left edge.
        final float x = dot * (dotDiameterPx + dotInBetweenMarginPx) + dotRadiusPx;
        final float y = dotRadiusPx;
        // A selectedDot of -1, or one past the end, matches no dot, so all the dots are drawn as
        // rings.
        canvas.drawCircle(x, y, dotInnerRadiusPx, dot == selectedDot ? dotSelectedPaint : dotPaint);
      }
      canvas.restore();
    }

    @Override
    public void setAlpha(final int alpha) { }

    @Override
    public void setColorFilter(@Nullable final ColorFilter colorFilter)
    {
      // Only the dot paints take the filter, which keeps the tint off the background fill.
      dotPaint.setColorFilter(colorFilter);
      dotSelectedPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity()
    {
      return PixelFormat.TRANSLUCENT;
    }
  }
}
