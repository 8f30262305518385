import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The purchase worker of PointBilling: sends the order text by SMS and, once it is sent, marks the
 * point as paid in the billing record (flag bytes, then the use count as 4 bytes little-endian).
 */
final class BillingThread extends Thread {
	private PointBilling billing;

	BillingThread(PointBilling billing, Object unused) {
		this.billing = billing;
	}

	public void run() {
		try {
			MessageConnection connection = (MessageConnection) Connector.open("sms://" + PointBilling.getSpNumber(billing));
			try {
				TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
				message.setPayloadText(PointBilling.getOrderId(billing));
				connection.send(message);
			} finally {
				connection.close();
			}
			byte[] flags = PointBilling.getPointFlags(billing);
			flags[PointBilling.getPointIndex(billing)] = 0;
			PointBilling.setUsageCount(billing, PointBilling.getUsageCount(billing) + 1);
			int count = PointBilling.getUsageCount(billing);
			for (int k = 0; k < 4; k++)
				flags[flags.length - 4 + k] = (byte) (count >> (k << 3));
			PointBilling.setRecordStore(billing, RecordStore.openRecordStore(PointBilling.getShortName(billing), true));
			PointBilling.getRecordStore(billing).setRecord(1, flags, 0, flags.length);
			PointBilling.getRecordStore(billing).closeRecordStore();
			PointBilling.paused = true;
		} catch (Exception e) {
			PointBilling.errorMessage = e.getMessage();
		}
	}
}
