/*
 * Checks three kinds of value crossing between the started app's JS and Java. A dialog spec's
 * callbacks become button clicks, URI query arguments reach a JS handler as an object, and a
 * script error is logged with frames parsed from the JS stack. Results are read from App's console
 * and error logs, with idle() letting pending work run first.
 */
package com.jalriro.en8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.net.Uri;
import android.view.ViewGroup;

import com.jalriro.App;
import com.jalriro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The values that cross between the app's JS and Java, as the jobs rely on them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private App app;

    @Before
    public void start() {
        app = App.start();
    }

    @After
    public void stop() {
        app.close();
    }

    @Test
    public void aSpecArrivesAsJsonWithItsFunctionsAsThunksThatCallBack() {
        app.js("Page_2.getNavigator().showDialog('Title', 'Message', ["
                + "{label: 'Keep', callback: function () { console.log('keep tapped'); }},"
                + "{label: 'Drop', callback: function () { console.log('drop tapped'); }}]);");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup buttons = dialog.findViewById(R.id.navigator_dialog_buttons);
        // The spec lists two buttons, so there are two child views in spec order, and child 1 is
        // 'Drop'.
        assertEquals(2, buttons.getChildCount());
        buttons.getChildAt(1).performClick();
        // The console is read only after idle(), so work posted by the click has had its turn to
        // log.
        app.idle();
        assertEquals("drop tapped", App.console().get(App.console().size() - 1));
    }

    @Test
    public void aJsonObjectHandedToAThunkIsAnObjectInJs() {
        app.js("Page_2.getNavigator().setUriHandler(function (page, args) {"
                + " console.log(page + ' ' + typeof args + ' ' + args.claim_id + ' ' + args.type); });");
        // The URI is delivered from the Java side through app.loop(); the handler must see the
        // page 'claim' and args of type object carrying claim_id 7 and type home.
        app.loop().Page_2.getNavigator().onUri(Uri.parse("jalriro:///claim?claim_id=7&type=home"));
        app.idle();
        assertTrue(App.console().contains("claim object 7 home"));
    }

    @Test
    public void aScriptErrorIsLoggedWithItsParsedFrames() {
        app.js("function explode() {\n  null.x;\n}\nexplode();");
        List<ShadowLog.LogItem> errors = App.errors();
        ShadowLog.LogItem error = errors.get(errors.size() - 1);
        assertEquals("en8.Runtime", error.tag);
        StackTraceElement top = error.throwable.getStackTrace()[0];
        assertEquals("explode", top.getMethodName());
        assertEquals(2, top.getLineNumber());
    }
}
