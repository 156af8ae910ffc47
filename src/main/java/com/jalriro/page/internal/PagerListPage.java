/*
 * Drives a screen made of a list whose header holds a picture pager, two action buttons, a list
 * title and an empty-state line. The fragment inflates these views in onCreateView and keeps them
 * in holders, which onDestroyView releases. The page's setters post their work to the UI thread
 * and reach the views through those holders. Clicks on the buttons and events from the pager all
 * flow back through the page's trigger.
 */
package com.jalriro.page.internal;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalriro.R;
import com.jalriro.adapter.PicturePagerAdapter;
import com.jalriro.adapter.internal.EnBaseAdapter;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.ui.EnLinearLayoutButton;
import com.jalriro.ui.EnSectionPager;
import com.jalriro.ui.EnTextView;
import com.jalriro.util.viewholder.ListViewHolder;
import com.jalriro.util.viewholder.ViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * abstract class to handle photo pages which are just a photo viewer at
 * the top and below that a list with buttons etc.
 */
public abstract class PagerListPage<A extends EnBaseAdapter<JSONArray> & ListAdapter>
        extends BasePage {
    /**
     * Icon names in button specs must match these constant names exactly, since configureButton
     * resolves them with valueOf, which throws for any other name.
     */
    enum ButtonIcon {
        plus_circle_white {
            int getResourceID() { return R.drawable.subordinatev3_plus_white; }
        },
        plus_circle_dark {
            int getResourceID() { return R.drawable.subordinatev3_plus_black; }
        },
        edit_circle {
            int getResourceID() { return R.drawable.subordinatev3_edit_white; }
        };

        abstract int getResourceID();
    }

    private Fragment<A, JSONArray> fragment;

    protected PagerListPage(Fragment<A, JSONArray> fragment) {
        this.fragment = fragment;
        // The fragment needs this back link before onCreateView, which hands page to the pager
        // adapter and the click wrapper.
        fragment.page = this;
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

    public static abstract class Fragment<
        FA extends EnBaseAdapter<FT> & ListAdapter, FT>
        extends BaseFragment {
        protected PagerListPage page;

        /**
         * The listener reads page only when an event arrives, so page can be assigned after this
         * field initializer has run.
         */
        EnSectionPager section_manager =
            new EnSectionPager(new Trigger() {
                @Override
                public void trigger(Object... args) {
                    page.trigger(args);
                }
            });

        ViewHolder<EnLinearLayoutButton>
            button1 = new ViewHolder<>(), button2= new ViewHolder<>();

        ListViewHolder<FA, FT> list = new ListViewHolder<>();

        ViewHolder<EnTextView>
            list_header = new ViewHolder<>(),
            empty_title = new ViewHolder<>()
        ;

        /**
         * Takes the adapter as an extra parameter, so it is not an override of
         * Fragment.onCreateView.
         */
        protected View
        onCreateView(LayoutInflater inflater, ViewGroup root, FA adapter) {
            View view = inflater.inflate(R.layout.page_listview, root, false);

            ListView list_view = (ListView)view.findViewById(R.id.page_listview);

            // bottom padding below the list
            list_view.setPadding(
                0, 0, 0, view.getContext().getResources().
                    getDimensionPixelSize(R.dimen.skipMedium)
            );

            // The list is passed only for layout parameters; attachToRoot is false because
            // addHeaderView attaches the header.
            View header = inflater.inflate(
                R.layout.page_subordinatev3_header, list_view, false
            );
            list_view.addHeaderView(header);

            // The child fragment manager is used, so the pager's fragments are nested inside this
            // fragment.
            section_manager.init(
                header.findViewById(R.id.section_pager),
                new PicturePagerAdapter(getChildFragmentManager(), this.page)
            );

            // One wrapper serves both buttons. The ClickTag that configureButton later sets on
            // each button decides which event that button sends.
            ClickTag.ClickTagWrapper ctw =
                new ClickTag.ClickTagWrapper(this.page);

            button1.setView(header.findViewById(R.id.page_subordinatev3_header_button1)).
                setOnClickListener(ctw);
            button2.setView(header.findViewById(R.id.page_subordinatev3_header_button2)).
                setOnClickListener(ctw);
            list_header.setView(header.findViewById(R.id.page_subordinatev3_header_list_header));
            empty_title.setView(header.findViewById(R.id.page_subordinatev3_header_empty));

            list.setProgress(view.findViewById(R.id.page_listview_loading));
            list.setList(list_view, adapter);

            return view;
        }

        @Override
        public void onDestroyView() {
            // Releases the holders' view references once the view hierarchy is gone; the next
            // onCreateView fills them again.
            super.onDestroyView();

            section_manager.destroy();

            button1.destroy();
            button2.destroy();
            list_header.destroy();
            empty_title.destroy();

            list.destroy();
        }

        static void configureButton(
                ViewHolder<EnLinearLayoutButton> button_holder,
                JSONObject button_spec) {
            button_holder.withView((button) -> {
                // optJSONObject returns null for a missing index or a non-object entry, and a null
                // spec hides the button.
                if (button_spec == null) {
                    button.setVisibility(View.GONE);
                } else {
                    button.setVisibility(View.VISIBLE);
                    // This relies on the button layout having the icon as its first child and the
                    // title as its second.
                    ImageView icon = (ImageView)button.getChildAt(0);
                    EnTextView title = (EnTextView)button.getChildAt(1);

                    // The click sends the spec's event name with a null spec, and there is no
                    // long-press event.
                    button.setTag(new ClickTag(
                        JsEnv.nonNullString(button_spec, "event"),
                        null
                    ));

                    icon.setImageResource(ButtonIcon.valueOf(
                        JsEnv.nonNullString(button_spec, "icon")
                    ).getResourceID());

                    title.setText(JsEnv.nonNullString(
                        button_spec, "title"
                    ));
                }
            });
        }
    }

    /**
     * Entries 0 and 1 map to the two buttons. A shorter array hides the buttons with no entry, and
     * extra entries are ignored.
     */
    public void setupPrimaryButtons(JSONArray button_data) {
        EventLoop.runOnUiThread(() -> {
            Fragment.configureButton(
                fragment.button1,
                button_data.optJSONObject(0)
            );
            Fragment.configureButton(
                fragment.button2,
                button_data.optJSONObject(1)
            );
        });
    }

    public void setListData(JSONObject list_data) {
        EventLoop.runOnUiThread(() -> {
            // list_data must hold an array under "data", since its length is read in both blocks
            // below.
            JSONArray paths = list_data.optJSONArray("data");
            fragment.list.setData(paths);

            fragment.list_header.withView((list_header) -> {
                // The header is shown only when there are rows, and the empty-state line below
                // covers the opposite case.
                if (paths.length() > 0) {
                    list_header.setVisibility(View.VISIBLE);
                    list_header.setText(JsEnv.nonNullString(
                        list_data, "header"
                    ));
                } else {
                    list_header.setVisibility(View.GONE);
                }
            });

            fragment.empty_title.withView((empty_title) -> {
                if (paths.length() == 0) {
                    empty_title.setVisibility(View.VISIBLE);

                    SpannableStringBuilder builder = new SpannableStringBuilder(
                        empty_title.getContext().getResources().getString(
                            R.string.prefix_click_to_
                        )
                    );

                    // Bold covers only the appended empty text: e.g. a 9-character prefix followed
                    // by "add" gives a span from 9 to 12. Inclusive-exclusive means text inserted
                    // at the start of the span would be bold too, but text added at the end would
                    // not.
                    int start = builder.length();
                    builder.append(JsEnv.nonNullString(list_data, "empty"));
                    builder.setSpan(
                        new StyleSpan(Typeface.BOLD), start, builder.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    );

                    empty_title.setText(builder);
                } else {
                    empty_title.setVisibility(View.GONE);
                }
            });
        });
    }

    public void setPager(JSONArray pager_data) {
        EventLoop.runOnUiThread(() -> {
            // The pager data is applied on the UI thread, as with the other setters.
            fragment.section_manager.setSectionData(pager_data);
        });
    }
}
