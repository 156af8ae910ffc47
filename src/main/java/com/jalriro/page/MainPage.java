/*
 * Shows a list of subordinates from a JSONArray, with an add button as the list footer, and turns
 * taps into named events on the owning page. Outside callers use setSubordinates and setLabels.
 * Each one hands its view work to EventLoop.runOnUiThread, and that work reaches the views through
 * holders that onCreateView fills. Taps go the other way through the fragment's parent link, which
 * the page constructor sets. An item tap sends the item's "event" string with the item. A long
 * press sends that string plus ":longpress". The footer button sends "subordinate-add".
 */
package com.jalriro.page;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.adapter.internal.EnBaseAdapter;
import com.jalriro.drawable.FloorFadeDrawable;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.model.picture.Picture;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.ui.EnLinearLayoutButton;
import com.jalriro.ui.EnTextView;
import com.jalriro.ui.EnThumbnail;
import com.jalriro.ui.brand.Brand;
import com.jalriro.util.viewholder.ListViewHolder;
import com.jalriro.util.viewholder.ViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainPage extends BasePage {
  /**
   * One fragment is created per page and kept for its lifetime, so getFragment always returns the
   * same instance that the setters write to.
   */
  protected MainPageFragment fragment = new MainPageFragment();

  @Override
  public BaseFragment getFragment() {
    return this.fragment;
  }

  public MainPage() {
    // Listeners in the fragment call parent.trigger, so this link must exist before the fragment's
    // views can be tapped.
    this.fragment.parent = this;
  }

  /**
   * The array is passed to the list holder as given; the adapter treats a null array as zero rows.
   */
  public void setSubordinates( final JSONArray subordinates ) {
    EventLoop.runOnUiThread( () -> {
      this.fragment.list.setData( subordinates );
    } );
  }

  /**
   * Only the "button" key is read from labels; nonNullString supplies the text that is shown.
   */
  public void setLabels( final JSONObject labels ) {
    EventLoop.runOnUiThread( () -> {
      this.fragment.addButtonLabel.withView( label -> {
        label.setText( JsEnv.nonNullString( labels, "button" ) );
      } );
    } );
  }

  /**
   * Builds the list view and wires its listeners back to the owning MainPage through parent, which
   * stays null until the page constructor sets it.
   */
  public static class MainPageFragment extends BaseFragment {
    private MainPage parent = null;
    ListViewHolder<MainPageAdapter, JSONArray> list = new ListViewHolder<>();
    ViewHolder<EnTextView> addButtonLabel = new ViewHolder<>();

    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
      final View view = inflater.inflate( R.layout.page_listview, container, false );

      final ListView listView = view.findViewById( R.id.page_listview );
      final MainPageAdapter adapter = new MainPageAdapter();

      // The footer is inflated separately so it can get its own click handler, and its label view
      // is then captured for setLabels.
      final EnLinearLayoutButton addButton = (EnLinearLayoutButton) getAddButton( inflater, listView );
      this.addButtonLabel.setView( addButton.findViewById( R.id.page_main_add_button_label ) );

      // The one skipMedium dimension is used as the same padding on all four sides of the list.
      final int margin = view.getContext().getResources().getDimensionPixelSize( R.dimen.skipMedium );

      listView.addFooterView( addButton );
      listView.setPadding( margin, margin, margin, margin );

      this.list.setList( listView, adapter );
      this.list.setProgress( view.findViewById( R.id.page_listview_loading ) );
      // The list has no header views, so the click position maps straight to an adapter index; the
      // footer lands one past the data.
      this.list.getList().setOnItemClickListener( ( parent, tappedView, i, l ) -> {
        // optJSONObject returns null for an index past the data, such as the footer at index 3
        // when there are three items, so no event is triggered.
        final JSONObject data = adapter.getItem( i );
        if ( data != null )
          this.parent.trigger( JsEnv.nonNullString( data, "event" ), data );
      } );

      // Returning true consumes the long press whether or not an event was sent, so a plain click
      // does not follow it.
      this.list.getList().setOnItemLongClickListener( ( parent, tappedView, i, l ) -> {
        final JSONObject data = adapter.getItem( i );
        if ( data != null )
          this.parent.trigger( JsEnv.nonNullString( data, "event" ) + ":longpress", data );
        return true;
      } );

      return view;
    }

    protected View getAddButton( LayoutInflater inflater, ViewGroup listView ) {
      final EnLinearLayoutButton addButton = (EnLinearLayoutButton) inflater.inflate( R.layout.page_main_add_button, listView, false );
      addButton.setOnClickListener( ( view ) -> this.parent.trigger( "subordinate-add" ) );
      return addButton;
    }
  }

  /**
   * Serves rows straight from a JSONArray, with each row read as an object holding a "name" string
   * and an optional "picture" object.
   */
  public static class MainPageAdapter extends EnBaseAdapter<JSONArray> {
    public final static String DATA_NAME = "name";
    public final static String DATA_PICTURE = "picture";

    JSONArray data;

    /**
     * Replacing the array and then calling notifyDataSetChanged makes the list re-query the count
     * and rebuild the visible rows.
     */
    public void setData( JSONArray data ) {
      this.data = data;
      notifyDataSetChanged();
    }

    public int getCount() {
      return this.data == null ? 0 : this.data.length();
    }

    public JSONObject getItem( int position ) {
      // optJSONObject gives null for an index out of range or an element that is not an object;
      // getView turns that into an empty label and a null picture.
      return this.data.optJSONObject( position );
    }

    /**
     * Row ids are just positions, so an id does not follow an item when the array is replaced.
     */
    public long getItemId( int position ) {
      return position;
    }

    @Override
    public View getView( final int position, final View convertView, final ViewGroup parent ) {
      // A recycled row is reused as it is; every field is set again below, so nothing from its
      // previous item remains.
      View view = convertView;
      if ( view == null )
        view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.page_main_home_item, parent, false );

      final EnThumbnail thumbnail = view.findViewById( R.id.page_main_home_thumbnail );
      final TextView label = view.findViewById( R.id.page_main_home_label );

      final Resources resources = parent.getContext().getResources();
      final int halfPx = resources.getDimensionPixelSize( R.dimen.singlePixel );
      // A new background drawable is built on each bind, from the singlePixel dimension, the
      // enBorderGray colour and the brand's primary colour.
      label.setBackgroundDrawable( new FloorFadeDrawable( halfPx, resources.getColor( R.color.enBorderGray ), Brand.getPrimary() ) );
      final JSONObject item = getItem( position );
      label.setText( item == null ? "" : JsEnv.nonNullString( item, DATA_NAME ) );
      // The placeholder is set before the picture, so a row whose item has no picture still has
      // the large home placeholder to show.
      thumbnail.setPlaceholder( R.drawable.placeholder_home_large );
      thumbnail.setPicture( Picture.fromJSON( item == null ? null : item.optJSONObject( DATA_PICTURE ) ) );

      return view;
    }
  }
}
