// Billing stand-in for the phone's SMS service: it answers unpaid, every send fails.
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String text);
}
