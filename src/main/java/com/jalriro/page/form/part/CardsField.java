/*
 * Shows a list of tappable cards rendered from markup, plus an optional action button, and holds
 * no value of its own. Each card view keeps its JSON object as its tag, so one shared listener can
 * pass the tapped card's object to the onCardClick thunk. The action button runs onActionClick
 * with no arguments. Both thunks go through setters that dispose the old thunk before storing the
 * new one, and dispose clears both that way.
 */
package com.jalriro.page.form.part;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.form.FormFragmentInterface;
import com.jalriro.util.EnMarkup;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardsField extends Field {
  private static final String CONFIG_ACTION_ONCLICK = "onActionClick";
  private static final String CONFIG_ACTION_LABEL = "actionLabel";
  private static final String CONFIG_CARDS = "cards";
  static final String CONFIG_CARD_ONCLICK = "onCardClick";

  private LinearLayout cardContainer;

  private Button action;
  private Thunk onActionClick;

  private Thunk onCardClick;
  private View.OnClickListener cardClickListener;

  public CardsField(FormFragmentInterface fm, ViewGroup parent, JSONObject spec_field) {
    super(fm, parent, spec_field);
  }

  @Override
  protected void postInflation() {
    super.postInflation();
    this.action = getRoot().findViewById(R.id.page_form_cards_field_action);
    this.action.setOnClickListener(view -> {
      EventLoop.runThunk(EventLoop.ThunkMode.EXCLUSIVE, this.onActionClick);
    });
    this.cardContainer = getRoot().findViewById(R.id.page_form_cards_field_cards);
    this.cardClickListener = view -> {
      EventLoop.runThunk(EventLoop.ThunkMode.EXCLUSIVE, this.onCardClick, view.getTag());
    };

    // The action button stays hidden until a config supplies an actionLabel.
    action.setVisibility(View.GONE);
  }

  @Override public void configure(JSONObject spec_field) {
    super.configure(spec_field);

    if (spec_field.has(CONFIG_ACTION_LABEL)) {
      String label = JsEnv.nonNullString(spec_field, CONFIG_ACTION_LABEL);
      // A null label hides the button again, so a later config can withdraw it.
      if(label != null) {
        this.action.setText(label);
        this.action.setVisibility(View.VISIBLE);
      } else this.action.setVisibility(View.GONE);
    }

    if (spec_field.has(CONFIG_ACTION_ONCLICK)) {
      setOnActionClick(JsEnv.nullThunk(spec_field, CONFIG_ACTION_ONCLICK));
    }

    if (spec_field.has(CONFIG_CARD_ONCLICK)) {
      setOnCardClick(JsEnv.nullThunk(spec_field, CONFIG_CARD_ONCLICK));
    }

    Context ctx = getRoot().getContext();
    if (spec_field.has(CONFIG_CARDS)) {
      JSONArray cards = spec_field.optJSONArray(CONFIG_CARDS);
      // Card views are reused: the container grows, or is trimmed from the end, to match the
      // array. For example, five views and three cards drops the last two; then every remaining
      // view is rebound to its card.
      while (cardContainer.getChildCount() < cards.length()) {
        View v = inflateCard(ctx, cardContainer);
        cardContainer.addView(v);
      }
      while (cardContainer.getChildCount() > cards.length())
        cardContainer.removeViewAt(cardContainer.getChildCount() - 1);
      for(int i=0; i<cards.length(); i++) {
        JSONObject vo = cards.optJSONObject(i);
        View v = cardContainer.getChildAt(i);
        // The tag carries the card object that cardClickListener passes to onCardClick.
        v.setTag(vo);
        v.setOnClickListener(cardClickListener);
        convertCard(ctx, v, vo);
      }
    }
  }

  public static View inflateCard(Context ctx, LinearLayout parent) {
    // attachToRoot is false, so the caller decides when to add the view, while the parent still
    // supplies layout params.
    return LayoutInflater.from(ctx).inflate(R.layout.page_form_cards_field_card, parent, false);
  }

  public static void convertCard(Context ctx, View v, JSONObject vo) {
    TextView tv = v.findViewById(R.id.page_form_cards_field_card_textview);
    // The card text is built by EnMarkup from the card's markup array.
    JSONArray markup = vo.optJSONArray("markup");
    tv.setText(EnMarkup.build(ctx, markup));
  }

  @Override
  public void focus() {
    Field next = getNextField();
    if(next != null)
      next.focus();
  }

  /**
   * Nothing is displayed from a value, so incoming values are dropped.
   */
  @Override public void setContent(@NonNull Object o) {
    // intentionally blank
  }

  @Override public void dispose() {
    super.dispose();
    // Passing null disposes each current thunk and clears it.
    setOnActionClick(null);
    setOnCardClick(null);
  }

  /**
   * Each setter disposes the thunk it replaces; the incoming thunk then belongs to this field.
   */
  private void setOnActionClick(Thunk onActionClick) {
    if(this.onActionClick != null)
      EventLoop.disposeThunk(this.onActionClick);
    this.onActionClick = onActionClick;
  }

  private void setOnCardClick(Thunk onCardClick) {
    if(this.onCardClick != null)
      EventLoop.disposeThunk(this.onCardClick);
    this.onCardClick = onCardClick;
  }

  @Override
  protected int getLayout() {
    return R.layout.page_form_cards_field;
  }
}
