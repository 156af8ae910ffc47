/*
 * Builds a claim screen: a list view whose header holds a title, a subtitle, a row of action
 * buttons and a row of contact buttons, with data rows shown below through a GridAdapter. The
 * fragment inflates the layout and binds each header view to a ViewHolder. The page's setters post
 * their work to the UI thread with EventLoop.runOnUiThread and reach views through withView.
 * Header and contact buttons report clicks by calling trigger with their "event" string. The
 * constructor links the fragment back to the page, and onCreateView needs that link to build the
 * adapter's click wrapper.
 */
package com.jalriro.page;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.jalriro.R;
import com.jalriro.adapter.GridAdapter;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.page.internal.ClickTag;
import com.jalriro.ui.EnLinearLayoutButton;
import com.jalriro.ui.EnTextView;
import com.jalriro.util.IntentLauncher;
import com.jalriro.util.viewholder.ListViewHolder;
import com.jalriro.util.viewholder.ViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClaimPage extends BasePage {
  /**
   * Created together with the page; getFragment always returns this same instance.
   */
  ClaimFragment fragment = new ClaimFragment();

  public static class ClaimFragment extends BaseFragment {
    ListViewHolder<GridAdapter, JSONArray> list = new ListViewHolder<>();
    ViewHolder<EnTextView> title = new ViewHolder<>();
    ViewHolder<EnTextView> subtitle = new ViewHolder<>();
    /**
     * Bound to the same subtitle view as subtitle. setContactButtons uses this holder to change
     * alignment, while setSummary uses subtitle to set the text.
     */
    ViewHolder<EnTextView> subtitleGravity = new ViewHolder<>();
    ViewHolder<LinearLayout> button_container = new ViewHolder<>();
    ViewHolder<LinearLayout> titles = new ViewHolder<>();
    ViewHolder<LinearLayout> contactButtonContainer = new ViewHolder<>();
    /**
     * Set by the ClaimPage constructor. It must be set before onCreateView, which wraps it in the
     * adapter's ClickTagWrapper.
     */
    ClaimPage page;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.page_listview, container, false);
      ListView listView = (ListView)view.findViewById(R.id.page_listview);
      listView.setPadding(0,0,0, view.getContext().getResources().getDimensionPixelSize(R.dimen.skipMedium));
      // Inflated with listView as parent but not attached (false), so addHeaderView can attach it
      // and it scrolls with the list rows.
      View header = inflater.inflate(R.layout.page_claim_header, listView, false);
      listView.addHeaderView(header);
      this.titles.setView(header.findViewById(R.id.page_claim_header_titles));
      this.title.setView((EnTextView)header.findViewById(R.id.page_claim_header_title));
      this.subtitle.setView((EnTextView)header.findViewById(R.id.page_claim_header_subtitle));
      this.subtitleGravity.setView((EnTextView)header.findViewById(R.id.page_claim_header_subtitle));
      this.button_container.setView((LinearLayout)header.findViewById(R.id.page_claim_header_button_container));
      this.contactButtonContainer.setView((LinearLayout)header.findViewById(R.id.page_claim_header_contact_buttons));
      // The loading indicator is registered before setList so the holder has both views before
      // data arrives.
      this.list.setProgress(view.findViewById(R.id.page_listview_loading));
      this.list
          .setList(listView, new GridAdapter(view.getResources().getDimensionPixelSize(R.dimen.skipMedium), new ClickTag.ClickTagWrapper(page), 2));
      return view;
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
      // Releases the list holder once the fragment is destroyed.
      this.list.destroy();
    }
  }

  /**
   * Gives the fragment its back reference before any view is created.
   */
  public ClaimPage() {
    this.fragment.page = this;
  }

  @NonNull
  @Override
  public BaseFragment getFragment() {
    return this.fragment;
  }

  /**
   * Maps the "icon" string of each header button to a drawable. setButtons looks constants up by
   * name with valueOf, so the names must match the strings exactly, including case.
   */
  public enum ButtonIcon {
    edit {
      @Override
      int getResourceID() {
        return R.drawable.claim_header_button_edit;
      }
    },
    documents {
      @Override
      int getResourceID() {
        return R.drawable.claim_header_button_documents;
      }
    },
    share {
      @Override
      int getResourceID() {
        return R.drawable.claim_header_button_share;
      }
    },
    reorder {
      @Override
      int getResourceID() {
        return R.drawable.reorder;
      }
    },
    document_circle {
      @Override
      int getResourceID() {
        return R.drawable.simple_subordinate_document_circle;
      }
    };

    abstract int getResourceID();
  }

  /**
   * Rebuilds the action button row from data, one button per entry, reading "icon", "title",
   * "event" and an optional "badge". Old buttons are removed first, so repeated calls replace the
   * row instead of appending to it. Each button gets width 0 and weight 1, so three entries each
   * take a third of the row. An "icon" value with no matching ButtonIcon makes valueOf throw
   * IllegalArgumentException.
   */
  public void setButtons(final JSONArray data) {
    EventLoop.runOnUiThread(() -> this.fragment.button_container.withView(button_container -> {
      Context context = button_container.getContext();
      final int textColor = ContextCompat.getColor(context, R.color.enGray4);
      final LayoutInflater inflater = LayoutInflater.from(context);
      button_container.removeAllViews();
      for (int i = 0; i < data.length(); i++) {
        final JSONObject button = data.optJSONObject(i);
        final EnLinearLayoutButton layout = (EnLinearLayoutButton)inflater.inflate(R.layout.page_claim_header_button, button_container, false);
        final ImageView icon = (ImageView)layout.findViewById(R.id.page_claim_header_button_icon);
        // The cast requires the icon's parent in page_claim_header_button to be a FrameLayout; its
        // gravity is changed below.
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)icon.getLayoutParams();
        final EnTextView documentCountBadge = (EnTextView)layout.findViewById(R.id.claim_header_document_count_badge);
        // With a badge the icon moves to the bottom left to make room for it
        if (JsEnv.nonNullString(button, "badge").length() > 0) {
          documentCountBadge.setText(JsEnv.nonNullString(button, "badge"));
          documentCountBadge.setVisibility(View.VISIBLE);
          layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        } else {
          documentCountBadge.setVisibility(View.GONE);
          layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        }
        final EnTextView label = (EnTextView)layout.findViewById(R.id.page_claim_header_button_label);
        // Throws IllegalArgumentException for an icon name that ButtonIcon lacks, which aborts the
        // rest of the loop.
        icon.setImageResource(ButtonIcon.valueOf(JsEnv.nonNullString(button, "icon")).getResourceID());
        ViewHolder.setTextHelper(label, JsEnv.nonNullString(button, "title"));
        // The event name is read from the captured button object when the click happens.
        layout.setOnClickListener(view -> this.trigger(JsEnv.nonNullString(button, "event")));
        // Zero width with weight 1.0 shares the container width equally among all buttons.
        button_container.addView(layout,
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
      }
    }));
  }

  /**
   * Copies summary's "title" and "subtitle" into the header, inside a withView on the titles
   * container.
   */
  public void setSummary(final JSONObject summary) {
    EventLoop.runOnUiThread(() -> this.fragment.titles.withView(titles -> {
      fragment.title.withView(tv -> ViewHolder.setTextHelper(tv, JsEnv.nonNullString(summary, "title")));
      fragment.subtitle.withView(tv -> ViewHolder.setTextHelper(tv, JsEnv.nonNullString(summary, "subtitle")));
    }));
  }
  
  /**
   * Same name-based lookup as ButtonIcon, used for contact buttons, so "icon" must be exactly map,
   * phone or email.
   */
  public enum ContactButtonIcon {
    map {
      @Override
      int getResourceID() {
        return R.drawable.intent_map;
      }
    },
    phone {
      @Override
      int getResourceID() {
        return R.drawable.intent_phone;
      }
    },
    email {
      @Override
      int getResourceID() {
        return R.drawable.intent_mail;
      }
    };

    abstract int getResourceID();
  }

  /**
   * An empty array centres the titles and subtitle and hides the contact container. Any entry
   * aligns them left and adds one white-tinted button per entry. For example, two entries give
   * left-aligned titles and two buttons.
   */
  public void setContactButtons(final JSONArray data) {
    EventLoop.runOnUiThread(() -> {
      this.fragment.titles.withView(titles -> {
        if (data.length() == 0) {
          titles.setGravity(Gravity.CENTER);
        } else {
          titles.setGravity(Gravity.LEFT);
        }
      });
      this.fragment.subtitleGravity.withView(subtitle -> {
        if (data.length() == 0) {
          subtitle.setGravity(Gravity.CENTER);
        } else {
          subtitle.setGravity(Gravity.LEFT);
        }
      });
      this.fragment.contactButtonContainer.withView(container -> {
        // Clearing happens before the empty check, so an empty call also removes buttons left by
        // an earlier call.
        container.removeAllViews();
        if (data.length() == 0) {
          container.setVisibility(View.GONE);
          return;
        } else {
          container.setVisibility(View.VISIBLE);
        }
        final LayoutInflater inflater = LayoutInflater.from(container.getContext());
        for (int i = 0; i < data.length(); i++) {
          final JSONObject button = data.optJSONObject(i);
          final EnLinearLayoutButton layout = (EnLinearLayoutButton)inflater
              .inflate(R.layout.claim_header_contact_button, container, false);

          final ImageView icon = (ImageView)layout
              .findViewById(R.id.page_claim_header_contact_button_icon);
          // The icon is tinted white whatever colours its drawable has.
          icon.setColorFilter(ContextCompat.getColor(container.getContext(), R.color.enWhite));
          icon.setImageResource(ContactButtonIcon.valueOf(JsEnv.nonNullString(button, "icon")).getResourceID());
          layout.setOnClickListener(view -> this.trigger(JsEnv.nonNullString(button, "event")));
          container.addView(layout);
        }
      });
    });
  }

  /**
   * Hands the rows to the list holder on the UI thread.
   */
  public void setListData(final JSONArray data) {
    EventLoop.runOnUiThread(() -> this.fragment.list.setData(data));
  }

  /**
   * Unlike the setters, the launch methods are not posted to the UI thread. They use the
   * fragment's current activity.
   */
  public void launchMap(final String query) {
    IntentLauncher.launchMap(this.fragment.getActivity(), query);
  }

  public void launchPhone(final String number) {
    IntentLauncher.launchPhone(this.fragment.getActivity(), number);
  }

  public void launchEmail(final String email) {
    IntentLauncher.launchEmail(this.fragment.getActivity(), email);
  }
}
