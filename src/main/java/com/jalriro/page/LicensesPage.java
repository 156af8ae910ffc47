/*
 * Shows the bundled license text on a page. When the fragment's view is created, it starts a
 * LicensesLoadTask that reads the asset on a background thread. The task then resolves a Deferred,
 * and the Deferred's done callback fills the text view. The page links itself to the fragment in
 * its constructor so that fragment actions can be forwarded through trigger.
 */
package com.jalriro.page;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.jalriro.R;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.util.Deferred;
import com.jalriro.util.IO;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class LicensesPage extends BasePage
{
    LicensesPageFragment fragment = new LicensesPageFragment();

    public LicensesPage()
    {
        fragment.setParent(this);
    }

    public BaseFragment getFragment()
    {
        return fragment;
    }

    /**
     * Reads the whole license asset into a string off the main thread. The activity is used only
     * to get its AssetManager.
     */
    private static class LicensesLoadTask extends AsyncTask<Void, Void, String>
    {
        @NonNull
        final AssetManager assetManager;

        @NonNull
        final Deferred<String> deferred;

        LicensesLoadTask(@NonNull Activity activity, @NonNull Deferred<String> deferred)
        {
            assetManager = activity.getAssets();
            this.deferred = deferred;
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            try
            {
                InputStream inputStream = assetManager.open("licenses-android.txt");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                IO.copy(inputStream, bytes);

                // ByteArrayOutputStream.toString decodes the bytes with the platform default
                // charset.
                return bytes.toString();
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }

            // Any failure is logged and replaced by this message, so the Deferred is always
            // resolved with some text.
            return "Error: licenses.txt not found.";
        }

        @Override
        protected void onPostExecute(@NonNull String licenses)
        {
            // onPostExecute runs on the main thread, so resolving here lets the done callback
            // update the TextView directly.
            deferred.resolve(licenses);
        }
    }

    public static class LicensesPageFragment extends BaseFragment
    {
        private LicensesPage parent = null;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View          view = inflater.inflate(R.layout.page_licenses, container, false);
            final TextView text = (TextView) view.findViewById(R.id.page_licenses_text);

            Deferred<String> deferred = new Deferred<>();

            deferred.done((String licenses) -> text.setText(licenses));

            FragmentActivity activity = getActivity();

            new LicensesLoadTask(activity, deferred).execute();

            return view;
        }

        public void setParent(LicensesPage parent)
        {
            this.parent = parent;
        }

        /**
         * Forwards actions to the page. parent is set only by the LicensesPage constructor.
         */
        public void trigger(String action)
        {
            parent.trigger(action);
        }
    }
}
