/*
 * Builds and controls a left-side navigation drawer whose entries come from a JSON spec. setSpec
 * stores the spec's "items" array as the sections, locks or unlocks the drawer depending on
 * whether that array exists, reports the lock state to the callback, then rebuilds the list. The
 * static render walks each section, adding a header view when "header" has a value and one item
 * view per entry of its "items" array. Each item view carries its "event" string as its tag, and
 * the shared click listener hands that tag to the callback. Opening the drawer hides the soft
 * keyboard.
 */
package com.jalriro.navigator;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.ui.brand.Brand;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Navigation drawer listing the application's sections.
 * It opens from the left side and can only be opened while a spec is set.
 */
public class NavigatorDrawer {

    /**
     * Maps "icon" names from the spec to drawable resources; a name that is not a key here leaves
     * the item's default image.
     */
    public static final HashMap<String, Integer> iconDrawableMap;
    static {
        iconDrawableMap = new HashMap<>();
        iconDrawableMap.put("boxes", R.drawable.drawer_box);
        iconDrawableMap.put("picturepager_action_share", R.drawable.drawer_share);
        iconDrawableMap.put("logout", R.drawable.drawer_logout);
        iconDrawableMap.put("about", R.drawable.drawer_about);
        iconDrawableMap.put("refresh", R.drawable.drawer_refresh);
        iconDrawableMap.put("all_claims", R.drawable.drawer_archived);
        iconDrawableMap.put("my_claims", R.drawable.drawer_active);
        iconDrawableMap.put("import", R.drawable.drawer_import);
        iconDrawableMap.put("room", R.drawable.drawer_room);
        iconDrawableMap.put("vault", R.drawable.drawer_vault);
        iconDrawableMap.put("documents", R.drawable.drawer_documents);
        iconDrawableMap.put("search", R.drawable.drawer_search);
        iconDrawableMap.put("account_settings", R.drawable.drawer_settings);
        iconDrawableMap.put("auto", R.drawable.drawer_auto);
        iconDrawableMap.put("drying", R.drawable.drawer_drying);
        iconDrawableMap.put("home", R.drawable.drawer_home);
    }

    final DrawerLayout drawer;
    final LinearLayout contents;
    final DrawerCallback callback;
    /**
     * Null when there is no spec or the spec has no "items" array; null is what isUnlocked reads
     * as locked.
     */
    JSONArray sections;
    View highlight_view;

    /**
     * Receives drawer item clicks and drawer lock state changes.
     */
    interface DrawerCallback {
        /**
         * Receives the tag of the clicked item view, which createItemView set from the item's
         * "event" value.
         */
        void onDrawerItemClick(String event);
        /**
         * True when setSpec left the drawer locked closed because there are no sections.
         */
        void onDrawerLockStateChange(boolean is_locked);
    }

    NavigatorDrawer(DrawerLayout drawer,
                    LinearLayout contents,
                    DrawerCallback callback) {
        this.drawer = drawer;
        this.contents = contents;
        this.callback = callback;

        // Close the keyboard when opening a drawer
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // Only the opened event is handled, so the keyboard is hidden once the drawer has
                // fully opened; sliding and closing do nothing.
                InputMethodManager imm =
                        (InputMethodManager)
                                drawerView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
            }

            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
            }
        });
    }

    /**
     * Applies a new drawer spec; a null spec locks the drawer closed.
     * @param spec drawer spec holding the "items" sections, or null
     */
    public void setSpec(JSONObject spec) {
        // optJSONArray gives null when "items" is missing or not an array, so such a spec locks
        // the drawer just as a null spec does.
        sections = spec == null ? null : spec.optJSONArray("items");
        drawer.setDrawerLockMode(isUnlocked() ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Called on every setSpec, even when the lock state has not changed.
        callback.onDrawerLockStateChange(!isUnlocked());
        // With null sections render only clears the list, so a locked drawer holds no views.
        render();
    }

    public boolean isUnlocked() {
        return sections != null;
    }

    /**
     * Returns true when the back press was used to close an open drawer; false when it was already
     * closed, leaving the press to the caller.
     */
    public boolean onBack() {
        if (drawer.isDrawerOpen(Gravity.LEFT)) {
            drawer.closeDrawer(Gravity.LEFT);
            return true;
        }
        return false;
    }

    /**
     * Use this to open and close the drawer while it is unlocked.
     */
    public void toggle() {
        // A locked drawer ignores toggle; show and hide themselves do not check the lock.
        if(isUnlocked())
        {
            if(drawer.isDrawerOpen(Gravity.LEFT)) {
                hide();
            }
            else {
                show();
            }
        }
    }

    public void show() {
        drawer.openDrawer(Gravity.LEFT);
    }

    public void hide() {
        drawer.closeDrawer(Gravity.LEFT);
    }

    // ************************************************************
    // UI LOGIC
    // ************************************************************
    void render() {
        // Uses the drawer's own contents and fragment_trigger as the listener for every item.
        render(contents, sections, fragment_trigger);
    }
    /**
     * The String cast relies on createItemView having set each item view's tag to a String.
     */
    View.OnClickListener fragment_trigger = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            callback.onDrawerItemClick((String)view.getTag());
        }
    };

    static View createHeaderView(LayoutInflater inflater,
                                ViewGroup root,
                                String  header) {
        // attachToRoot is false, so root only supplies layout params and render adds the view
        // itself.
        View result = inflater.inflate(R.layout.navigator_drawer_header, root, false);
        ((TextView)result.findViewById(R.id.navigator_drawer_header_title)).setText(header);
        return result;
    }

    static View createItemView(Context context,
                                LayoutInflater inflater,
                                ViewGroup root,
                                JSONObject item,
                                View.OnClickListener listener) {
        View container = inflater.inflate(R.layout.navigator_drawer_item, root, false);
        // fragment_trigger reads this tag back on click.
        container.setTag(JsEnv.nonNullString(item, "event"));
        container.setOnClickListener(listener);

        TextView title = (TextView)container.findViewById(R.id.navigator_drawer_item_title);
        ImageView icon = (ImageView)container.findViewById(R.id.navigator_drawer_item_icon);
        View active = container.findViewById(R.id.navigator_drawer_item_active);

        title.setText(JsEnv.nonNullString(item, "title"));
        String string = JsEnv.nonNullString(item, "icon");
        Integer drawable = iconDrawableMap.get(string);
        // The icon is set only when "icon" is present and not null; otherwise the layout's default
        // image stays. A name that is not a key of iconDrawableMap also keeps the default image.
        if (!item.isNull("icon") && drawable != null)
        {
            icon.setImageDrawable(ContextCompat.getDrawable(context, drawable));
        }


        // A missing "active" value counts as not selected.
        boolean selected = item.optBoolean("active", false);

        // Selected items tint the marker, icon and title with the brand primary color; unselected
        // items only hide the marker, which is enough because render inflates fresh views each
        // time.
        if (selected) {
            /* highlight active item */
            active.setBackgroundColor(Brand.getPrimary());
            active.setVisibility(View.VISIBLE);
            icon.setColorFilter(Brand.getPrimary());
            title.setTextColor(Brand.getPrimary());
        } else {
            active.setVisibility(View.GONE);
        }

        return container;
    }

    public static void render(LinearLayout contents,
                JSONArray sections,
                View.OnClickListener listener) {
        // clear
        contents.removeAllViews();

        // Null sections leave the list empty after clearing.
        if (sections == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(contents.getContext());
        // Example: sections [{"header":"A","items":[x,y]},{"items":[z]}] add views in the order
        // header A, x, y, z.
        for (int section_it =0;  section_it < sections.length(); section_it ++) {
            JSONObject section = sections.optJSONObject(section_it);
            // isNull is true for a missing key or a JSON null, so a header view is added only when
            // "header" has a value.
            if (!section.isNull("header")) {
                contents.addView(
                        createHeaderView(inflater,
                                contents,
                                JsEnv.nonNullString(section, "header")));
            }

            JSONArray items = section.optJSONArray("items");
            // A section without "items" makes items null, which ends the loop at once, so only its
            // header is added.
            for (int item_it =0;  items != null && item_it < items.length(); item_it ++) {
                contents.addView(
                        createItemView(contents.getContext(),
                                inflater,
                                contents,
                                items.optJSONObject(item_it),
                                listener));
            }
        }
    }
}
