/*
 * Drives a searchable, sectioned list with sticky headers, pull-to-refresh, a footer spinner for
 * loading more rows, a header card, a sub-header and an optional add button. Public setters post
 * their work through EventLoop.runOnUiThread and then reach the views through ViewHolder and
 * HandleHolder fields, which the fragment fills in onCreateView and destroys in onDestroyView.
 * User input flows back the other way as parent.trigger events: "query" on each text change,
 * "refresh", "near-bottom" when the list comes to rest near its end, "button", and each item's own
 * "event" name, with ":longpress" appended for long presses. A separate group of methods reads or
 * empties the document import queue on the current activity, and each of them does nothing useful
 * when EventLoop.getActivity returns null.
 */
package com.jalriro.page;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalriro.Jalriro;
import com.jalriro.R;
import com.jalriro.adapter.EntityAdapter;
import com.jalriro.adapter.PaginatedInboxSectionAdapter;
import com.jalriro.adapter.SectionAdapter;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.ui.EnCard;
import com.jalriro.ui.EnTextView;
import com.jalriro.util.IntentLauncher;
import com.jalriro.util.document_import.DocumentImportInternalFile;
import com.jalriro.util.viewholder.HandleHolder;
import com.jalriro.util.viewholder.StickyListViewHolder;
import com.jalriro.util.viewholder.ViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

public class PaginatedInboxPage extends BasePage {
  /**
   * The count of positions from the end of the list at which loading more starts, used by both the
   * near-bottom scroll check and the auto-scroll in setContent.
   */
  private static final int NEAR_BOTTOM_TRIGGER = 3;
  private static final String TAG = "PaginatedInboxPage";

  PaginatedInboxFragment fragment = new PaginatedInboxFragment();

  /**
   * A null value hides the add button; a non-null value is shown as its text.
   */
  String buttonText = null;

  public PaginatedInboxPage() {
    this.fragment.parent = this;

    // This callback reads buttonText when it runs, which is why setButtonLabel stores the text
    // before calling update.
    this.fragment.addButton.withView( addButton -> {
      if ( this.buttonText != null ) {
        addButton.setText( this.buttonText );
        addButton.setVisibility( View.VISIBLE );
      } else {
        addButton.setVisibility( View.GONE );
      }
    } );
  }

  public BaseFragment getFragment() {
    return this.fragment;
  }

  public void setSearchText( final String text ) {
    EventLoop.runOnUiThread( () -> {
      // The watcher is removed while the text is set, because otherwise setting the text in code
      // would fire onTextChanged and send a "query" event back to the caller.
      this.fragment.setSearchTextViewHolder.withView( input -> {
        input.removeTextChangedListener( this.fragment.searchTextWatcher );

        input.setText( text );

        input.addTextChangedListener( this.fragment.searchTextWatcher );
      } );
    } );
  }

  public void setSearchPlaceholder( final String text ) {
    EventLoop.runOnUiThread( () -> {
      this.fragment.setSearchPlaceholderViewHolder.withView( input -> {
        input.setHint( text );
      } );
    } );
  }

  public void setButtonLabel( final String text ) {
    EventLoop.runOnUiThread( () -> {
      this.buttonText = text;
      this.fragment.addButton.update();
    } );
  }

  public void setRefreshing( final boolean refreshing ) {
    EventLoop.runOnUiThread( () -> {
      this.fragment.setRefreshingHandleHolder.withHandle( views -> {
        // A true request shows the pull-to-refresh spinner only while no footer spinner is
        // attached, so the two indicators don't run at once; a false request always stops it.
        if ( !refreshing )
          views.swipeRefreshLayout.setRefreshing( false );
        else if ( views.listView.getFooterViewsCount() == 0 )
          views.swipeRefreshLayout.setRefreshing( true );
      } );
    } );
  }

  public void setContent( final JSONObject data ) {
    EventLoop.runOnUiThread( () -> {
      this.fragment.setContentHandleHolder.withHandle( views -> {
        // If "loading" is false or missing, the footer spinner is removed. If it is true, the
        // spinner is added only when no footer is attached and no pull-to-refresh is running, so
        // it is never added twice.
        if ( !data.optBoolean( "loading" ) )
          views.listView.removeFooterView( views.progressBar );
        else if ( views.listView.getFooterViewsCount() == 0 && !views.swipeRefreshLayout.isRefreshing() ) {
          views.listView.addFooterView( views.progressBar );
          // This is the same near-end test as the scroll listener. For example, with the last
          // visible position at 18, no headers and one footer, the result is 17, and the list
          // count is 20: since 17 >= 20 - 3, the list scrolls to position 19 so the new spinner
          // comes into view.
          if ( ( views.listView.getLastVisiblePosition() - views.listView.getHeaderViewsCount() - views.listView.getFooterViewsCount() ) >= ( views.listView.getCount() - NEAR_BOTTOM_TRIGGER ) )
            views.listView.smoothScrollToPosition( views.listView.getCount() - 1 );
        }
      } );
      // A missing or non-array "sections" value becomes an empty array, so the list is always
      // given an array and is cleared rather than left stale.
      final JSONArray sections = data.optJSONArray( "sections" ) == null ? new JSONArray() : data.optJSONArray( "sections" );
      this.fragment.list.setData( sections );
    } );
  }

  public void setHeader( final JSONObject header ) {
    EventLoop.runOnUiThread( () -> {
      this.fragment.subHeaderLabel.withView( view -> {
        view.setText( JsEnv.nonNullString( header, "label" ) );
      } );

      this.fragment.subHeaderButton.withView( view -> {
        // isNull is true both for a missing "header_button" key and for a JSON null value. In
        // either case the button is hidden and its listener dropped, so a tap can't send an old
        // event.
        if ( !header.isNull( "header_button" ) ) {

          final JSONObject headerButton = header.optJSONObject( "header_button" );

          view.setVisibility( View.VISIBLE );
          view.setText( JsEnv.nonNullString( headerButton, "label" ) );
          // The listener keeps this headerButton object, so taps send the event from the most
          // recent setHeader call.
          view.setOnClickListener( tappedView -> this.fragment.parent.trigger( JsEnv.nonNullString( headerButton, "event" ) ) );
        } else {
          view.setVisibility( View.GONE );
          view.setOnClickListener( null );
        }
      } );
    } );
  }

  public void setHeaderCell( final JSONObject headerCellData ) {
    EventLoop.runOnUiThread( () -> {
      this.fragment.header.withView( headerView -> {
        // The header card is made visible on every call, and each field is written through
        // setTextHelper from a nonNullString value.
        headerView.setVisibility( View.VISIBLE );

        ViewHolder.setTextHelper( (TextView) headerView.findViewById( R.id.page_paginated_inbox_header_date ), JsEnv.nonNullString( headerCellData, "date" ) );
        ViewHolder.setTextHelper( (TextView) headerView.findViewById( R.id.page_paginated_inbox_header_title ), JsEnv.nonNullString( headerCellData, "title" ) );
        ViewHolder.setTextHelper( (TextView) headerView.findViewById( R.id.page_paginated_inbox_header_subtitle ), JsEnv.nonNullString( headerCellData, "subtitle" ) );
        ViewHolder.setTextHelper( (TextView) headerView.findViewById( R.id.page_paginated_inbox_header_address ), JsEnv.nonNullString( headerCellData, "address" ) );
      } );
    } );
  }

  public void launchMap( final String location ) {
    IntentLauncher.launchMap( this.fragment.getActivity(), location );
  }

  public void launchPhone( final String phoneNumber ) {
    IntentLauncher.launchPhone( this.fragment.getActivity(), phoneNumber );
  }

  public void launchEmail( final String emailAddress ) {
    IntentLauncher.launchEmail( this.fragment.getActivity(), emailAddress );
  }

  /**
   * Adds up the size field of every queued import; this is 0 when there is no activity or the
   * queue is empty.
   */
  public long importByteSize() {
    final Jalriro activity = EventLoop.getActivity();
    if ( activity == null )
      return 0;
    long total = 0;

    for ( final DocumentImportInternalFile internalFile : activity.document_import_queue ) {
      total += internalFile.size;
    }

    return total;
  }

  public JSONObject getLocalImportPaths() {
    final Jalriro activity = EventLoop.getActivity();
    // An empty JSONObject is returned when there is no activity or when toJSON throws, so callers
    // never get null.
    JSONObject returnThis = new JSONObject();

    if ( activity != null ) {
      try {
        returnThis = activity.document_import_queue.toJSON();
      } catch (JSONException e) {
        Log.e( TAG, "...", e );
      }
    }

    return returnThis;
  }

  /**
   * The cancel path calls deleteAll on the queue, while importSuccess calls only clear.
   */
  public void importCancelled() {
    final Jalriro activity = EventLoop.getActivity();
    if ( activity == null ) return;

    activity.document_import_queue.deleteAll();
  }

  public void importSuccess() {
    final Jalriro activity = EventLoop.getActivity();
    if ( activity == null ) return;

    activity.document_import_queue.clear();
  }

  /**
   * Groups the views that setRefreshing needs, so they are all set together through a single
   * handle in onCreateView.
   */
  static class SetRefreshingViews {
    final SwipeRefreshLayout swipeRefreshLayout;
    final StickyListHeadersListView listView;

    public SetRefreshingViews( final SwipeRefreshLayout swipeRefreshLayout, final StickyListHeadersListView listView ) {
      this.swipeRefreshLayout = swipeRefreshLayout;
      this.listView = listView;
    }
  }

  /**
   * Groups the views that setContent needs, so the footer spinner, the list and the refresh state
   * are all handled through one handle.
   */
  static class SetContentViews {
    final SwipeRefreshLayout swipeRefreshLayout;
    final StickyListHeadersListView listView;
    final ProgressBar progressBar;

    public SetContentViews( final SwipeRefreshLayout swipeRefreshLayout, final StickyListHeadersListView listView, final ProgressBar progressBar ) {
      this.swipeRefreshLayout = swipeRefreshLayout;
      this.listView = listView;
      this.progressBar = progressBar;
    }
  }

  public static class PaginatedInboxFragment extends BaseFragment {
    PaginatedInboxPage parent = null;

    /**
     * Each change sends the full current text as a "query" event in INCLUSIVE mode; the before and
     * after hooks are left empty.
     */
    TextWatcher searchTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged( final CharSequence charSequence, final int i, final int i1, final int i2 ) {

      }

      @Override
      public void onTextChanged( final CharSequence charSequence, final int i, final int i1, final int i2 ) {
        parent.trigger( EventLoop.ThunkMode.INCLUSIVE, "query", charSequence.toString() );
      }

      @Override
      public void afterTextChanged( final Editable editable ) {

      }
    };

    ViewHolder<EditText> setSearchTextViewHolder = new ViewHolder<>();
    ViewHolder<EditText> setSearchPlaceholderViewHolder = new ViewHolder<>();
    ViewHolder<Button> addButton = new ViewHolder<>();
    ViewHolder<EnCard> header = new ViewHolder<>();
    ViewHolder<EnTextView> subHeaderLabel = new ViewHolder<>();
    ViewHolder<EnTextView> subHeaderButton = new ViewHolder<>();
    StickyListViewHolder<SectionAdapter<EntityAdapter>, JSONArray> list = new StickyListViewHolder<>();
    HandleHolder<SetContentViews> setContentHandleHolder = new HandleHolder<>();
    HandleHolder<SetRefreshingViews> setRefreshingHandleHolder = new HandleHolder<>();

    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
      final View view = inflater.inflate( R.layout.page_paginated_inbox, container, false );
      final SwipeRefreshLayout swipeRefreshLayout = view.findViewById( R.id.page_paginated_inbox_swipe_refresh );
      swipeRefreshLayout.setColorSchemeColors( getResources().getColor( R.color.enOrange ) );
      swipeRefreshLayout.setOnRefreshListener( () -> {
        this.parent.trigger( EventLoop.ThunkMode.INCLUSIVE, "refresh" );
      } );

      // The footer spinner is built in code rather than taken from the layout, so setContent can
      // attach it to the list and remove it again.
      final ProgressBar progressBar = new ProgressBar( getContext(), null, android.R.attr.progressBarStyle );
      progressBar.setIndeterminate( true );
      progressBar.setVisibility( View.VISIBLE );
      progressBar.getIndeterminateDrawable().setColorFilter( getResources().getColor( R.color.enOrange ), PorterDuff.Mode.SRC_IN );

      final StickyListHeadersListView listView = view.findViewById( R.id.page_paginated_inbox_list );
      this.setContentHandleHolder.setHandle( new SetContentViews( swipeRefreshLayout, listView, progressBar ) );
      this.setRefreshingHandleHolder.setHandle( new SetRefreshingViews( swipeRefreshLayout, listView ) );

      // The section adapter is given the keys "header", "label" and "items", and a factory that
      // creates a CardEntityAdapter for each section and declares 2 view types.
      this.list.setList( listView, new PaginatedInboxSectionAdapter<>( "header", "label", "items", this.parent, new SectionAdapter.AdapterFactory<EntityAdapter>() {
        @Override
        public EntityAdapter createAdapter() {
          return new EntityAdapter.CardEntityAdapter();
        }

        @Override
        public int getViewTypeCount() {
          return 2;
        }
      } ) );
      listView.setOnItemClickListener( ( parent, tappedView, i, l ) -> {
        // The sticky-header list can pass a WrapperView, so the inner item view is unwrapped
        // before its tag is read as the JSONObject holding the action data.
        final View thisView = tappedView instanceof WrapperView ? ( (WrapperView) tappedView ).getItem() : tappedView;
        final JSONObject actionData = (JSONObject) thisView.getTag();
        if ( actionData != null && this.parent != null )
          this.parent.trigger( EventLoop.ThunkMode.INCLUSIVE, JsEnv.nonNullString( actionData, "event" ), actionData );
      } );

      // Returns false when there is no parent or the row has no action data, leaving the long
      // press unconsumed; otherwise it sends the event with ":longpress" appended.
      listView.setOnItemLongClickListener( ( parent, tappedView, i, l ) -> {
        if ( tappedView instanceof WrapperView ) tappedView = ( (WrapperView) tappedView ).getItem();
        if ( this.parent != null ) {
          JSONObject actionData = (JSONObject) tappedView.getTag();
          if ( actionData != null ) {
            this.parent.trigger( EventLoop.ThunkMode.INCLUSIVE, JsEnv.nonNullString( actionData, "event" ) + ":longpress", actionData );
          } else {
            return false;
          }
          return true;
        }
        return false;
      } );

      listView.setOnScrollListener( new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged( final AbsListView absListView, final int scrollState ) {
          // The check runs only when scrolling stops. For example, with a count of 30, the last
          // visible position at 28, no headers and one footer, 27 >= 30 - 3, so "near-bottom" is
          // sent.
          final int lastVisiblePosition = listView.getLastVisiblePosition() - listView.getHeaderViewsCount() - listView.getFooterViewsCount();
          if ( scrollState == SCROLL_STATE_IDLE && lastVisiblePosition >= listView.getCount() - NEAR_BOTTOM_TRIGGER )
            parent.trigger( "near-bottom" );
        }

        @Override
        public void onScroll( final AbsListView absListView, final int i, final int i1, final int i2 ) {

        }
      } );

      final EditText searchText = view.findViewById( R.id.page_paginated_inbox_input );
      this.setSearchTextViewHolder.setView( searchText );
      // One EditText serves both the search-text holder and the placeholder holder, so
      // setSearchText and setSearchPlaceholder act on the same field.
      this.setSearchPlaceholderViewHolder.setView( searchText );

      // setView returns the view it is given, which lets the click handler that sends "button" be
      // attached in the same statement.
      this.addButton.setView( view.findViewById( R.id.page_paginated_inbox_button ) ).setOnClickListener( tappedView -> this.parent.trigger( EventLoop.ThunkMode.INCLUSIVE, "button" ) );

      this.header.setView( view.findViewById( R.id.page_paginated_inbox_header ) );

      this.subHeaderLabel.setView( view.findViewById( R.id.page_paginated_inbox_sub_header_label ) );
      this.subHeaderButton.setView( view.findViewById( R.id.page_paginated_inbox_sub_header_button ) );

      return view;
    }

    @Override
    public void onResume() {
      super.onResume();

      // The watcher is removed and then added again, so it is registered only once however many
      // times onResume runs; otherwise each text change would send several "query" events.
      this.setSearchTextViewHolder.getView().removeTextChangedListener( this.searchTextWatcher );
      this.setSearchTextViewHolder.getView().addTextChangedListener( this.searchTextWatcher );
    }

    @Override
    public void onDestroyView() {
      // Every holder filled in onCreateView is destroyed here, matching that method one for one.
      super.onDestroyView();

      this.list.destroy();
      this.setSearchTextViewHolder.destroy();
      this.setSearchPlaceholderViewHolder.destroy();
      this.addButton.destroy();
      this.header.destroy();
      this.subHeaderLabel.destroy();
      this.subHeaderButton.destroy();
      this.setContentHandleHolder.destroy();
      this.setRefreshingHandleHolder.destroy();
    }
  }
}
