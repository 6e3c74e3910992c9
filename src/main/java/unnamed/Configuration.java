package unnamed;

import java.util.Vector;

/**
 * The server's settings for this launcher: heartbeat, retries, home network and roaming rules.
 */
public final class Configuration {
    public String heartbeatUrl;
    public String handsetType;
    public String disableUrl;
    public int homeMcc;
    public int homeMnc;
    /** Seconds between heartbeats. */
    public int heartbeatInterval;
    /** The interval before the last change, used for one more heartbeat. */
    public int previousInterval;
    /** True when this launcher is disabled. */
    public Boolean disable;
    public int maxRetries;
    /** Seconds between retries. */
    public int retryInterval;
    public Boolean roamingGprsTeasers;
    public Boolean roamingGprsHeartbeat;
    public Boolean roaming3gTeasers;
    public Boolean roaming3gHeartbeat;
    /** Roaming networks where the heartbeat is allowed: IntPair, mnc first and mcc second. */
    public Vector roamingWhitelist = new Vector();

    public final void addRoamingWhitelist(IntPair pair) {
        roamingWhitelist.addElement(pair);
    }

    /**
     * Writes the element that ConfigXmlHandler reads back into these fields. The int fields are
     * always written, zero included, while a null Boolean leaves its attribute out, so an unset
     * flag stays unset rather than turning false.
     */
    final void appendXml(StringBuffer buf) {
        buf.append("<configuration");
        ContentElement.attr(buf, "handset_type", handsetType);
        ContentElement.attr(buf, "heartbeaturl", heartbeatUrl);
        ContentElement.attr(buf, "disableurl", disableUrl);
        ContentElement.attr(buf, "home_network_mcc", Integer.toString(homeMcc));
        ContentElement.attr(buf, "home_network_mnc", Integer.toString(homeMnc));
        ContentElement.attr(buf, "heartbeatinterval", Integer.toString(heartbeatInterval));
        // Written with the rest so the stored state keeps it between runs, not only the interval
        // now in force.
        ContentElement.attr(buf, "LOCAL_previousHBinterval", Integer.toString(previousInterval));
        ContentElement.attr(buf, "disable", disable);
        ContentElement.attr(buf, "numretries", Integer.toString(maxRetries));
        ContentElement.attr(buf, "retryinterval", Integer.toString(retryInterval));
        ContentElement.attr(buf, "roaming_gprs_teasers", roamingGprsTeasers);
        ContentElement.attr(buf, "roaming_gprs_heartbeat", roamingGprsHeartbeat);
        ContentElement.attr(buf, "roaming_3g_teasers", roaming3gTeasers);
        ContentElement.attr(buf, "roaming_3g_heartbeat", roaming3gHeartbeat);
        buf.append('>');
        for (int i = 0; i < roamingWhitelist.size(); i++) {
            IntPair pair = (IntPair) roamingWhitelist.elementAt(i);
            // The pair holds mnc in first and mcc in second, so mcc is written from second.
            // Swapping them here breaks the round trip with the parser.
            buf.append("<roamingnetworkwhitelist mcc=\"").append(pair.second).append("\" mnc=\"").append(pair.first).append("\"/>");
        }
        buf.append("</configuration>");
    }
}
