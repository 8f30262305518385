// Billing stand-in for the phone's SMS service: it answers unpaid, every send fails.
// Only a test's own call to setAccepting(true) makes sends succeed.
package javax.microedition.io;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class Connector {
	private static boolean accepting;

	/** For tests only: lets sends succeed (true) or fail as unpaid (false). */
	public static void setAccepting(boolean accept) {
		accepting = accept;
	}

	public static Connection open(String name) throws IOException {
		if (!name.startsWith("sms://"))
			throw new IOException("no connection for " + name);
		return new MessageConnection() {
			public Message newMessage(String type) {
				return new TextMessage() {
					public void setPayloadText(String text) {
					}
				};
			}

			public void send(Message message) throws IOException {
				if (!accepting)
					throw new IOException("\u8ba1\u8d39\u670d\u52a1\u672a\u5f00\u901a");
			}

			public void close() {
			}
		};
	}
}
