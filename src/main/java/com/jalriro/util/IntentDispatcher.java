/*
 * Bridges startActivityForResult to a Deferred. The deferred is stored under an issued ticket that
 * serves as the request code, and onActivityResult resolves it with the result data and
 * invalidates the ticket; unknown codes are ignored.
 */
package com.jalriro.util;

import android.app.Activity;
import android.content.Intent;

public class IntentDispatcher {
	private static TicketProvider<Deferred<Intent>> requestDeferred = new TicketProvider<>();

	public static Deferred<Intent> startActivityForResult(Activity activity, Intent intent) {
		Deferred<Intent> deferred = new Deferred<Intent>();
		activity.startActivityForResult(intent, (int) IntentDispatcher.requestDeferred.issue(deferred));
		return deferred;
	}

	public static void onActivityResult(int requestTicket, Intent data) {
		if(IntentDispatcher.requestDeferred.value(requestTicket) != null) {
			IntentDispatcher.requestDeferred.value(requestTicket).resolve(data);
			IntentDispatcher.requestDeferred.invalidate(requestTicket);
		}
	}
}
