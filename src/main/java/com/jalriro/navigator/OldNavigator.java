/*
 * Hosts one JavaScript-driven page at a time inside a single fragment that also owns a header, a
 * sync bar and a side drawer. OldNavigatorFragment builds those widgets in onCreateView and turns
 * their clicks and its own resume into named triggers on the owning OldNavigator. It also passes
 * keyboard changes to the current page and the sync bar. OldNavigator's public methods post their
 * UI work to the activity's UI thread and reach the widgets through getFragment(). The fragment's
 * current_page is the shared state: setChild replaces it, and back, configuration changes,
 * activity results and keyboard changes are forwarded to it when it is set.
 */
package com.jalriro.navigator;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.jalriro.Jalriro;
import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.modal.BaseModal;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;

import org.json.JSONArray;
import org.json.JSONObject;

public class OldNavigator extends BaseNavigator {
	/**
	 * Modal last passed to showModalController; hideModalController dismisses it but leaves this
	 * field pointing at it.
	 */
	private BaseModal currentModal = null;

	public static class OldNavigatorFragment extends Fragment {
		KeyboardListener keyboard_listener;
		/**
		 * Set by the OldNavigator constructor; it must be set before onCreateView, since the
		 * header, sync bar and onResume callbacks all use it.
		 */
		OldNavigator parent;

		NavigatorDrawer drawer;
		Header header;
		Syncbar syncbar;

		/**
		 * Page shown by the last setChild; null until then, so every forwarder checks it first.
		 */
		BasePage current_page = null;

		@Override
		public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View root = inflater.inflate(R.layout.navigator, container, false);
			setHasOptionsMenu(true);

			// Back goes through OldNavigator.back so the drawer and the page can consume it before
			// JavaScript sees it.
			this.header = new Header(root.findViewById(R.id.navigator_header), new Header.HeaderCallback() {
				@Override
				public void onBackClicked() {
					parent.back();
				}

				@Override
				public void onOverflowClicked() {
					drawer.toggle();
				}
			});

			// A tap on the sync button triggers "syncing-tap"; a tap anywhere else on the bar
			// triggers "server-switch".
			this.syncbar = new Syncbar(
					root.findViewById(R.id.navigator_syncbar),
					view -> parent.trigger("syncing-tap"),
					view -> parent.trigger("server-switch")
			);

			this.drawer = new NavigatorDrawer(
					(DrawerLayout) root.findViewById(R.id.navigator_drawer),
					(LinearLayout) root.findViewById(R.id.navigator_drawer_pullout),
					new NavigatorDrawer.DrawerCallback() {
						@Override
						public void onDrawerItemClick(String name) {
							parent.trigger("drawer", name);
						}

						@Override
						public void onDrawerLockStateChange(boolean locked) {
							// While the drawer is locked, the overflow button is hidden, because
							// its only action is toggling the drawer.
							header.setShowOverflow(!locked);
						}
					}
			);

			// A new listener is made each time the view is created and is detached in
			// onDestroyView.
			this.keyboard_listener = new KeyboardListener(parent.activity, container,
					new KeyboardListener.OnKeyboardStateChanged() {
						@Override
						public void onKeyboardHide() {
							if (current_page != null)
								current_page.getFragment().onKeyboardVisibilityChanged(false);
							syncbar.setKeyboardVisible(false);
						}

						@Override
						public void onKeyboardShow() {
							if (current_page != null)
								current_page.getFragment().onKeyboardVisibilityChanged(true);
							syncbar.setKeyboardVisible(true);
						}
					}
			);
			return root;
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			keyboard_listener.detach();
		}

		public void setHeaderVisible(boolean visible) {
			header.setHidden(!visible);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if(current_page != null)
				current_page.getFragment().onActivityResult(requestCode, resultCode, data);
		}

		@Override
		public void onResume() {
			super.onResume();
			// Fires "foreground" on every resume, including the first.
			parent.trigger("foreground");
		}
	}

	public OldNavigator(Jalriro activity) {
		super(activity, new OldNavigatorFragment());
		// Links the fragment back to this navigator so that its callbacks can reach it.
		getFragment().parent = this;
	}


	public void setChild(BasePage child, String transition, JSONObject header_spec, JSONObject syncbar_spec, Thunk callback, String navigator_stack) {
		// Crash keys are set on the calling thread; the stack is cut to its first 1024 characters,
		// so a 1500-character stack keeps characters 0 to 1023 and a 300-character one is kept
		// whole.
		Crashlytics.setString("navigator_stack", navigator_stack.substring(0, navigator_stack.length()>1024 ? 1024 : navigator_stack.length()));
		Crashlytics.setString("ui_page", child.getClass().getName());

		final OldNavigator that = this;
		final boolean visible = header_spec != null;

		activity.runOnUiThread(() -> activity.postSplash(() -> {

			final OldNavigatorFragment fragment = that.getFragment();
			FragmentTransaction ft = fragment.getChildFragmentManager().beginTransaction();

			// Stays -1 when no page is shown, so the first page's orientation is requested
			// whenever it differs from -1.
			int old_orientation = -1;
			if (fragment.current_page != null) {
				BaseFragment child_frag = fragment.current_page.getFragment();
				// The old page detaches into the same transaction that attaches the new one, so
				// both happen in one commit.
				child_frag.onDisappear(that.activity, ft);
				old_orientation = child_frag.getOrientation();
			}
			BaseFragment new_child_frag = child.getFragment();
			new_child_frag.onAppear(that.activity);
			int new_orientation = new_child_frag.getOrientation();

			if (new_orientation != old_orientation)
				activity.setRequestedOrientation(new_orientation);

			// The transition name must match a Transition constant; valueOf throws otherwise.
			Transition.valueOf(transition).perform(ft, new_child_frag);

			ft.commitAllowingStateLoss();
			// The callback runs once after the commit and is then disposed; current_page still
			// holds the old page while it runs.
			EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, callback);
			EventLoop.disposeThunk(callback);

			fragment.current_page = child;

			// The header shows only when a header spec was given, both inside this fragment and in
			// the activity.
			fragment.setHeaderVisible(visible);
			if (header_spec != null) {
				fragment.header.setTitle(JsEnv.<String>nonNullString(header_spec, "title"));
				fragment.header.setShowLogo(header_spec.optBoolean("logo"));
			}

			if (visible) {
				activity.setHeaderVisibility(View.VISIBLE);
			} else {
				activity.setHeaderVisibility(View.GONE);
			}

			if(syncbar_spec == null) {
				fragment.syncbar.setHidden(true);
			} else {
				fragment.syncbar.setHidden(false);
				// A spec without "keyboard_hide" sets it false, so the bar then stays up while the
				// keyboard shows.
				fragment.syncbar.setKeyboardHide(syncbar_spec.optBoolean("keyboard_hide"));
			}
		}));
	}

	@Override
	public void back() {
		final OldNavigatorFragment fragment = getFragment();
		// The drawer is asked first, then the current page; only if neither consumes the press
		// does JavaScript get "back". The null check covers calls made before the view exists.
		if(fragment.drawer != null && fragment.drawer.onBack())
			return;
		if(fragment.current_page != null) {
			if(fragment.current_page.getFragment().onBack()) {
				return;
			}
		}
		trigger("back");
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		final OldNavigator that = this;
		activity.runOnUiThread(() -> {
			OldNavigatorFragment fragment = that.getFragment();
			if(fragment.current_page != null)
				fragment.current_page.getFragment().onConfigurationChanged(newConfig);
		});
	}

	public void setDrawer(final JSONObject spec) {
		final OldNavigator that = this;
		// Like the other widget setters below, this dereferences the drawer and so expects the
		// fragment's view to have been created.
		that.activity.runOnUiThread(() -> that.getFragment().drawer.setSpec(spec));
	}

	public void setHeaderButtons(final JSONArray spec) {
		final OldNavigator that = this;
		that.activity.runOnUiThread(() -> that.getFragment().header.setButtons(spec));
	}

	public void showDrawer() {
		final OldNavigator that = this;
		that.activity.runOnUiThread(() -> that.getFragment().drawer.show());
	}

	public void hideDrawer() {
		final OldNavigator that = this;
		that.activity.runOnUiThread(() -> that.getFragment().drawer.hide());
	}

	public void updateSyncNotification(final JSONObject quality, final JSONObject network, final JSONObject sync) {
		final OldNavigator that = this;
		that.activity.runOnUiThread(() -> that.getFragment().syncbar.updateUI(quality, network, sync));
	}

	public void showModalController(BaseModal controller) {
		final BaseModal old_controller = currentModal;
		// The field is swapped on the calling thread, while the old modal is dismissed and the new
		// one added later on the UI thread.
		currentModal = controller;

		final OldNavigator that = this;
		that.activity.runOnUiThread(() -> {

			if (null != old_controller) {
				old_controller.getFragment().dismissAllowingStateLoss();
			}

			final OldNavigatorFragment fragment = that.getFragment();
			FragmentTransaction ft = fragment.getChildFragmentManager().beginTransaction();
			// The modal fragment is added without a tag through the child fragment manager.
			ft.add(controller.getFragment(), null);
			ft.commitAllowingStateLoss();
		});
	}

	public void hideModalController() {
		final BaseModal controller = currentModal;
		// Captures the modal current at call time; nothing happens when none was shown.
		if(controller == null) return;

		this.activity.runOnUiThread(() -> controller.getFragment().dismissAllowingStateLoss());
	}

	private OldNavigatorFragment getFragment() {
		return (OldNavigatorFragment) fragment;
	}

}
