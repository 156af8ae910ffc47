/*
 * Bridges navigation requests coming from JavaScript to the Android UI held by a single
 * NewNavigatorFragment. setChild runs on the UI thread inside postSplash and uses the section JSON
 * to push a section, pop one or swap the page in the active section. It then fixes the
 * orientation, updates the section, refreshes the drawer, hides the keyboard and runs the caller's
 * thunk. Back presses go to the drawer first, then the active section, and are otherwise sent to
 * JavaScript as "back". Static helpers build toolbar buttons from JSON, using icon and color
 * enums, and store each button's callback thunk in its view tag so removal can dispose it.
 */
package com.jalriro.navigator;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.jalriro.Jalriro;
import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.BasePage;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Navigator class which acts as a wrapper for {@link NewNavigatorFragment}.
 *
 * @see NewNavigatorFragment
 */
public class NewNavigator extends BaseNavigator {

  /**
   * Last sync state pushed by updateSyncNotification, written on the UI thread and null until the
   * first call.
   */
  private SyncIndicator.SyncInfo syncInfo;

  public NewNavigator(Jalriro activity) {
    super(activity, new NewNavigatorFragment());
    // The fragment's onCreateView reads parent.activity and hands parent to the section swapper,
    // so parent must be set before the fragment's view is created.
    getFragment().parent = this;
  }

  /**
   * Set the current page displayed in the navigator.
   */
  public void setChild(BasePage page,
                       JSONObject section,
                       JSONObject navigatorSettings,
                       JSONObject pageNavigatorSettings,
                       JSONObject sidebar,
                       Thunk after,
                       String stackID) {
    // Crash keys are capped at 1024 characters, so a 1500-character stack id keeps only its first
    // 1024.
    Crashlytics.setString("navigator_stack", stackID.substring(0, stackID.length() <= 1024 ? stackID.length() : 1024));
    Crashlytics.setString("ui_page", page.getClass().getName());
    // Every step below touches views, so the whole update is queued on the UI thread and wrapped
    // in postSplash.
    activity.runOnUiThread(() -> activity.postSplash(() -> {
      // A missing "type" defaults to "none", so the request counts as a page change inside the
      // current section rather than a section change.
      boolean isSection = JsEnv.nonNullString(section, "type", "none").equals("section");
      String transition = JsEnv.nonNullString(section, "direction", "none");
      NewNavigatorFragment fragment = getFragment();
      // The direction string, including the "none" default, goes to valueOf, which throws
      // IllegalArgumentException for any name that is not a NewNavigatorTransition constant.
      NewNavigatorTransition sectionTransition = NewNavigatorTransition.valueOf(transition);

      // Only "right" and "down" pop a section, and any other direction pushes one. For example,
      // type "section" with direction "left" calls addSection.
      boolean shouldRemove = transition.equals("right") || transition.equals("down");
      if (isSection) {
        if (shouldRemove) {
          fragment.sectionSwapper.removeSection(sectionTransition, page);
        } else {
          fragment.sectionSwapper.addSection(sectionTransition, page);
        }
      } else {
        NavigatorSection activeSection = fragment.sectionSwapper.getActiveSection();
        activeSection.updatePageFragment(page, sectionTransition);
      }

      // The active section is read again because addSection or removeSection may have replaced it.
      NavigatorSection activeSection = fragment.sectionSwapper.getActiveSection();
      // setPageOrientation looks up the active section's page itself, so it has to run after the
      // section change above.
      setPageOrientation(page);
      activeSection.update(page, navigatorSettings, pageNavigatorSettings);

      // Set the drawer content after the navigator has changed.
      fragment.drawer.setContent(sidebar);
      fragment.hideKeyboard();

      // Run UI thunk after we set the child.
      EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, after);
      EventLoop.disposeThunk(after);
    }));
  }

  /**
   * Get the most recent sync information from JavaScript.
   */
  SyncIndicator.SyncInfo getSyncInfo() {
    return syncInfo;
  }

  @Override
  public void back() {
    NewNavigatorFragment fragment = getFragment();
    // A back press that closes an open drawer ends here, and the drawer is null until the fragment
    // view exists.
    if (fragment.drawer != null && fragment.drawer.onBack()) return;
    NavigatorSection section = fragment.sectionSwapper.getActiveSection();
    if (section != null && section.back()) return;
    // Reached only when neither the drawer nor the active section consumed the press.
    trigger("back");
  }

  @Override
  public void onConfigurationChanged(Configuration config) {
    // The configuration change is forwarded only to the active section, and is dropped if there is
    // none.
    activity.runOnUiThread(() -> {
      NavigatorSection section = getFragment().sectionSwapper.getActiveSection();
      if (section != null) section.onConfigurationChanged(config);
    });
  }

  public void showDrawer(String side) {
    // Any string other than "right" selects the left side.
    NewNavigatorDrawer.DrawerSide drawerSide = side.equals("right") ?
        NewNavigatorDrawer.DrawerSide.Right : NewNavigatorDrawer.DrawerSide.Left;
    activity.runOnUiThread(() -> getFragment().drawer.show(drawerSide));
  }

  public void hideDrawer() {
    activity.runOnUiThread(() -> {
      NewNavigatorFragment fragment = getFragment();
      fragment.drawer.hide();
    });
  }

  /**
   * Set the current sync information, which will cause the UI to be updated.
   */
  public void updateSyncNotification(@NonNull JSONObject info) {
    activity.runOnUiThread(() -> {
      // "state" must match a SyncState constant name exactly, or valueOf throws.
      String state = JsEnv.nonNullString(info, "state");
      int count = info.optInt("count", 0);
      int quality = info.optInt("quality", 0);

      SyncIndicator.SyncState syncState = SyncIndicator.SyncState.valueOf(state);
      // quality is used as an ordinal index. A missing value gives 0, the first constant, 2 gives
      // the third, and an index past the end throws ArrayIndexOutOfBoundsException.
      SyncIndicator.SyncQuality syncQuality = SyncIndicator.SyncQuality.values()[quality];
      syncInfo = new SyncIndicator.SyncInfo(syncState, syncQuality, count);
      // A new SyncInfo is built on each call and handed to the section swapper so the visible
      // indicators redraw.
      getFragment().sectionSwapper.updateSyncIndicators(syncInfo);
    });
  }

  /**
   * Get the UI fragment for this navigator, displayed by the main activity.
   */
  NewNavigatorFragment getFragment() {
    // The cast holds because the constructor passes a NewNavigatorFragment to the base class.
    return (NewNavigatorFragment) fragment;
  }

  /**
   * Set the screen orientation if the given page fragment differs from the current one.
   */
  private void setPageOrientation(@NonNull BasePage newPage) {
    NavigatorSection oldSection = getFragment().sectionSwapper.getActiveSection();
    BasePage oldPage = oldSection.getPage();

    int newOrientation = newPage.getFragment().getOrientation();
    // With no previous page the old value is -1, so a new orientation such as 1 differs and is
    // applied.
    int oldOrientation = oldPage != null ? oldPage.getFragment().getOrientation() : -1;
    if (newOrientation != oldOrientation) {
      activity.setRequestedOrientation(newOrientation);
    }
  }

  /**
   * Add navigator buttons from JSON to the given layout.
   */
  static void addNavigatorButtons(@NonNull LinearLayout view,
                                  @NonNull JSONArray buttons,
                                  NavigatorColorScheme colorScheme,
                                  boolean pushBackwards,
                                  boolean evenlySpace) {
    // Entries whose "icon" is null or missing are skipped. With pushBackwards each button goes in
    // at index 0, so [a, b, c] ends up as c, b, a ahead of any existing children.
    for (int i = 0; i < buttons.length(); ++i) {
      JSONObject data = buttons.optJSONObject(i);
      if (!data.isNull("icon")) {
        ImageView button = createNavButton(view, data, colorScheme, evenlySpace);
        if (pushBackwards) view.addView(button, 0);
        else view.addView(button);
      }
    }
  }

  /**
   * Create a navigator button for the given linear layout, without adding it.
   */
  private static ImageView createNavButton(
      @NonNull LinearLayout view,
      @NonNull JSONObject data,
      NavigatorColorScheme scheme,
      boolean evenlySpace) {
    Context ctx = view.getContext();
    // Inflating against the parent without attaching gives the button LinearLayout.LayoutParams,
    // which the cast in the evenlySpace branch relies on.
    ImageView button = (ImageView) LayoutInflater
        .from(ctx)
        .inflate(R.layout.navigator_button, view, false);
    boolean active = data.optBoolean("active", false);
    if (!data.isNull("icon")) {
      String icon = JsEnv.nonNullString(data, "icon");
      NavigatorImageView buttonIcon = NavigatorImageView.valueOf(icon);
      button.setImageResource(buttonIcon.getResourceID());
    }
    int activeColor = active ? scheme.active : scheme.content;
    // A per-button "colors" object overrides the scheme, read under the key "active" or "content"
    // by the active flag. A missing key there falls back to black through getJSONColor.
    int color = data.isNull("colors") ? activeColor
        : NavigatorColorScheme.getJSONColor(data.optJSONObject("colors"), active ? "active" : "content", ctx.getResources());
    button.setColorFilter(color);

    if (!data.isNull("callback")) {
      Thunk thunk = JsEnv.nullThunk(data, "callback");
      // The thunk is kept in the tag so removeNavigatorButtons can dispose it. Clicking only runs
      // it, so repeated clicks reuse the same thunk.
      button.setTag(new NavigatorButtonTag(thunk));
      button.setOnClickListener(view1 -> {
        EventLoop.runThunk(EventLoop.ThunkMode.EXCLUSIVE, thunk);
      });
    }

    if (evenlySpace) {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
      // Weight 1 on every button splits the row's spare width equally between them.
      params.weight = 1.0f;
      button.setLayoutParams(params);
    }

    return button;
  }

  /**
   * Remove all children from the navigator and dispose their thunks.
   */
  static void removeNavigatorButtons(@NonNull LinearLayout parent) {
    // Index 0 is removed until the layout is empty, and each thunk is disposed before its view
    // goes. Children without a NavigatorButtonTag are removed with nothing disposed.
    while (parent.getChildCount() > 0) {
      View child = parent.getChildAt(0);
      NavigatorButtonTag.disposeThunk(child);
      parent.removeViewAt(0);
    }
  }

  /**
   * The color scheme used for navigator icons.
   */
  static class NavigatorColorScheme {

    /**
     * Resolved color values from Resources.getColor, not resource ids.
     */
    final int content;
    final int background;
    final int active;
    final int disabled;

    NavigatorColorScheme(int content, int background, int active, int disabled) {
      this.content = content;
      this.background = background;
      this.active = active;
      this.disabled = disabled;
    }

    @NonNull
    static NavigatorColorScheme createFromJSON(@NonNull JSONObject data, Resources res) {
      return new NavigatorColorScheme(
          getJSONColor(data, "content", res),
          getJSONColor(data, "background", res),
          getJSONColor(data, "active", res),
          getJSONColor(data, "disabled", res));
    }

    static int getJSONColor(JSONObject data, String key, Resources res) {
      // A missing key yields "black", and a name that is not a ColorID constant makes valueOf
      // throw IllegalArgumentException.
      String color = data.optString(key, "black");
      return ColorID.valueOf(color).getColor(res);
    }

    /**
     * Constant names are the literal color strings used in the JSON, each mapped to one color
     * resource.
     */
    private enum ColorID {
      white {
        @Override
        int getColor(Resources res) {
          return res.getColor(R.color.enWhite);
        }
      },

      black {
        @Override
        int getColor(Resources res) {
          return res.getColor(R.color.enBlack);
        }
      },

      orange {
        @Override
        int getColor(Resources res) {
          return res.getColor(R.color.enOrange);
        }
      },

      gray2 {
        @Override
        int getColor(Resources res) {
          return res.getColor(R.color.enGray2);
        }
      },

      transp_white {
        @Override
        int getColor(Resources res) {
          return res.getColor(R.color.enTransparentWhite);
        }
      },

      transp_black {
        @Override
        int getColor(Resources res) {
          return res.getColor(R.color.enNavTransparentBlack);
        }
      },

      section_claim_contents {
        @Override
        int getColor(Resources res) {
          return res.getColor(R.color.enSectionClaimContents);
        }
      },

      section_claim_home {
        @Override
        int getColor(Resources res) {
          return res.getColor(R.color.enSectionClaimHome);
        }
      },

      section_claim_mitigation {
        @Override
        int getColor(Resources res) {
          return res.getColor(R.color.enSectionClaimMitigation);
        }
      };

      abstract int getColor(Resources res);

    }
  }

  /**
   * Icons that navigator buttons can use.
   */
  enum NavigatorImageView {
    /**
     * Constant names are the "icon" strings of button JSON. createNavButton does not catch
     * valueOf, so an unknown name throws.
     */
    add {
      @Override
      int getResourceID() {
        return R.drawable.ic_add;
      }
    },
    auto_claim {
      @Override
      int getResourceID() {
        return R.drawable.ic_auto;
      }
    },
    back {
      @Override
      int getResourceID() {
        return R.drawable.ic_back;
      }
    },
    close {
      @Override
      int getResourceID() {
        return R.drawable.ic_close_cancel;
      }
    },
    contents {
      @Override
      int getResourceID() {
        return R.drawable.ic_content;
      }
    },
    edit {
      @Override
      int getResourceID() {
        return R.drawable.ic_edit;
      }
    },
    hamburger {
      @Override
      int getResourceID() {
        return R.drawable.ic_hamburger;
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
    mitigation {
      @Override
      int getResourceID() {
        return R.drawable.ic_mitigation;
      }
    },
    property_claim {
      @Override
      int getResourceID() {
        return R.drawable.ic_home;
      }
    },
    rebuild {
      @Override
      int getResourceID() {
        return R.drawable.ic_rebuild;
      }
    },
    search {
      @Override
      int getResourceID() {
        return R.drawable.ic_search_magnifying_glass;
      }
    },
    status {
      @Override
      int getResourceID() {
        return R.drawable.ic_status;
      }
    };

    abstract int getResourceID();
  }

  /**
   * Pairs a button view with its callback thunk so the thunk can be disposed when the view is
   * removed.
   */
  static class NavigatorButtonTag {

    final Thunk thunk;

    NavigatorButtonTag(Thunk thunk) {
      this.thunk = thunk;
    }

    void disposeThunk() {
      if (thunk != null) EventLoop.disposeThunk(thunk);
    }

    /**
     * Views whose tag is not a NavigatorButtonTag are left untouched.
     */
    static void disposeThunk(@NonNull View view) {
      if (view.getTag() instanceof NavigatorButtonTag) {
        ((NavigatorButtonTag) view.getTag()).disposeThunk();
      }
    }

  }

  /**
   * The UI fragment for the main navigator activity.
   */
  public static class NewNavigatorFragment extends Fragment {

    /**
     * Set by the NewNavigator constructor, and needed non-null by onCreateView and onResume.
     */
    NewNavigator parent;
    private DrawerLayout rootView;
    private NavigatorSectionSwapper sectionSwapper;
    private NewNavigatorDrawer drawer;
    private KeyboardListener keyboardListener;

    public NewNavigatorFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      rootView = (DrawerLayout) inflater.inflate(R.layout.new_navigator, container, false);
      setHasOptionsMenu(true);
      // sectionSwapper and drawer exist only after this runs, so navigator calls that use them
      // need the view to have been created.
      sectionSwapper = new NavigatorSectionSwapper(parent, rootView.findViewById(R.id.navigator_section_container));
      drawer = new NewNavigatorDrawer(rootView.findViewById(R.id.navigator_drawer), rootView.findViewById(R.id.navigator_drawer_contents));
      // Keyboard show and hide events set the keyboard state on whichever section is active at
      // that moment.
      keyboardListener = new KeyboardListener(parent.activity, container, new KeyboardListener.OnKeyboardStateChanged() {
        @Override
        public void onKeyboardHide() {
          NavigatorSection section = sectionSwapper.getActiveSection();
          if (section != null) {
            section.setKeyboardVisible(false);
          }
        }

        @Override
        public void onKeyboardShow() {
          NavigatorSection section = sectionSwapper.getActiveSection();
          if (section != null) {
            section.setKeyboardVisible(true);
          }
        }
      });
      return rootView;
    }

    @Override
    public void onDestroyView() {
      super.onDestroyView();
      // Detached with the view so the listener does not outlive the layout it watches.
      keyboardListener.detach();
    }

    @Override
    public void onResume() {
      super.onResume();
      // Each resume sends a "foreground" event to JavaScript.
      parent.trigger("foreground");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      NavigatorSection section = sectionSwapper.getActiveSection();
      // Results are delivered only to the active section and dropped when there is none.
      if (section != null) section.onActivityResult(requestCode, resultCode, data);
    }

    void hideKeyboard() {
      Context context = getContext();
      // getContext is null while the fragment is detached, and then nothing is hidden.
      if (context != null) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
          manager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
      }
    }
  }

}
