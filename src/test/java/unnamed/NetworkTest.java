/*
 * Tests the launcher's HTTP traffic against a Server holding per-path routes under test.example.
 * Covered are the heartbeat post and the config it names, image downloads, redirects, retry
 * limits, disable and upgrade configs, and the roaming rules that decide whether a heartbeat is
 * sent. Tests assert on request counts and the log, on the controller state, and on ImageStore.
 * Each test has its own Server, stopped afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.lorvozo.globallauncher.Controller;

public class NetworkTest {
    private final Server server = new Server();
    private Controller controller;

    /**
     * Declared so the Server field initializer may throw checked exceptions.
     */
    public NetworkTest() throws Exception {
    }

    @After
    public void stop() {
        server.stop();
    }

    static String item(String label, String image) {
        return "<shortcut><img src='http://test.example/img/" + image + "'/><title text='" + label + "'/>"
                + "<web href='http://test.example/" + label + "'/></shortcut>";
    }

    @Test
    public void heartbeatPostsTheStateAndAppliesTheConfigItNames() throws Exception {
        // The heartbeat reply names the config URL. Among the images, missing.png has no route and
        // text.png is plain text, so of A to D only A and C are kept.
        server.route("/heartbeat", 200, "http://test.example/config.xml\n")
                .route("/config.xml", 200, Emulator.config("heartbeatinterval='120'",
                        "<teaser id='T1' ttl='600'><strip href='http://test.example/t'><img src='http://test.example/img/t.png'/></strip></teaser>"
                        + "<shortcuts list_version='4'>" + item("A", "a.png") + item("B", "missing.png") + item("C", "c.png")
                        + item("D", "text.png") + "</shortcuts>"))
                .route("/img/a.png", 200, Emulator.png()).route("/img/text.png", 200, "no image").route("/img/c.png", 200, Emulator.png())
                .route("/img/t.png", 200, Emulator.png());
        controller = Emulator.start(null);
        // Taken before the config arrives; the heartbeat posts this default state's XML.
        String defaultState = controller.state.toXml();
        Emulator.waitFor(() -> controller.state.itemCount() == 2);

        // The heartbeat path gets handset type, version and null appended, and the body is the
        // state XML.
        assertEquals("POST /heartbeat/SEMW910i/1.0.0/null " + defaultState, server.log.get(0));
        assertEquals(1, server.count("/config.xml/SEMW910i/1.0.0"));
        assertEquals("A", controller.state.getItem(0).label);
        assertEquals("C", controller.state.getItem(1).label);
        assertNotNull(controller.state.getItem(1).image);
        assertNotNull(controller.state.activeTeaser.content.image);
        assertEquals("4", controller.state.listVersion);
        assertEquals(120, controller.state.config.heartbeatInterval);
        // The old 3600 interval is kept as previous once 120 applies.
        assertEquals(3600, controller.state.config.previousInterval);
        // Three images are stored: a.png, c.png and the teaser's t.png.
        assertEquals(3, ImageStore.listEntries().length);
        assertEquals("http://test.example/config.xml", LastMessageBox.instance.getString());
    }

    @Test
    public void parkedShortcutsOutliveARestartAndAnExpiredTeaserKeepsTheList() throws Exception {
        String maps = "<midlet MIDlet-Name='Maps' MIDlet-Vendor='Acme' MIDlet-X='3'/>";
        server.route("/expired", 200, Emulator.config("", "<teaser id='T1' ttl='0'><strip href='http://test.example/t'/></teaser>"));
        // The Maps MIDlet is not installed; the teaser-sourced Maps entry is waited on until it
        // shows up as the one deletable entry.
        controller = Emulator.start(Emulator.config("", "<teaser id='T1' ttl='600'><strip href='http://test.example/t' href_type='web'>"
                + "<shortcut><title text='Maps teaser'/>" + maps + "</shortcut></strip></teaser><shortcuts>" + item("A", "a.png")
                + "<shortcut LOCAL_fromteaser='true'><title text='Maps'/>" + maps + "</shortcut></shortcuts>"), "http://test.example/img/a.png");
        Emulator.waitFor(() -> controller.state.deletableCount() == 1);
        controller.saveAndExit();
        controller = Emulator.start();
        assertEquals("Maps", controller.state.deletable(0).label);

        // The expired config carries the same teaser id with ttl 0; the teaser's own Maps shortcut
        // then takes the deletable slot while A stays the only item.
        controller.showMessage("http://test.example/expired");
        Emulator.waitFor(() -> "Maps teaser".equals(controller.state.deletable(0).label));
        assertEquals(1, controller.state.itemCount());
        assertEquals("A", controller.state.getItem(0).label);
    }

    @Test
    public void redirectsAreFollowed() throws Exception {
        // A chain: 302 to /moved, whose body names /c1; /c1 gives 301 to /c2, the real config; the
        // image gives 303 to new.png.
        server.route("/heartbeat", 302, "http://test.example/moved")
                .route("/moved", 200, "http://test.example/c1")
                .route("/c1", 301, "http://test.example/c2")
                .route("/c2", 200, Emulator.config("", "<shortcuts>" + item("A", "old.png") + "</shortcuts>"))
                .route("/img/old.png", 303, "http://test.example/img/new.png")
                .route("/img/new.png", 200, Emulator.png());
        controller = Emulator.start(null);
        Emulator.waitFor(() -> controller.state.itemCount() == 1);
        assertNotNull(controller.state.getItem(0).image);
        assertEquals(1, server.count("/moved"));
        assertEquals(1, server.count("/c2/SEMW910i/1.0.0"));
    }

    @Test
    public void retriesStopAtMaxRetries() throws Exception {
        // Heartbeat, /broken and images without their own route answer 500; /cfg holds A with the
        // failing flaky.png and B with a working image.
        server.route("/heartbeat", 500, "").route("/img/", 500, "").route("/broken", 500, "")
                .route("/cfg", 200, Emulator.config("", "<shortcuts>" + item("A", "flaky.png") + item("B", "b.png") + "</shortcuts>"))
                .route("/img/b.png", 200, Emulator.png());
        controller = Emulator.start(Emulator.config("numretries='2' retryinterval='0'", ""));
        Emulator.waitFor(() -> server.count("/heartbeat") == 2);

        controller.showMessage("http://test.example/broken");
        // /broken is asked four times, and flaky.png three times while only B is kept.
        Emulator.waitFor(() -> server.count("/broken") == 4);
        controller.showMessage("http://test.example/cfg");
        Emulator.waitFor(() -> controller.state.itemCount() == 1);
        assertEquals("B", controller.state.getItem(0).label);
        assertEquals(3, server.count("/img/flaky.png"));
        // After a further 500 ms none of the counts has grown, so the retries have stopped.
        Thread.sleep(500);
        assertEquals(2, server.count("/heartbeat"));
        assertEquals(4, server.count("/broken"));
        assertEquals(3, server.count("/img/flaky.png"));
    }

    @Test
    public void disableCallsTheDisableUrlOnceAndDropsTheTeaser() throws Exception {
        server.route("/heartbeat", 200, "http://test.example/off-config")
                .route("/off-config", 200, Emulator.config("disable='true' disableurl='http://test.example/off'", ""))
                .route("/off", 200, "");
        controller = Emulator.start(Emulator.config("", MainCanvasTest.TEASER));
        assertTrue(controller.hasActiveItem());
        // The disable URL gets the applied config's handset type S1 in its path; it is called
        // once, then cleared, and the teaser is dropped.
        Emulator.waitFor(() -> server.count("/off/S1/1.0.0") == 1);
        assertNull(controller.state.activeTeaser);
        assertEquals(Boolean.TRUE, controller.state.config.disable);
        assertNull(controller.state.config.disableUrl);
    }

    @Test
    public void upgradeOpensItsUrlInsteadOfApplyingTheConfig() throws Exception {
        server.route("/heartbeat", 200, "http://test.example/up")
                .route("/up", 200, Emulator.config("heartbeatinterval='77'", "<upgrade client_url='http://test.example/new.jad'/>"));
        controller = Emulator.start(null);
        // The upgrade URL is opened through platformRequest, and the config's interval of 77 is
        // not applied.
        Emulator.waitFor(() -> Emulator.opened.contains("http://test.example/new.jad"));
        assertEquals(3600, controller.state.config.heartbeatInterval);
    }

    @Test
    public void roamingRulesDecideTheHeartbeat() throws Exception {
        controller = Emulator.start(null);
        Configuration config = controller.state.config;
        assertEquals("HeartBeat: true", status());
        // At MCC 208 and MNC 10 the handset is away from its home 222/1, so no heartbeat is sent.
        System.setProperty("handset.mcc", "208");
        System.setProperty("handset.mnc", "10");
        try {
            assertEquals("HeartBeat: false", status());
            IntPair visited = new IntPair();
            // The whitelist pair holds the MCC in second and the MNC in first; listing the visited
            // network allows the heartbeat again.
            visited.second = 208;
            visited.first = 10;
            config.addRoamingWhitelist(visited);
            assertEquals("HeartBeat: true", status());
            config.roamingWhitelist.removeAllElements();
            // With the whitelist emptied, the GPRS roaming flag alone allows it, until
            // handset.network 3 needs the 3G flag as well.
            config.roamingGprsHeartbeat = Boolean.TRUE;
            assertEquals("HeartBeat: true", status());
            System.setProperty("handset.network", "3");
            assertEquals("HeartBeat: false", status());
            config.roaming3gHeartbeat = Boolean.TRUE;
            assertEquals("HeartBeat: true", status());
        } finally {
            // Restores the home network and clears the network type so later tests run as at home.
            System.setProperty("handset.mcc", "222");
            System.setProperty("handset.mnc", "1");
            System.clearProperty("handset.network");
        }
    }

    /** The Status screen's last row. */
    private String status() throws Exception {
        // Opens the menu and then Status, reads the last row, and backs out twice through the menu
        // to the main canvas.
        Emulator.show(Controller.menuCommand);
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) Emulator.show(Controller.statusCommand);
        String row = list.getString(list.size() - 1);
        Emulator.show(Controller.exitCommand);
        Emulator.show(Controller.exitCommand);
        return row;
    }
}
