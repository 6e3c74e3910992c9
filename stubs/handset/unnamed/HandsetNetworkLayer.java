/*
 * Stand-in for the handset (a device, not rebuilt here): the network and the installed MIDlets
 * come from system properties, for runs in the emulator.
 *   handset.mcc, handset.mnc   the network's codes (default 0)
 *   handset.network            2 GPRS, 3 3G (default 2)
 *   handset.midlets            installed MIDlets, "vendor/name/title" joined by ';'
 *   handset.autostart          "true": the MIDlet was started at boot (see HandsetPushRegistry)
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.PushRegistryDelegate;

public final class HandsetNetworkLayer extends NetworkLayer {

    static {
        // The Controller creates this layer before startApp first asks the push registry.
        ImplFactory.register(PushRegistryDelegate.class, new HandsetPushRegistry());
    }

    private static int number(String name, int otherwise) {
        String value = System.getProperty(name);
        return value == null ? otherwise : Integer.parseInt(value.trim());
    }

    /** What follows "vendor/name/" in the list, up to its ';': the title; null when not listed. */
    private static String installed(String siteId, String zoneId) {
        String list = System.getProperty("handset.midlets");
        if (list == null || siteId == null || zoneId == null) {
            return null;
        }
        list = ";" + list + ";";
        String entry = ";" + siteId + "/" + zoneId + "/";
        int start = list.indexOf(entry);
        return start < 0 ? null : list.substring(start + entry.length(), list.indexOf(';', start + 1));
    }

    public boolean isReady(String siteId, String zoneId) {
        return installed(siteId, zoneId) != null;
    }

    public boolean isActive(TeaserKey key) {
        return isReady(key.siteId, key.zoneId);
    }

    public String title(TeaserKey key) {
        return installed(key.siteId, key.zoneId);
    }

    public void activate(String siteId, String zoneId) throws Exception {
        if (!isReady(siteId, zoneId)) {
            throw new Exception("Not installed: " + siteId + "/" + zoneId);
        }
        System.out.println("Handset starts MIDlet " + siteId + "/" + zoneId);
    }

    public int mcc() {
        return number("handset.mcc", 0);
    }

    public int mnc() {
        return number("handset.mnc", 0);
    }

    public int networkType() {
        return number("handset.network", 2);
    }

    public void setDisplay(Display display) {
        display.setCurrent(new Alert("Network", "MCC: " + mcc() + "\nMNC: " + mnc() + "\nType: "
                + (networkType() == 3 ? "3G" : "GPRS"), null, AlertType.INFO));
    }
}
