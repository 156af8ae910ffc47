/*
 * Feeds the process-wide ConnectionClassManager bandwidth samples until its quality moves from
 * POOR to EXCELLENT. The test then checks, through the app's JS console, that the navigator's
 * event trigger heard the change and that the JS quality functions report the new value. The app
 * is started before and closed after each test.
 */
package com.jalriro.connectionclass;

import static org.junit.Assert.assertTrue;

import com.jalriro.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B22 and C4: a bandwidth sample changes the quality that the JS reads and is told of. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionQualityTest {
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
    public void aFastSampleMakesTheQualityExcellentAndTellsTheNavigatorsJs() {
        // earlier tests' samples may have set the quality already
        ConnectionClassManager manager = ConnectionClassManager.getInstance();
        while (manager.getCurrentBandwidthQuality() != ConnectionQuality.POOR) manager.addBandwidth(100, 1000);
        // The trigger is registered only once the quality is POOR, so the event it logs comes from
        // the fast samples below.
        app.js("Page_2.getNavigator().setEventTrigger(function (ev) { console.log('navigator: ' + ev); });");
        while (manager.getCurrentBandwidthQuality() != ConnectionQuality.EXCELLENT) manager.addBandwidth(1000000, 1000);
        // idle() lets the state-change event run before the query; after the fast samples the
        // geometric average must exceed 2000 kbps.
        app.idle().js("console.log('quality ' + deviceConnectionQuality() + ' ' + (deviceGeometricBandwidthAverageKbps() > 2000));");
        assertTrue(App.console().contains("navigator: connection-quality-state-change"));
        assertTrue(App.console().contains("quality " + ConnectionQuality.EXCELLENT.getVal() + " true"));
    }
}
