/*
 * Runs a searchable inbox screen made of a text field, an optional button, a header card and a
 * sectioned list with sticky headers. All of them are held in ViewHolders inside the fragment.
 * Calls from the JS side post to the UI thread and change either the page fields or those holders.
 * User actions in the fragment flow back as events through the page's trigger with
 * ThunkMode.INCLUSIVE. The page also reads and empties the activity's document import queue and
 * opens map, phone and email intents through the fragment's activity.
 */
package com.jalriro.page;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalriro.Jalriro;
import com.jalriro.R;
import com.jalriro.adapter.EntityAdapter;
import com.jalriro.adapter.SectionAdapter;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.ui.EnCard;
import com.jalriro.util.IntentLauncher;
import com.jalriro.util.document_import.DocumentImportInternalFile;
import com.jalriro.util.viewholder.StickyListViewHolder;
import com.jalriro.util.viewholder.ViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.WrapperView;

public class InboxPage extends BasePage
{
  private static final String TAG = "InboxPage";

  /**
   * The button appears only when text has been set and button_visible is true; because text starts
   * as null, the button stays hidden until setLabels supplies it.
   */
  String button_text = null;
  boolean button_visible = true;
  InboxFragment fragment;

  public InboxPage()
  {
    this.fragment = new InboxFragment();
    this.fragment.parent = this;

    // The callback reads both fields when it runs; setLabels and setButtonVisible change them and
    // then call update() on this holder.
    fragment.addButton.withView( button -> {
      if (button_text != null && button_visible) {
        button.setText( button_text );
        button.setVisibility( View.VISIBLE );
      } else {
        button.setVisibility( View.GONE );
      }
    });
  }

  @Override
  public BaseFragment getFragment()
  {
    return this.fragment;
  }

  public void setLabels( JSONObject data )
  {
    EventLoop.runOnUiThread( () -> {
      this.button_text = JsEnv.nonNullString( data, "button" );
      fragment.addButton.update();

      fragment.input.withView( v -> v.setHint( JsEnv.nonNullString( data, "hint" ) ) );
    });
  }

  public void setButtonVisible( boolean buttonVisible )
  {
    EventLoop.runOnUiThread( () -> {
      button_visible = buttonVisible;
      fragment.addButton.update();
    });
  }

  public void setContent( JSONObject box )
  {
    EventLoop.runOnUiThread( () -> {
      // Only "sections" and "loading" are handled, and any other type leaves the list as it was.
      switch( JsEnv.nonNullString( box, "type" ) )
      {
        case "sections":
          JSONArray sections = box.optJSONArray("sections");
          // Loading is switched off before the sections arrive, so the progress indicator does not
          // stay over the new data.
          fragment.list.showLoading( false );
          fragment.list.setData( sections );
          break;

        case "loading":
          fragment.list.showLoading( true );
          break;

      }
    });
  }

  public void setHeaderCell( JSONObject data )
  {
    EventLoop.runOnUiThread( () -> {
      fragment.header.withView( card -> {
        // The card becomes visible the first time header data arrives and remains visible
        // afterwards.
        card.setVisibility( View.VISIBLE );
        TextView date = card.findViewById( R.id.page_inbox_header_date );
        ViewHolder.setTextHelper( date, JsEnv.nonNullString( data, "date" ) );

        TextView title = card.findViewById( R.id.page_inbox_header_title );
        ViewHolder.setTextHelper( title, JsEnv.nonNullString( data, "title" ) );

        TextView subtitle = card.findViewById( R.id.page_inbox_header_subtitle );
        ViewHolder.setTextHelper( subtitle, JsEnv.nonNullString( data, "subtitle" ) );

        TextView address = card.findViewById( R.id.page_inbox_header_address );
        ViewHolder.setTextHelper( address, JsEnv.nonNullString( data, "address" ) );
      });
    });
  }

  public void launchMap( String address )
  {
    // All three launch methods use the fragment's current activity to open the intent.
    IntentLauncher.launchMap( fragment.getActivity(), address );
  }

  public void launchPhone( String number )
  {
    IntentLauncher.launchPhone( fragment.getActivity(), number );
  }

  public void launchEmail( String emailAddress )
  {
    IntentLauncher.launchEmail( fragment.getActivity(), emailAddress );
  }

  /**
   * Adds up the sizes of every queued import, for example 1000 and 500 bytes give 1500, and
   * returns 0 when no activity is available.
   */
  public long importByteSize()
  {
    Jalriro activity = EventLoop.getActivity();
    if( activity == null )
      return 0;

    long total_size = 0;
    for( DocumentImportInternalFile f : activity.document_import_queue )
      total_size += f.size;

    return total_size;
  }

  public JSONObject getLocalImportPaths()
  {
    Jalriro activity = EventLoop.getActivity();
    JSONObject paths = new JSONObject();

    // Returns an empty object when there is no activity, or when converting the queue fails, in
    // which case the error is logged.
    if( activity != null )
      try {
        paths = activity.document_import_queue.toJSON();
      } catch( JSONException e ) {
        Log.e( TAG, "...", e );
      }

    return paths;
  }

  public void importCancelled()
  {
    Jalriro activity = EventLoop.getActivity();
    if( activity == null )
      return;

    // Cancelling calls deleteAll on the queue, while importSuccess calls clear; the two outcomes
    // use different queue operations.
    activity.document_import_queue.deleteAll();
  }

  public void importSuccess()
  {
    Jalriro activity = EventLoop.getActivity();
    if( activity == null )
      return;

    activity.document_import_queue.clear();
  }

  public void reset()
  {
  }

  public static class InboxFragment extends BaseFragment
  {
    InboxPage parent = null;

    ViewHolder<EditText> input = new ViewHolder<>();
    ViewHolder<Button> addButton = new ViewHolder<>();
    ViewHolder<EnCard> header = new ViewHolder<>();
    /**
     * Each section is read using the keys "label", "header_button" and "claims", and the factory
     * gives every section its own CardEntityAdapter with 2 view types.
     */
    StickyListViewHolder< SectionAdapter<EntityAdapter>, JSONArray > list = new StickyListViewHolder<>();

    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
      View v = inflater.inflate(R.layout.page_inbox, container, false);

      list
        .setProgress( v.findViewById( R.id.page_inbox_loading ) )
        .setList( v.findViewById( R.id.page_inbox_list ), new SectionAdapter<>("label", "header_button", "claims", this.parent, new SectionAdapter.AdapterFactory<EntityAdapter>() {
          @Override
          public EntityAdapter createAdapter()
          {
            return new EntityAdapter.CardEntityAdapter();
          }

          @Override
          public int getViewTypeCount()
          {
            return 2;
          }
        } ) );

      final InboxFragment fragment = this;
      list.getList().setOnItemClickListener( (parent, _view, position, id) -> {

        View view = _view;
        // The sticky list wraps rows in WrapperView, so the wrapper is unwrapped to reach the row
        // whose tag holds the JSON item.
        if (_view instanceof WrapperView)
          view = ((WrapperView) view).getItem();

        JSONObject data = (JSONObject) view.getTag();
        // Rows with no tag are ignored, so nothing is triggered for them.
        if (data == null)
          return;

        if ( fragment.parent != null )
          fragment.parent.trigger(EventLoop.ThunkMode.INCLUSIVE, JsEnv.nonNullString(data, "event"), data);
      } );

      list.getList().setOnItemLongClickListener( (parent, _view, position, id) -> {

        View view = _view;
        if (_view instanceof WrapperView)
          view = ((WrapperView) view).getItem();

        if ( fragment.parent != null )
        {
          JSONObject data = (JSONObject) view.getTag();
          if (data == null)
            return false;

          // The item's event name gets ":longpress" added, so "open" becomes "open:longpress".
          // Returning true consumes the press only when an event was actually sent.
          fragment.parent.trigger(EventLoop.ThunkMode.INCLUSIVE, JsEnv.nonNullString(data, "event") + ":longpress", data);
          return true;
        }

        return false;
      } );

      input
        .setView( v.findViewById( R.id.page_inbox_input ) )
        .addTextChangedListener( new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
          {
          }

          @Override
          public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
          {
            // Every text change sends the full current text of the field as the "query" event, not
            // just the characters that changed.
            fragment.parent.trigger(EventLoop.ThunkMode.INCLUSIVE, "query", charSequence.toString());
          }

          @Override
          public void afterTextChanged(Editable editable)
          {
          }
        } );

      addButton.setView( v.findViewById( R.id.page_inbox_button ) )
        .setOnClickListener( (_v) -> fragment.parent.trigger( EventLoop.ThunkMode.INCLUSIVE, "button") );

      header.setView( v.findViewById( R.id.page_inbox_header ) );
      return v;
    }

    @Override
    public void onDestroyView()
    {
      // Releases all four holders so that later page calls do not reach widgets of the destroyed
      // view.
      super.onDestroyView();
      list.destroy();
      input.destroy();
      addButton.destroy();
      header.destroy();
    }
  }
}
