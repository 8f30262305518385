// Stand-in for the phone's Java ME runtime: RecordStore, one file per store in the folder
// System.getProperty("rms.dir", "saves").
package com.a.a.l;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class f {
    private final File file;
    private final List<byte[]> records = new ArrayList<byte[]>();

    private f(File file) { this.file = file; }

    /** openRecordStore: a missing store throws g unless create is set. */
    public static synchronized f c(String name, boolean create) throws g {
        File dir = new File(System.getProperty("rms.dir", "saves"));
        f store = new f(new File(dir, name + ".rms"));
        if (store.file.exists()) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(store.file))) {
                for (int n = in.readInt(); n > 0; n--) {
                    byte[] r = new byte[in.readInt()];
                    in.readFully(r);
                    store.records.add(r);
                }
            } catch (IOException e) {
                throw new g(e.toString());
            }
        } else if (!create) {
            throw new g("no record store " + name);
        } else {
            dir.mkdirs();
            store.save();
        }
        return store;
    }

    public byte[] bc(int id) throws g {
        return Arrays.copyOf(record(id), record(id).length);
    }

    public int eZ() throws g { return records.size(); }

    /** addRecord: returns the new record's id (ids count from 1). */
    public int f(byte[] data, int off, int len) throws g {
        records.add(Arrays.copyOfRange(data, off, off + len));
        save();
        return records.size();
    }

    public void a(int id, byte[] data, int off, int len) throws g {
        record(id);
        records.set(id - 1, Arrays.copyOfRange(data, off, off + len));
        save();
    }

    public void eY() throws g { }

    private byte[] record(int id) throws g {
        if (id < 1 || id > records.size()) {
            throw new g("invalid record id " + id);
        }
        return records.get(id - 1);
    }

    private void save() throws g {
        synchronized (f.class) {
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
                out.writeInt(records.size());
                for (byte[] r : records) {
                    out.writeInt(r.length);
                    out.write(r);
                }
            } catch (IOException e) {
                throw new g(e.toString());
            }
        }
    }
}
