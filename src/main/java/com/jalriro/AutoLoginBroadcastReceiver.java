/*
 * Receives a broadcast with a URL-encoded "referrer" extra and decodes it into the query of a
 * fixed https URI. It reads three jalriro_ parameters from that query and starts the app through a
 * VIEW intent on the product's own scheme. Any missing piece logs an error and drops the broadcast
 * without starting anything.
 */
package com.jalriro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.jalriro.build.JalriroProduct;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class AutoLoginBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "AutoLoginBroadcastRecv";
    private static final String UTF8 = "UTF-8";
    private static final String URI_PREFIX = "https://intent.sample-app.example/autologin?";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if(extras == null) {
            Log.e(TAG, "no extras");
            return;
        }

        String uri_encoded = extras.getString("referrer");
        if(uri_encoded == null) {
            Log.e(TAG, "no referrer");
            return;
        }

        Uri uri = null;
        try {
            // The referrer is percent-decoded once and placed after the "?" of URI_PREFIX so
            // getQueryParameter can read its pairs, e.g. "a%3D1%26b%3D2" becomes
            // "...autologin?a=1&b=2".
            uri = Uri.parse(URI_PREFIX + URLDecoder.decode(uri_encoded, UTF8));
        } catch(UnsupportedEncodingException e) {
            Log.e(TAG, "bad uri: " + uri_encoded, e); // impossible
        } catch(IllegalArgumentException e) {
            Log.e(TAG, "bad uri: " + uri_encoded, e);
        }

        // uri stays null when decoding threw, for instance on a malformed percent escape.
        if(uri == null) {
            Log.e(TAG, "bad uri: " + uri_encoded);
            return;
        }

        String session_id = uri.getQueryParameter("jalriro_session_id");
        if(session_id == null) {
            Log.e(TAG, "no session id");
            return;
        }

        String claim_id = uri.getQueryParameter("jalriro_claim_id");
        if(claim_id == null) {
            Log.e(TAG, "no claim id");
            return;
        }

        String claim_type = uri.getQueryParameter("jalriro_claim_type");
        if(claim_type == null) {
            Log.e(TAG, "no claim type");
            return;
        }

        // The three values are passed on under shorter names, and Uri.Builder percent-encodes each
        // one again.
        Uri new_uri = Uri.parse(JalriroProduct.URI_SCHEME + ":///autologin")
            .buildUpon()
            .appendQueryParameter("session_id", session_id)
            .appendQueryParameter("claim_id", claim_id)
            .appendQueryParameter("claim_type", claim_type)
            .build();

        Intent startApp = new Intent(Intent.ACTION_VIEW, new_uri);
        // A receiver's context is not an activity, so starting one from it needs a new task.
        startApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startApp);
    }
}
