/*
 * Saves and loads byte arrays as records of one named RMS record store, opening the store on each
 * call and closing it before returning. save creates the store when it is absent; load opens it
 * without creating it.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreAccess {

	private String recordName;
	private RecordStore store;

	public RecordStoreAccess(String recordName) {
		this.recordName = recordName;
	}

	/**
	 * Returns true only when the write raised no RecordStoreException.
	 */
	public final boolean save(int recordId, byte[] data) {
		boolean saved = false;
		try {
			this.store = RecordStore.openRecordStore(this.recordName, true);
		} catch (RecordStoreException e) {
		}
		if (this.store == null)
			return saved;
		try {
			// When recordId is past the current count, the data is appended under the store's next
			// id, which can differ from recordId: with one record, save(5, d) adds record 2.
			if (this.store.getNumRecords() < recordId)
				this.store.addRecord(data, 0, data.length);
			else
				this.store.setRecord(recordId, data, 0, data.length);
			saved = true;
		} catch (RecordStoreException e) {
		}
		try {
			if (this.store != null)
				this.store.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		return saved;
	}

	/**
	 * Returns null unless recordId lies within 1..getNumRecords() and reading it raised no
	 * RecordStoreException.
	 */
	public final byte[] load(int recordId) {
		byte[] data = null;
		boolean found = false;
		try {
			this.store = RecordStore.openRecordStore(this.recordName, false);
		} catch (RecordStoreException e) {
		}
		if (this.store == null)
			return data;
		try {
			// Only the record whose id equals recordId is read, so an id below 1 or above the
			// count leaves found false.
			for (int j = 1; j <= this.store.getNumRecords(); j++) {
				if (j != recordId)
					continue;
				data = this.store.getRecord(j);
				found = true;
			}
		} catch (RecordStoreException e) {
		}
		try {
			if (this.store != null)
				this.store.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		if (!found)
			data = null;
		return data;
	}
}
