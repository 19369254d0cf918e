/*
 * Tests that analytics events and crash reports reach the portal's collect endpoint, and that an
 * event sent while the endpoint is down arrives later exactly once. DataCollector settings are
 * changed at run time to point at the test portal and to send quickly. collected searches the
 * portal's recorded requests for a piece of text.
 */
package org.solrefen.mycpd.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.solrefen.mycpd.AppFixture.context;
import static org.solrefen.mycpd.AppFixture.waitFor;

import com.calnenix.dc.CrashReporter;
import com.calnenix.dc.DataCollector;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.solrefen.mycpd.AppFixture;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Copies the matches into a new list under the portal's lock, so callers can iterate over them
     * after the lock is released.
     */
    private static List<String> collected(PortalServer portal, String text) {
        List<String> found = new ArrayList<>();
        synchronized (portal) {
            for (String event : portal.state.collected) {
                if (event.contains(text)) found.add(event);
            }
        }
        return found;
    }

    @Test
    public void screenViewsAndCrashesReachTheCollectorWithTheDeviceParameters() throws Exception {
        AppFixture app = new AppFixture();
        // Events that earlier tests queued go out first; a short interval sends them quickly.
        DataCollector.setSetting("sendInterval", "10", true);
        DataCollector.setSetting("eventUrl", app.portal.url() + "collect", true);
        // XML encoding and debug appear in the request line below as dcsformat=xml and
        // dcsverbose=true; both are set back to PLAIN and false at the end of the test.
        DataCollector.setSetting("encodingMode", "XML", true);
        DataCollector.setSetting("debug", "true", true);

        new Analytics.ScreenViewEvent(context(), new Analytics.PagePath(Analytics.Page.Advice, "Screen test"), "detail").send();
        // The page name arrives form-encoded, with its space as '+', so the search is for
        // "Screen+test".
        waitFor("the screen view", () -> !collected(app.portal, "Screen+test").isEmpty());
        String event = collected(app.portal, "Screen+test").get(0);
        assertTrue(event, event.startsWith("/collect/mycpd/events?dcsformat=xml&dcsverbose=true "));
        assertTrue(event, event.contains("device_os=android"));
        assertTrue(event, event.contains("device_model="));
        assertTrue(event, event.contains("login_state=none"));
        assertTrue(event, event.contains("WT.sys=screen"));

        // The handler is called directly with a named thread and a new exception, so nothing
        // actually crashes. The stack trace starts in this test class, which the assertions below
        // rely on.
        new CrashReporter().uncaughtException(new Thread("crashing-thread"), new IllegalStateException("Crash test"));
        waitFor("the crash report", () -> !collected(app.portal, "WT.er=Crash test").isEmpty());
        String crash = collected(app.portal, "WT.er=Crash test").get(0);
        assertTrue(crash, crash.contains("WT.er_th=Thread[crashing-thread"));
        assertTrue(crash, crash.contains("WT.er_st=org.solrefen.mycpd.analytics.AnalyticsTest"));
        DataCollector.setSetting("encodingMode", "PLAIN", true);
        DataCollector.setSetting("debug", "false", true);
    }

    @Test
    public void anEventKeptWhileTheCollectorIsDownIsSentOnceItIsBack() throws Exception {
        AppFixture app = new AppFixture();
        String url = app.portal.url();
        // With the portal stopped, the first attempt to send the event has nowhere to go.
        app.portal.stop();
        DataCollector.setSetting("sendInterval", "10", true);
        DataCollector.setSetting("eventUrl", url + "collect", true);

        new Analytics.ScreenViewEvent(context(), new Analytics.PagePath(Analytics.Page.Advice, "Offline test"), "detail").send();
        long until = System.currentTimeMillis() + 1000;
        // waitFor serves here as a one-second pause in which a send can fail.
        waitFor("a failed send", () -> System.currentTimeMillis() > until);

        int port = Integer.parseInt(url.replaceAll(".*:(\\d+)/", "$1"));
        // A new server on the same port, with a fresh data folder, makes the stored eventUrl
        // reachable again.
        PortalServer back = new PortalServer(port, java.nio.file.Files.createTempDirectory("portal").toFile(), new File("stubs/portal/content"));
        try {
            waitFor("the event", () -> !collected(back, "Offline+test").isEmpty());
            long settle = System.currentTimeMillis() + 1000;
            // A further second passes before counting, so a duplicate retry would also be seen.
            waitFor("no second copy", () -> System.currentTimeMillis() > settle);
            assertEquals(1, collected(back, "Offline+test").size());
        } finally {
            back.stop();
        }
    }
}
