/*
 * Tests the engineering menu and the screens reached from it. Each test starts the launcher
 * through Emulator, opens the menu with menu() and gives commands the way soft keys would. It then
 * checks the controller's state, the record stores, the requests the Server saw, or painted
 * pixels. Each test gets its own Server, stopped after the test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import com.lorvozo.globallauncher.Controller;

public class EngineeringMenuTest {
    /**
     * JUnit builds one instance per test method, so every test has a fresh Server and its own
     * routes.
     */
    private final Server server = new Server();
    private Controller controller;

    /**
     * Declared so that the field initializer's Server construction may throw checked exceptions,
     * as Java requires.
     */
    public EngineeringMenuTest() throws Exception {
    }

    @After
    public void stop() {
        server.stop();
    }

    private EngineeringMenu menu() throws Exception {
        // show() waits until the screen changes; the cast fails if the new screen is not an
        // EngineeringMenu.
        return (EngineeringMenu) Emulator.show(Controller.menuCommand);
    }

    @Test
    public void aTestServerEntryFetchesItsConfig() throws Exception {
        // The fetch adds handset type and version to this path, which is why the final check
        // counts the longer path.
        server.route("/users/devuser/il2/dk/DK.xml", 200, Emulator.config("heartbeatinterval='99'", ""));
        controller = Emulator.start(null);
        EngineeringMenu menu = menu();
        assertEquals(EngineeringMenu.serverUrls.length, menu.size());
        // Entry 9 of the list is the DK server.
        assertEquals("DK", menu.getString(9));
        menu.setSelectedIndex(9, true);
        assertTrue(Emulator.show(List.SELECT_COMMAND) instanceof MainCanvas);
        // The config is applied asynchronously, so the interval turning 99 is the sign that it was
        // fetched and applied.
        Emulator.waitFor(() -> controller.state.config.heartbeatInterval == 99);
        assertEquals(1, server.count("/users/devuser/il2/dk/DK.xml/SEMW910i/1.0.0"));
    }

    @Test
    public void heartbeatSendsOneOnTheNextTick() throws Exception {
        server.route("/heartbeat", 200, "");
        controller = Emulator.start(null);
        // One heartbeat goes out on start; the heartbeat command must cause a second one, allowed
        // 40 s instead of the usual 10 s.
        Emulator.waitFor(() -> server.count("/heartbeat") == 1);
        menu();
        assertTrue(Emulator.show(Controller.heartbeatCommand) instanceof MainCanvas);
        Emulator.waitFor(() -> server.count("/heartbeat") == 2, 40000);
    }

    @Test
    public void resetTeaserAndResetAll() throws Exception {
        controller = Emulator.start(Emulator.config("", MainCanvasTest.TEASER));
        assertTrue(controller.hasActiveItem());
        menu();
        Emulator.command(Controller.resetTeaserCommand);
        assertFalse(controller.hasActiveItem());
        // Called on the controller directly, so no on-screen check applies; afterwards no record
        // store may remain, and MIDP's listRecordStores returns null when there are none.
        controller.commandAction(Controller.resetAllCommand, Emulator.current());
        String[] stores = RecordStore.listRecordStores();
        assertTrue(stores == null || stores.length == 0);
    }

    @Test
    public void debugConsoleShowsTheLastMessage() throws Exception {
        controller = Emulator.start(null);
        controller.showMessage("http://test.example/message");
        menu();
        // The shared LastMessageBox instance itself must be the screen shown.
        assertSame(LastMessageBox.instance, Emulator.show(Controller.debugConsoleCommand));
        assertEquals("http://test.example/message", LastMessageBox.instance.getString());
        assertTrue(Emulator.show(LastMessageBox.backCommand) instanceof MainCanvas);
    }

    @Test
    public void statusShowsTheSettingsAndDetachesAndAttachesImages() throws Exception {
        controller = Emulator.start(ImageStoreTest.STATE, ImageStoreTest.A);
        menu();
        List status = (List) Emulator.show(Controller.statusCommand);
        // Row 3 holds the heartbeat interval and row 11 the roaming flag; 3600 comes from
        // config()'s default.
        assertEquals("HB interval: 3600", status.getString(3));
        assertEquals("Roaming: false", status.getString(11));
        Emulator.command(Controller.detachCommand);
        assertNull(controller.state.getItem(0).image);
        Emulator.command(Controller.attachCommand);
        assertNotNull(controller.state.getItem(0).image);
        // Running GC refreshes row 1, which then still reads as a free-memory figure.
        Emulator.command(Controller.runGcCommand);
        assertTrue(status.getString(1).startsWith("Free: "));
        assertTrue(Emulator.show(Controller.exitCommand) instanceof EngineeringMenu);
    }

    @Test
    public void configurationLoadsAndSavesTheHeartbeatSettings() throws Exception {
        controller = Emulator.start(null);
        menu();
        OptionsForm form = (OptionsForm) Emulator.show(Controller.configurationCommand);
        Emulator.command(Controller.loadCurrentCommand);
        assertEquals("http://test.example/heartbeat", form.getUrl());
        assertEquals("3600", form.getInterval());
        form.setUrl("http://test.example/other");
        form.setInterval(120);
        Emulator.command(Controller.saveCommand);
        assertEquals("http://test.example/other", controller.state.config.heartbeatUrl);
        assertEquals(120, controller.state.config.heartbeatInterval);
        assertTrue(Emulator.show(Controller.exitCommand) instanceof EngineeringMenu);
    }

    @Test
    public void showAlertWrapsItsTextOnTheMainScreen() throws Exception {
        controller = Emulator.start(null);
        menu();
        MainCanvas canvas = (MainCanvas) Emulator.show(Controller.showAlertCommand);
        int width = canvas.getWidth();
        // Checks the first five text lines from y=2 down, each one default-font height tall; with
        // a 16 px font the bands are y 2 to 17, 18 to 33, and so on, and each must hold a pixel
        // that is not white once alpha is masked off.
        int line = Font.getDefaultFont().getHeight();
        Image image = Image.createImage(width, canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] row = new int[width * line];
        for (int i = 0; i < 5; i++) {
            image.getRGB(row, 0, width, 0, 2 + i * line, width, line);
            assertTrue(Arrays.stream(row).anyMatch(pixel -> (pixel & 0xFFFFFF) != 0xFFFFFF));
        }
    }
}
