/*
 * Tests how ImageStore keeps the state and cached images across restarts. It checks that images no
 * entry uses are removed, that clicks and counters survive a restart, and that an unreadable state
 * record is replaced by the default state with empty image storage. A and STATE are shared with
 * the other test classes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.lorvozo.globallauncher.Controller;
import com.lorvozo.globallauncher.Launcher;

public class ImageStoreTest {
    static final String A = "http://test.example/a.png";
    /**
     * One shortcut showing image A; zero retries with zero interval keep failed fetches from
     * repeating.
     */
    static final String STATE = Emulator.config("numretries='0' retryinterval='0'",
            "<shortcuts list_version='1'><shortcut><img src='" + A + "'/><title text='A'/><web href='http://test.example/a'/></shortcut></shortcuts>");

    @Test
    public void stateAndImagesAreKeptAcrossRestartsAndUnusedImagesCleaned() throws Exception {
        Controller controller = Emulator.start(STATE, A, "http://test.example/unused.png");
        assertEquals(1, controller.state.itemCount());
        assertNotNull(controller.state.getItem(0).image);
        // unused.png was written at start but no shortcut names it, so only A remains.
        assertArrayEquals(new String[] {A}, ImageStore.listEntries());

        controller.selectItem(0);
        controller.saveAndExit();
        controller = Emulator.start();
        Shortcut item = controller.state.getItem(0);
        assertEquals(1, item.clickCount);
        assertTrue(item.requested);
        assertNotNull(item.image);
        // Two launches since the storage reset: the one inside start(STATE, ...) and this restart.
        assertEquals(2, ImageStore.readExecutionCounter()[0]);
        assertEquals(Launcher.VERSION, ImageStore.readVersion());
    }

    @Test
    public void unreadableStateIsWipedAndTheDefaultLoads() throws Exception {
        Emulator.start(STATE, A);
        RecordStore store = RecordStore.openRecordStore("state", true);
        // Overwrites record 1 of the state store with seven bytes of truncated XML before the
        // launcher is stopped and restarted.
        store.setRecord(1, "<broken".getBytes(), 0, 7);
        store.closeRecordStore();
        Launcher.controller.saveAndExit();
        Controller controller = Emulator.start();
        assertEquals("SEMW910i", controller.state.config.handsetType);
        assertEquals(3600, controller.state.config.heartbeatInterval);
        assertEquals(0, controller.state.itemCount());
        assertTrue(Emulator.current() instanceof MainCanvas);
        assertEquals(0, ImageStore.listEntries().length);
    }
}
