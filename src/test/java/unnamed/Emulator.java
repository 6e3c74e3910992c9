/*
 * Runs the launcher MIDlet inside MicroEmulator in the test JVM and gives tests a few ways to
 * drive it. A static block sets handset system properties. start() builds one headless Common on
 * first use and restarts the MIDlet on every call, waiting until a new Launcher instance shows a
 * screen. press, command and show act on whatever Displayable is current, and waitFor polls for
 * effects that happen off the test thread. The in-memory record stores live as long as common, so
 * state persists across restarts, and opened collects every URL passed to platformRequest for the
 * whole run.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;

import com.lorvozo.globallauncher.Controller;
import com.lorvozo.globallauncher.Launcher;

/** Runs the launcher in MicroEmulator, in this JVM, and records the URLs it opens. */
final class Emulator {
    /**
     * Written from the emulator's platformRequest callback and read by tests, so each add or read
     * is synchronized; only tests clear it.
     */
    static final List<String> opened = Collections.synchronizedList(new ArrayList<>());
    /**
     * Created by the first start() only and then reused, which is what keeps the in-memory RMS
     * between restarts.
     */
    private static Common common;

    private Emulator() {
    }

    static {
        // MCC 222 and MNC 1 equal the home_network values that config() writes, so by default the
        // handset counts as at home.
        System.setProperty("handset.mcc", "222");
        System.setProperty("handset.mnc", "1");
        System.setProperty("handset.midlets", "Acme/Chess/Chess Deluxe;Acme/Mail/Mail");
    }

    /**
     * Starts the launcher on an empty storage that keeps the given state (none: the default) and
     * a blank image for each of the given URLs.
     */
    static Controller start(String state, String... images) throws Exception {
        // Starts a launcher so one exists to stop, then stops it, so the storage reset and the
        // writes below happen while no launcher runs; the final start() then loads only what was
        // written here.
        start();
        Launcher.controller.saveAndExit();
        ImageStore.resetStorage();
        // With a null state nothing is saved, so the launcher finds empty storage and falls back
        // to its default.
        if (state != null) {
            ImageStore.saveState(parse(state));
        }
        for (String url : images) {
            // Every listed URL gets the same 4x4 PNG bytes as its stored image.
            ImageStore.writeBytes(url, png());
        }
        return start();
    }

    /** A config on the server stand-in's host; body is what follows the configuration. */
    static String config(String attributes, String body) {
        // Adds heartbeatinterval='3600' only when the caller's attributes don't name one;
        // config("heartbeatinterval='99'", "") yields just the caller's 99, never two values.
        return "<instantlauncher><configuration handset_type='S1' heartbeaturl='http://test.example/heartbeat'"
                + " home_network_mcc='222' home_network_mnc='1' "
                + (attributes.contains("heartbeatinterval") ? "" : "heartbeatinterval='3600' ") + attributes + "/>"
                + body + "</instantlauncher>";
    }

    /** Presses a key on the main screen. */
    static void press(int gameAction) {
        // Throws ClassCastException when another screen is current; the key goes straight to
        // keyPressed on the calling thread, mapped from game action to this device's key code.
        MainCanvas canvas = (MainCanvas) current();
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    /** Gives a command that the screen shown holds (or a list's select), as its soft key does. */
    static void command(Command command) throws Exception {
        Displayable screen = current();
        // The emulator's per-screen command list sits in Displayable's private ui field, read by
        // reflection so that a command absent from the screen fails the test instead of being
        // delivered anyway.
        Field ui = Displayable.class.getDeclaredField("ui");
        ui.setAccessible(true);
        // List's SELECT_COMMAND is accepted without the lookup.
        boolean held = command == javax.microedition.lcdui.List.SELECT_COMMAND;
        for (Object each : ((DisplayableUI) ui.get(screen)).getCommandsUI()) {
            held |= ((CommandUI) each).getCommand() == command;
        }
        if (!held) {
            throw new AssertionError("not on the screen: " + command.getLabel());
        }
        // Delivered the way a CommandListener receives it: the command plus the screen it came
        // from.
        Launcher.controller.commandAction(command, screen);
    }

    /** Gives a command that shows another screen, and waits for that screen. */
    static Displayable show(Command command) throws Exception {
        // Captured before the command so the wait can notice a different Displayable; a command
        // that leaves the same screen times out after 10 s.
        Displayable shown = current();
        command(command);
        waitFor(() -> current() != shown);
        return current();
    }

    static InstantLauncher parse(String xml) throws Exception {
        ConfigXmlHandler handler = new ConfigXmlHandler();
        // The XML is fed as UTF-8 bytes to a SAX parser with ConfigXmlHandler, and the handler's
        // built instantLauncher is returned.
        SaxParsers.createParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), handler);
        return handler.instantLauncher;
    }

    /** A blank image. */
    static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Starts the launcher (again, with the same in-memory RMS when already started once). */
    static Controller start() throws Exception {
        if (common == null) {
            // No window is opened (NoUiDisplayComponent); resources come from the current MIDlet's
            // class, and platformRequest only records the URL, returning false so the MIDlet is
            // not asked to exit.
            common = new Common(new EmulatorContext() {
                private final DisplayComponent displayComponent = new NoUiDisplayComponent();
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return displayComponent; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                public java.io.InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                public boolean platformRequest(String url) {
                    opened.add(url);
                    return false;
                }
            });
            // Uses the system class loader, a memory RMS and JAD properties from
            // target/globallauncher.jad, with Launcher as the MIDlet class on the default device.
            common.initParams(new ArrayList<>(Arrays.asList("--usesystemclassloader", "--rms", "memory",
                    "--propertiesjad", "target/globallauncher.jad", Launcher.class.getName())),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        // The old instance is kept so the wait can tell a new Launcher apart; requiring a current
        // screen as well lets callers use current() straight away.
        Launcher previous = Launcher.instance;
        common.initMIDlet(true);
        waitFor(() -> Launcher.instance != previous && current() != null);
        return Launcher.controller;
    }

    static Displayable current() {
        // Null until a launcher instance exists.
        return Launcher.instance == null ? null : Display.getDisplay(Launcher.instance).getCurrent();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 10000);
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is checked before each 20 ms sleep, so an already true condition returns
        // at once; once the deadline has passed it fails with AssertionError.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
