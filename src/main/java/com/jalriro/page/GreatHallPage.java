/*
 * Builds a landing screen with an image and two buttons that each send a named event outward when
 * tapped. The page makes its fragment once and hands itself to it. The login and signup buttons
 * then pass their events through the page's own trigger, while an image tap goes straight to the
 * EventLoop navigator as "server-switch".
 */
package com.jalriro.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;

public class GreatHallPage extends BasePage {

  GreatHallPageFragment fragment;

  public GreatHallPage()
  {
    this.fragment = new GreatHallPageFragment();
    // This must run before any button is tapped, because the fragment's trigger calls
    // parent.trigger with no null check.
    fragment.setParent( this );
  }

  @Override
  public BaseFragment getFragment()
  {
    return this.fragment;
  }

  public static class GreatHallPageFragment extends BaseFragment
  {
    private GreatHallPage parent = null;

    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
      View view = inflater.inflate( R.layout.page_great_hall, container, false );

      ImageView image = view.findViewById( R.id.page_great_hall_image );
      image.setImageResource( R.drawable.splash_up_inventory );
      image.setOnClickListener( (v) -> {
        EventLoop.getNavigator().trigger( "server-switch" );
      });

      view.findViewById( R.id.page_great_hall_button_login )
        .setOnClickListener( ( (v) -> GreatHallPageFragment.this.trigger( "show-login" ) ) );

      view.findViewById( R.id.page_great_hall_button_signup )
        .setOnClickListener( ( (v) -> GreatHallPageFragment.this.trigger( "show-signup" ) ) );

      return view;
    }

    public void setParent( GreatHallPage parent )
    {
      this.parent = parent;
    }

    public void trigger( String event )
    {
      parent.trigger( event );
    }
  }

}
