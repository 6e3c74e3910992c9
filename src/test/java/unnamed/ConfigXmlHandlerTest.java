/*
 * Pins down the XML format shared by ConfigXmlHandler and the toXml methods. One full document is
 * parsed and each field checked; the state is then changed and written back to check that toXml
 * parses back to identical XML; escaping is checked on its own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class ConfigXmlHandlerTest {
    /**
     * Attributes are single-quoted; heartbeaturl carries &amp;amp;, which the test expects to end
     * as a single &, as the parser decodes one level and the handler the next.
     */
    static final String FULL = "<instantlauncher>"
            + "<configuration handset_type='S1' heartbeaturl='http://h/hb?a=1&amp;amp;b=2' disableurl='http://h/off'"
            + " home_network_mcc='222' home_network_mnc='1' heartbeatinterval='60' LOCAL_previousHBinterval='30'"
            + " disable='false' numretries='2' retryinterval='5' roaming_gprs_heartbeat='true' roaming_3g_heartbeat='false'>"
            + "<roamingnetworkwhitelist mcc='208' mnc='10'/><roamingnetworkwhitelist mcc='262' mnc='2'/></configuration>"
            + "<upgrade client_version='2' client_url='http://h/new.jad'/>"
            + "<teaser id='T1' posn='0' tts='0' ttl='600' LOCAL_click_count='3' LOCAL_teaser_appeared='1000'>"
            + "<strip href='http://h/t' type='teaser_image_text' href_type='application'><img src='http://h/t.png'/>"
            + "<title text='Teaser'/><shortcut><title text='Game'/><midlet MIDlet-Name='Game' MIDlet-Vendor='Acme' MIDlet-X='1'/>"
            + "</shortcut></strip></teaser>"
            + "<shortcuts list_version='7'>"
            + "<shortcut deletable='false' alwaysdisplay='true' bgcolor='0xFF0000' LOCAL_click_count='4' LOCAL_flexed='true'>"
            + "<img src='http://h/n.png' srcdwl='http://h/n2.png' align='right'/><title text='News' color='5'/>"
            + "<body text='Body' color='6'/><roamingtext>It&apos;s &lt;news&gt;</roamingtext><web href='http://h/news'/></shortcut>"
            + "<shortcut LOCAL_fromteaser='true'><roamingnotification disable='true'/>"
            + "<midlet MIDlet-Name='Chess' MIDlet-Vendor='Acme' MIDlet-X='2' substituteURL='http://h/chess.jad'"
            + " LOCAL_previously_installed='true' LOCAL_updateurl='http://h/up.jad'/><access check_access_roaming='true'/></shortcut>"
            + "<shortcut><symbian UID='0x1'/></shortcut>"
            + "</shortcuts>"
            + "<LOCAL_notdeletables><shortcut><web href='http://h/parked'/></shortcut></LOCAL_notdeletables>"
            + "<appmidlet MIDlet-Name='Chess' MIDlet-Vendor='Acme' MIDlet-X='2' updateURL='http://h/chess2.jad'/>"
            + "</instantlauncher>";

    @Test
    public void everyElementLandsWhereTheControllerReadsIt() throws Exception {
        InstantLauncher il = Emulator.parse(FULL);
        Configuration config = il.config;
        assertEquals("S1", config.handsetType);
        assertEquals("http://h/hb?a=1&b=2", config.heartbeatUrl);
        assertEquals("http://h/off", config.disableUrl);
        assertEquals(222, config.homeMcc);
        assertEquals(1, config.homeMnc);
        assertEquals(60, config.heartbeatInterval);
        assertEquals(30, config.previousInterval);
        assertEquals(Boolean.FALSE, config.disable);
        assertEquals(2, config.maxRetries);
        assertEquals(5, config.retryInterval);
        assertEquals(Boolean.TRUE, config.roamingGprsHeartbeat);
        assertEquals(Boolean.FALSE, config.roaming3gHeartbeat);
        // IntPair keeps mnc in first and mcc in second, so mcc 208 is read from second.
        IntPair first = (IntPair) config.roamingWhitelist.elementAt(0);
        assertEquals(208, first.second);
        assertEquals(10, first.first);
        assertEquals(2, config.roamingWhitelist.size());
        // The upgrade's client_url lands in url.
        assertEquals("http://h/new.jad", il.upgrade.url);

        Teaser teaser = il.activeTeaser;
        assertEquals("T1", teaser.id);
        assertEquals(600, teaser.ttl);
        assertEquals(3, teaser.clickCount);
        assertEquals(1000, teaser.appearedTime);
        assertEquals("http://h/t", teaser.content.url);
        // href_type application maps to kind 1 and teaser_image_text to type 1.
        assertEquals(1, teaser.content.kind);
        assertEquals(1, teaser.content.type);
        assertEquals("http://h/t.png", teaser.content.imageUrl);
        assertEquals("Teaser", teaser.content.label);
        // A shortcut inside a strip counts as fromTeaser though its XML carries no
        // LOCAL_fromteaser.
        assertTrue(teaser.content.shortcut.fromTeaser);
        assertEquals("Game", ((TeaserKey) teaser.content.shortcut.key).zoneId);

        assertEquals("7", il.listVersion);
        assertEquals(3, il.itemCount());
        Shortcut web = il.getItem(0);
        assertEquals("http://h/news", web.platformUrl);
        // deletable='false' reads as locked; bgcolor 0xFF0000 and align right (1) come from the
        // same element.
        assertTrue(web.locked);
        assertTrue(web.fixed);
        assertTrue(web.requested);
        assertFalse(web.fromTeaser);
        assertEquals(0xFF0000, web.bgColor);
        assertEquals(4, web.clickCount);
        assertEquals("http://h/n2.png", web.imageUrl2);
        assertEquals(1, web.align);
        assertEquals("News", web.label);
        assertEquals(5, web.titleColor);
        assertEquals("Body", web.bodyText);
        // The &apos;, &lt; and &gt; in the element text come out as plain characters.
        assertEquals("It's <news>", web.text);

        Shortcut app = il.getItem(1);
        TeaserKey key = (TeaserKey) app.key;
        assertEquals("Acme", key.siteId);
        assertEquals("Chess", key.zoneId);
        assertEquals("2", key.slotId);
        assertEquals("http://h/chess.jad", key.url);
        assertEquals("http://h/up.jad", key.platformUrl);
        assertTrue(key.active);
        assertTrue(app.fromTeaser);
        // noPreview comes from roamingnotification disable, and accessRule is set by the bare
        // access element.
        assertTrue(app.noPreview);
        assertFalse(app.locked);
        assertTrue(app.accessRule != null);
        assertTrue(il.getItem(2).key instanceof SymbianApp);

        assertEquals(1, il.deletableCount());
        // A parked web entry, having no key, is found by its URL.
        assertEquals(0, il.indexOfDeletable(il.deletable(0)));
        assertEquals(1, il.applicationCount());
        // A shortcut's key is expected to equal the AppMidlet with the same name, vendor and slot.
        assertTrue(key.equals(il.application(0)));
        // Keys from two separate parses must hash alike for Hashtable lookups to find them.
        Hashtable<Object, String> byKey = new Hashtable<>();
        byKey.put(key, "Chess");
        assertEquals("Chess", byKey.get(Emulator.parse(FULL).getItem(1).key));
        // The appmidlet's updateURL is read into platformUrl.
        assertEquals("http://h/chess2.jad", il.application(0).platformUrl);
    }

    @Test
    public void toXmlGivesBackTheSameState() throws Exception {
        InstantLauncher il = Emulator.parse(FULL);
        // Several LOCAL_ values are changed before writing, so the round trip covers fields kept
        // only for storage; prepareLaunch raises the click count from 4 to 5.
        il.getItem(0).prepareLaunch();
        il.getItem(2).fromTeaser = true;
        ((TeaserKey) il.getItem(1).key).active = false;
        il.config.previousInterval = 0;
        il.activeTeaser.appearedTime = 1234;
        String xml = il.toXml();
        InstantLauncher again = Emulator.parse(xml);
        // Writing the re-parsed state must give the same text, so parse then toXml changes
        // nothing.
        assertEquals(xml, again.toXml());
        assertEquals(5, again.getItem(0).clickCount);
        assertTrue(again.getItem(2).fromTeaser);
        assertFalse(((TeaserKey) again.getItem(1).key).active);
        assertEquals(0, again.config.previousInterval);
        assertEquals(1234, again.activeTeaser.appearedTime);
        assertEquals("It's <news>", again.getItem(0).text);
        assertEquals("http://h/hb?a=1&b=2", again.config.heartbeatUrl);
        assertEquals(208, ((IntPair) again.config.roamingWhitelist.elementAt(0)).second);
        // toXml writes no upgrade element, so the upgrade is gone after the round trip.
        assertNull(again.upgrade);
    }

    @Test
    public void escapingAndUnescapingFindEveryOccurrence() throws Exception {
        // Each of the five characters is replaced at every occurrence, so && becomes &amp;&amp;;
        // null passes through as null.
        assertEquals("&lt;a b=&quot;&amp;&amp;&apos;&quot;&gt;", ConfigXmlHandler.escapeXml("<a b=\"&&'\">"));
        assertNull(ConfigXmlHandler.escapeXml(null));
        // "&&amp;" after the parser: the partial match at the first '&' must not hide the second.
        assertEquals("&&", Emulator.parse("<instantlauncher><configuration heartbeaturl='&amp;&amp;amp;'/></instantlauncher>").config.heartbeatUrl);
        // After the parser this is x&lt with no semicolon, which the handler must leave as it
        // stands.
        assertEquals("x&lt", Emulator.parse("<instantlauncher><configuration heartbeaturl='x&amp;lt'/></instantlauncher>").config.heartbeatUrl);
    }
}
