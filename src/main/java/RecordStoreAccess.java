import com.a.a.l.f;
import com.a.a.l.g;

public final class RecordStoreAccess {

	private String recordName;
	private f store;

	public RecordStoreAccess(String recordName) {
		this.recordName = recordName;
	}

	/**
	 * Returns true only when the write raised no g.
	 */
	public final boolean save(int recordId, byte[] data) {
		boolean saved = false;
		try {
			this.store = f.c(this.recordName, true);
		} catch (g e) {
		}
		if (this.store == null)
			return saved;
		try {
			if (this.store.eZ() < recordId)
				this.store.f(data, 0, data.length);
			else
				this.store.a(recordId, data, 0, data.length);
			saved = true;
		} catch (g e) {
		}
		try {
			if (this.store != null)
				this.store.eY();
		} catch (g e) {
			e.printStackTrace();
		}
		return saved;
	}

	/**
	 * Returns null unless recordId lies within 1..eZ() and reading it raised no g.
	 */
	public final byte[] load(int recordId) {
		byte[] data = null;
		boolean found = false;
		try {
			this.store = f.c(this.recordName, false);
		} catch (g e) {
		}
		if (this.store == null)
			return data;
		try {
			for (int j = 1; j <= this.store.eZ(); j++) {
				if (j != recordId)
					continue;
				data = this.store.bc(j);
				found = true;
			}
		} catch (g e) {
		}
		try {
			if (this.store != null)
				this.store.eY();
		} catch (g e) {
			e.printStackTrace();
		}
		if (!found)
			data = null;
		return data;
	}
}
