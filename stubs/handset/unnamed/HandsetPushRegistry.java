/*
 * Stand-in for the handset's push registry (a device, not rebuilt here): MicroEmulator's own
 * registry lists no connections, so when the system property handset.autostart is "true" this
 * one lists an autostart connection, as a handset does for a MIDlet that it started at boot.
 */
package unnamed;

import org.microemu.microedition.io.PushRegistryImpl;

public final class HandsetPushRegistry extends PushRegistryImpl {

    public String[] listConnections(boolean available) {
        if ("true".equals(System.getProperty("handset.autostart"))) {
            return new String[] {"autostart://"};
        }
        return super.listConnections(available);
    }
}
