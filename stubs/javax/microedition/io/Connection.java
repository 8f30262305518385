// Billing stand-in for the phone's SMS service: it answers unpaid, every send fails.
package javax.microedition.io;

import java.io.IOException;

public interface Connection {
	void close() throws IOException;
}
