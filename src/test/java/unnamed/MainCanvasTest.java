/*
 * Tests the main canvas by key presses against a shared test state. TEASER, ITEMS and APPLICATIONS
 * are joined into one config by start(), which the @Before runs for every test. Tests that need
 * other lists call start() or Emulator.start again. Presses move the cursor and open entries, and
 * opened records the URLs handed to the platform. Tests check the cursor, modes, click counts and
 * list contents after each step.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import com.lorvozo.globallauncher.Controller;
import com.lorvozo.globallauncher.Launcher;

public class MainCanvasTest {
    /**
     * Teaser T1 with a 600 ttl and a web strip holding a Game shortcut, which clicking the teaser
     * adds to the list.
     */
    static final String TEASER = "<teaser id='T1' ttl='600'><strip href='http://test.example/teaser' href_type='web'>"
            + "<title text='Teaser'/><shortcut><title text='Game'/><web href='http://test.example/game'/></shortcut></strip></teaser>";
    /**
     * Five entries: News is locked and has roaming text, Weather disables its roaming notice, and
     * three midlets follow. Chess and Mail appear in handset.midlets; Maps does not and carries a
     * substitute JAD.
     */
    static final String ITEMS = "<shortcut deletable='false'><title text='News'/><roamingtext>Open the news?</roamingtext>"
            + "<web href='http://test.example/news'/></shortcut>"
            + "<shortcut><title text='Weather'/><roamingnotification disable='true'/><roamingtext>Weather?</roamingtext>"
            + "<web href='http://test.example/weather'/></shortcut>"
            + "<shortcut><title text='Chess'/><midlet MIDlet-Name='Chess' MIDlet-Vendor='Acme' MIDlet-X='1'"
            + " substituteURL='http://test.example/chess.jad'/></shortcut>"
            + "<shortcut><title text='Maps'/><midlet MIDlet-Name='Maps' MIDlet-Vendor='Acme' MIDlet-X='3'"
            + " substituteURL='http://test.example/maps.jad'/></shortcut>"
            + "<shortcut><title text='Mail'/><midlet MIDlet-Name='Mail' MIDlet-Vendor='Acme' MIDlet-X='2'/></shortcut>";
    /**
     * Gives Mail an update URL.
     */
    static final String APPLICATIONS = "<appmidlet MIDlet-Name='Mail' MIDlet-Vendor='Acme' MIDlet-X='2' updateURL='http://test.example/mail2.jad'/>";

    private Controller controller;

    private void start(String items) throws Exception {
        controller = Emulator.start(Emulator.config("numretries='0' retryinterval='0'",
                TEASER + "<shortcuts>" + items + "</shortcuts>" + APPLICATIONS));
        // Cleared after start so URLs from earlier tests or startup don't count.
        Emulator.opened.clear();
    }

    @Before
    public void startWithTheTestState() throws Exception {
        start(ITEMS);
    }

    private MainCanvas canvas() {
        return (MainCanvas) Emulator.current();
    }

    @Test
    public void webShortcutShowsItsTextFirstUnlessNoPreview() throws Exception {
        // Cursor starts on entry 0, News; its first FIRE shows its text and opens nothing, and the
        // second opens the URL.
        assertEquals(0, canvas().input);
        Emulator.press(Canvas.FIRE);
        assertTrue(Emulator.opened.isEmpty());
        Emulator.press(Canvas.FIRE);
        assertEquals(Arrays.asList("http://test.example/news"), Emulator.opened);
        assertEquals(1, controller.state.getItem(0).clickCount);
        assertTrue(controller.state.getItem(0).requested);

        // Weather disables its roaming notice, so a single FIRE opens it.
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
        assertEquals("http://test.example/weather", Emulator.opened.get(1));
    }

    @Test
    public void applicationShortcutsStartUpdateOrDownload() throws Exception {
        // Two presses move to Chess, which is installed, so FIRE marks it requested without any
        // URL.
        for (int i = 0; i < 2; i++) {
            Emulator.press(Canvas.DOWN);
        }
        Emulator.press(Canvas.FIRE);
        assertTrue(controller.state.getItem(2).requested);
        Emulator.press(Canvas.DOWN);
        // Maps has no installed MIDlet, so FIRE opens its substitute JAD. Mail's first FIRE opens
        // its update URL; the second adds no URL but counts a second click, and the entry's
        // platformUrl ends null.
        Emulator.press(Canvas.FIRE);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
        Emulator.press(Canvas.FIRE);
        assertEquals(Arrays.asList("http://test.example/maps.jad", "http://test.example/mail2.jad"), Emulator.opened);
        assertNull(((TeaserKey) controller.state.getItem(4).key).platformUrl);
        assertEquals(2, controller.state.getItem(4).clickCount);
    }

    @Test
    public void clickingTheTeaserOpensItAndAddsItsShortcut() throws Exception {
        // UP from the first entry moves onto the teaser, shown as input -1.
        Emulator.press(Canvas.UP);
        assertEquals(-1, canvas().input);
        Emulator.press(Canvas.FIRE);
        assertEquals(Arrays.asList("http://test.example/teaser"), Emulator.opened);
        assertEquals(1, controller.state.activeTeaser.clickCount);
        // The five entries plus the teaser's Game shortcut, appended last and marked as coming
        // from the teaser.
        assertEquals(6, controller.state.itemCount());
        assertEquals("Game", controller.state.getItem(5).label);
        assertTrue(controller.state.getItem(5).fromTeaser);
    }

    /** 25 entries with a locked one first; the teaser's click asks for a deletion. */
    private void fillAndClickTheTeaser() throws Exception {
        StringBuilder items = new StringBuilder(ITEMS);
        // Adds W5 to W24 to the five entries, 25 in all.
        for (int i = 5; i < 25; i++) {
            items.append("<shortcut><title text='W").append(i).append("'/><web href='http://test.example/").append(i).append("'/></shortcut>");
        }
        start(items.toString());
        Emulator.press(Canvas.UP);
        Emulator.press(Canvas.FIRE);
        // The first FIRE on the teaser gives subMode 1, and the second enters mode 2.
        assertEquals(1, canvas().subMode);
        Emulator.press(Canvas.FIRE);
        assertEquals(2, canvas().mode);
    }

    @Test
    public void aFullListDeletesAnUnlockedEntryForTheTeaserShortcut() throws Exception {
        fillAndClickTheTeaser();
        // This first selection keeps mode 2 and the count unchanged.
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
        assertEquals(2, canvas().mode);
        assertEquals(25, controller.state.itemCount());

        // The second selection deletes Weather and appends Game, so the count stays 25, Chess
        // moves to index 1, and Game is entry 24.
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
        assertEquals(0, canvas().mode);
        assertEquals(25, controller.state.itemCount());
        assertEquals("News", controller.state.getItem(0).label);
        assertEquals("Chess", controller.state.getItem(1).label);
        assertEquals("Game", controller.state.getItem(24).label);
    }

    @Test
    public void backLeavesDeleteModeWithoutTheTeaserShortcut() throws Exception {
        fillAndClickTheTeaser();
        // Backing out of delete mode returns to mode 0, clears the teaser's shortcut, and leaves
        // all 25 entries.
        Emulator.command(Controller.exitCommand);
        assertEquals(0, canvas().mode);
        assertNull(controller.state.activeTeaser.content.shortcut);
        assertEquals(25, controller.state.itemCount());
    }

    @Test
    public void deleteModeWithNoWaitingEntryOnlyDeletes() throws Exception {
        // Resetting the teaser through the menu leaves no shortcut waiting; mode 2 is then set
        // directly.
        Emulator.show(Controller.menuCommand);
        Emulator.command(Controller.resetTeaserCommand);
        Emulator.show(Controller.exitCommand);
        canvas().setMode(2);
        Emulator.press(Canvas.DOWN);
        // Weather is deleted and nothing is added, leaving 4 entries with Chess at index 1.
        Emulator.press(Canvas.FIRE);
        assertEquals(0, canvas().mode);
        assertEquals(4, controller.state.itemCount());
        assertEquals("Chess", controller.state.getItem(1).label);
    }

    @Test
    public void requestedTeaserShortcutsOfMissingApplicationsAreDropped() throws Exception {
        // The list is ITEMS plus a teaser-sourced, flexed Chat midlet that handset.midlets lacks;
        // the wait expects it gone, leaving 5 entries.
        controller = Emulator.start(Emulator.config("", "<teaser id='T3' ttl='600'><strip href='http://test.example/t' href_type='application'>"
                + "<shortcut><midlet MIDlet-Name='Game' MIDlet-Vendor='Acme' MIDlet-X='9'/></shortcut></strip></teaser><shortcuts>" + ITEMS
                + "<shortcut LOCAL_fromteaser='true' LOCAL_flexed='true'><midlet MIDlet-Name='Chat' MIDlet-Vendor='Acme' MIDlet-X='4'/></shortcut>"
                + "</shortcuts>"));
        Emulator.waitFor(() -> controller.state.itemCount() == 5);
    }

    @Test
    public void teaserExpiresOnceItsTtlHasRun() throws Exception {
        // Records the teaser as having appeared two minutes ago with a ttl of 60, so it is active
        // at start and then dropped once checked.
        controller = Emulator.start(Emulator.config("", "<teaser id='T2' ttl='60' LOCAL_teaser_appeared='"
                + (System.currentTimeMillis() - 120000) + "'><strip href='http://test.example/t'/></teaser>"));
        assertTrue(controller.hasActiveItem());
        Emulator.waitFor(() -> !controller.hasActiveItem());
    }

    @Test
    public void autostartShowsTheNetworkInfoOnceAtStart() throws Exception {
        // Cleared in finally so later starts in the same JVM don't autostart.
        System.setProperty("handset.autostart", "true");
        try {
            Emulator.start();
            Emulator.waitFor(() -> Emulator.current() instanceof Alert);
            assertTrue(((Alert) Emulator.current()).getString().contains("MCC: 222"));
            // A second startApp on the running instance must show the main canvas; after a 500 ms
            // pause it must still be the main canvas, so the info alert is not shown again.
            Launcher.instance.startApp();
            Emulator.waitFor(() -> Emulator.current() instanceof MainCanvas);
            Thread.sleep(500);
            assertTrue(Emulator.current() instanceof MainCanvas);
        } finally {
            System.clearProperty("handset.autostart");
        }
    }
}
