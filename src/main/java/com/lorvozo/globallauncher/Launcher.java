package com.lorvozo.globallauncher;

import javax.microedition.io.PushRegistry;
import javax.microedition.midlet.MIDlet;

/**
 * The main MIDlet class.
 */
public class Launcher extends MIDlet {
	/** The application shared instance. */
	public static Launcher instance;
	
	/** The manifest version key. */
	public static final String KEY_MIDLET_VERSION = "MIDlet-Version";
	
	/** The User-Agent string prefix. */
	public static final String UAS_PREFIX = "bwb" + '/' + "IL" + '/';

	/** The MIDlet Jar version. */
	public static String VERSION = "";
	
	/** The controller instance. */
	public static Controller controller = null;

	/**
	 * 0 means the push registry has not been checked yet, 2 means an autostart connection was
	 * found and network info is still to be shown, 1 means it has been shown, so later resumes
	 * skip both steps.
	 */
	private int startState = 0;
	
	/**
	 * Creates an instance, setting the instance and version strings and
	 * creating the main controller class.
	 */
	public Launcher() {
		super();
		instance = this;
		// Read once at construction; every request URL and User-Agent built by the tasks appends
		// this value.
		VERSION = getAppProperty(KEY_MIDLET_VERSION);
		controller = new Controller(this); 
	}

	/**
	 * Starts the application. On the first start, checks whether the MIDlet
	 * was registered for autostart and, if so, shows the network info.
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public void startApp() {
		controller.refreshScreen(); 
		if(startState == 0) {
			try {
				// Only runs while startState is 0, so the registry is queried until an autostart
				// entry is found; any failure leaves the state at 0 and startApp carries on
				// normally.
				String[] connections = PushRegistry.listConnections(/*available*/true);
				for (int i = 0; i < connections.length; i++) {
					String connection = connections[i];
					if(connection.startsWith("autostart://")) {
						startState = 2;
						break;
					}
				}
			} catch(Exception e) {}
		}
		// Setting 1 before showing ensures network info appears at most once per launch, even if
		// startApp is called again after a pause.
		if(startState == 2) {
			startState = 1;
			controller.bindNetworkDisplay();
		}
	}

	/**
	 * Nothing to do here.
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public void pauseApp() {}

	/**
	 * Lets the controller save its state and exit.
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public void destroyApp(boolean unconditional) {
		controller.saveAndExit();
	}
}
