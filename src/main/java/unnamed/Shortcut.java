package unnamed;

/**
 * An entry of the launcher's list: a web link (platformUrl) or an application (key).
 */
public final class Shortcut extends ContentElement {
    /** The application this entry starts: a TeaserKey for a MIDlet, a SymbianApp otherwise. */
    public AbstractPromo key;
    public String platformUrl;
    public int type;
    public int position;
    public int bgColor;
    public int clickCount;
    /** Locked entries can't be deleted. */
    public boolean locked;
    /** Kept in the list whether or not its application is installed. */
    public boolean fixed;
    /** Came from a teaser. */
    public boolean fromTeaser;
    /** Opened at least once. */
    public boolean requested;
    public AccessRule accessRule;

    /** Counts the click and marks the entry requested, before the launcher opens it. */
    public final void prepareLaunch() {
        // Both changes are written by toXml, so a saved state keeps them.
        clickCount++;
        requested = true;
    }

    public final String toXml() {
        StringBuffer buf = new StringBuffer("<shortcut");
        // 0 is written as link_image, 1 as link_image_text, any other value as link_text.
        attr(buf, "type", type == 0 ? "link_image" : (type == 1 ? "link_image_text" : "link_text"));
        // Only 0 is written as "up"; any other value becomes "down".
        attr(buf, "position", position == 0 ? "up" : "down");
        attr(buf, "LOCAL_click_count", Integer.toString(clickCount));
        // Written inverted: a locked entry is not deletable.
        attr(buf, "deletable", String.valueOf(!locked));
        attr(buf, "alwaysdisplay", String.valueOf(fixed));
        // Written as hex digits without a prefix, 0xFF0000 as "ff0000". The parser reads this form
        // back to the same value.
        attr(buf, "bgcolor", Integer.toHexString(bgColor));
        attr(buf, "LOCAL_fromteaser", String.valueOf(fromTeaser));
        attr(buf, "LOCAL_flexed", String.valueOf(requested));
        buf.append('>');
        appendContentXml(buf);
        if (platformUrl != null) {
            buf.append("<web");
            attr(buf, "href", platformUrl);
            buf.append("/>");
        }
        // Only a TeaserKey writes its fields. A SymbianApp writes an empty element, so its UID is
        // not written back, and any other key writes nothing.
        if (key instanceof TeaserKey) {
            TeaserKey teaserKey = (TeaserKey) key;
            buf.append("<midlet");
            attr(buf, "MIDlet-Name", teaserKey.zoneId);
            attr(buf, "MIDlet-Vendor", teaserKey.siteId);
            attr(buf, "MIDlet-X", teaserKey.slotId);
            attr(buf, "substituteURL", teaserKey.url);
            attr(buf, "LOCAL_previously_installed", String.valueOf(teaserKey.active));
            attr(buf, "LOCAL_updateurl", teaserKey.platformUrl);
            buf.append("/>");
        } else if (key instanceof SymbianApp) {
            buf.append("<symbian/>");
        }
        if (accessRule != null) {
            // Only the presence of a rule is written, not its attributes.
            buf.append("<access/>");
        }
        return buf.append("</shortcut>").toString();
    }
}
