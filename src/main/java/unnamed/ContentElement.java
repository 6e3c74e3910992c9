package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Shared part of the teaser strip and the shortcuts: images, texts and colours.
 */
public class ContentElement {
    public String imageUrl;
    public String imageUrl2;
    public Image image;
    public Image image2;
    public String label;
    /** Shown before the entry is opened, unless noPreview is set. */
    public String text;
    public String bodyText;
    public int titleColor;
    public int bodyColor;
    public int align;
    public boolean noPreview;

    /**
     * Writes the child elements that ConfigXmlHandler reads into this element.
     */
    final void appendContentXml(StringBuffer buf) {
        // The order and attribute names must match what ConfigXmlHandler reads, or a saved and
        // reloaded entry loses these fields.
        buf.append("<img");
        attr(buf, "src", imageUrl);
        attr(buf, "srcdwl", imageUrl2);
        // Only 1 is written as "right"; any other value becomes "left".
        attr(buf, "align", align == 1 ? "right" : "left");
        buf.append("/><title");
        attr(buf, "text", label);
        attr(buf, "color", Integer.toString(titleColor));
        buf.append("/><body");
        attr(buf, "text", bodyText);
        attr(buf, "color", Integer.toString(bodyColor));
        buf.append("/><roamingnotification");
        // noPreview goes out as the disable flag of roamingnotification, which the parser reads
        // back into noPreview.
        attr(buf, "disable", String.valueOf(noPreview));
        buf.append("/>");
        if (text != null) {
            buf.append("<roamingtext>").append(ConfigXmlHandler.escapeXml(text)).append("</roamingtext>");
        }
    }

    /** Appends name="value" with the value escaped; a null value is left out. */
    static void attr(StringBuffer buf, String name, Object value) {
        if (value != null) {
            // Escaped so that quotes, ampersands and angle brackets in URLs and texts survive the
            // round trip.
            buf.append(' ').append(name).append("=\"").append(ConfigXmlHandler.escapeXml(value.toString())).append('"');
        }
    }
}
