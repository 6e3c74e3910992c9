package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads the reply to a heartbeat.
 */
public final class XmlReader {
    private Reader reader;

    public XmlReader(Reader reader) {
        this.reader = reader;
    }

    /**
     * The URL that the reply carries: its text up to the first white space or the end.
     */
    public final String readUrl() throws IOException {
        StringBuffer url = new StringBuffer();
        int c;
        // Stops at the end or at any character up to a space, which includes tabs, line ends and
        // control characters. A reply starting with white space gives "".
        while ((c = reader.read()) != -1 && c > ' ') {
            url.append((char) c);
        }
        return url.toString();
    }
}
