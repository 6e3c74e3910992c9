package unnamed;

/**
 * The teaser's strip: what it opens (url, kind 0 web, 1 application) and an optional shortcut
 * that the teaser offers for the list.
 */
public final class Strip extends ContentElement {
    public String url;
    public int kind;
    public int type;
    public Shortcut shortcut;

    public final String toXml() {
        StringBuffer buf = new StringBuffer("<strip");
        attr(buf, "href", url);
        // 0 is written as teaser_image, 1 as teaser_image_text, any other value as teaser_text.
        attr(buf, "type", type == 0 ? "teaser_image" : (type == 1 ? "teaser_image_text" : "teaser_text"));
        // Any kind other than 0 or 1 is written as "other".
        attr(buf, "href_type", kind == 0 ? "web" : (kind == 1 ? "application" : "other"));
        buf.append('>');
        appendContentXml(buf);
        if (shortcut != null) {
            // The offered shortcut goes inside the strip, where the parser reads it.
            buf.append(shortcut.toXml());
        }
        return buf.append("</strip>").toString();
    }
}
