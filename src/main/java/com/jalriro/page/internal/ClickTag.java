/*
 * Holds the event names and spec that a view sends when tapped or long-pressed. The tag is stored
 * on the view, and a shared wrapper listener reads it back on each press. The wrapper then
 * forwards the event name and spec to the owning page's trigger.
 */
package com.jalriro.page.internal;

import android.view.View;

import org.json.JSONObject;

public class ClickTag {
    public JSONObject spec;
    public String event, long_event;

    public ClickTag (String event, String long_event, JSONObject spec) {
        this.event = event;
        this.long_event = long_event;
        this.spec = spec;
    }

    public static class ClickTagWrapper implements
                View.OnClickListener, View.OnLongClickListener {
        private BasePage parent;

        public ClickTagWrapper(BasePage parent) {
            this.parent = parent;
        }

        @Override
        public void onClick(View v) {
            ClickTag ct = (ClickTag)v.getTag();
            // Views without a tag send nothing.
            if (ct != null) parent.trigger(ct.event, ct.spec);
        }

        @Override
        public boolean onLongClick(View v) {
            ClickTag ct = (ClickTag)v.getTag();
            // The tag is read at press time, so retagging a view changes what it sends without
            // resetting listeners.
            if (ct != null && ct.long_event != null) {
                parent.trigger(ct.long_event, ct.spec);
                return true;
            }

            // Without a long-press event the press is not consumed, so releasing it fires onClick
            // and sends the regular event.
            return false;
        }
    }

    /**
     * Short form with no long-press event, so long presses fall through to the regular click.
     */
    public ClickTag(String event, JSONObject spec) { this(event, null, spec); }
}
