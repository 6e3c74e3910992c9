/*
 * Runs the launcher's screens and state: it builds the canvas, menus and forms, handles their
 * commands, and merges newly loaded or received launcher state into the state the main canvas
 * draws. A new state first sits in pendingState while loadAllImages reads each image it names from
 * storage or queues a download counted in pendingDownloads. Once that count is zero outside a load
 * pass, applyPendingState drops entries still lacking images, copies the rest into state, saves,
 * and releases pendingState. The first apply starts a Timer whose 30-second ticks send a heartbeat
 * when one is due and allowed, and clear a shown teaser whose ttl has passed. A teaser shortcut
 * that would join a list already holding 25 entries, deletables included, waits in pendingItem
 * behind a confirmation prompt until the user frees a slot in delete mode.
 */
package com.lorvozo.globallauncher;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.AppMidlet;
import unnamed.ContentElement;
import unnamed.EngineeringMenu;
import unnamed.ImageStore;
import unnamed.InstantLauncher;
import unnamed.IntPair;
import unnamed.LastMessageBox;
import unnamed.MainCanvas;
import unnamed.NetworkLayer;
import unnamed.NetworkLayerFactory;
import unnamed.OptionsForm;
import unnamed.RequestQueue;
import unnamed.Shortcut;
import unnamed.Strip;
import unnamed.Teaser;
import unnamed.TeaserKey;
import unnamed.TestBenchMenu;
import unnamed.Upgrade;

/**
 * This object is set as the CommandListener of every screen it creates, so the single
 * commandAction method tells the screens apart by comparing the Displayable reference it receives.
 */
public class Controller implements CommandListener {

    /**
     * Assigned in createScreens rather than in the static block, because its label comes from an
     * application property; it is null until a Controller has been built. One object is shared by
     * several screens, so its meaning depends on which screen fired it.
     */
    public static Command exitCommand;
    public static Command openCommand;
    public static final Command heartbeatCommand = new Command("Heartbeat", Command.SCREEN, 1);
    public static final Command resetTeaserCommand = new Command("Reset Teaser", Command.SCREEN, 1);
    public static final Command resetAllCommand = new Command("Reset ALL", Command.SCREEN, 2);
    public static final Command debugConsoleCommand = new Command("Debug console", Command.SCREEN, 2);
    public static final Command statusCommand = new Command("Status", Command.SCREEN, 2);
    public static final Command configurationCommand = new Command("Configuration", Command.SCREEN, 2);
    public static final Command showAlertCommand =new Command("Show alert", Command.SCREEN, 2);
    public static final Command loadCurrentCommand = new Command("Load current", Command.SCREEN, 1);
    public static final Command menuCommand = new Command("Menu", Command.SCREEN, 3);
    public static final Command saveCommand;
    public static final Command runGcCommand;
    public static final Command detachCommand;
    public static final Command attachCommand;
    /**
     * Text of the prompt shown when the list is full; it keeps "N/A" when the /delete.txt resource
     * cannot be read.
     */
    public static String confirmText;

    static {
        openCommand = new Command("OK", Command.OK, 1);
        saveCommand = new Command("Save", Command.SCREEN, 1);
        runGcCommand = new Command("Run GC", Command.SCREEN, 1);
        detachCommand = new Command("Detach", Command.SCREEN, 2);
        attachCommand = new Command("Attach", Command.SCREEN, 2);
        confirmText = "N/A";
    }

    /**
     * Stays true until startHeartbeatTimer runs, so applyPendingState starts the timer on its
     * first call only.
     */
    private boolean firstRun = true;
    /**
     * Teaser shortcut waiting for a free slot while the confirm prompt is shown; dropPendingItem
     * adds it to the list and sets this back to null.
     */
    private Shortcut pendingItem;
    
    // Other objects
    private Launcher launcher;
    private Display display;
    private Timer timer;
    private TimerTask heartbeatTask;
    /**
     * Element 0 holds the time in milliseconds of the last heartbeat sent; zero makes the next
     * tick send one. loadHeartbeatTimes replaces the array with the stored one.
     */
    private long[] heartbeatTimes = new long[1];
    /**
     * Static run counter kept in storage; it is null until loadHeartbeatTimes reads it, bumps it
     * by one and writes it back.
     */
    private static int[] executionCounter;

    // Timer execution time
    private long lastRunTime;
    // Screens
    private TestBenchMenu testBenchMenu;
    private MainCanvas mainCanvas;
    private EngineeringMenu menuScreen;
    private List statusList;
    private OptionsForm configForm;
    // Other components
    private RequestQueue downloader;
    // The state to be rendered on the main canvas
    public InstantLauncher state;
    /**
     * State that has been loaded or received but not merged yet; its images are fetched first, and
     * applyPendingState sets this to null once the merge is done.
     */
    private InstantLauncher pendingState;
    /**
     * Number of image downloads started and not yet finished; changed only through the
     * synchronized incrementPending and decrementPending.
     */
    private int pendingDownloads;
    /**
     * True while loadAllImages walks pendingState, so a download finishing during the walk cannot
     * apply the state before its remaining downloads are counted.
     */
    private boolean loadingImages;
    private NetworkLayer network;

    /**
     * initialize runs before createScreens, so when no image needs downloading the pending state
     * is applied while mainCanvas is still null; repaintMain and the on-screen check in
     * applyPendingState allow for this.
     */
    public Controller(Launcher launcher) {
        this.launcher = launcher;
        display = Display.getDisplay(launcher);
        initialize();
        createScreens();
    }

    /**
     * Records the version, loads the stored state into pendingState and starts fetching its
     * images; if nothing has to be downloaded the state is merged before this returns.
     */
    private void initialize() {
        checkVersion();

        // state starts empty; stored content reaches it only through applyPendingState.
        state = new InstantLauncher();
        // Unreadable stored state wipes storage and loads again. If that also fails, the launcher
        // starts from an empty state.
        try {
            pendingState = ImageStore.loadState();
        } catch (Exception e) {
            ImageStore.resetStorage();
            try {
                pendingState = ImageStore.loadState();
            } catch (Exception e1) {
                pendingState = new InstantLauncher();
            }
        }

        // The request queue is handed this Controller; onImageDownloaded and finishDownload are
        // the public methods that end a counted download.
        downloader = new RequestQueue("SEMW910i", this);
        network = NetworkLayerFactory.create();
        loadAllImages();
    }

    /**
     * Builds every screen once, attaches its commands and sets this object as its listener.
     */
    private void createScreens() {
        //first, load confirmText, used as text alert in case of saturation
        try {
            // The bytes are turned into text with the platform default encoding; any failure
            // leaves the static default text in place.
            confirmText = new String(ImageStore.readResource("/delete.txt"));
        } catch (Exception e) {
        }

        testBenchMenu = new TestBenchMenu();
        testBenchMenu.setCommandListener(this);

        mainCanvas = new MainCanvas(this);

        // With no IL-ExitCommandLabel property the label is "Back"; either way the command is of
        // type BACK with priority 2.
        exitCommand = (launcher.getAppProperty("IL-ExitCommandLabel") == null) ? new Command("Back", Command.BACK, 2) : new Command(launcher.getAppProperty("IL-ExitCommandLabel"), Command.BACK, 2);
        mainCanvas.addCommand(exitCommand);
        mainCanvas.addCommand(openCommand);
        mainCanvas.addCommand(menuCommand);
        mainCanvas.setCommandListener(this);

        menuScreen = new EngineeringMenu();
        menuScreen.addCommand(exitCommand);
        menuScreen.addCommand(heartbeatCommand);
        menuScreen.addCommand(resetTeaserCommand);
        menuScreen.addCommand(resetAllCommand);
        menuScreen.addCommand(debugConsoleCommand);
        menuScreen.addCommand(statusCommand);
        menuScreen.addCommand(configurationCommand);
        menuScreen.addCommand(showAlertCommand);
        menuScreen.setCommandListener(this);
        // The shared message box also reports to this listener, and any command on it returns to
        // the main canvas.
        LastMessageBox.instance.setCommandListener(this);

        // fillStatusList fixes the row order; row 1 is the free-memory row that the Run GC, Detach
        // and Attach commands overwrite.
        statusList = new List("Status", Choice.IMPLICIT);
        statusList.addCommand(runGcCommand);
        statusList.addCommand(detachCommand);
        statusList.addCommand(attachCommand);
        statusList.addCommand(exitCommand);
        statusList.setCommandListener(this);

        configForm = new OptionsForm();
        configForm.addCommand(saveCommand);
        configForm.addCommand(loadCurrentCommand);
        configForm.addCommand(exitCommand);
        configForm.setCommandListener(this);
    }

    public final void refreshScreen() {
        repaintMain();
        showMainScreen();
    }

    /**
     * Dispatches on the screen first and the command second, because exitCommand is shared by
     * several screens and means something different on each.
     */
    public void commandAction(Command cmd, Displayable displayable) {
        if (displayable == testBenchMenu) {
            if (cmd == TestBenchMenu.queryCommand) {
              return; 
            }
        } else if (displayable == mainCanvas) {
            // In canvas mode 0 exit passes null to setCurrent, which MIDP treats as a request to
            // put the application in the background; in mode 2 it removes the active teaser's
            // shortcut and its downloaded images, then returns to mode 0.
            if (cmd == exitCommand) {
                // mode 0: list, mode 2: delete
                if (mainCanvas.mode == 0) {
                    display.setCurrent(null);
                } else if (mainCanvas.mode == 2) {
                    if (state.activeTeaser != null && state.activeTeaser.content!= null && state.activeTeaser.content.shortcut != null) {
                        deleteImages(state.activeTeaser.content.shortcut);
                        state.activeTeaser.content.shortcut = null;
                    }
                    mainCanvas.setMode(0);
                    // saveState also runs cleanStorage, which removes stored entries that the
                    // state no longer uses.
                    saveState();
                    repaintMain();

                }

            } else if (cmd == openCommand) {
                // selectItem passes openUrl as true, so an item with preview text shows that text
                // before it is launched.
                selectItem(mainCanvas.input);
            } else if (cmd == menuCommand) {
                display.setCurrent(menuScreen);
            }
        } else if (displayable == menuScreen) {
            if (cmd == List.SELECT_COMMAND) {
                // The selected row index picks the server URL from EngineeringMenu.serverUrls, so
                // the menu rows and that array must stay in the same order.
                String server = EngineeringMenu.serverUrls[menuScreen.getSelectedIndex()];
                downloader.fetchXml(server, state);
                display.setCurrent(mainCanvas);
            } else if (cmd == resetAllCommand) {
                resetAndExit();
            } else if (cmd == resetTeaserCommand) {
                resetActiveItem();
            } else if (cmd == heartbeatCommand) {
                // Setting the last-send time to zero makes the next timer tick see a gap larger
                // than the interval and send a heartbeat.
                heartbeatTimes[0] = 0;
                display.setCurrent(mainCanvas);
            } else if (cmd == debugConsoleCommand) {
                display.setCurrent(LastMessageBox.instance);
            } else if (cmd == statusCommand) {
                fillStatusList();
                display.setCurrent(statusList);
            } else if (cmd == showAlertCommand) {
                // Prompt type 0 is used here, while showConfirmPrompt uses type 1.
                mainCanvas.showPrompt("Vediamo se funziona quest'alert che contiene una stringa piuttosto lunga di testo, che occupa sicuramente molto piu' di una singola riga ed e' necessario che il testo venga suddiviso in un vettore di array", 0);
                display.setCurrent(mainCanvas);
            } else if (cmd == exitCommand) {
                display.setCurrent(mainCanvas);
            } else if (cmd == configurationCommand) {
                display.setCurrent(configForm);
            }
        } else if (displayable == LastMessageBox.instance) {
            display.setCurrent(mainCanvas);
        } else if (displayable == statusList) {
            if (cmd == exitCommand) {
                display.setCurrent(menuScreen);
            } else if (cmd == runGcCommand) {
                // Free memory is read again after each of these actions so row 1 shows the effect
                // of the action.
                Runtime.getRuntime().gc();
                statusList.set(1, "Free: ".concat(Long.toString(Runtime.getRuntime().freeMemory())), null);
            } else if (cmd == detachCommand) {
                unloadImages();
                statusList.set(1, "Free: ".concat(Long.toString(Runtime.getRuntime().freeMemory())), null);
            } else if (cmd == attachCommand) {
                reloadImages();
                statusList.set(1, "Free: ".concat(Long.toString(Runtime.getRuntime().freeMemory())), null);
            }
        } else if (displayable == configForm) {
            if (cmd == exitCommand) {
                display.setCurrent(menuScreen);
            } else if (cmd == loadCurrentCommand) {
                // Copies the live heartbeat settings into the form fields for editing.
                configForm.setUrl(state.config.heartbeatUrl);
                configForm.setInterval(state.config.heartbeatInterval);
            } else if (cmd == saveCommand) {
                // A non-numeric interval leaves the configuration as it was.
                try {
                    int interval = Integer.parseInt(configForm.getInterval());
                    // The new values live only in memory until the next saveState call writes
                    // state.
                    state.config.heartbeatUrl = configForm.getUrl();
                    state.config.heartbeatInterval = interval;
                } catch (NumberFormatException e) {
                }
            }

        }
    }

    /**
     * Does the same bookkeeping as showMessage without fetching: writes the heartbeat times and
     * zeroes the click counts of the teaser and every item.
     */
    public final void saveAndReset() {
        saveHeartbeatTimes();
        clearClickCounts();
    }

    /**
     * Saving the heartbeat times and zeroing click counts before the fetch means the result starts
     * from a clean count. The URL is kept in the Debug console.
     */
    public final void showMessage(String url) {
        LastMessageBox.instance.setString(url);
        saveHeartbeatTimes();
        clearClickCounts();
        // The fetch is made against the live state, not against pendingState.
        downloader.fetchXml(url, state);
    }

    /**
     * Entry point for a newly received state: it replaces whatever was pending, then applyState
     * either diverts it to a message or upgrade or starts loading its images.
     */
    public final void setPendingState(InstantLauncher pendingState) {
        this.pendingState = pendingState;
        applyState();
    }

    /**
     * A message in the pending state takes over: it is fetched and nothing else is applied. An
     * upgrade opens its URL and the MIDlet exits.
     */
    private void applyState() {
        if (pendingState.message != null) {
            showMessage(pendingState.message);
            return;
        }
        if (pendingState.upgrade != null) {
            openUrl(pendingState.upgrade);
            return;
        }
        // A config that sets disable removes every teaser, both the incoming one and the shown one.
        if (pendingState.config != null && pendingState.config.disable != null && pendingState.config.disable) {
            pendingState.activeTeaser = null;
            clearActiveItem();
        } else if (pendingState.activeTeaser != null && state.activeTeaser != null) {
            state.activeTeaser.id.equalsIgnoreCase(pendingState.activeTeaser.id);
        }
        // Only a state that brings items calls ImageStore.clearPending before its images are
        // loaded.
        if (pendingState.itemCount() != 0) {
            ImageStore.clearPending();
        }
        // The merge itself happens later, in applyPendingState, once every image queued here has
        // arrived or failed.
        loadAllImages();
    }

    /**
     * Pruning shortcuts first means updateApplications only checks entries that are still listed.
     */
    public final void saveAndUpdate() {
        cleanupShortcuts();
        updateApplications();
    }

    /**
     * Brings each listed key's active and pending flags in line with the network layer, moves the
     * active kind 1 teaser's shortcut into the list once its key is active, and writes state.
     */
    private void updateApplications() {
        boolean refresh = false;

        if (state.items != null && state.itemCount() > 0) {
            for (int i = 0; i < state.itemCount(); i++) {
                Shortcut item = state.getItem(i);
                if (item.key != null) {
                    TeaserKey key = (TeaserKey) item.key;
                    // A key that was active is always marked pending; active then follows
                    // readiness. Example: an active key whose network is no longer ready ends with
                    // pending true and active false, while an inactive key that becomes ready ends
                    // with active true and pending unchanged.
                    if (network.isReady(key.siteId, key.zoneId)) {
                        String title;
                        if (key.active) {
                            key.pending = true;
                        } else {
                            key.active = true;
                        }

                        // A null title from the network layer leaves the stored title in place.
                        title = network.title(key);
                        if (title != null) {
                            key.title = title;
                        }
                    } else {
                        if (key.active) {
                            key.pending = true;
                        }
                        key.active = false;
                    }
                }
            }

        }

        if (state.activeTeaser != null
                && state.activeTeaser.content != null
                && state.activeTeaser.content.kind == 1
                && state.activeTeaser.content.shortcut != null) {
            Shortcut item = state.activeTeaser.content.shortcut;
            // refresh active application
            if (item.key != null && network.isActive((TeaserKey) item.key)) {
                if (!item.fixed) {
                    int index;
                    if ((index = state.indexOfItem(item)) == -1) {
                        // no free slot left: ask before adding
                        if (state.itemCount() + state.deletableCount() == 25) {
                            pendingItem = item;
                            showConfirmPrompt();
                        } else {
                            dropPendingItem();
                        }
                    } else {
                        // An item already listed is replaced at its index by this object, so the
                        // list holds the teaser's copy.
                        state.setItem(item, index);
                    }
                    refresh = true;
                }
                // The teaser is dropped once it has been clicked, or once its key is no longer
                // pending.
                if (state.activeTeaser.clickCount != 0 || !((TeaserKey) item.key).pending) {
                    state.activeTeaser = null;
                    refresh = true;
                }
            }
        }
        if (refresh) {
            mainCanvas.refresh();
        }
        try {
            // Writes directly rather than through saveState, so unused storage entries are not
            // pruned here; a failed write leaves the state in memory only.
            ImageStore.saveState(state);
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Walks the teaser strip, its shortcut, every item and every deletable of pendingState. If no
     * download was queued, the state is applied right away; otherwise the last download to finish
     * applies it.
     */
    private void loadAllImages() {
        loadingImages = true;
        if (pendingState.activeTeaser != null && pendingState.activeTeaser.content != null) {
            loadItemImages(pendingState.activeTeaser.content);
            if (pendingState.activeTeaser.content.shortcut != null) {
                loadItemImages(pendingState.activeTeaser.content.shortcut);
            }
        }
        for (int i = 0; i < pendingState.itemCount(); i++) {
            loadItemImages(pendingState.getItem(i));
        }

        for (int i = 0; i < pendingState.deletableCount(); i++) {
            loadItemImages(pendingState.deletable(i));
        }

        loadingImages = false;
        if (pendingDownloads == 0) {
            applyPendingState();
        }
    }

    private void loadItemImages(ContentElement content) {
        byte[] ar = null;
        // Content whose image is already decoded is skipped, so calling this again queues no new
        // downloads.
        if (content.imageUrl != null && content.image == null) {
            if (content.imageUrl.startsWith("http://") || content.imageUrl.startsWith("jar://")) {
                byte[] bytes = null;

                try {
                    bytes = ImageStore.readBytes(content.imageUrl);
                } catch (IOException ex) {
                } catch (RecordStoreException ex) {
                }

                if (bytes == null) {
                    // The download is tied to the live state, while the content object belongs to
                    // pendingState, which is where the image is set when it arrives.
                    downloader.fetchResource(state, content, content.imageUrl);
                    incrementPending();
                } else {
                    content.image = Image.createImage(bytes, 0, bytes.length);
                }

            } else {
                try {
                    ar = ImageStore.readBytesOr(content.imageUrl, "jar://".concat(content.imageUrl));
                    // The URL is rewritten only after the read succeeds; if decoding then fails,
                    // the prefixed URL stays and the image stays null.
                    content.imageUrl = "jar://".concat(content.imageUrl);
                    content.image = Image.createImage(ar, 0, ar.length);
                } catch (Exception e) {
                }
            }
        }

        if (content.imageUrl2 != null && content.image2 == null) {
            if (content.imageUrl2.startsWith("http://") || content.imageUrl2.startsWith("jar://")) {
                byte[] bytes = null;
                try {
                    bytes = ImageStore.readBytes(content.imageUrl2);
                } catch (IOException ex) {
                } catch (RecordStoreException ex) {
                }
                if (bytes != null) {
                    content.image2 = Image.createImage(bytes, 0, bytes.length);
                } else {
                    downloader.fetchResource(state, content, content.imageUrl2);
                    incrementPending();
                }
            } else {
                try {
                    ar = ImageStore.readBytesOr(content.imageUrl2, "jar://".concat(content.imageUrl2));
                    content.imageUrl2 = "jar://".concat(content.imageUrl2);
                    content.image2 = Image.createImage(ar, 0, ar.length);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The counter is changed only through these two synchronized methods, because loadAllImages
     * counts up while the completion methods count down.
     */
    private synchronized void incrementPending() {
        pendingDownloads++;
    }

    private synchronized void decrementPending() {
        pendingDownloads--;
    }

    /**
     * The url picks which image slot receives the decoded image; if it matches neither slot, the
     * data is still stored and counted. After the bytes are stored, the count drops and the
     * pending state is applied once it reaches zero outside a load pass.
     */
    public final void onImageDownloaded(ContentElement content, String url, byte[] data) {
        // Data that is no image ends the download the way a failed one does, and is not stored.
        try {
            if (content.imageUrl != null && content.imageUrl.equals(url)) {
                content.image = Image.createImage(data, 0, data.length);
            } else if (content.imageUrl2 != null && content.imageUrl2.equals(url)) {
                content.image2 = Image.createImage(data, 0, data.length);
            }
        } catch (IllegalArgumentException e) {
            finishDownload();
            return;
        }
        try {
            // Stored under its URL, so the next loadItemImages finds it with readBytes instead of
            // downloading it again; a failed write still counts the download as done.
            ImageStore.writeBytes(url, data);
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }
        decrementPending();
        // Example: three images were queued, so the first two completions bring the count to 2 and
        // then 1 and do nothing more, and the third brings it to 0 and applies pendingState.
        if (pendingDownloads == 0 && !loadingImages) {
            applyPendingState();
        }
    }

    /**
     * Counts a finished download that brought no image, and applies the pending state the way
     * onImageDownloaded does; verifyPendingItems then drops the entry that lacks its image.
     */
    public final void finishDownload() {
        decrementPending();
        if (pendingDownloads == 0 && !loadingImages) {
            applyPendingState();
        }
    }

    public final void selectItem(int fixedIndex) {
        activateItem(fixedIndex, true);
    }

    /**
     * In mode 0 opens the teaser (index -1) or the item at fixedIndex; in mode 2 deletes the item
     * at fixedIndex unless it is locked. openUrl true lets an item with text and no noPreview flag
     * show that text as a prompt instead of launching. State is saved at the end on every path.
     */
    public final void activateItem(int fixedIndex, boolean openUrl) {
        if (mainCanvas.mode == 0) {
            if (fixedIndex == -1 && state.activeTeaser != null) {
                //this one is the advertisment
                state.activeTeaser.recordClick();
                Strip strip = state.activeTeaser.content;
                Shortcut item = strip.shortcut;
                // A kind 0 teaser opens its URL and also files its non-fixed shortcut into the
                // list, or queues it behind the confirm prompt at 25 entries; a kind 1 teaser only
                // opens its URL.
                if (strip.kind == 0) {
                    try {
                        launcher.platformRequest(state.activeTeaser.content.url);
                    } catch (Exception e) {
                    }
                    if (item != null && !item.fixed) {
                        if (state.itemCount() + state.deletableCount() == 25) {
                            pendingItem = item;
                            showConfirmPrompt();
                        } else {
                            dropPendingItem();
                        }
                        repaintMain();
                    }
                } else if (strip.kind == 1) {
                    try {
                        launcher.platformRequest(state.activeTeaser.content.url);
                    } catch (Exception e) {
                    }
                }
            } else if (fixedIndex >= 0) {

                Shortcut item = state.getItem(fixedIndex);

                // An item with its own platformUrl launches that URL; otherwise its key decides,
                // through the network layer.
                if (item.platformUrl != null) {
                    if (openUrl && !item.noPreview && item.text != null) {
                        mainCanvas.showPrompt(item.text, 0);
                    } else {
                        try {
                            item.prepareLaunch();
                            launcher.platformRequest(item.platformUrl);

                        } catch (ConnectionNotFoundException e) {
                    	}

                    }
                } else {
                    TeaserKey key = (TeaserKey) item.key;
                    // For a ready key, a platformUrl set by applyPendingState is launched; with
                    // none, activation goes through the network layer, and key.url is used only if
                    // activation throws.
                    if (network.isReady(key.siteId, key.zoneId)) {
                        if (key.platformUrl != null) {
                            if (openUrl && !item.noPreview && item.text != null) {
                                mainCanvas.showPrompt(item.text, 0);
                            } else {
                                try {
                                    item.prepareLaunch();
                                    launcher.platformRequest(key.platformUrl);
                                } catch (ConnectionNotFoundException e) {
                                } finally {
                                    // Cleared in finally, so each platformUrl copied in from an
                                    // application is launched at most once, even when the launch
                                    // fails.
                                    key.platformUrl = null;
                                }
                            }
                        } else {

                            try {
                                item.prepareLaunch();
                                network.activate(key.siteId, key.zoneId);
                            } catch (Exception e) {
                                if (key.url != null) {
                                    if (openUrl && !item.noPreview && item.text != null) {
                                        mainCanvas.showPrompt(item.text, 0);
                                    } else {
                                        try {
                                            item.prepareLaunch();
                                            launcher.platformRequest(key.url);
                                        } catch (Exception e1) {
                                        }
                                    }
                                }
                            }
                        }
                    } else if (openUrl && !item.noPreview && item.text != null) {
                        mainCanvas.showPrompt(item.text, 0);
                    } else {
                        // A key that is not ready falls back to its plain url after the preview
                        // check.
                        try {
                            item.prepareLaunch();
                            launcher.platformRequest(key.url);
                        } catch (ConnectionNotFoundException e) {
                        }
                    }
                }
            }
        } else if (mainCanvas.mode == 2) {
            // Delete mode: a locked item ignores the request, and the canvas stays in mode 2.
            if (fixedIndex >= 0) {
                Shortcut toDelete = state.getItem(fixedIndex);
                if (!toDelete.locked) {
                    mainCanvas.setMode(0);
                    state.eraseItem(fixedIndex);
                    // The freed place goes to the entry that waits for one, if any.
                    if (pendingItem != null) {
                        // The place just freed goes straight to the waiting entry, so the list
                        // returns to the count it had before the delete.
                        dropPendingItem();
                    }
                    repaintMain();
                }
            }
        }
        saveState();
    }

    /**
     * The null check covers calls made from initialize, before createScreens has built the canvas.
     */
    private void repaintMain() {
        if (mainCanvas != null) {
            mainCanvas.refresh();
            mainCanvas.repaint();
        }
    }

    /**
     * Static, so storage can be wiped without a Controller; any failure is swallowed.
     */
    public static void clearStorage() {
        try {
            ImageStore.resetStorage();
        } catch (Exception e) {
        }
    }

    /**
     * Synchronized because both loadAllImages and the download-completion methods call it. The
     * items of pendingState replace those of state only when there are some; deletables are
     * appended; application platform URLs are copied onto matching keys; then the teaser and
     * config are taken over, state is saved and pendingState is released.
     */
    private synchronized void applyPendingState() {
        if (pendingState != null) {
            verifyPendingItems();
            boolean refreshRequired = false;
            // An empty incoming list keeps the current items, listVersion and applications
            // unchanged.
            if (pendingState.itemCount() != 0) {
                state.clearItems();
                state.setItems(pendingState.items);
                state.listVersion = pendingState.listVersion;
                state.applications = pendingState.applications;
                refreshRequired = true;
            }
            // Shortcuts parked in the kept state stay parked.
            for (int i = 0; i < pendingState.deletableCount(); i++) {
                state.addDeletable(pendingState.deletable(i));
            }

            if (pendingState.applicationCount() != 0) {
                for (int i = 0; i < pendingState.applicationCount(); i++) {
                    AppMidlet application = pendingState.application(i);
                    for (int j = 0; j < state.itemCount(); j++) {
                        if (state.getItem(j).key != null) {
                            TeaserKey itemKey = (TeaserKey) state.getItem(j).key;
                            if (itemKey.equals(application)) {
                                // A matching key receives the application's platformUrl, which
                                // activateItem launches once and then clears.
                                itemKey.platformUrl = application.platformUrl;
                            }
                        }
                    }
                }
            }

            // Only a teaser at index 0 in bucket 0 is considered, and only when nothing is shown
            // or the shown teaser has the same id, compared ignoring case.
            if (pendingState.activeTeaser != null && pendingState.activeTeaser.index == 0 && pendingState.activeTeaser.bucket == 0) {
                if (state.activeTeaser == null || state.activeTeaser.id.equalsIgnoreCase(pendingState.activeTeaser.id)) {
                    // A positive ttl installs the incoming teaser; otherwise the shown teaser is
                    // kept only when it is kind 0 with a shortcut, and is cleared in every other
                    // case.
                    if (pendingState.activeTeaser.ttl > 0) {
                        state.activeTeaser = pendingState.activeTeaser;
                        if (state.activeTeaser.content != null
                                && state.activeTeaser.content.shortcut != null
                                && state.activeTeaser.content.shortcut.key != null
                                && state.activeTeaser.content.kind == 1) {
                            Shortcut item = state.activeTeaser.content.shortcut;
                            // A key the network reports active is marked active and pending; the
                            // shortcut then enters the list if it is fixed or active, replacing
                            // its old copy by index or being added or queued behind the confirm
                            // prompt.
                            if (network.isActive((TeaserKey) item.key)) {
                                ((TeaserKey) item.key).pending = true;
                                ((TeaserKey) item.key).active = true;
                            }
                            int index = state.indexOfItem(item);
                            if (state.activeTeaser.content.shortcut.fixed || ((TeaserKey) item.key).active) {
                                if (index != -1) {
                                    state.setItem(item, index);
                                } else {
                                    if (state.itemCount() + state.deletableCount() == 25) {
                                        pendingItem = item;
                                        showConfirmPrompt();
                                    } else {
                                        dropPendingItem();
                                    }
                                }
                            }
                        }
                        // stamp the first time the teaser is on screen, for the ttl countdown
                        if (mainCanvas != null && mainCanvas.isShown()) {
                            if (state.activeTeaser.appearedTime == 0) {
                                state.activeTeaser.appearedTime = System.currentTimeMillis();
                            }
                        }
                        // Set on every teaser install, so the canvas is redrawn even when no items
                        // changed.
                        refreshRequired = true;
                    } else {
                        if (state.activeTeaser != null
                                && state.activeTeaser.content != null
                                && state.activeTeaser.content.shortcut != null
                                && state.activeTeaser.content.kind == 0) {
                            Shortcut item = state.activeTeaser.content.shortcut;
                            int deleteIndex;
                            // A kind 0 shortcut already parked in the deletables is replaced in
                            // place; a fixed one not parked there is added to the list or queued.
                            if ((deleteIndex = state.indexOfDeletable(item)) != -1) {
                                state.setDeletable(item, deleteIndex);
                            } else {
                                if (state.activeTeaser.content.shortcut.fixed) {
                                    if (state.itemCount() + state.deletableCount() == 25) {
                                        pendingItem = item;
                                        showConfirmPrompt();
                                    } else {
                                        dropPendingItem();
                                    }
                                }
                            }
                        } else {
                            clearActiveItem();
                        }
                    }

                }
            }

            if (pendingState.config != null) {
                // The old heartbeat interval is kept in previousInterval so the timer waits one
                // more period of the old length before switching. Example: old 600, new 60 means
                // the next send comes after 600 s, then sendHeartbeatIfDue zeroes previousInterval
                // and sends every 60 s. A missing or zero old interval leaves whatever
                // previousInterval the incoming config carries.
                int previousInterval = 0;
                if (state.config != null) {
                    previousInterval = state.config.heartbeatInterval;
                }
                state.config = pendingState.config;
                if (previousInterval > 0) {
                    state.config.previousInterval = previousInterval;
                }
                if (state.config.disable != null && state.config.disable && state.config.disableUrl != null) {
                    // A disabled config with a disable URL asks the request queue to report the
                    // disable for this state.
                    downloader.disableSite(state);
                }
            }

            saveState();

            pendingState = null; // Free RAM

            if (refreshRequired) {
                repaintMain();
            }
        }
        // Outside the null check, so the first call starts the heartbeat timer even when nothing
        // was pending.
        if (firstRun) {
            startHeartbeatTimer();
            repaintMain();
        }
    }

    /**
     * Roaming means either the MCC or the MNC differs from the home values; with no config it
     * reports false. Example: home MCC 222 and MNC 10 against a network with MCC 222 and MNC 1
     * counts as roaming.
     */
    private boolean isRoaming() {
        if (state.config != null) {
            if (state.config.homeMcc != network.mcc() || state.config.homeMnc != network.mnc()) {
                return true;
            }
        }
        return false;
    }

    /**
     * When not roaming, the heartbeat is always allowed. When roaming, it is allowed on 3G with
     * roaming3gHeartbeat, on GPRS with roamingGprsHeartbeat, or when the current network is in
     * roamingWhitelist.
     */
    private boolean isHeartbeatAllowed() {
        if (isRoaming()) {
            int mcc = network.mcc();
            int mnc = network.mnc();
            // network type 3: 3G, 2: GPRS
            if (state.config.roaming3gHeartbeat != null && state.config.roaming3gHeartbeat && network.networkType() == 3) {
                return true;
            } else if (state.config.roamingGprsHeartbeat != null && state.config.roamingGprsHeartbeat && network.networkType() == 2) {
                return true;
            } else if (state.config.roamingWhitelist.size() == 0) {
                return false;
            }
            Vector whitelist = state.config.roamingWhitelist;
            boolean result = false;
            IntPair pair = null;
            for (int i = 0; i < whitelist.size(); i++) {
                pair = (IntPair) whitelist.elementAt(i);
                // Each IntPair matches with second against the MCC and first against the MNC; for
                // example first 10 and second 222 matches MCC 222, MNC 10.
                if (pair.second == mcc && pair.first == mnc) {
                    result = true;
                    break;
                }
            }
            return result;
        }
        return true;
    }

    public final boolean hasActiveItem() {
        return state.activeTeaser != null;
    }

    /**
     * notifyDestroyed runs in finally, so the MIDlet is destroyed whether or not the platform
     * request succeeds, and any other exception still propagates afterwards.
     */
    private void openUrl(Upgrade upgrade) {
        try {
            launcher.platformRequest(upgrade.url);
        } catch (ConnectionNotFoundException e) {
        } finally {
            launcher.notifyDestroyed();
        }
    }

    /**
     * A read failure keeps the array already in memory; a missing record starts the last-send time
     * at zero, so the first tick sends a heartbeat.
     */
    private void loadHeartbeatTimes() {
        try {
            heartbeatTimes = ImageStore.readHeartbeatTimes();
            if (heartbeatTimes == null) {
                heartbeatTimes = new long[1];
                heartbeatTimes[0] = 0L;
            }
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        }
        try {
            executionCounter = ImageStore.readExecutionCounter();
            if (executionCounter == null) {
                executionCounter = new int[1];
                executionCounter[0] = 0;
            }
            // Bumped and written back each time the timer is started, which happens once per
            // Controller because firstRun turns false there.
            executionCounter[0]++;
            ImageStore.writeExecutionCounter(executionCounter);
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        }
    }

    private void saveHeartbeatTimes() {
        try {
            ImageStore.writeHeartbeatTimes(heartbeatTimes);
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        }
    }

    /**
     * The timer is cancelled before notifyDestroyed so no further ticks are scheduled.
     */
    public final void saveAndExit() {
        saveHeartbeatTimes();
        if (timer != null) {
            timer.cancel();
        }
        launcher.notifyDestroyed();
    }

    /**
     * A teaser whose strip image is missing is dropped entirely; a missing shortcut image drops
     * only the shortcut. Items lacking an image are erased, and i steps back so the entry shifted
     * into that position is checked too.
     */
    private void verifyPendingItems() {
        if (pendingState.activeTeaser != null) {
            if (!isValidItem(pendingState.activeTeaser.content)) {
                pendingState.activeTeaser = null;
            } else if (pendingState.activeTeaser.content.shortcut != null && !isValidItem(pendingState.activeTeaser.content.shortcut)) {
                pendingState.activeTeaser.content.shortcut = null;
            }
        }
        if (pendingState.itemCount() > 0) {
            for (int i = 0; i < pendingState.itemCount(); i++) {
                if (!isValidItem(pendingState.getItem(i))) {
                    pendingState.eraseItem(i);
                    i--;
                }
            }
        }
    }

    /**
     * Valid when each declared image URL has a decoded image; content that declares no URLs counts
     * as valid.
     */
    private static boolean isValidItem(ContentElement item) {
        if (item.imageUrl != null && item.image == null) {
            return false;
        } else if (item.imageUrl2 != null && item.image2 == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the shared array itself, which is null until loadHeartbeatTimes has run.
     */
    public static int[] getExecutionCounter() {
        return executionCounter;
    }

    private void startHeartbeatTimer() {

        loadHeartbeatTimes();

        timer = new Timer();
        heartbeatTask = new TimerTask() {

            // Every exception is swallowed, because a TimerTask that throws ends its Timer thread
            // and would stop all later heartbeats.
            public final void run() {
                try {
                    if (state == null) {
                        return;
                    }

                    // Stamped before the config check, so lastRunTime advances on every tick that
                    // has a state.
                    lastRunTime = System.currentTimeMillis();

                    if (state.config == null) {
                        return;
                    }

                    // A config that sets disable clears the active teaser on every tick instead of
                    // sending heartbeats.
                    if (state.config.disable == null || !state.config.disable) {
                        sendHeartbeatIfDue();
                        checkTeaserExpiry();
                    } else {
                        clearActiveItem();
                    }
                } catch (Exception e) {
                }
            }

            // Example: interval 60 and last send at 1,000,000 ms; a tick at 1,050,000 waits, and a
            // tick at 1,070,000 sends because 70,000 > 60,000. Sends only happen on ticks, so the
            // real gap can be up to one 30-second tick longer than the interval.
            private void sendHeartbeatIfDue() {
                if (isHeartbeatAllowed() && state.config != null && state.config.heartbeatInterval > 0) {
                    int interval = state.config.heartbeatInterval;
                    if (state.config.previousInterval > 0) {
                        interval = state.config.previousInterval;
                    }

                    if (lastRunTime - heartbeatTimes[0] > (interval * 1000)) {
                        // Key flags are refreshed and state saved before the state is posted.
                        updateApplications();
                        downloader.postRequest(state);
                        // The send time is recorded when the request is queued, whatever its
                        // outcome, so a failed request still waits a full interval before the next
                        // try.
                        heartbeatTimes[0] = lastRunTime;
                        if (state.config.previousInterval > 0) {
                            state.config.previousInterval = 0;
                            saveState();
                        }
                    }
                }
            }

            private void checkTeaserExpiry() {
                if (state.activeTeaser != null && state.activeTeaser.appearedTime != 0) {
                    // ttl is in seconds. Example: ttl 300 and appearedTime T clear the teaser at
                    // the first tick after T plus 300,000 ms; a teaser with appearedTime 0 never
                    // expires here.
                    if (lastRunTime - state.activeTeaser.appearedTime > (state.activeTeaser.ttl * 1000)) {
                        clearActiveItem();
                    }
                }
            }
        };
        // The first tick comes after one second, then every 30 seconds at a fixed rate, so
        // heartbeat and ttl checks resolve to 30-second steps.
        timer.scheduleAtFixedRate(heartbeatTask, 1000, 30 * 1000L);
        firstRun = false;
    }

    public final void showMainScreen() {
        display.setCurrent(mainCanvas);
    }

    public final void bindNetworkDisplay() {
        network.setDisplay(display);
    }

    /**
     * deleteAll runs first so reopening the list does not stack rows; rows 0 and 1 must stay total
     * and free memory, since the status commands overwrite row 1.
     */
    private void fillStatusList() {
        statusList.deleteAll();
        statusList.append("Memory: ".concat(Long.toString(Runtime.getRuntime().totalMemory())), null);
        statusList.append("Free: ".concat(Long.toString(Runtime.getRuntime().freeMemory())), null);
        statusList.append("---", null);
        // With no config yet, its rows are left out.
        if (state.config != null) {
            statusList.append("HB interval: ".concat(Integer.toString(state.config.heartbeatInterval)), null);
            statusList.append("HB retries: ".concat(Integer.toString(state.config.maxRetries)), null);
            statusList.append("HB ret-inter: ".concat(Integer.toString(state.config.retryInterval)), null);
            statusList.append("---", null);
            statusList.append("Home MNC: ".concat(Integer.toString(state.config.homeMnc)), null);
            statusList.append("Home MCC: ".concat(Integer.toString(state.config.homeMcc)), null);
        }
        statusList.append("MNC: ".concat(Integer.toString(network.mnc())), null);
        statusList.append("MCC: ".concat(Integer.toString(network.mcc())), null);
        statusList.append(new StringBuffer().append("Roaming: ").append(isRoaming()).toString(), null);
        statusList.append(new StringBuffer().append("HeartBeat: ").append(isHeartbeatAllowed()).toString(), null);
    }

    /**
     * Unlike clearActiveItem, this neither prunes shortcuts nor saves, so the teaser is removed
     * from memory and stays in storage until state is next written.
     */
    private void resetActiveItem() {
        state.activeTeaser = null;
        repaintMain();
    }

    /**
     * Does nothing when no teaser is shown, so ticks repeated while disable is set cause no
     * repeated saves or repaints.
     */
    private void clearActiveItem() {
        if (state.activeTeaser != null) {
            state.activeTeaser = null;
            cleanupShortcuts();
            saveState();
            repaintMain();
        }
    }

    private void deleteImages(ContentElement content) {
        try {
            if (content.imageUrl != null) {
                if (content.imageUrl.startsWith("http://")) {
                    downloader.deleteImage(content.imageUrl);
                }
            }
        } catch (Exception e) {
        }
        try {
            if (content.imageUrl2 != null) {
                if (content.imageUrl2.startsWith("http://")) {
                    downloader.deleteImage(content.imageUrl2);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * When the write fails, cleanStorage is skipped, so no entry is removed while the stored state
     * may still name it.
     */
    private void saveState() {
        try {
            ImageStore.saveState(state);
            cleanStorage();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Shortcuts from a teaser are pruned from the list. Fixed ones go once requested, and others
     * go once requested or move to the deletables. Deletables whose key becomes active on the
     * network go back to the list.
     */
    private void cleanupShortcuts() {
        boolean refresh = false;
        Shortcut item;
        TeaserKey key;
        if (state.itemCount() > 0) {
            for (int i = 0; i < state.items.size(); i++) {
                item = state.getItem(i);
                // Only entries made from a teaser that carry a key are examined; every other entry
                // is left in place.
                if (item.fromTeaser && item.key != null) {
                    if (item.fixed) {
                        if (item.requested) {
                            if (!network.isActive((TeaserKey) item.key) && !isActiveItem(item)) {
                                state.eraseItem(i);
                                i--;
                                refresh = true;
                            }
                        }
                    } else {
                        if (item.requested) {
                            key = (TeaserKey) item.key;
                            // A requested non-fixed entry stays while its key is active or it
                            // matches the shown teaser; when the key has a url, a pending key
                            // keeps it too.
                            if (key.url == null) {
                                if (network.isActive((TeaserKey) item.key) || isActiveItem(item)) {
                                    continue;
                                }
                            } else if (key.pending || network.isActive((TeaserKey) item.key) || isActiveItem(item)) {
                                continue;
                            }
                            state.eraseItem(i);
                            i--;
                            refresh = true;
                        } else {
                            // An unrequested entry whose key is not active is parked in the
                            // deletables before it is erased from the list.
                            if (network.isActive((TeaserKey) item.key)) {
                                continue;
                            }
                            state.addDeletable(item);
                            state.eraseItem(i);
                            i--;
                            refresh = true;
                        }
                    }
                }
            }
        }
        if (state.deletableCount() > 0) {
            for (int i = 0; i < state.deletableCount(); i++) {
                item = state.deletable(i);
                // A parked entry whose key turns active on the network returns to the list, and i
                // steps back for the entry shifted into its place.
                if (item.key != null && network.isActive((TeaserKey) item.key)) {
                    state.addItem(item);
                    state.removeDeletable(i);
                    i--;
                    refresh = true;
                }
            }
        }
        if (refresh) {
            saveState();
            repaintMain();
        }
    }

    /**
     * Matches by identity, or by equal key url when both shortcuts have keys; an item whose key
     * url is null never matches by url.
     */
    private boolean isActiveItem(Shortcut item) {
        if (state.activeTeaser != null && state.activeTeaser.content != null && state.activeTeaser.content.shortcut != null) {
            if (state.activeTeaser.content.shortcut == item) {
                return true;
            } else if (state.activeTeaser.content.shortcut.key != null && item.key != null) {
                String url = ((TeaserKey) item.key).url;
                if (url != null && url.equals(((TeaserKey) state.activeTeaser.content.shortcut.key).url)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * subMode 0 activates the selected entry without the preview step, since openUrl is false;
     * subMode 1 switches the canvas into delete mode 2.
     */
    public final void onMainAction() {
        mainCanvas.commit();
        if (mainCanvas.subMode == 0) {
            activateItem(mainCanvas.input, false);
        } else if (mainCanvas.subMode == 1) {
            mainCanvas.setMode(2);
        }
    }

    /**
     * Used before a heartbeat result is fetched, so counts restart from zero for the teaser and
     * every listed item.
     */
    private void clearClickCounts() {
        if (state.activeTeaser != null) {
            state.activeTeaser.clickCount = 0;
        }
        if (state.itemCount() != 0) {
            for (int i = 0; i < state.itemCount(); i++) {
                state.getItem(i).clickCount = 0;
            }
        }
    }

    /**
     * Prompt type 1 with the text read from /delete.txt, or "N/A" when it was not read.
     */
    private void showConfirmPrompt() {
        mainCanvas.showPrompt(confirmText, 1);
    }

    /**
     * With pendingItem set, adds it and clears it; otherwise adds the active teaser's shortcut, so
     * a caller with no pendingItem needs a teaser with a shortcut. The added entry is marked
     * fromTeaser, which lets cleanupShortcuts prune it later.
     */
    private void dropPendingItem() {
        if (pendingItem != null) {
            pendingItem.fromTeaser = true;
            state.addItem(pendingItem);
            pendingItem = null;
        } else {
            state.activeTeaser.content.shortcut.fromTeaser = true;
            state.addItem(state.activeTeaser.content.shortcut);
        }
    }

    /**
     * Wipes storage first, so the next start loads an empty state; the timer is cancelled before
     * the MIDlet ends.
     */
    public final void resetAndExit() {
        clearStorage();
        if (timer != null) {
            timer.cancel();
        }
        launcher.notifyDestroyed();
    }

    /**
     * Deletes every stored entry whose key the state no longer uses; a failed delete is printed
     * and the loop goes on with the next entry.
     */
    private void cleanStorage() {
        String[] entries;
        if ((entries = ImageStore.listEntries()) != null) {
            for (int i = 0; i < entries.length; i++) {
                if (!state.isStorageKeyUsed(entries[i])) {
                    try {
                        ImageStore.deleteEntry(entries[i]);
                    } catch (RecordStoreNotOpenException ex) {
                        ex.printStackTrace();
                    } catch (RecordStoreException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Writes the current version on every start; a failure is printed and startup continues.
     */
    private static void checkVersion() {
        try {
            ImageStore.writeVersion(Launcher.VERSION);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drops the decoded images of the items, the teaser strip and its shortcut to free heap,
     * keeping the URLs so reloadImages can decode them again; deletables keep their images.
     */
    private void unloadImages() {
        if (state != null) {
            try {
                if (state.itemCount() > 0) {
                    for (int i = 0; i < state.itemCount(); i++) {
                        ContentElement artWork = state.getItem(i);
                        artWork.image = null;
                        artWork.image2 = null;
                    }
                }
                if (state.activeTeaser != null) {
                    Teaser activeItem = state.activeTeaser;
                    if (activeItem.content != null) {
                        ContentElement artWork = activeItem.content;
                        artWork.image = null;
                        artWork.image2 = null;
                        if (activeItem.content.shortcut != null) {
                            artWork = activeItem.content.shortcut;
                            artWork.image = null;
                            artWork.image2 = null;
                        }
                    }
                }
            } catch (Exception e) {
            }
            Runtime.getRuntime().gc();
        }
    }

    /**
     * image2 is reloaded only when imageUrl is also set, and a single try wraps the whole pass, so
     * one failing load leaves the remaining entries without images.
     */
    private void reloadImages() {
        if (state != null) {
            try {
                ContentElement artWork = null;
                if (state.itemCount() > 0) {
                    for (int i = 0; i < state.itemCount(); i++) {
                        artWork = state.getItem(i);
                        if (artWork.imageUrl != null) {
                            artWork.image = ImageStore.loadImage(artWork.imageUrl);
                            if (artWork.imageUrl2 != null) {
                                artWork.image2 = ImageStore.loadImage(artWork.imageUrl2);
                            }
                        }
                    }
                }
                if (state.activeTeaser != null) {
                    Teaser activeItem = state.activeTeaser;
                    Strip strip = activeItem.content;
                    if (strip != null && strip.imageUrl != null) {
                        strip.image = ImageStore.loadImage(strip.imageUrl);
                        if (strip.imageUrl2 != null) {
                            strip.image2 = ImageStore.loadImage(strip.imageUrl2);
                        }
                        if (strip.shortcut != null && strip.shortcut.imageUrl != null) {
                            strip.shortcut.image = ImageStore.loadImage(strip.shortcut.imageUrl);
                            if (strip.shortcut.imageUrl2 != null) {
                                strip.shortcut.image2 = ImageStore.loadImage(strip.shortcut.imageUrl2);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            Runtime.getRuntime().gc();
        }
    }
}
