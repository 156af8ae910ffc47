/*
 * Works out whether the user's settings allow network use on the current connection, and tells
 * listeners when that changes. update() reads the "wifi" and "mobile_data" flags and compares
 * isEnabled() before and after. A change from enabled to disabled runs every disable callback, and
 * a change the other way flushes the queued one-shot enable callbacks. While one-shot callbacks
 * wait, a connectivity-change receiver also triggers that flush, so a change of network can
 * release them as well as a change of settings. setContext() must run before onEnableOneshot(),
 * which registers the receiver through the context.
 */
package com.jalriro.jsenv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.core.net.ConnectivityManagerCompat;

import java.util.ArrayList;

import org.json.JSONObject;

public class NetworkAccessManager {
  Context                    context              = null;
  ConnectivityManager        connectivity_manager = null;
  /**
   * Disable callbacks are kept for the life of the manager and run on every enabled-to-disabled
   * change.
   */
  final ArrayList<Runnable>  disable_callbacks    = new ArrayList<Runnable>();
  final ArrayList<Runnable>  enable_oneshot_callbacks    = new ArrayList<Runnable>();
  /**
   * Non-null exactly while registered, so at most one receiver exists however many one-shot
   * callbacks are queued.
   */
  WhenOnlineReceiver         receiver             = null;

  boolean allow_wifi = true;
  boolean allow_data = true;

  public synchronized void update(final JSONObject settings) {
    // Snapshot taken before the flags change, so only real transitions fire callbacks; repeating
    // the same settings runs nothing.
    final boolean was_enabled = isEnabled();

    // A missing key counts as allowed.
    allow_wifi = settings.optBoolean("wifi", true);
    allow_data = settings.optBoolean("mobile_data", true);

    final boolean enabled = isEnabled();

    if(was_enabled && !enabled)
      for(final Runnable callback : disable_callbacks) callback.run();

    if(!was_enabled && enabled) fireEnableOneShot();
  }

  public void setContext(final Context context) { 
    this.context = context;
    connectivity_manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  /**
   * With wifi false the result is false on any network. With wifi true and mobile_data false, a
   * metered active network gives false and an unmetered one gives true.
   */
  public boolean isEnabled() {
    if(!allow_wifi) return false;
    if(allow_data || !ConnectivityManagerCompat.isActiveNetworkMetered(connectivity_manager))
      return true;
    else
      return false;
  }

  public synchronized void onDisable(final Runnable callback) {
    disable_callbacks.add(callback);
  }

  public synchronized void onEnableOneshot(final Runnable _callback) {
    final Runnable callback = new OneShotRunnable(_callback);
    enable_oneshot_callbacks.add(callback);
    if(receiver == null) {
      // Lets a later connectivity change retry the flush even if the settings never change.
      context.registerReceiver(receiver = new WhenOnlineReceiver(this), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }
  }

  synchronized void fireEnableOneShot() {
    // While still disabled, callbacks stay queued and the receiver stays registered for the next
    // broadcast.
    if(!isEnabled()) return;
    if(receiver != null) { context.unregisterReceiver(receiver); receiver = null; }
    for(final Runnable callback : enable_oneshot_callbacks) callback.run();
    // Cleared only after all have run, so each queued callback runs in one flush.
    enable_oneshot_callbacks.clear();
  }

  static class WhenOnlineReceiver extends BroadcastReceiver {
    final NetworkAccessManager manager;
    WhenOnlineReceiver(NetworkAccessManager manager) {
      this.manager = manager;
    }

    @Override public void onReceive(Context context, Intent intent) {
      manager.fireEnableOneShot();
    }
  }

  /**
   * did_run makes the wrapped callback run at most once, however often run() is called.
   */
  static class OneShotRunnable implements Runnable {
    final Runnable runnable;
    boolean did_run = false;
    OneShotRunnable(Runnable runnable) {
      this.runnable = runnable;
    }

    @Override public void run() {
      if(!did_run) {
        did_run = true;
        runnable.run();
      }
    }
  }

}
