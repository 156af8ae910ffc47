/*
 * Shows a search form: a query field plus four checkboxes for manufacturer name, product type,
 * model number and UPC. setData posts a spec to the UI thread. The fragment stores the spec and
 * fills the form from it if the views exist, or in onCreateView otherwise. A JSON null for a field
 * disables its checkbox. Any editor action on the query field builds a JSON object with the same
 * keys and triggers "search" with it; disabled boxes are written back as JSON null.
 */
package com.jalriro.page;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.Jalriro;
import com.jalriro.R;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.page.internal.ClickTag;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchPage extends BasePage
{
    SearchPageFragment fragment;

    public SearchPage()
    {
        fragment = new SearchPageFragment();
        // The parent is set before any view is created so the callbacks can trigger events on this
        // page.
        fragment.setParent(this);
    }

    @Override
    public BaseFragment getFragment()
    {
        return fragment;
    }

    public static class SearchPageFragment extends BaseFragment implements TextView.OnEditorActionListener, View.OnClickListener {

        private final static String TAG = "SearchPageFragment";

        private final static String QUERY = "query";
        private final static String MANUFACTURER_NAME = "manufacturer_name";
        private final static String PRODUCT_TYPE = "product_type";
        private final static String MODEL_NUMBER = "model_number";
        private final static String UPC = "upc";
        private SearchPage parent;

        private EditText query = null;
        private CheckBox manufacturer_name = null;
        private CheckBox product_type = null;
        private CheckBox model_number = null;
        private CheckBox upc = null;

        /**
         * Last spec passed to setData; kept so the form can be refilled when the view is
         * recreated.
         */
        private JSONObject spec = null;

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View v = inflater.inflate(R.layout.page_search, container, false);

            query = (EditText) v.findViewById(R.id.page_search_query);
            query.setOnEditorActionListener(this);

            manufacturer_name = (CheckBox) v.findViewById(R.id.page_search_manufacturer_name);
            product_type = (CheckBox) v.findViewById(R.id.page_search_product_type);
            model_number = (CheckBox) v.findViewById(R.id.page_search_model_number);
            upc = (CheckBox) v.findViewById(R.id.page_search_upc);

            update();

            return v;
        }

        @Override
        public void onClick(View v) {
            // The view's tag must be a ClickTag; a view without a tag is ignored.
            ClickTag click = (ClickTag) v.getTag();
            if(click == null) return;

            parent.trigger(click.event, click.spec);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            query = null;
            manufacturer_name = null;
            product_type = null;
            model_number = null;
            upc = null;
        }

        /**
         * Mirrors updateCheckBox: a disabled box round-trips as JSON null, and an enabled one as
         * its checked state.
         */
        private Object getCheckBoxValue(CheckBox box)
        {
            return box.isEnabled() ? box.isChecked() : JSONObject.NULL;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            try {
                JSONObject out = new JSONObject();

                out.put(QUERY, query.getText().toString());
                out.put(MANUFACTURER_NAME, getCheckBoxValue(manufacturer_name));
                out.put(PRODUCT_TYPE, getCheckBoxValue(product_type));
                out.put(MODEL_NUMBER, getCheckBoxValue(model_number));
                out.put(UPC, getCheckBoxValue(upc));

                parent.trigger("search", out);
            } catch (JSONException je) {
                Log.e(TAG, "could not serialize search", je);
                return false;
            }

            return true;
        }

        @Override
        public void onAppear(Jalriro jalriro) {

        }

        @Override
        public void onResume() {
            super.onResume();

            // The query field takes focus and the soft keyboard is forced open each time the page
            // resumes.
            query.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(query, InputMethodManager.SHOW_FORCED);
        }

        public void setData(JSONObject spec)
        {
            // The spec is kept even when no view exists, so update can apply it later from
            // onCreateView.
            this.spec = spec;

            update();
        }

        public void setParent(SearchPage parent)
        {
            this.parent = parent;
        }

        private void update()
        {
            // Both the spec and the views are needed; whichever arrives second triggers the fill.
            if(spec == null || query == null) return;

            query.setText(JsEnv.nonNullString(spec,QUERY));

            updateCheckBox(manufacturer_name, MANUFACTURER_NAME);
            updateCheckBox(product_type, PRODUCT_TYPE);
            updateCheckBox(model_number, MODEL_NUMBER);
            updateCheckBox(upc, UPC);
        }

        private void updateCheckBox(CheckBox box, String key)
        {
            if(spec == null || box == null) return;

            // isNull is true both for a missing key and for an explicit JSON null, and either one
            // disables the box and unchecks it.
            if(spec.isNull(key)) {
                box.setEnabled(false);
                box.setChecked(false);
            } else {
                box.setEnabled(true);
                box.setChecked(spec.optBoolean(key));
            }
        }
    }

    /**
     * Posted to the UI thread because the fragment writes into its views.
     */
    public void setData(final JSONObject data)
    {
        EventLoop.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.setData(data);
            }
        });
    }
}
