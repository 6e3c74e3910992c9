/*
 * Holds the launcher's state in memory and serialises it. Three Vectors carry the entries: items
 * is the list shown, deletables a parked list of shortcuts, applications the AppMidlet records;
 * the accessors index and cast them, and indexOf matches shortcuts by key or web URL.
 * isStorageKeyUsed tells whether an image URL is still named anywhere, and toXml writes
 * configuration, teaser, shortcuts, deletables and applications in that order. Nothing here locks
 * the Vectors.
 */
package unnamed;

import java.util.Vector;

/**
 * The launcher's whole state: configuration, teaser, shortcut list, deletables and the
 * applications that the server knows of. toXml() writes it in the format ConfigXmlHandler reads;
 * it is both the heartbeat body and what storage keeps.
 */
public final class InstantLauncher {
    public Configuration config;
    public Teaser activeTeaser;
    public Upgrade upgrade;
    public String listVersion;
    public String message;
    /** The shortcuts shown, in order. */
    public Vector items = new Vector();
    /** AppMidlet entries. */
    public Vector applications = new Vector();
    /** Teaser shortcuts parked out of the list until their application is installed. */
    private Vector deletables = new Vector();

    public final int itemCount() {
        return items.size();
    }

    public final Shortcut getItem(int index) {
        return (Shortcut) items.elementAt(index);
    }

    public final void setItem(Shortcut item, int index) {
        items.setElementAt(item, index);
    }

    public final void addItem(Shortcut item) {
        items.addElement(item);
    }

    public final void eraseItem(int index) {
        items.removeElementAt(index);
    }

    public final void clearItems() {
        items.removeAllElements();
    }

    /**
     * Keeps the given Vector itself, so later changes through either reference affect both.
     */
    public final void setItems(Vector items) {
        this.items = items;
    }

    /**
     * -1 when no item matches; see indexOf.
     */
    public final int indexOfItem(Shortcut item) {
        return indexOf(items, item);
    }

    /**
     * Unlike the Shortcut overload, this one appends to applications, not to the shown list.
     */
    public final void addItem(AppMidlet application) {
        applications.addElement(application);
    }

    public final int applicationCount() {
        return applications.size();
    }

    public final AppMidlet application(int index) {
        return (AppMidlet) applications.elementAt(index);
    }

    public final void addDeletable(Shortcut item) {
        deletables.addElement(item);
    }

    public final Shortcut deletable(int index) {
        return (Shortcut) deletables.elementAt(index);
    }

    public final int deletableCount() {
        return deletables.size();
    }

    public final void setDeletable(Shortcut item, int index) {
        deletables.setElementAt(item, index);
    }

    public final int indexOfDeletable(Shortcut item) {
        return indexOf(deletables, item);
    }

    public final void removeDeletable(int index) {
        deletables.removeElementAt(index);
    }

    /**
     * The same entry: the same application key or, for a web entry, the same URL.
     */
    private static int indexOf(Vector list, Shortcut item) {
        for (int i = 0; i < list.size(); i++) {
            Shortcut other = (Shortcut) list.elementAt(i);
            // With a key, equality is the key's equals; with no key, the web URL decides; an entry
            // with neither matches nothing, not even itself, and gives -1.
            if (item.key != null ? item.key.equals(other.key)
                    : item.platformUrl != null && item.platformUrl.equals(other.platformUrl)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Whether a stored image URL is still named by the teaser, its shortcut, an item or a deletable.
     */
    public final boolean isStorageKeyUsed(String key) {
        // Both image URLs of each element count, and the teaser's offered shortcut as well as its
        // strip; usesImage accepts a null element, but key must not be null.
        if (activeTeaser != null && activeTeaser.content != null
                && (usesImage(activeTeaser.content, key) || usesImage(activeTeaser.content.shortcut, key))) {
            return true;
        }
        for (int i = 0; i < itemCount(); i++) {
            if (usesImage(getItem(i), key)) {
                return true;
            }
        }
        for (int i = 0; i < deletableCount(); i++) {
            if (usesImage(deletable(i), key)) {
                return true;
            }
        }
        return false;
    }

    private static boolean usesImage(ContentElement element, String key) {
        return element != null && (key.equals(element.imageUrl) || key.equals(element.imageUrl2));
    }

    public final String toXml() {
        // A null config or teaser is left out, while shortcuts and LOCAL_notdeletables are written
        // even when empty; upgrade and message are not written, so they are lost when the state is
        // parsed back.
        StringBuffer buf = new StringBuffer("<instantlauncher>");
        if (config != null) {
            config.appendXml(buf);
        }
        if (activeTeaser != null) {
            buf.append(activeTeaser.toXml());
        }
        buf.append("<shortcuts");
        ContentElement.attr(buf, "list_version", listVersion);
        buf.append('>');
        for (int i = 0; i < itemCount(); i++) {
            buf.append(getItem(i).toXml());
        }
        buf.append("</shortcuts><LOCAL_notdeletables>");
        for (int i = 0; i < deletableCount(); i++) {
            buf.append(deletable(i).toXml());
        }
        buf.append("</LOCAL_notdeletables>");
        for (int i = 0; i < applicationCount(); i++) {
            AppMidlet application = application(i);
            buf.append("<appmidlet");
            // zoneId goes out as MIDlet-Name and siteId as MIDlet-Vendor, the same mapping
            // Shortcut.toXml uses for TeaserKey.
            ContentElement.attr(buf, "MIDlet-Name", application.zoneId);
            ContentElement.attr(buf, "MIDlet-Vendor", application.siteId);
            ContentElement.attr(buf, "MIDlet-X", application.slotId);
            ContentElement.attr(buf, "updateURL", application.platformUrl);
            buf.append("/>");
        }
        return buf.append("</instantlauncher>").toString();
    }
}
