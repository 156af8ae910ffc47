/*
 * Shows the progress of a recovery run: the current file, counts of remaining and successful
 * items, a per-type counter text and a log. The page's render posts to the UI thread, where the
 * fragment copies those values from the JSON into views it looked up in onCreateView.
 */
package com.jalriro.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;

import org.json.JSONObject;

public class JSRecoveryModePage extends BasePage {
  JSRecoveryModePageFragment fragment;

  public JSRecoveryModePage() {
    this.fragment = new JSRecoveryModePageFragment();
    this.fragment.parent = this;
  }

  @Override
  public BaseFragment getFragment()
  {
    return this.fragment;
  }

  /* ****************************************************
   * JS API
   */

  public void render( JSONObject data )
  {
    // Posted to the UI thread because the fragment changes its views directly.
    EventLoop.runOnUiThread( () -> fragment.render( data ) );
  }

  public static class JSRecoveryModePageFragment extends BaseFragment {
    public JSRecoveryModePage parent = null;

    private ProgressBar progress = null;
    private TextView current_file = null;
    private TextView remaining = null;
    private TextView successes = null;
    private TextView file_type_counter = null;
    private TextView errorLog = null;

    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
      View v = inflater.inflate(R.layout.page_js_recovery, container, false);

      progress = v.findViewById( R.id.page_recovery_progress );
      current_file = v.findViewById( R.id.page_recovery_current_file );
      remaining = v.findViewById( R.id.page_recovery_remaining );
      successes = v.findViewById( R.id.page_recovery_successes );
      file_type_counter = v.findViewById( R.id.page_recovery_messages );
      errorLog = v.findViewById( R.id.page_recovery_error );

      // Until the first render, the bar shows 0 of 100 and both counts read 0.
      progress.setMax( 100 );
      progress.setProgress( 0 );
      remaining.setText( getString( R.string.page_recovery_remaining, 0 ) );
      successes.setText( getString( R.string.page_recovery_successes, 0 ) );

      return v;
    }

    public void render( JSONObject data )
    {
      // Skipped while the fragment is not attached, because getString would then throw
      // IllegalStateException.
      if( getActivity() == null )
        return;

      String fname = JsEnv.nonNullString(data, "file_name");
      // Missing numbers default to 0.
      int remaining_ = data.optInt( "remaining", 0 );
      int successes_ = data.optInt( "successes", 0 );
      int total = data.optInt( "total", 0 );

      String file_type_counter_ = JsEnv.nonNullString(data, "file_type_counter");

      String error = JsEnv.nonNullString(data, "log");

      current_file.setText( fname );
      remaining.setText( getString( R.string.page_recovery_remaining, remaining_ ) );
      successes.setText( getString( R.string.page_recovery_successes, successes_ ) );

      // The bar's maximum comes from total and its position from successes, so 30 successes out of
      // 120 fill a quarter of it; a total of 0 sets the maximum to 0.
      progress.setMax( total );
      progress.setProgress( successes_ );

      file_type_counter.setText( file_type_counter_ );
      this.errorLog.setText( error );
    }
  }
}
