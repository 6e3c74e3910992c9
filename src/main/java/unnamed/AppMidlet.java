package unnamed;

/**
 * An installed application that the server knows of, with the URL of its update.
 */
public final class AppMidlet {
    /**
     * Written as MIDlet-Vendor; zoneId as MIDlet-Name, slotId as MIDlet-X.
     */
    public String siteId;
    public String zoneId;
    public String slotId;
    public String platformUrl;
}
