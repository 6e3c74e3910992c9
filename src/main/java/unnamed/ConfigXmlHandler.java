/*
 * Builds an InstantLauncher tree from configuration XML as a SAX handler: startElement dispatches
 * on each tag name, creating Configuration, Teaser, Strip, Shortcut and key objects and filling
 * them from attributes. tagStack mirrors the open elements so characters and parentTagName know
 * where they are, and elementStack holds the innermost open strip or shortcut, which nested img,
 * title, body, web, midlet, access and roamingnotification tags fill in. Document order matters:
 * instantlauncher must come first, configuration before any roamingnetworkwhitelist, and a teaser
 * before its strip. escapeXml and unescapeXml are built on a small substring-replacement helper.
 */
package unnamed;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class ConfigXmlHandler extends DefaultHandler {

    /**
     * Result of the parse; replaced by a new object at each instantlauncher start tag and left in
     * place after the document ends.
     */
    public InstantLauncher instantLauncher;
    /**
     * Names of the open elements, innermost on top; pushed in startElement and popped in
     * endElement for every element, so it stays balanced.
     */
    private Stack tagStack;
    private Stack launcherStack;
    /**
     * Holds the Strip or Shortcut currently open; pushed only for strip and shortcut tags and
     * popped only on their end tags.
     */
    private Stack elementStack;

    /**
     * Must run before any element callback, since the stacks are null until here; a second parse
     * starts with empty stacks.
     */
    public final void startDocument() throws SAXException {
        tagStack = new Stack();
        launcherStack = new Stack();
        elementStack = new Stack();
    }

    /**
     * SAX passes (uri, localName, qName, attributes), so the parameter named qName receives the
     * local name, the same value endElement tests. A non-numeric number attribute throws
     * NumberFormatException, and a nested tag whose elementStack top is missing or of the wrong
     * type throws EmptyStackException or ClassCastException; either ends the parse.
     */
    public final void startElement(String str, String qName, String localName, Attributes atts) throws SAXException {
        // Pushed before the dispatch below, so parentTagName finds this element on top and its
        // parent just under it.
        tagStack.push(qName);
        // Compared case-sensitively; only configuration below uses equalsIgnoreCase.
        if (qName.equals("instantlauncher")) {
            instantLauncher = new InstantLauncher();
            launcherStack.push(instantLauncher);
        } else if (qName.equalsIgnoreCase("configuration")) {
            Configuration configuration = new Configuration();
            // Each configuration element replaces the previous Configuration, so whitelist entries
            // added to the earlier one are no longer reachable from the launcher.
            instantLauncher.config = configuration;
            configuration.heartbeatUrl = atts.getValue("heartbeaturl");
            // Applied after the parser has already resolved entities, so a URL sent as "&amp;amp;"
            // ends up as "&".
            configuration.heartbeatUrl = unescapeXml(configuration.heartbeatUrl);
            atts.getValue("trusted_content_host");
            configuration.handsetType = atts.getValue("handset_type");
            String disableUrl = atts.getValue("disableurl");
            // Assigned only when present, so an absent attribute keeps whatever a new
            // Configuration holds; the same pattern holds for the optional attributes below.
            if (disableUrl != null) {
                configuration.disableUrl = disableUrl;
            }
            String homeMccText = atts.getValue("home_network_mcc");
            if (homeMccText != null) {
                // Decimal only: home_network_mcc="222" gives 222, while "22a" throws
                // NumberFormatException.
                configuration.homeMcc = Integer.parseInt(homeMccText);
            }
            String homeMncText = atts.getValue("home_network_mnc");
            if (homeMncText != null) {
                configuration.homeMnc = Integer.parseInt(homeMncText);
            }
            String heartbeatIntervalText;
            if ((heartbeatIntervalText = atts.getValue("heartbeatinterval")) != null) {
                configuration.heartbeatInterval = Integer.parseInt(heartbeatIntervalText);
            }
            String previousHeartbeatIntervalText;
            if ((previousHeartbeatIntervalText = atts.getValue("LOCAL_previousHBinterval")) != null) {
                configuration.previousInterval = Integer.parseInt(previousHeartbeatIntervalText);
            }

            String disableText = atts.getValue("disable");
            if (disableText != null) {
                // Only "true" in any letter case gives TRUE; any other text, such as "yes" or "1",
                // gives FALSE.
                configuration.disable = new Boolean(disableText.equalsIgnoreCase("true"));
            }
            String numRetriesText = atts.getValue("numretries");
            if (numRetriesText != null) {
                configuration.maxRetries = Integer.parseInt(numRetriesText);
            }
            String retryIntervalText = atts.getValue("retryinterval");
            if (retryIntervalText != null) {
                configuration.retryInterval = Integer.parseInt(retryIntervalText);
            }

            String roamingGprsTeasersText;
            if ((roamingGprsTeasersText = atts.getValue("roaming_gprs_teasers")) != null) {
                configuration.roamingGprsTeasers = new Boolean(roamingGprsTeasersText.equalsIgnoreCase("true"));
            }
            String roamingGprsHeartbeatText;
            if ((roamingGprsHeartbeatText = atts.getValue("roaming_gprs_heartbeat")) != null) {
                configuration.roamingGprsHeartbeat = new Boolean(roamingGprsHeartbeatText.equalsIgnoreCase("true"));
            }
            String roaming3gTeasersText;
            if ((roaming3gTeasersText = atts.getValue("roaming_3g_teasers")) != null) {
                configuration.roaming3gTeasers = new Boolean(roaming3gTeasersText.equalsIgnoreCase("true"));
            }
            String roaming3gHeartbeatText;
            if ((roaming3gHeartbeatText = atts.getValue("roaming_3g_heartbeat")) != null) {
                configuration.roaming3gHeartbeat = new Boolean(roaming3gHeartbeatText.equalsIgnoreCase("true"));
            }
        } else if (qName.equals("upgrade")) {
            Upgrade upgrade = new Upgrade();
            atts.getValue("client_version");
            upgrade.url = atts.getValue("client_url");
            instantLauncher.upgrade = upgrade;
        } else if (qName.equals("roamingnetworkwhitelist")) {
            // Whitelist entries store the MNC in first and the MCC in second: mcc="222" mnc="10"
            // gives first 10, second 222.
            IntPair intPair = new IntPair();
            String mccText = atts.getValue("mcc");
            if (mccText != null) {
                intPair.second = Integer.parseInt(mccText);
            }
            String mncText = atts.getValue("mnc");
            if (mncText != null) {
                intPair.first = Integer.parseInt(mncText);
            }
            // Requires a configuration element to have come earlier, otherwise
            // instantLauncher.config is null.
            instantLauncher.config.addRoamingWhitelist(intPair);
        } else if (qName.equals("teaser")) {
            // Only one teaser is kept: each teaser element replaces activeTeaser.
            Teaser teaser = new Teaser();
            teaser.id = atts.getValue("id");
            atts.getValue("buy_url");
            String sPosn;
            if ((sPosn = atts.getValue("posn")) != null) {
                teaser.index = Integer.parseInt(sPosn);
            }
            String sClickCount;
            if ((sClickCount = atts.getValue("LOCAL_click_count")) != null) {
                teaser.clickCount = Integer.parseInt(sClickCount);
            }
            String sBucket;
            if ((sBucket = atts.getValue("tts")) != null) {
                teaser.bucket = Integer.parseInt(sBucket);
            }
            String sTtl;
            if ((sTtl = atts.getValue("ttl")) != null) {
                teaser.ttl = Integer.parseInt(sTtl);
            }
            String sDefault;
            if ((sDefault = atts.getValue("default")) != null) {
                new Boolean(sDefault.equals("true"));
            }
            String sAppeared;
            if ((sAppeared = atts.getValue("LOCAL_teaser_appeared")) != null) {
                // Parsed as a long, so values beyond the int range are accepted.
                teaser.appearedTime = Long.parseLong(sAppeared);
            }
            instantLauncher.activeTeaser = teaser;
        } else if (qName.equals("strip")) {
            Strip strip = new Strip();
            // Relies on a preceding teaser element having set activeTeaser; the strip becomes its
            // content.
            instantLauncher.activeTeaser.content = strip;
            // Pushed so the img, title, body and shortcut tags nested inside reach this strip;
            // endElement pops it.
            elementStack.push(strip);
            strip.url = atts.getValue("href");
            String type;
            if ((type = atts.getValue("type")) != null) {
                // teaser_image maps to 0, teaser_image_text to 1 and any other value to 2; the
                // match is case-sensitive.
                strip.type = (type.equals("teaser_image") ? 0 : (type.equals("teaser_image_text") ? 1 : 2));
            }
            String hrefType = atts.getValue("href_type");
            if (hrefType != null) {
                // web maps to 0, application to 1, anything else to 2.
                strip.kind = (hrefType.equals("web") ? 0 : ((hrefType.equals("application")) ? 1 : 2));
            }
        } else if (qName.equals("shortcuts")) {
            instantLauncher.listVersion = atts.getValue("list_version");
        } else if (qName.equals("shortcut")) {
            Shortcut shortcut = new Shortcut();
            // The enclosing tag decides where the shortcut goes: under strip it becomes the
            // current strip's shortcut, under shortcuts a launcher item, under LOCAL_notdeletables
            // a deletable; under any other parent it is built and filled but attached nowhere.
            if (parentTagName().equals("strip")) {
                instantLauncher.activeTeaser.content.shortcut = shortcut;
                shortcut.fromTeaser = true;
            } else if (parentTagName().equals("shortcuts")) {
                instantLauncher.addItem(shortcut);
            } else if (parentTagName().equals("LOCAL_notdeletables")) {
                instantLauncher.addDeletable(shortcut);
            }
            // Pushed whatever the parent, keeping the pop in endElement matched.
            elementStack.push(shortcut);
            String type;
            if ((type = atts.getValue("type")) != null) {
                // link_image maps to 0, link_image_text to 1, anything else to 2.
                shortcut.type = (type.equals("link_image") ? 0 : (type.equals("link_image_text") ? 1 : 2));
            }
            String position;
            if ((position = atts.getValue("position")) != null) {
                // Only the exact value "up" gives 0; "down" or any other text gives 1.
                shortcut.position = (position.equals("up") ? 0 : 1);
            }
            String sClickCount;
            if ((sClickCount = atts.getValue("LOCAL_click_count")) != null) {
                shortcut.clickCount = Integer.parseInt(sClickCount);
            }
            String sDeletable;
            if ((sDeletable = atts.getValue("deletable")) != null) {
                // locked is set only by the exact text "false"; "true" or "FALSE" both give false.
                shortcut.locked = sDeletable.equals("false");
            }
            String sAlwaysDisplay;
            if ((sAlwaysDisplay = atts.getValue("alwaysdisplay")) != null) {
                shortcut.fixed = sAlwaysDisplay.equals("true");
            }
            String sBgColor;
            if ((sBgColor = atts.getValue("bgcolor")) != null) {
                // Hex with an optional lowercase 0x prefix: "0xFF8800" gives 16746496. An
                // uppercase "0X" prefix is not stripped and throws, as does "FFFFFFFF", which
                // exceeds the int range.
                if (sBgColor.startsWith("0x")) {
                    sBgColor = sBgColor.substring(2);
                }
                shortcut.bgColor = Integer.parseInt(sBgColor, 16);
            }
            String sFromTeaser;
            if ((sFromTeaser = atts.getValue("LOCAL_fromteaser")) != null) {
                // Runs after the parent check, so an explicit LOCAL_fromteaser overrides the true
                // set for shortcuts inside a strip.
                shortcut.fromTeaser = sFromTeaser.equals("true");
            }
            String sFlexed;
            if ((sFlexed = atts.getValue("LOCAL_flexed")) != null) {
                shortcut.requested = sFlexed.equals("true");
            }
        } else if (qName.equals("img")) {
            ((ContentElement) elementStack.peek()).imageUrl = atts.getValue("src");
            // The second image URL is set only when srcdwl is present, while imageUrl above is
            // overwritten even with null.
            String sSrcdwl;
            if ((sSrcdwl = atts.getValue("srcdwl")) != null) {
                ((ContentElement) elementStack.peek()).imageUrl2 = sSrcdwl;
            }
            String align;
            // Only "right" gives 1; left, center or anything else gives 0.
            if ((align = atts.getValue("align")) != null) {
                ((ContentElement) elementStack.peek()).align = align.equals("right") ? 1 : 0;
            }
        } else if (qName.equals("web")) {
            ((Shortcut) elementStack.peek()).platformUrl = atts.getValue("href");
        } else if (qName.equals("midlet")) {
            // The key goes onto the innermost open element, which must be a Shortcut or the cast
            // fails; an existing key, such as one from a symbian tag, is replaced.
            TeaserKey teaserKey = new TeaserKey();
            ((Shortcut) elementStack.peek()).key = teaserKey;
            teaserKey.zoneId = atts.getValue("MIDlet-Name");
            teaserKey.siteId = atts.getValue("MIDlet-Vendor");
            teaserKey.slotId = atts.getValue("MIDlet-X");
            String substituteUrl;
            if ((substituteUrl = atts.getValue("substituteURL")) != null) {
                teaserKey.url = substituteUrl;
            }
            String sPreviouslyInstalled;
            if ((sPreviouslyInstalled = atts.getValue("LOCAL_previously_installed")) != null) {
                teaserKey.active = sPreviouslyInstalled.equals("true");
            }
            String sUpdateUrl;
            if ((sUpdateUrl = atts.getValue("LOCAL_updateurl")) != null) {
                teaserKey.platformUrl = sUpdateUrl;
            }
        } else if (qName.equals("symbian")) {
            SymbianApp symbianApp = new SymbianApp();
            atts.getValue("UID");
            ((Shortcut) elementStack.peek()).key = symbianApp;
        } else if (qName.equals("appmidlet")) {
            // Added straight to the launcher's items and never pushed on elementStack, so tags
            // nested inside an appmidlet fill whatever strip or shortcut is still open.
            AppMidlet appMidlet = new AppMidlet();
            instantLauncher.addItem(appMidlet);
            appMidlet.zoneId = atts.getValue("MIDlet-Name");
            appMidlet.siteId = atts.getValue("MIDlet-Vendor");
            appMidlet.slotId = atts.getValue("MIDlet-X");
            String sUpdateUrl;
            if ((sUpdateUrl = atts.getValue("updateURL")) != null) {
                appMidlet.platformUrl = sUpdateUrl;
            }
        } else if (qName.equals("access")) {
            // Attaches a fresh AccessRule to the innermost shortcut, replacing any earlier one.
            AccessRule accessRule = new AccessRule();
            ((Shortcut) elementStack.peek()).accessRule = accessRule;
            String checkAccessRoaming;
            if ((checkAccessRoaming = atts.getValue("check_access_roaming")) != null) {
                new Boolean(checkAccessRoaming.equals("true"));
            }
        } else if (qName.equals("title")) {
            ((ContentElement) elementStack.peek()).label = atts.getValue("text");
            String color;
            // Parsed as decimal, unlike bgcolor: color="16711680" is accepted, "0xFF0000" throws
            // NumberFormatException.
            if ((color = atts.getValue("color")) != null) {
                ((ContentElement) elementStack.peek()).titleColor = Integer.parseInt(color);
            }
        } else if (qName.equals("body")) {
            ((ContentElement) elementStack.peek()).bodyText = atts.getValue("text");
            String color;
            if ((color = atts.getValue("color")) != null) {
                ((ContentElement) elementStack.peek()).bodyColor = Integer.parseInt(color);
            }
        } else if (qName.equals("roamingnotification")) {
            String disable;
            // noPreview becomes true only for disable="true"; the target is the innermost open
            // strip or shortcut.
            if ((disable = atts.getValue("disable")) != null) {
                ((ContentElement) elementStack.peek()).noPreview = disable.equals("true");
            }
        }
    }

    /**
     * SAX may deliver one text node in several chunks (each entity reference is one), so
     * the chunks of roamingtext are joined into the element's text.
     */
    public final void characters(char[] ch, int start, int length) throws SAXException {
        String content;
        // Dispatches on the innermost open tag only, so text inside a child of roamingtext is not
        // collected.
        if (tagStack.peek().equals("roamingtext")) {
            content = new String(ch, start, length);
            // roamingtext must sit inside a strip or shortcut, else the peek or the cast throws.
            ContentElement element = (ContentElement) elementStack.peek();
            element.text = element.text == null ? content : element.text + content;
        } else if (tagStack.peek().equals("option1")) {
            elementStack.peek();
            content = new String(ch, start, length);
            // do nothing
        } else if (tagStack.peek().equals("option2")) {
            elementStack.peek();
            content = new String(ch, start, length);
            // do nothing
        } else if (tagStack.peek().equals("option3")) {
            elementStack.peek();
            content = new String(ch, start, length);
            // do nothing
        }
    }

    public final void endElement(String uri, String localName, String qName) throws SAXException {
        // Pops for every element, matching the push at the top of startElement.
        tagStack.pop();
        // Only strip and shortcut push onto elementStack, so only they pop it; popping on other
        // tags would lose the open strip or shortcut.
        if (localName.equals("shortcut") || localName.equals("strip")) {
            elementStack.pop();
        }
    }

    public final void endDocument() throws SAXException {
    }

    /**
     * Pops the current tag, peeks the one under it, then pushes the current tag back, leaving the
     * stack unchanged; needs at least two open tags, so a root shortcut throws
     * EmptyStackException.
     */
    private synchronized String parentTagName() {
        String childTag = tagStack.pop().toString();
        String parentTag = tagStack.peek().toString();
        tagStack.push(childTag);
        return parentTag;
    }

    public final void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

    public final void endPrefixMapping(String prefix) throws SAXException {
    }

    /**
     * Replaces the occurrences of one string with another.
     *
     * @param str     input string
     * @param oldStr  string to replace
     * @param newStr  replacement string
     * @return modified string
     */
    private static String replaceAllOccurrences(String str, String oldStr, String newStr) {
        // Non-null input never returns null; an empty str gives "", and an empty oldStr throws at
        // charAt(0) once str has a character.
        if (str == null)
            return null;
        String text = "";
        int lastpos = 0;
        int pos = 0;
        for (pos=0; pos<str.length(); pos++) {
            char cur = str.charAt(pos);
            if (cur == oldStr.charAt(0)) { // possible match
                int i = 1;
                for (; i<oldStr.length(); i++) {
                    if (pos + i >= str.length()) {
                        break; // not enough characters left for a match
                    }
                    if (str.charAt(pos + i) != oldStr.charAt(i)) {
                        // Not matched here; the loop goes on with the next character, so a match
                        // that starts inside this partial one ("aab" with "ab") is still found.
                        break;
                    }
                }
                if (i == oldStr.length()) {
                    text = text + str.substring(lastpos, pos) + newStr;
                    // Moves pos to the match's last character so the loop's increment resumes
                    // right after it; matches never overlap, so replacing "aa" with "b" in "aaa"
                    // gives "ba".
                    lastpos = (pos = pos + i - 1) + 1;
                }
            }
        }
        // pos ends at str.length(): the unmatched rest is appended.
        if (pos > lastpos) {
            text = text + str.substring(lastpos, pos);
        }
        // Traced: replacing "&amp;" with "&" in "a&amp;b" matches at index 1, appends "a&", sets
        // lastpos to 6, and the tail adds "b", returning "a&b".
        return text;
    }

    /**
     * Escapes the XML special characters in the given text.
     */
    public static String escapeXml(String text) {
        // Must run before the others, or the "&" they insert would itself be escaped, giving
        // "&amp;lt;" for "<".
        text = replaceAllOccurrences(text, "&", "&amp;"); // must be first
        // The remaining four can run in any order, since no replacement contains a character
        // another one searches for; "a<b" ends as "a&lt;b".
        text = replaceAllOccurrences(text, "'", "&apos;");
        text = replaceAllOccurrences(text, "\"", "&quot;");
        text = replaceAllOccurrences(text, "<", "&lt;");
        text = replaceAllOccurrences(text, ">", "&gt;");
        return text;
    }

    /**
     * Null stays null, so a missing heartbeaturl attribute stays null; "a&lt;b" gives "a<b".
     */
    private static String unescapeXml(String text) {
        // "&amp;" is undone last, so "&amp;lt;" becomes "&lt;" rather than being decoded twice
        // into "<".
        text = replaceAllOccurrences(text, "&apos;", "'");
        text = replaceAllOccurrences(text, "&quot;", "\"");
        text = replaceAllOccurrences(text, "&lt;", "<");
        text = replaceAllOccurrences(text, "&gt;", ">");
        text = replaceAllOccurrences(text, "&amp;", "&");
        return text;
    }

}
