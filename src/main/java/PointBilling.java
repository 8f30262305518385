/*
 * Reads billing-point entries through ScoreboardScreen.getConfigText and keeps per-point flag
 * bytes plus a usage counter in record 1 of a record store named after the MIDlet. A BillingThread
 * carries out a charge, reading this object's private state through the package-level static
 * accessors. The constructor checks two config values and records the first missing one in the
 * static errorMessage; while errorMessage is set, startCharge returns without starting anything.
 * getPriceText parses the price that comes before the comma in a point's entry, and startCharge
 * builds orderId from the text after that comma.
 */
import javax.microedition.midlet.MIDlet;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PointBilling {

	/**
	 * Static, so one error is shared by all instances; the constructor sets it only while it is
	 * null, but getPriceText overwrites it.
	 */
	public static String errorMessage;
	private MIDlet midlet;
	private String tbId;
	private String loginId;
	private String spNumber;
	private String shortName;
	private int usageCount;
	/**
	 * Layout: one byte per counted point, then four bytes of usage count.
	 */
	private byte[] pointFlags;
	private RecordStore recordStore;
	private BillingThread worker;
	private String orderId;
	private int pointIndex;
	private int price;

	public static boolean paused = false;
	private static String[] messageParts = { "\u6e29\u99a8\u63d0\u793a\uff1a\u53ea\u9700\u652f\u4ed8\u8d39\u7528", "\u5143\uff0c\u5373\u53ef\u4eab\u53d7\u66f4\u591a\u66f4\u7cbe\u5f69\u7684\u5185\u5bb9\uff0c\u8bf7\u60a8\u786e\u8ba4\u662f\u5426\u4ed8\u8d39\uff1f" };

	public PointBilling(MIDlet midlet) {
		this.midlet = midlet;
		this.tbId = ScoreboardScreen.getConfigText("TBid");
		if (this.tbId == null) {
			if (errorMessage == null)
				errorMessage = "\u9519\u8bef407";
		} else {
			this.loginId = ScoreboardScreen.getConfigText("LoginId");
			if (this.loginId == null) {
				if (errorMessage == null)
					errorMessage = "\u9519\u8bef408";
			} else {
				this.spNumber = "1060000000";
			}
		}
		loadState();
	}

	// Accessors used by the billing thread
	static String getSpNumber(PointBilling billing) {
		return billing.spNumber;
	}

	static void setUsageCount(PointBilling billing, int usageCount) {
		billing.usageCount = usageCount;
	}

	static void setRecordStore(PointBilling billing, RecordStore recordStore) {
		billing.recordStore = recordStore;
	}

	static String getOrderId(PointBilling billing) {
		return billing.orderId;
	}

	static byte[] getPointFlags(PointBilling billing) {
		return billing.pointFlags;
	}

	static int getPointIndex(PointBilling billing) {
		return billing.pointIndex;
	}

	static int getUsageCount(PointBilling billing) {
		return billing.usageCount;
	}

	static int getPrice(PointBilling billing) {
		return billing.price;
	}

	static String getShortName(PointBilling billing) {
		return billing.shortName;
	}

	static RecordStore getRecordStore(PointBilling billing) {
		return billing.recordStore;
	}

	private void loadState() {
		try {
			this.shortName = "~" + this.midlet.getAppProperty("MIDlet-Name");
		} catch (Exception e) {
		}
		// Names longer than 7 characters are cut to 8: "~GameTitle" becomes "~GameTi" plus "~",
		// giving "~GameTi~".
		if (this.shortName.length() > 8)
			this.shortName = (this.shortName.substring(0, 7) + "~");
		// Count the configured billing points
		int i = 0;
		String str;
		// The loop ends when getConfigText returns the "" literal itself, compared by reference. i
		// counts every probed index, including the one that ended the loop: with entries 0 to 2
		// present, index 3 ends it and i is 4.
		do {
			str = ScoreboardScreen.getConfigText("计费点_信息_" + i++);
		} while (str != "");
		try {
			this.recordStore = null;
			this.recordStore = RecordStore.openRecordStore(this.shortName, true);
		} catch (RecordStoreException e) {
		}
		if (this.recordStore == null)
			return;
		try {
			this.pointFlags = null;
			this.pointFlags = this.recordStore.getRecord(1);
		} catch (RecordStoreException e) {
		}
		// A missing record, or one of any other length, is replaced by fresh flags set to 1 and a
		// zero count. The result is written over record 1, or added as the first record if the
		// store is empty.
		if ((this.pointFlags == null) || (this.pointFlags.length != i + 4)) {
			this.pointFlags = new byte[i + 4];
			for (int j = 0; j < i; j++)
				this.pointFlags[j] = 1;
			this.usageCount = 0;
			try {
				if (this.recordStore.getNumRecords() > 0)
					this.recordStore.setRecord(1, this.pointFlags, 0, this.pointFlags.length);
				else
					this.recordStore.addRecord(this.pointFlags, 0, this.pointFlags.length);
			} catch (RecordStoreException e) {
			}
		} else {
			// The last four bytes hold the usage count, little-endian
			this.usageCount = 0;
			for (int k = 0; k < 4; k++) {
				// Tail bytes 5, 1, 0, 0 give 5 + 1 * 256 = 261.
				this.usageCount |= ((this.pointFlags[(i + k)] & 0xFF) << (k << 3));
			}
		}
		try {
			if (this.recordStore != null)
				this.recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	public final byte getFlag(int index) {
		// There is no bounds check, so index must be below pointFlags.length.
		return this.pointFlags[index];
	}

	public final void startCharge(int index) {
		if (errorMessage != null)
			return;
		paused = false;
		this.pointIndex = index;
		String str = ScoreboardScreen.getConfigText("计费点_信息_" + index);
		// With no comma, indexOf gives -1 and i becomes 0, so the whole entry is used.
		int i = str.indexOf(",") + 1;
		int j = str.length();
		str = str.substring(i, j);
		// An entry "200, ABC" gives the two config ids joined by '#', followed by "#ABC".
		this.orderId = (this.tbId + "#" + this.loginId + "#" + str.trim());
		this.worker = null;
		// The new thread replaces the reference; an earlier worker is not stopped here.
		this.worker = new BillingThread(this, null);
		this.worker.start();
	}

	public final void stopWorker() {
		// Only the reference is dropped, so isWorking reports false even if the thread is still
		// running.
		this.worker = null;
	}

	public final boolean isWorking() {
		return this.worker == null ? false : this.worker.isAlive();
	}

	public final String getPriceText(int index) {
		String str = "";
		String info = ScoreboardScreen.getConfigText("计费点_信息_" + index);
		if (info == "") {
			errorMessage = null;
			str = "\u9519\u8bef405";
			errorMessage = str;
		} else {
			int i = ((String) info).indexOf(",");
			// This rejects an entry with no comma, or one whose only comma is its last character.
			if ((i == -1) || (i == ((String) info).length() - 1)) {
				errorMessage = null;
				str = "\u9519\u8bef406";
				errorMessage = "\u9519\u8bef406";
			} else {
				info = ((String) info).substring(0, i).trim();
				try {
					// Prices below 1 are raised to 1.
					this.price = Math.max(1, Integer.parseInt((String) info));
				} catch (NumberFormatException e) {
					errorMessage = null;
					str = "\u9519\u8bef406";
					errorMessage = str;
					return str;
				}
				if (this.pointFlags[index] <= 0)
					this.pointFlags[index] = 1;
				// The price is in hundredths: 1234 prints as "12.34" and 5 prints as "0.05".
				str = messageParts[0] + this.price / 100 + "." + this.price / 10 % 10 + this.price % 10 + messageParts[1];
			}
		}
		return str;
	}
}
