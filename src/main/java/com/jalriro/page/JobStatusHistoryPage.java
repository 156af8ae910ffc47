/*
 * Shows a job's status history as a horizontal strip of category tabs above a vertical list of
 * entries for the selected tab. setItems passes a JSON array of categories to the fragment through
 * the event loop. The fragment parses it into JobStatusHistoryCategory objects, each holding
 * JobStatusHistoryEntry rows, and pushes them into two RecyclerView adapters. Tapping a tab stores
 * its index and redraws both lists, so the tab adapter highlights that tab and the entry adapter
 * shows its entries. Color names in the JSON are mapped through ColorID and drawn as tinted border
 * strips by the two Drawable classes at the end.
 */
package com.jalriro.page;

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
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Px;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.adapter.internal.EnBaseRecyclerViewAdapter;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.model.picture.Picture;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.ui.EnTextView;
import com.jalriro.ui.EnThumbnail;
import com.jalriro.util.viewholder.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobStatusHistoryPage extends BasePage
{
  /**
   * Created together with the page and returned by getFragment, so setItems always targets this
   * same fragment instance.
   */
  protected JobStatusHistoryPageFragment fragment = new JobStatusHistoryPageFragment();

  @Override
  public BaseFragment getFragment()
  {
    return fragment;
  }

  public void setItems(JSONArray categories)
  {
    // Hands the array over via EventLoop.runOnUiThread, so parsing and the adapter updates that
    // follow happen there rather than on the calling thread.
    EventLoop.runOnUiThread(() -> fragment.setCategories(categories));
  }

  /**
   * One tab: its header text, the tab's highlight color, and the parsed entries shown when it is
   * selected.
   */
  private static class JobStatusHistoryCategory
  {
    final String          name;
    @ColorInt final int   color;
    final List<JobStatusHistoryEntry> entries;

    JobStatusHistoryCategory(JSONObject categoryJSON, Resources res)
    {
      name    = JsEnv.nonNullString(categoryJSON, "header");
      // The header is lowercased before the enum lookup, so "Mitigation" and "mitigation" both
      // give ColorID.mitigation (enBlue). A header that matches no constant makes Enum.valueOf
      // throw IllegalArgumentException, which aborts the whole parse.
      color   = ColorID.valueOf(name.toLowerCase()).getColor(res);

      // Each element of items becomes one entry in array order, and that is the order the history
      // list shows.
      JSONArray array = categoryJSON.optJSONArray("items");
      entries = new ArrayList<>();
      for (int k = 0; k < array.length(); k++)
      {
        entries.add(new JobStatusHistoryEntry(array.optJSONObject(k), res));
      }
    }
  }

  /**
   * One history row: a picture or initials as the avatar, a multi-colored sentence, a date string,
   * and the status color used for the row's right border.
   */
  private static class JobStatusHistoryEntry
  {
    final Picture         picture;
    final Spannable       text;
    final String          initials;
    final String          dateText;
    @ColorInt final int   color;

    JobStatusHistoryEntry(@NonNull JSONObject entryJSON, Resources res)
    {
      final JSONObject pictureJSON = entryJSON.optJSONObject("picture");
      // A missing picture object leaves picture null, and onBindViewHolder then shows the initials
      // instead.
      picture = (null != pictureJSON) ? Picture.fromJSON(pictureJSON) : null;

      final JSONArray sentence = entryJSON.optJSONArray("sentence");
      if (null != sentence)
      {
        text = buildSentence(sentence, res);
      }
      else
      {
        // Without a sentence array the row gets empty text rather than null, so binding never
        // passes null to setText.
        text = new SpannableString("");
      }
      initials = JsEnv.nonNullString(entryJSON, "initials");
      dateText = JsEnv.nonNullString(entryJSON, "date_text");
      // Unlike the category header, status_color is not lowercased, so it must match a ColorID
      // constant exactly (for example "gray2"), or valueOf throws.
      color = ColorID.valueOf(JsEnv.nonNullString(entryJSON, "status_color")).getColor(res);
    }

    /**
     * Concatenates the sentence fragments and colors each one with its own span. begin marks where
     * the next fragment starts: for "Job " in black followed by "closed" in gray2, the first span
     * covers 0–4 and the second 4–10. EXCLUSIVE_EXCLUSIVE keeps a span from stretching over text
     * inserted later at its edges.
     */
    private Spannable buildSentence(@NonNull JSONArray sentence, Resources res)
    {
      final SpannableStringBuilder ssb   = new SpannableStringBuilder();
      int                          begin = 0;
      int                          end;
      final int                    count = sentence.length();
      for (int i = 0; i < count; i++)
      {
        JSONObject textWithColor = sentence.optJSONObject(i);
        String subText = JsEnv.nonNullString(textWithColor, "text");
        // Fragment color names also go straight to ColorID.valueOf without lowercasing.
        @ColorInt int subColor = ColorID.valueOf(JsEnv.nonNullString(textWithColor, "color")).getColor(res);
        int len = subText.length();
        end = begin + len;
        ssb.append(subText);
        Object span = new ForegroundColorSpan(subColor);
        ssb.setSpan(span, begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        begin = end;
      }
      return ssb;
    }
  }

  /**
   * Maps color names used in the JSON to app color resources, and the constant names are the exact
   * strings looked up. Some names share a color: all and gray2 both give enGray2, and rebuild and
   * black both give enBlack.
   */
  private enum ColorID
  {
    all
    {
      @Override
      @ColorInt int getColor(Resources res)
      {
        return res.getColor(R.color.enGray2);
      }
    },
    mitigation
    {
      @Override
      @ColorInt int getColor(Resources res)
      {
        return res.getColor(R.color.enBlue);
      }
    },
    contents
    {
      @Override
      @ColorInt int getColor(Resources res)
      {
        return res.getColor(R.color.enGreen);
      }
    },
    rebuild
    {
      @Override
      @ColorInt int getColor(Resources res)
      {
        return res.getColor(R.color.enBlack);
      }
    },
    moisture
    {
      @Override
      @ColorInt int getColor(Resources res)
      {
        return res.getColor(R.color.enOrange);
      }
    },
    black
    {
      @Override
      @ColorInt int getColor(Resources res)
      {
        return res.getColor(R.color.enBlack);
      }
    },
    gray2
    {
      @Override
      @ColorInt int getColor(Resources res)
      {
        return res.getColor(R.color.enGray2);
      }
    };

    abstract int getColor(Resources res);
  }

  /**
   * Owns the two RecyclerViews and the parsed state. setCategories replaces categories wholesale,
   * and activeIndex selects which category's entries appear. Both adapters read this state, and
   * every change goes through drawCategories and then drawHistory, so the tabs and the list stay
   * in step.
   */
  public static class JobStatusHistoryPageFragment extends BaseFragment
  {
    /**
     * Each holder receives its view in onCreateView, and later work on the views goes through
     * withView instead of reading fields directly.
     */
    private final ViewHolder<View> rootHolder = new ViewHolder<>();
    private final ViewHolder<RecyclerView> categoriesHolder = new ViewHolder<>();
    private final ViewHolder<RecyclerView> historyHolder = new ViewHolder<>();

    private final JobStatusHistoryEntryAdapter entryAdapter = new JobStatusHistoryEntryAdapter();
    private final JobStatusHistoryCategoryAdapter catAdapter = new JobStatusHistoryCategoryAdapter();
    private List<JobStatusHistoryCategory> categories;
    /**
     * Starts at 0, so the first category is shown once data arrives. It is not reset when
     * setCategories replaces the list.
     */
    private int activeIndex = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
      final View view = inflater.inflate(R.layout.page_job_status_history, container, false);
      rootHolder.setView(view);

      final Context ctx = view.getContext();

      final RecyclerView catRcv = view.findViewById(R.id.job_status_categories);
      // Horizontal and not reversed, so the tabs run left to right in JSON order.
      final LinearLayoutManager catLM = new LinearLayoutManager(ctx, RecyclerView.HORIZONTAL, false);
      catRcv.setLayoutManager(catLM);
      catRcv.setAdapter(catAdapter);
      categoriesHolder.setView(catRcv);

      final RecyclerView histRcv = view.findViewById(R.id.job_status_history);
      // Default vertical layout for the history rows.
      final LinearLayoutManager histLM = new LinearLayoutManager(ctx);
      histRcv.setLayoutManager(histLM);
      histRcv.setAdapter(entryAdapter);
      historyHolder.setView(histRcv);

      return view;
    }

    int getActiveCategoryIndex()
    {
      return activeIndex;
    }

    /**
     * Called from a tab click. The categories are redrawn as well as the history because each
     * tab's highlight is decided at bind time by comparing its position with activeIndex.
     */
    void setActiveCategoryIndex(int index)
    {
      activeIndex = index;
      drawCategories();
      drawHistory();
    }

    /**
     * Rebuilds the category list from scratch inside rootHolder.withView, reading colors from this
     * fragment's Resources, then redraws both lists.
     */
    private void setCategories(final JSONArray catsIn)
    {
      rootHolder.withView(v ->
      {
        categories = new ArrayList<>();
        final Resources r = getResources();
        final int count = catsIn.length();
        for (int i = 0; i < count; i++)
        {
          categories.add(new JobStatusHistoryCategory(catsIn.optJSONObject(i), r));
        }
        drawCategories();
        drawHistory();
      });
    }

    private void drawCategories()
    {
      // Passes the shared list, but the adapter copies it, so replacing categories later changes
      // nothing on screen until the next call.
      categoriesHolder.withView(v -> catAdapter.setData(categories));
    }

    private void drawHistory()
    {
      // If activeIndex is past the end (for example 2 after a reload with two categories), null is
      // passed and the entry adapter shows an empty list instead of failing.
      historyHolder.withView(v -> entryAdapter.setData(
          activeIndex < categories.size() ? categories.get(activeIndex) : null));
    }


    ///////////////////////////////////////////////////////////

    private class JobStatusHistoryCategoryAdapter
        extends EnBaseRecyclerViewAdapter<List<JobStatusHistoryCategory>, JobStatusHistoryCategoryAdapter.CategoryHolder>
    {
      /**
       * The adapter's own copy of the categories. It is null only until the first setData, and
       * getItemCount treats that as zero items.
       */
      private List<JobStatusHistoryCategory> data = null;

      @Override
      public void setData(List<JobStatusHistoryCategory> _data)
      {
        // Copying into a fresh list means a null argument yields an empty tab strip, and the
        // caller's list can be swapped without affecting the adapter.
        data = new ArrayList<>();
        if (null != _data)
        {
          data.addAll(_data);
        }
        // A full refresh is used because the highlighted tab can move to any position.
        this.notifyDataSetChanged();
      }

      @NonNull
      @Override
      public CategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
      {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.page_job_status_history_category, parent, false);
        return new CategoryHolder(view);
      }

      @Override
      public void onBindViewHolder(@NonNull CategoryHolder holder, int adapterPosition)
      {
        final JobStatusHistoryCategory item = data.get(adapterPosition);
        holder.nameView.setText(item.name);

        // The listener captures the position it was bound at. That stays correct because every
        // data or selection change calls notifyDataSetChanged and rebinds all rows.
        holder.itemView.setOnClickListener(v -> outerFragment().setActiveCategoryIndex(adapterPosition));
        if (getActiveCategoryIndex() == adapterPosition)
        {
          // SRC_ATOP keeps the drawable's alpha but replaces its color, so the opaque black strip
          // is drawn in the category color.
          PorterDuffColorFilter isect = new PorterDuffColorFilter(item.color, PorterDuff.Mode.SRC_ATOP);
          holder.statusColor.setColorFilter(isect);
          // Each holder owns and reuses its own highlight drawable. Only the selected tab gets it
          // as background, and recycled views have it cleared in the else branch.
          holder.itemView.setBackground(holder.statusColor);
        }
        else
        {
          holder.itemView.setBackground(null);
        }
      }

      @Override
      public int getItemCount()
      {
        return data != null ? data.size() : 0;
      }

      private JobStatusHistoryPageFragment outerFragment()
      {
        return JobStatusHistoryPageFragment.this;
      }

      class CategoryHolder extends RecyclerView.ViewHolder
      {
        final EnTextView nameView;
        final BottomBackgroundBorderDrawable statusColor;

        CategoryHolder(View itemView)
        {
          super(itemView);
          nameView = itemView.findViewById(R.id.job_status_history_category_name);
          // The bottom strip's height is the skipSmall dimension, truncated to whole pixels by
          // getDimensionPixelOffset.
          statusColor = new BottomBackgroundBorderDrawable(itemView.getResources().getDimensionPixelOffset(R.dimen.skipSmall));
        }
      }
    }


    ///////////////////////////////////////////////////////////

    private class JobStatusHistoryEntryAdapter
        extends EnBaseRecyclerViewAdapter<JobStatusHistoryCategory, JobStatusHistoryEntryAdapter.EntryHolder>
    {
      /**
       * Entries of the category currently shown, copied so the adapter never changes the
       * category's own list.
       */
      private List<JobStatusHistoryEntry> data = null;

      @Override
      public void setData(JobStatusHistoryCategory categoryIn)
      {
        // A null category, which drawHistory passes when activeIndex is out of range, empties the
        // list.
        data = new ArrayList<>();
        if (null != categoryIn)
        {
          data.addAll(categoryIn.entries);
        }
        this.notifyDataSetChanged();
      }

      @NonNull
      @Override
      public EntryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
      {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.page_job_status_history_entry, parent, false);
        return new EntryHolder(view);
      }

      // Replace the contents of a View (invoked by the layout manager)
      @Override
      public void onBindViewHolder(@NonNull EntryHolder holder, int adapterPosition)
      {
        final JobStatusHistoryEntry item = data.get(adapterPosition);

        // Both branches set the visibility of both views because holders are recycled: a row that
        // showed a picture may next be bound to an entry that has only initials.
        if (null != item.picture)
        {
          holder.initials.setVisibility(View.GONE);
          holder.picture.setVisibility(View.VISIBLE);
          holder.picture.setPicture(item.picture, EnThumbnail.ThumbnailScale.contain);
        }
        else
        {
          holder.picture.setVisibility(View.GONE);
          holder.initials.setVisibility(View.VISIBLE);
          holder.initials.setText(item.initials);
        }
        holder.text.setText(item.text);
        holder.time.setText(item.dateText);
        // Every entry row gets its status strip, tinted the same way as the selected tab.
        PorterDuffColorFilter isect = new PorterDuffColorFilter(item.color, PorterDuff.Mode.SRC_ATOP);
        holder.statusColor.setColorFilter(isect);
        holder.itemView.setBackground(holder.statusColor);
      }

      @Override
      public int getItemCount() {
        return data != null ? data.size() : 0;
      }

      // Provide a reference to the views for each data item
      // Complex data items may need more than one view per item, and
      // you provide access to all the views for a data item in a view holder.
      class EntryHolder extends RecyclerView.ViewHolder
      {
        final EnTextView initials;
        final EnTextView  text;
        final EnTextView time;
        final EnThumbnail  picture;
        final RightBackgroundBorderDrawable statusColor;

        EntryHolder(View itemView)
        {
          super(itemView);
          initials = itemView.findViewById(R.id.job_status_history_entry_initials);
          text = itemView.findViewById(R.id.job_status_history_entry_text);
          time = itemView.findViewById(R.id.job_status_history_entry_time);
          picture = itemView.findViewById(R.id.job_status_history_entry_thumbnail);
          // The right strip's width is skipMedium, in whole pixels.
          statusColor = new RightBackgroundBorderDrawable(itemView.getResources().getDimensionPixelOffset(R.dimen.skipMedium));
        }
      }
    }
  }

  /**
   * Background that paints only a strip borderHeightPx tall along the bottom edge, black unless a
   * color filter tints it. It reports that height as bottom padding, so a view using it as
   * background keeps its content clear of the strip.
   */
  public static class BottomBackgroundBorderDrawable extends Drawable
  {
    private final int borderHeightPx;
    private final Paint paint;

    BottomBackgroundBorderDrawable(@Px int borderHeightPx)
    {
      this.borderHeightPx = borderHeightPx;
      this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
      this.paint.setColor(Color.BLACK);
    }

    @Override
    public void draw(Canvas canvas)
    {
      final Rect bounds = getBounds();
      final int h = bounds.height();
      final int w = bounds.width();
      // Measures from the canvas origin using the bounds' size: with h = 48 and a border of 8, the
      // strip covers rows 40 to 48 across the full width.
      canvas.drawRect(0, h - borderHeightPx, w, h, paint);
    }

    @Override
    public void setAlpha(int alpha) { /* not implemented */ }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
      paint.setColorFilter(colorFilter);
    }

    /**
     * Translucent because everything outside the strip is left unpainted.
     */
    @Override
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    @Override
    public boolean getPadding(@NonNull Rect padding)
    {
      // Only the bottom gets padding, and returning true reports that the padding applies.
      padding.set(0, 0, 0, borderHeightPx);
      return true;
    }
  }

  /**
   * Same as the bottom variant, except the strip runs down the right edge and is reported as right
   * padding.
   */
  public static class RightBackgroundBorderDrawable extends Drawable
  {
    private final int borderWidthPx;
    private final Paint paint;

    RightBackgroundBorderDrawable(@Px int borderWidthPx)
    {
      this.borderWidthPx = borderWidthPx;
      this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
      this.paint.setColor(Color.BLACK);
    }

    @Override
    public void draw(Canvas canvas)
    {
      final Rect bounds = getBounds();
      final int h = bounds.height();
      final int w = bounds.width();
      // With w = 300 and a border of 16, the strip covers columns 284 to 300 over the full height.
      canvas.drawRect(w - borderWidthPx, 0, w, h, paint);
    }

    @Override
    public void setAlpha(int alpha) { /* not implemented */ }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
      paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    @Override
    public boolean getPadding(@NonNull Rect padding)
    {
      padding.set(0, 0, borderWidthPx, 0);
      return true;
    }
  }
}
