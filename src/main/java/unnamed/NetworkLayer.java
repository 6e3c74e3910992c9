package unnamed;

import javax.microedition.lcdui.Display;

/**
 * What the launcher asks the handset: the network it is on, and the installed applications.
 * Applications are named by vendor (siteId) and name (zoneId).
 */
public abstract class NetworkLayer {
    /** Whether the application is installed. */
    public abstract boolean isReady(String siteId, String zoneId);

    /** Whether the key's application is installed. */
    public abstract boolean isActive(TeaserKey key);

    /** The installed application's title, or null. */
    public abstract String title(TeaserKey key);

    /** Starts the application; throws when it can't be started. */
    public abstract void activate(String siteId, String zoneId) throws Exception;

    /**
     * The mobile country code of the network the handset is on.
     */
    public abstract int mcc();

    /**
     * The mobile network code of the network the handset is on.
     */
    public abstract int mnc();

    /** 2 GPRS, 3 3G. */
    public abstract int networkType();

    /** Shows the network information on the display. */
    public abstract void setDisplay(Display display);
}
