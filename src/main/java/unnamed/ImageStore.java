/*
 * Keeps the launcher's data between runs in MIDP record stores. The state store holds
 * InstantLauncher.toXml as UTF-8, parsed back through ConfigXmlHandler, and the jar's default
 * document is used until something is saved. The images store holds one record per URL, each a
 * writeUTF of the URL followed by the raw bytes, and lookups scan every record. The version,
 * heartbeat and counter stores each hold a single record at id 1. Each store is closed in a
 * finally block, and the synchronized methods share the class lock, so their store work does not
 * interleave.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * What the launcher keeps between runs, on RMS: the state's XML, the images by URL (each record
 * holds its URL and its bytes, since URLs are too long for store names), the version that wrote
 * the settings, the heartbeat times and the execution counter.
 */
public final class ImageStore {
    /**
     * Record store names; all but images hold at most one record.
     */
    private static final String STATE = "state";
    private static final String IMAGES = "images";
    private static final String VERSION = "version";
    private static final String HEARTBEAT = "heartbeat";
    private static final String COUNTER = "counter";
    /** The state parsed when nothing is kept yet. */
    private static final String DEFAULT_STATE = "/default.xml";

    private ImageStore() {
    }

    /**
     * getBytes can throw UnsupportedEncodingException, an IOException; it is rethrown as
     * RecordStoreException so that callers handle one failure type.
     */
    public static synchronized void saveState(InstantLauncher state) throws RecordStoreException {
        try {
            write(STATE, state.toXml().getBytes("UTF-8"));
        } catch (IOException e) {
            throw new RecordStoreException(e.toString());
        }
    }

    /**
     * Parses the kept state, or the default one when nothing is kept; unreadable data throws.
     */
    public static InstantLauncher loadState() throws Exception {
        byte[] kept;
        // Only the read holds the class lock; the parse runs outside it, so other storage calls
        // are not held up while it works.
        synchronized (ImageStore.class) {
            kept = read(STATE);
        }
        InputStream in = kept != null ? new ByteArrayInputStream(kept) : ImageStore.class.getResourceAsStream(DEFAULT_STATE);
        ConfigXmlHandler handler = new ConfigXmlHandler();
        SaxParsers.createParser().parse(in, handler);
        // A parse that leaves the handler without a state throws instead of returning null.
        if (handler.instantLauncher == null) {
            throw new Exception("No state");
        }
        return handler.instantLauncher;
    }

    /** The bytes kept for the URL, null when none; a jar://x URL reads the jar resource x. */
    public static synchronized byte[] readBytes(String url) throws IOException, RecordStoreException {
        if (url.startsWith("jar://")) {
            return readResource(url.substring(6));
        }
        // Opening with create set makes an empty store on first use, so a URL with nothing kept
        // gives null instead of an exception.
        RecordStore store = RecordStore.openRecordStore(IMAGES, true);
        try {
            int id = find(store, url);
            if (id < 0) {
                return null;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
            // readUTF skips the two-byte length and the URL, and available() on a byte array
            // stream is exactly what is left: URL a (three bytes) plus ten image bytes is a
            // thirteen-byte record that gives ten.
            in.readUTF();
            byte[] data = new byte[in.available()];
            in.readFully(data);
            return data;
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Both URLs must be non-null, since readBytes calls startsWith on them; the alternative is
     * read only when nothing is kept for url.
     */
    public static byte[] readBytesOr(String url, String alternative) throws IOException, RecordStoreException {
        byte[] data = readBytes(url);
        return data != null ? data : readBytes(alternative);
    }

    public static synchronized void writeBytes(String url, byte[] data) throws IOException, RecordStoreException {
        // Deleting first keeps at most one record per URL, which matters because find stops at the
        // first match; the nested call works because the class lock is reentrant.
        delete(url);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeUTF throws a UTFDataFormatException, an IOException, when the URL encodes to more
        // than 65535 bytes.
        out.writeUTF(url);
        out.write(data);
        RecordStore store = RecordStore.openRecordStore(IMAGES, true);
        try {
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
        } finally {
            store.closeRecordStore();
        }
    }

    public static Image loadImage(String url) throws IOException, RecordStoreException {
        byte[] data = readBytes(url);
        // Bytes that are not a decodable image make createImage throw IllegalArgumentException.
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    public static synchronized void delete(String url) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(IMAGES, true);
        try {
            int id = find(store, url);
            if (id >= 0) {
                store.deleteRecord(id);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    public static void deleteEntry(String url) throws RecordStoreException {
        delete(url);
    }

    /** The URLs of the kept images; null when they can't be read. */
    public static synchronized String[] listEntries() {
        try {
            RecordStore store = RecordStore.openRecordStore(IMAGES, true);
            try {
                // The array is sized from the record count and filled in enumeration order, which
                // need not be id order; a record whose URL can't be decoded leaves a null entry.
                String[] urls = new String[store.getNumRecords()];
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                for (int i = 0; records.hasNextElement(); i++) {
                    urls[i] = urlOf(records.nextRecord());
                }
                return urls;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Drops the kept images, so that a new shortcut list loads its images afresh. */
    public static synchronized void clearPending() {
        try {
            // deleteRecordStore throws RecordStoreNotFoundException, a RecordStoreException, when
            // no images were kept; the next image call recreates an empty store.
            RecordStore.deleteRecordStore(IMAGES);
        } catch (RecordStoreException e) {
            // nothing kept
        }
    }

    /**
     * Decodes the URL of every record until one matches, so each lookup costs a pass over the
     * store; -1 means no match.
     */
    private static int find(RecordStore store, String url) throws RecordStoreException {
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            int id = records.nextRecordId();
            if (url.equals(urlOf(store.getRecord(id)))) {
                return id;
            }
        }
        return -1;
    }

    private static String urlOf(byte[] record) {
        try {
            // A record too short to hold its URL yields null, which url.equals in find never
            // matches.
            return new DataInputStream(new ByteArrayInputStream(record)).readUTF();
        } catch (IOException e) {
            return null;
        }
    }

    public static synchronized String readVersion() {
        try {
            // Missing and unreadable data alike read as no version.
            byte[] data = read(VERSION);
            return data == null ? null : new DataInputStream(new ByteArrayInputStream(data)).readUTF();
        } catch (Exception e) {
            return null;
        }
    }

    public static synchronized void writeVersion(String version) throws RecordStoreException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(version);
        write(VERSION, bytes.toByteArray());
    }

    public static synchronized long[] readHeartbeatTimes() throws IOException, RecordStoreException {
        // Layout: an int count, then that many longs, so two times make 4 + 16 = 20 bytes; null
        // when never written.
        byte[] data = read(HEARTBEAT);
        if (data == null) {
            return null;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        long[] times = new long[in.readInt()];
        for (int i = 0; i < times.length; i++) {
            times[i] = in.readLong();
        }
        return times;
    }

    public static synchronized void writeHeartbeatTimes(long[] times) throws IOException, RecordStoreException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(times.length);
        for (int i = 0; i < times.length; i++) {
            out.writeLong(times[i]);
        }
        write(HEARTBEAT, bytes.toByteArray());
    }

    public static synchronized int[] readExecutionCounter() throws IOException, RecordStoreException {
        // Same layout with ints: three counters make 4 + 12 = 16 bytes.
        byte[] data = read(COUNTER);
        if (data == null) {
            return null;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int[] counter = new int[in.readInt()];
        for (int i = 0; i < counter.length; i++) {
            counter[i] = in.readInt();
        }
        return counter;
    }

    public static synchronized void writeExecutionCounter(int[] counter) throws IOException, RecordStoreException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(counter.length);
        for (int i = 0; i < counter.length; i++) {
            out.writeInt(counter[i]);
        }
        write(COUNTER, bytes.toByteArray());
    }

    /** The bytes of a resource of the jar; null when there is none. */
    public static byte[] readResource(String path) throws IOException {
        // A name without a leading slash is made absolute, so img/a.png resolves from the jar's
        // root as /img/a.png instead of from this class's package.
        InputStream in = ImageStore.class.getResourceAsStream(path.startsWith("/") ? path : "/".concat(path));
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int size;
            // Copies 1 KB at a time until read returns -1; the finally closes the stream even when
            // a read fails.
            while ((size = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, size);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Removes every record store of the suite. */
    public static synchronized void resetStorage() {
        // listRecordStores returns null when the suite has no stores, hence the check; a store
        // that can't be deleted, for example one still open, is left and the loop goes on.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            try {
                RecordStore.deleteRecordStore(names[i]);
            } catch (RecordStoreException e) {
                // left as it is
            }
        }
    }

    /** The single record of a store, or null. */
    private static byte[] read(String name) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // A new store numbers its first record 1 and write never adds a second, so id 1 is the
            // only record here.
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    private static void write(String name, byte[] data) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // The first write adds record 1; later ones replace it in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }
}
