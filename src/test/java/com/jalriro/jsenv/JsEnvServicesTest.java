/*
 * Checks the JS environment's own services from scripts run in a started app. The tests cover
 * timers, the shared global and crash reports of script errors, device and locale facts,
 * connectivity, crash-report user details, brand colours, UUIDs, console splitting, and building
 * each page class. app() starts the app lazily, so a test can change state such as the default
 * locale before the start, and stop() closes the app only if one was started. Results come from
 * the console's last lines and from the Crashlytics kit's recorded strings, user identifier and
 * exceptions.
 */
package com.jalriro.jsenv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.crashlytics.android.Crashlytics;
import com.jalriro.App;
import com.jalriro.ui.brand.EnPrimaryColorImageView;

import io.fabric.sdk.android.Fabric;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** C1–C6, C12–C14: the JS environment's own services, called from the JS in the started app. */
@RunWith(RobolectricTestRunner.class)
public class JsEnvServicesTest {
    private App app;

    /**
     * The first call starts the app and later calls reuse it; tests call app() once and then use
     * the field.
     */
    private App app() {
        if (app == null) app = App.start();
        return app;
    }

    @After public void stop() { if (app != null) app.close(); }

    private String last() {
        List<String> lines = App.console();
        // Returns null instead of throwing when the console is still empty.
        return lines.isEmpty() ? null : lines.get(lines.size() - 1);
    }

    @Test public void timersRunOnceOrRepeatUntilCleared() throws InterruptedException {
        // Sets up a 50 ms interval, a 120 ms timeout that logs the order, a 10 ms timeout cleared
        // at once, a 0 ms timeout and a 0 ms interval.
        app().js("var n = 0, order = [];"
            + "var iv = setInterval(function () { n++; }, 50);"
            + "setTimeout(function () { order.push('late'); console.log(order.join(' ')); }, 120);"
            + "clearTimeout(setTimeout(function () { order.push('cleared'); }, 10));"
            + "setTimeout(function () { order.push('soon'); }, 0);"
            + "var z = 0, iz = setInterval(function () { z++; }, 0);");
        // 'soon late' shows the 0 ms timeout ran before the 120 ms one and that the cleared
        // timeout never pushed.
        app.until(() -> App.console().contains("soon late"));
        // By then the 50 ms interval must have fired at least twice, and the 0 ms interval must
        // repeat rather than run once.
        app.js("clearInterval(iv); clearInterval(iz); var stopped = n; console.log(n >= 2 && z >= 2);");
        assertEquals("true", last());
        // Sleeping 200 ms spans four 50 ms periods, so n would move if the interval were still
        // running.
        Thread.sleep(200);
        app.js("console.log(n === stopped);");
        assertEquals("true", last());
    }

    @Test public void scriptsShareOneGlobalWindowAndTheirErrorsReachCrashReports() {
        // A property set on window is readable as a bare global, and PRICE_EXTRACTOR_JS, defined
        // outside this script, is a string in the same global scope.
        app().js("window.shared = 'w'; console.log(shared + ' ' + (typeof PRICE_EXTRACTOR_JS));");
        assertEquals("w string", last());
        app.js("function broken() {\n  return undefined.field;\n}\nbroken();");
        Crashlytics kit = Fabric.getKit(Crashlytics.class);
        Throwable reported = kit.exceptions.get(kit.exceptions.size() - 1);
        assertTrue(reported.getMessage(), reported.getMessage().startsWith("JS Error: "));
        assertEquals("broken", reported.getStackTrace()[0].getMethodName());
        assertEquals(2, reported.getStackTrace()[0].getLineNumber());
        // After lowMemory on the Java side the global shared still reads 'w', so the JS state
        // survives.
        app.loop().lowMemory();
        app.js("console.log('still running ' + shared);");
        assertEquals("still running w", last());
    }

    @Test public void deviceInfoReachesTheJs() {
        Locale before = Locale.getDefault();
        // The locale is changed only around the start, inside try/finally so later tests keep
        // theirs; jalriro_language must then read 'fr'.
        Locale.setDefault(Locale.FRANCE);
        try {
            app();
        } finally {
            Locale.setDefault(before);
        }
        // Sets the carrier name and sends a battery broadcast with level 42; the JS is expected to
        // report 42 as the battery percentage.
        shadowOf(app.activity.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Loopcell");
        app.activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 50));
        // idle() lets the battery broadcast be received before the query runs.
        app.idle().js("console.log(JSON.stringify([PACKAGE_VERSION, JALRIRO_PLATFORM, DEVICE_OS, JALRIRO_DEVICE,"
            + " jalriro_language, timezone(), deviceMobileNetworkCarrier(), deviceBatteryPercentage(),"
            + " getDeviceSupportedFeatures(), inForeground()]));");
        // The OS release and model come from Build and the timezone from the default zone, so
        // those parts follow the test machine.
        assertEquals("[\"4.1.14 r174\",\"android\",\"" + Build.VERSION.RELEASE + "\",\"" + Build.MODEL + "\",\"fr\",\""
            + TimeZone.getDefault().getID() + "\",\"Loopcell\",42,{\"video_recording\":true,\"audio_recording\":true},true]",
            last());
    }

    @Test public void connectivityFollowsTheActiveNetwork() {
        ShadowConnectivityManager cm = shadowOf(app().activity.getSystemService(ConnectivityManager.class));
        // Each step clears all networks and installs one active network of the given type before
        // the same query is run.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        cm.clearAllNetworks();
        cm.addNetwork(ShadowNetwork.newInstance(7), wifi);
        cm.setActiveNetworkInfo(wifi);
        // The quality and bandwidth functions are checked only for returning numbers, since the
        // process-wide manager holds samples from other tests.
        String query = "console.log(JSON.stringify([isOnline(), wifiReachable(), wwanReachable(), deviceSignalType(),"
            + " typeof deviceConnectionQuality(), typeof deviceBandwidthAverageKbps(),"
            + " typeof deviceGeometricBandwidthAverageKbps()]));";
        app.js(query);
        assertEquals("[true,true,false,\"Wifi\",\"number\",\"number\",\"number\"]", last());

        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        cm.clearAllNetworks();
        cm.addNetwork(ShadowNetwork.newInstance(8), mobile);
        cm.setActiveNetworkInfo(mobile);
        app.js(query);
        assertEquals("[true,false,true,\"WWAN\",\"number\",\"number\",\"number\"]", last());

        cm.clearAllNetworks();
        // With no active network every flag is false and the signal type reads 'Unknown'.
        cm.setActiveNetworkInfo(null);
        app.js(query);
        assertEquals("[false,false,false,\"Unknown\",\"number\",\"number\",\"number\"]", last());
    }

    @Test public void versionAndUserGoToTheCrashReports() {
        // The revision and api go to the crash reports as string keys, the email becomes the user
        // identifier, and the token becomes the JS global user_token.
        app().js("setJalriroVersion({revision: 'r9f', api: 'v3'}); setUserEmail('ann@example.com');"
            + " setUserToken('tok'); console.log(user_token);");
        Crashlytics kit = Fabric.getKit(Crashlytics.class);
        assertEquals("r9f", kit.strings.get("revision"));
        assertEquals("v3", kit.strings.get("api"));
        assertEquals("ann@example.com", kit.userIdentifier);
        assertEquals("tok", last());
        // the User-Agent that carries the revision is checked where it is sent, in JsEnvAjaxTest
    }

    @Test public void brandColoursTintTheViewsMadeAfterThem() {
        app().js("setBrand({primary_color: '#102030', highlight_color: '#405060'});");
        // The primary colour sits in the colour filter of a view made after setBrand; entries 4, 9
        // and 14 of the 4x5 matrix are the red, green and blue offsets, 0x10, 0x20 and 0x30 from
        // '#102030'.
        ColorMatrix m = new ColorMatrix();
        ((ColorMatrixColorFilter) new EnPrimaryColorImageView(app.activity).getColorFilter()).getColorMatrix(m);
        float[] a = m.getArray();
        assertEquals(0x10, (int) a[4]);
        assertEquals(0x20, (int) a[9]);
        assertEquals(0x30, (int) a[14]);
        // The highlight is held as an ARGB int with full alpha, so '#405060' becomes 0xFF405060.
        assertEquals(0xFF405060, com.jalriro.ui.brand.Brand.getHighlight());
    }

    @Test public void uuidsAreVersion4AndDiffer() {
        // Two UUIDs drawn after one seed with the same argument must still differ.
        app().js("JalriroRandom.seed('device'); var a = JalriroRandom.uuid('x'), b = JalriroRandom.uuid('x');"
            + " console.log(a); console.log(b);");
        List<String> lines = App.console();
        String a = lines.get(lines.size() - 2), b = lines.get(lines.size() - 1);
        // Version 4 form: the third group starts with 4 and the fourth with 8, 9, a or b.
        String v4 = "[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}";
        assertTrue(a, a.matches(v4));
        assertTrue(b, b.matches(v4));
        assertFalse(a.equals(b));
    }

    @Test public void consoleLogsOneEntryALine() {
        // A string containing a newline becomes two console entries, and a null argument logs a
        // fixed placeholder line.
        app().js("console.log('first\\nsecond'); console.log(null);");
        List<String> lines = App.console();
        assertEquals(List.of("first", "second", "null or undefined log"), lines.subList(lines.size() - 3, lines.size()));
    }

    @Test public void everyPageNameMakesAPageWithTheCommonApi() throws Exception {
        List<String> names = new ArrayList<>();
        // Each public static Class field on Page names a constructor expected on Page_2; the names
        // carry quotes, so List.toString yields a JS array literal.
        for (Field f : Page.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == Class.class) names.add("'" + f.getName() + "'");
        }
        app().js("var made = [], failed = [];"
            + names + ".forEach(function (name) {"
            + "  try { var p = new Page_2[name](); p.setEventTrigger(function () {}); made.push(name); }"
            + "  catch (e) { failed.push(name + ': ' + e); } });"
            + "console.log(failed.join('; ')); console.log(made.length);");
        // The joined failure line must be empty, and the count of pages made must equal the number
        // of names.
        List<String> lines = App.console();
        assertEquals("", lines.get(lines.size() - 2));
        assertEquals(String.valueOf(names.size()), last());

        // The page is made the navigator's child before openSettings is called on it.
        app.js("var s = new Page_2.Signup(); Page_2.getNavigator().setChild(s, 'none', {title: 'S'}, null, null, 's');");
        app.js("s.openSettings(); s.dispose();");
        // openSettings starts the app's details settings screen with a package: URI; the start is
        // recorded on the Application, not on the activity.
        Intent settings = shadowOf(app.activity.getApplication()).getNextStartedActivity();
        assertNotNull(settings);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.activity.getPackageName(), settings.getData().toString());
    }
}
