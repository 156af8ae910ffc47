/*
 * Field whose own layout hosts an embedded CallbackOptionField and, below it, an optional card
 * view. Config is forwarded to the option field, while the "card" key fills and shows the card or
 * hides it. The "onCardClick" key sets a thunk that is run with the card's tag on click. The
 * displayed value is left to the embedded option field.
 */
package com.jalriro.page.form.part;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.form.FormFragmentInterface;

import org.json.JSONObject;

public class HermesOptionField extends Field {

    private static final String CONFIG_CARD = "card";

    private CallbackOptionField optionField;
    private View card;
    private Thunk cardCallback;

    public HermesOptionField(FormFragmentInterface parent, ViewGroup container, JSONObject config) {
        super(parent, container, config);

        // Relies on the layout from getLayout having a LinearLayout root so that children can be
        // appended.
        final LinearLayout root = (LinearLayout) getRoot();
        final Context context = root.getContext();

        // Create the option field itself.
        optionField = new CallbackOptionField(parent, root, config);
        root.addView(optionField.getRoot());

        // Create the "card" which will be populated dynamically.
        card = CardsField.inflateCard(context, root);
        if (card != null) {
            card.setVisibility(View.GONE);
            root.addView(card);
        }
    }

    /**
     * Also releases the card callback, which the parent class does not hold.
     */
    @Override
    public void dispose() {
        super.dispose();
        if (cardCallback != null) {
            EventLoop.disposeThunk(cardCallback);
        }
    }

    /**
     * Also runs from the superclass constructor before optionField and card are assigned, which is
     * why both are checked for null.
     */
    @Override
    public void configure(JSONObject config) {
        final Context context = ((LinearLayout) getRoot()).getContext();

        if (optionField != null) {
            optionField.configure(config);
        }

        if (card != null) {
            if (config.has(CONFIG_CARD)) {
                final JSONObject cardConfig = config.optJSONObject(CONFIG_CARD);
                if (cardConfig != null) {
                    CardsField.convertCard(context, card, cardConfig);
                    card.setVisibility(View.VISIBLE);
                } else {
                    card.setVisibility(View.GONE);
                }
            }

            if (config.has("onCardClick")) {
                if (cardCallback != null) {
                    EventLoop.disposeThunk(cardCallback);
                }
                cardCallback = JsEnv.nullThunk(config, "onCardClick");
                card.setOnClickListener(v ->
                        EventLoop.runThunk(EventLoop.ThunkMode.EXCLUSIVE, cardCallback, v.getTag())
                );
            } else {
                // A config without onCardClick removes the click listener.
                card.setOnClickListener(null);
            }
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.page_hermes_option_field;
    }

    @Override
    public void setContent(Object content) {
        // Do nothing. The value is shown by the embedded option field.
    }

}
