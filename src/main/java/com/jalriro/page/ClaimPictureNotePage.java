/*
 * Edits a picture note. A section pager shows the pictures, above a title field, a text field with
 * links enabled and a bottom bar holding a negative button, a spacer and a positive button.
 * Setters post to the UI thread. Edits in either field send "dirty" through one shared OnDirty.
 * The positive button sends "save" with both texts, and the negative button sends "negative".
 * serialize passes the current texts to a thunk and then disposes of it. The constructor links the
 * fragment to the page, which the listeners and onCreateView rely on.
 */
package com.jalriro.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.adapter.PicturePagerAdapter;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.page.internal.Trigger;
import com.jalriro.ui.EnButton2;
import com.jalriro.ui.EnEditText;
import com.jalriro.ui.EnSectionPager;
import com.jalriro.util.viewholder.EditTextHolder;
import com.jalriro.util.viewholder.ViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClaimPictureNotePage extends BasePage {
  private final ClaimPictureNotePageFragment fragment = new ClaimPictureNotePageFragment();

  public ClaimPictureNotePage() {
    this.fragment.page = this;
  }

  @NonNull
  @Override
  public BaseFragment getFragment() {
    return fragment;
  }

  static public class ClaimPictureNotePageFragment extends BaseFragment {
    /**
     * Child indices inside the bottom button LinearLayout: the layout must keep the negative
     * button, the spacer and the positive button in this order.
     */
    static final int NEGATIVE_BUTTON = 0;
    static final int SPACER = 1;
    static final int POSITIVE_BUTTON = 2;

    /**
     * Forwards every pager event to the page's trigger unchanged.
     */
    EnSectionPager pager = new EnSectionPager(new Trigger() {
      @Override
      public void trigger(Object... data) {
        ClaimPictureNotePageFragment.this.page.trigger(data);
      }
    });
    ViewHolder<LinearLayout> bottom_buttons = new ViewHolder<>();

    /**
     * One listener serves both the title and text holders, so an edit in either sends the same
     * "dirty" event.
     */
    EditTextHolder.OnDirty ondirty = new EditTextHolder.OnDirty() {
      @Override
      public void onDirty() {
        ClaimPictureNotePageFragment.this.page.trigger("dirty");
      }
    };
    EditTextHolder title = new EditTextHolder(ondirty);

    EditTextHolder text = new EditTextHolder(ondirty);
    ClaimPictureNotePage page;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
      final View view = inflater.inflate(R.layout.page_claim_picturenote, container, false);
      pager.init(view.findViewById(R.id.section_pager),
          new PicturePagerAdapter(getChildFragmentManager(), page));
      this.title.setView((EditText)view.findViewById(R.id.page_claim_picturenote_title));
      EnEditText editor = view.findViewById(R.id.page_claim_picturenote_text);

      editor.setLinksEnabled(true);
      this.text.setView(editor);
      this.bottom_buttons
          .setView((LinearLayout)view.findViewById(R.id.page_claim_picturenote_bottom_buttons));
      // getView is used directly because setView was called just above.
      this.bottom_buttons.getView().getChildAt(POSITIVE_BUTTON).setOnClickListener(view1 -> {
        ClaimPictureNotePageFragment.this.triggerSave();
      });
      this.bottom_buttons.getView().getChildAt(NEGATIVE_BUTTON).setOnClickListener(view1 -> {
        ClaimPictureNotePageFragment.this.page.trigger("negative");
      });
      return view;
    }

    @Override
    public void onDestroyView() {
      // Releases the pager and all view holders when the view is torn down.
      super.onDestroyView();
      this.pager.destroy();
      this.title.destroy();
      this.text.destroy();
      this.bottom_buttons.destroy();
    }

    /**
     * Does nothing if either holder returns no view. Otherwise it sends "save" followed by the
     * title and then the text.
     */
    private void triggerSave() {
      final TextView titleView = this.title.getView();
      final TextView textView = this.text.getView();
      if (titleView == null || textView == null) {
        return;
      }
      this.page.trigger("save", titleView.getText().toString(),
          textView.getText().toString());
    }
  }

  /**
   * Wraps the single object in a one-element array because setSectionData takes an array of
   * sections.
   */
  public void setPictures(final JSONObject data) {
    EventLoop.runOnUiThread(() -> {
      JSONArray sectionData = new JSONArray();
      sectionData.put(data);
      fragment.pager.setSectionData(sectionData);
    });
  }

  public void setTitle(final String title) {
    EventLoop.runOnUiThread(() -> fragment.title.setText(title));
  }

  public void setDescription(final String description) {
    EventLoop.runOnUiThread(() -> fragment.text.setText(description));
  }

  /**
   * Posted to the UI thread because the save reads the text views.
   */
  public void triggerSave() {
    EventLoop.runOnUiThread(() -> this.fragment.triggerSave());
  }

  /**
   * The labels are read on the calling thread before posting. A null negative label hides the
   * negative button and the spacer, leaving only the positive button. The positive text is always
   * set.
   */
  public void setLabels(final JSONObject data) {
    final String positive = JsEnv.nullString(data, "positive");
    final String negative = JsEnv.nullString(data, "negative");
    EventLoop.runOnUiThread(() -> this.fragment.bottom_buttons.withView(buttons -> {
      EnButton2 positiveButton = (EnButton2)buttons.getChildAt(ClaimPictureNotePageFragment.POSITIVE_BUTTON);
      EnButton2 negativeButton = (EnButton2)buttons.getChildAt(ClaimPictureNotePageFragment.NEGATIVE_BUTTON);
      View spacer = buttons.getChildAt(ClaimPictureNotePageFragment.SPACER);
      positiveButton.setText(positive);
      if (negative != null) {
        negativeButton.setText(negative);
        negativeButton.setVisibility(View.VISIBLE);
        spacer.setVisibility(View.VISIBLE);
      } else {
        negativeButton.setVisibility(View.GONE);
        spacer.setVisibility(View.GONE);
      }
    }));
  }

  /**
   * Runs the thunk with the title and text only when both views exist. disposeThunk is called in
   * every case, so the thunk is released once, and it is never run when the views are missing.
   */
  public void serialize(final Thunk thunk) {
    EventLoop.runOnUiThread(() -> {
      final TextView title = fragment.title.getView();
      final TextView text = fragment.text.getView();
      if (title != null && text != null) {
        EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, thunk, title.getText().toString(),
            text.getText().toString());
      }
      EventLoop.disposeThunk(thunk);
    });
  }
}
