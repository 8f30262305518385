// Stand-in for the phone's Java ME runtime: RecordStore, one file per store in the folder
// System.getProperty("rms.dir", "saves").
package javax.microedition.rms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecordStore {
    private final File file;
    private final List<byte[]> records = new ArrayList<byte[]>();

    private RecordStore(File file) { this.file = file; }

    /** A missing store throws RecordStoreException unless create is set. */
    public static synchronized RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
        File dir = new File(System.getProperty("rms.dir", "saves"));
        // Each open builds a fresh object, unlike MIDP, which returns the suite's already open
        // RecordStore.
        RecordStore store = new RecordStore(new File(dir, name + ".rms"));
        if (store.file.exists()) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(store.file))) {
                for (int n = in.readInt(); n > 0; n--) {
                    byte[] r = new byte[in.readInt()];
                    in.readFully(r);
                    store.records.add(r);
                }
            } catch (IOException e) {
                throw new RecordStoreException(e.toString());
            }
        } else if (!create) {
            // MIDP throws its subclass RecordStoreNotFoundException here, not plain
            // RecordStoreException.
            throw new RecordStoreException("no record store " + name);
        } else {
            dir.mkdirs();
            store.save();
        }
        return store;
    }

    public byte[] getRecord(int id) throws RecordStoreException {
        return Arrays.copyOf(record(id), record(id).length);
    }

    public int getNumRecords() throws RecordStoreException { return records.size(); }

    /** Returns the new record's id (ids count from 1). */
    public int addRecord(byte[] data, int off, int len) throws RecordStoreException {
        records.add(Arrays.copyOfRange(data, off, off + len));
        save();
        return records.size();
    }

    public void setRecord(int id, byte[] data, int off, int len) throws RecordStoreException {
        record(id);
        records.set(id - 1, Arrays.copyOfRange(data, off, off + len));
        save();
    }

    /**
     * Closing does nothing here, whereas MIDP makes later calls on a closed store throw
     * RecordStoreNotOpenException.
     */
    public void closeRecordStore() throws RecordStoreException { }

    private byte[] record(int id) throws RecordStoreException {
        if (id < 1 || id > records.size()) {
            throw new RecordStoreException("invalid record id " + id);
        }
        return records.get(id - 1);
    }

    private void save() throws RecordStoreException {
        synchronized (RecordStore.class) {
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
                out.writeInt(records.size());
                for (byte[] r : records) {
                    out.writeInt(r.length);
                    out.write(r);
                }
            } catch (IOException e) {
                throw new RecordStoreException(e.toString());
            }
        }
    }
}
