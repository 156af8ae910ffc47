package com.jalriro.navigator;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.ui.EnTextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A class which manages the {@link androidx.drawerlayout.widget.DrawerLayout}
 * on the main page of Jalriro.
 *
 * @see com.jalriro.navigator.NewNavigator.NewNavigatorFragment
 */
class NewNavigatorDrawer {

  private final DrawerLayout drawer;
  private final FrameLayout frame;
  private final LinearLayout header;
  private final ImageView headerLogo;
  private final EnTextView headerTitle;
  private final ImageView headerTitleIcon;
  private final ImageView headerCloseButton;
  private final NewNavigatorDrawerAdapter contentsAdapter;

  /**
   * Which side of the navigator that the drawer is on.
   */
  private DrawerSide currentSide;

  /**
   * Drawer adapter requires DrawerLayout and RecyclerView.
   */
  NewNavigatorDrawer(@NonNull DrawerLayout drawer, @NonNull RecyclerView recycler) {

    this.drawer = drawer;

    frame = drawer.findViewById(R.id.navigator_drawer_frame);
    header = frame.findViewById(R.id.navigator_drawer_header);
    headerLogo = frame.findViewById(R.id.navigator_drawer_header_logo);
    headerTitle = frame.findViewById(R.id.navigator_drawer_header_title);
    headerTitleIcon = frame.findViewById(R.id.navigator_drawer_header_icon);
    headerCloseButton = frame.findViewById(R.id.navigator_drawer_header_close);
    // The drawer starts on the left and is locked closed at the end of the constructor.
    currentSide = DrawerSide.Left;

    contentsAdapter = new NewNavigatorDrawerAdapter();
    recycler.setLayoutManager(new LinearLayoutManager(frame.getContext()));
    recycler.setAdapter(contentsAdapter);

    drawer.findViewById(R.id.navigator_drawer_header_close).setOnClickListener(v -> hide());
    drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
      @Override
      public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
      }

      @Override
      public void onDrawerOpened(@NonNull View drawerView) {
        // The soft keyboard is hidden once the drawer is fully open.
        Context context = drawerView.getContext();
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
          manager.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
        }
      }

      @Override
      public void onDrawerClosed(@NonNull View drawerView) {
      }

      @Override
      public void onDrawerStateChanged(int newState) {
      }
    });
    lockDrawer();
  }

  /**
   * Close drawer and return true if the drawer was open.
   */
  boolean onBack() {
    // Only the drawer on the current side is checked. If it is closed, back is not consumed.
    int gravity = currentSide.getGravity();
    if (drawer.isDrawerOpen(gravity)) {
      drawer.closeDrawer(gravity);
      return true;
    }
    return false;
  }

  /**
   * Move the drawer to the given side and open it.
   */
  void show(DrawerSide side) {
    this.currentSide = side;
    // The frame's gravity decides which edge the DrawerLayout slides it from, so it must be set
    // before opening.
    setFrameGravity();
    // currentSide is read when the posted task runs. If show is called again before then, the
    // newer side is opened.
    EventLoop.runOnUiThread(() -> {
      int gravity = currentSide.getGravity();
      drawer.openDrawer(gravity);
    });
  }

  void hide() {
    int gravity = currentSide.getGravity();
    drawer.closeDrawer(gravity);
    // The drawer is locked after closing so it cannot be swiped open again until setContent
    // unlocks it.
    lockDrawer();
  }

  /**
   * Set the content contained in the navigator drawer.
   */
  void setContent(JSONObject sidebar) {
    boolean hasContent = sidebar != null;

    // Set the data for the section list if there is one.
    // If the contents model is missing or contains no data, clear the contents adapter.
    boolean hasContentsView = false;
    // The drawer is unlocked only when "table" is a non-empty array. A missing or null sidebar, or
    // a null table, clears the list and locks the drawer closed.
    if (hasContent && !sidebar.isNull("table")) {
      JSONArray contentsModel = sidebar.optJSONArray("table");
      contentsAdapter.setData(contentsModel);
      hasContentsView = contentsModel.length() > 0;
    } else {
      contentsAdapter.setData(null);
    }
    // This lock mode applies to every drawer edge, while lockDrawer locks only the current side.
    drawer.setDrawerLockMode(hasContentsView ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

    // Check if the drawer has a header. If not, disable it.
    if (hasContent && !sidebar.isNull("header")) {
      // Any color key missing from "colors" falls back to black.
      NewNavigator.NavigatorColorScheme scheme = NewNavigator.NavigatorColorScheme
          .createFromJSON(sidebar.optJSONObject("colors"), drawer.getResources());

      setHeader(sidebar.optJSONObject("header"), scheme.content, scheme.background);
    } else {
      // Without a header, only the title, icon and logo are hidden. The header background and
      // close button keep their last colors.
      headerTitleIcon.setVisibility(View.GONE);
      headerTitle.setVisibility(View.GONE);
      headerLogo.setVisibility(View.GONE);
    }
  }

  /**
   * Lock the drawer closed on the current side.
   */
  private void lockDrawer() {
    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, currentSide.getGravity());
  }

  /**
   * Set the gravity of the frame so that the drawer slides from the correct side.
   */
  private void setFrameGravity() {
    DrawerLayout.LayoutParams lp = new DrawerLayout.LayoutParams(frame.getWidth(), frame.getHeight());
    lp.gravity = currentSide.getGravity();
    frame.setLayoutParams(lp);
  }

  /**
   * Set the title, icon, logo and colors of the drawer header.
   */
  private void setHeader(@NonNull JSONObject header,
                         int textColor,
                         int backgroundColor) {
    this.header.setBackgroundColor(backgroundColor);
    headerCloseButton.setColorFilter(textColor);

    if (!header.isNull("title")) {
      String title = JsEnv.nonNullString(header, "title");
      headerTitle.setVisibility(View.VISIBLE);
      headerTitle.setText(title);
      headerTitle.setTextColor(textColor);
    } else {
      headerTitle.setVisibility(View.GONE);
    }

    if (!header.isNull("icon")) {
      String icon = JsEnv.nonNullString(header, "icon");
      try {
        headerTitleIcon.setImageResource(DrawerIcon.valueOf(icon).getResourceID());
        headerTitleIcon.setVisibility(View.VISIBLE);
        headerTitleIcon.setColorFilter(textColor);
      } catch (IllegalArgumentException e) {
        headerTitleIcon.setVisibility(View.GONE);
      }
    } else {
      headerTitleIcon.setVisibility(View.GONE);
    }

    // The logo is hidden unless "logo" is true.
    boolean logo = header.optBoolean("logo", false);
    headerLogo.setVisibility(logo ? View.VISIBLE : View.GONE);
  }

  /**
   * Icons which can be shown in the drawer header.
   */
  enum DrawerIcon {
    auto_claim {
      @Override
      int getResourceID() {
        return R.drawable.ic_auto;
      }
    },
    inbox {
      @Override
      int getResourceID() {
        return R.drawable.ic_inbox;
      }
    },
    inspection {
      @Override
      int getResourceID() {
        return R.drawable.ic_inspection;
      }
    },
    logout {
      @Override
      int getResourceID() {
        return R.drawable.ic_logout;
      }
    },
    property_claim {
      @Override
      int getResourceID() {
        return R.drawable.ic_home;
      }
    },
    settings {
      @Override
      int getResourceID() {
        return R.drawable.ic_settings;
      }
    },
    support {
      @Override
      int getResourceID() {
        return R.drawable.ic_help_support;
      }
    };

    abstract int getResourceID();
  }

  /**
   * Which side of the navigator the drawer can slide in from.
   */
  enum DrawerSide {
    Left {
      @Override
      int getGravity() {
        return Gravity.START;
      }
    },
    Right {
      @Override
      int getGravity() {
        return Gravity.END;
      }
    };

    abstract int getGravity();
  }

}
