/*
 * Shows a scrolling list of content blocks and a row of buttons, both filled from JSON arrays sent
 * to the page. setFry and setButtons post their work to the UI thread and reach the views through
 * holders kept in the fragment; onCreateView fills those holders and onDestroyView releases them.
 * FryAdapter reads each item's "blockType" to choose a FryBlockType. That type's create builds a
 * new row view and its convert fills a new or recycled row from the item. Button taps and
 * signature-row taps go back through the page's trigger with their event names.
 */
package com.jalriro.page;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.R;
import com.jalriro.adapter.internal.EnBaseAdapter;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.model.picture.Picture;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.ui.EnButton2;
import com.jalriro.ui.EnThumbnail;
import com.jalriro.util.viewholder.ListViewHolder;
import com.jalriro.util.viewholder.ViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class HermesPreview extends BasePage {

    /**
     * The fragment is made together with the page and given a back-reference in the constructor,
     * so signature rows can raise events on this page.
     */
    final HermesFragment fragment = new HermesFragment();

    public HermesPreview() {
        fragment.basePage = this;
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

    public void setFry(JSONArray fry) {
        // Posted to the UI thread because it replaces the data behind the ListView's adapter, and
        // list views may only be touched there.
        EventLoop.runOnUiThread(() -> fragment.list.setData(fry));
    }

    public void setButtons(JSONArray buttonLabels) {
        // Each call empties the row and rebuilds it from the array, so buttons from an earlier
        // call never remain beside the new ones.
        EventLoop.runOnUiThread(() -> fragment.buttons.withView(buttonsView -> {
            buttonsView.removeAllViews();
            Context context = buttonsView.getContext();
            int space = buttonsView.getResources().getDimensionPixelSize(R.dimen.skipMedium);
            for (int i = 0; i < buttonLabels.length(); i += 1) {
                // A spacer of skipMedium width goes between buttons, never before the first: three
                // labels give three buttons and two spacers.
                if (i > 0) buttonsView.addView(new View(context), new LinearLayout.LayoutParams(space, LinearLayout.LayoutParams.MATCH_PARENT));
                // Each entry supplies "event", "label" and "color"; the color string must match
                // the name of an EnButton2.Button2Color constant exactly, or valueOf throws
                // IllegalArgumentException.
                JSONObject buttonData = buttonLabels.optJSONObject(i);
                String event = JsEnv.nonNullString(buttonData, "event");
                EnButton2 button = new EnButton2(context);
                button.setText(JsEnv.nonNullString(buttonData, "label"));
                button.setColor(EnButton2.Button2Color.valueOf(JsEnv.nonNullString(buttonData, "color")));
                button.setOnClickListener(v -> trigger(event));
                // Width 0 with weight 1 splits the width left after the fixed spacers evenly, so
                // three buttons each get a third of it.
                buttonsView.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }
        }));
    }


    /**
     * Adapter over the raw JSON array: nothing is parsed ahead, and every access reads the item by
     * index from the array last passed to setData.
     */
    static class FryAdapter extends EnBaseAdapter<JSONArray> {
        final HermesFragment fragment;
        JSONArray fry;

        FryAdapter(HermesFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void setData(JSONArray data) {
            fry = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // fry stays null until the first setData, which gives an empty list rather than a
            // crash.
            return fry == null ? 0 : fry.length();
        }

        @Override
        public int getViewTypeCount() {
            // One view type per enum constant, so the ListView only reuses a row for a position of
            // the same block type.
            return FryBlockType.VALUES.length;
        }

        @Override
        public JSONObject getItem(int i) {
            return fry.optJSONObject(i);
        }

        private FryBlockType getItemBlockType(int i) {
            // A blockType string that names no FryBlockType constant makes valueOf throw
            // IllegalArgumentException, both here and in getView.
            return FryBlockType.valueOf(JsEnv.nonNullString(getItem(i), "blockType"));
        }

        @Override
        public int getItemViewType(int i) {
            // The ordinal gives 0 for paragraph and 1 for signature, which stays inside 0 to
            // getViewTypeCount() minus 1, the range the ListView expects.
            return getItemBlockType(i).ordinal();
        }

        @Override
        public View getView(int i, View recycledView, ViewGroup parent) {
            FryBlockType blockType = getItemBlockType(i);
            // Because getItemViewType keeps the types apart, a recycled view already has this
            // block type's shape. So create runs only for new rows, while convert always refreshes
            // the contents.
            if (recycledView == null) recycledView = blockType.create(fragment, parent);
            blockType.convert(recycledView, getItem(i));
            return recycledView;
        }

        @Override
        public long getItemId(int i) {
            // The position is used as the id, so ids change whenever setData replaces the array.
            return i;
        }
    }

    /**
     * Each constant is one kind of row: create builds its view once and convert fills it for a
     * particular item.
     */
    enum FryBlockType {

        paragraph {

            @Override
            View create(HermesFragment fragment, ViewGroup parent) {
                TextView text = new TextView(parent.getContext());
                // Lines are spaced at 1.25 times the normal height, with medium padding on the
                // sides and small padding above and below.
                text.setLineSpacing(0, 1.25f);
                text.setPadding(
                        text.getResources().getDimensionPixelSize(R.dimen.skipMedium),
                        text.getResources().getDimensionPixelSize(R.dimen.skipSmall),
                        text.getResources().getDimensionPixelSize(R.dimen.skipMedium),
                        text.getResources().getDimensionPixelSize(R.dimen.skipSmall)
                );
                return text;
            }

            @Override
            void convert(View recyclableView, JSONObject data) {
                TextView text = (TextView) recyclableView;
                // "align" defaults to "left", and any value other than "center" or "right" also
                // falls back to START; START and END follow the layout direction, so in
                // right-to-left text "right" maps to the left edge.
                switch (JsEnv.nonNullString(data, "align", "left")) {
                    case "center":
                        text.setGravity(Gravity.CENTER);
                        break;
                    case "right":
                        text.setGravity(Gravity.END);
                        break;
                    case "left":
                    default:
                        text.setGravity(Gravity.START);
                        break;
                }

                SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                JSONArray hunks = data.optJSONArray("hunks");
                int hunksCount = hunks.length();
                for (int j = 0; j < hunksCount; j += 1) {
                    JSONObject hunk = hunks.optJSONObject(j);
                    // Each hunk's spans cover only the text it just appended, so its styles never
                    // spill into the next hunk; for example, hunks "Hi " and "there" get spans 0
                    // to 3 and 3 to 8.
                    int start = stringBuilder.length();
                    stringBuilder.append(JsEnv.nonNullString(hunk, "text"));
                    int end = stringBuilder.length();

                    stringBuilder.setSpan(
                            new RelativeSizeSpan((float) hunk.optDouble("fontSizeMultiplier", 1)),
                            start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    );

                    // Exactly one StyleSpan is chosen from the pair of flags, so bold and italic
                    // together use the single BOLD_ITALIC style.
                    if (hunk.optBoolean("bold", false) && hunk.optBoolean("italic", false)) {
                        stringBuilder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    } else if (hunk.optBoolean("bold", false)) {
                        stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    } else if (hunk.optBoolean("italic", false)) {
                        stringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }

                    if (hunk.optBoolean("underline", false)) {
                        stringBuilder.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
                // setText replaces the whole text and its spans, so a recycled row keeps nothing
                // from the item it showed before.
                text.setText(stringBuilder);
            }
        },

        signature {
            @Override
            View create(HermesFragment fragment, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.page_hermes_preview_signature, parent, false);
                // The listener is attached once, when the row is created, and reads the tag when a
                // click happens. So a recycled row reports the item it currently shows, which
                // convert stores in the tag.
                view.setOnClickListener(v -> fragment.basePage.trigger("signature:click", v.getTag()));
                return view;
            }

            @Override
            void convert(View recyclableView, JSONObject data) {
                // The whole item object is kept as the tag so that a click can pass it to
                // "signature:click".
                recyclableView.setTag(data);
                TextView label = recyclableView.findViewById(R.id.page_hermes_preview_signature__label);
                label.setText(JsEnv.nonNullString(data, "label"));
                EnThumbnail thumbnail = recyclableView.findViewById(R.id.page_hermes_preview_signature__thumbnail);
                JSONObject imageData = data.optJSONObject("image");
                // Rows without "image" hide the thumbnail with GONE so the label takes its space.
                // VISIBLE is set again in the other branch because a recycled row may have been
                // hidden for an earlier item.
                if (imageData == null) {
                    thumbnail.setVisibility(View.GONE);
                } else {
                    thumbnail.setVisibility(View.VISIBLE);
                    thumbnail.setPicture(
                            new Picture(JsEnv.nonNullString(imageData, "typekey"), JsEnv.nonNullString(imageData, "id"), JsEnv.nonNullString(imageData, "uri"), JsEnv.nonNullString(imageData, "image_uri")),
                            EnThumbnail.ThumbnailScale.contain
                    );
                }
            }
        }
        ;

        /**
         * Cached once, because values() returns a new array on every call and the adapter only
         * needs its length.
         */
        static final FryBlockType[] VALUES = values();

        abstract View create(HermesFragment fragment, ViewGroup parent);

        abstract void convert(View recyclableView, JSONObject data);

    }

    public static class HermesFragment extends BaseFragment {

        BasePage basePage;
        /**
         * These holders connect calls made on the page to views that only exist between
         * onCreateView and onDestroyView.
         */
        ViewHolder<LinearLayout> buttons = new ViewHolder<>();
        ListViewHolder<FryAdapter, JSONArray> list = new ListViewHolder<>();

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.page_hermes_preview, container, false);
            ListView listView = view.findViewById(R.id.page_hermes_preview__list);
            FryAdapter adapter = new FryAdapter(this);

            // The progress indicator and the list are attached to the same holder, with a new
            // adapter built each time the view is created.
            list.setProgress(view.findViewById(R.id.page_hermes_preview__progress))
                    .setList(listView, adapter);

            buttons.setView(view.findViewById(R.id.page_hermes_preview__buttons));

            return view;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Releases the holders' references to this view's widgets after the view is gone.
            list.destroy();
            buttons.destroy();
        }
    }

}
