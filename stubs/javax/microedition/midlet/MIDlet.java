// Stand-in for the phone's Java ME runtime: the MIDlet life cycle and its platform calls.
package javax.microedition.midlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class MIDlet {
    private volatile boolean destroyed;
    private volatile String requestedUrl;

    protected abstract void startApp();
    protected abstract void pauseApp();
    protected abstract void destroyApp(boolean unconditional);

    public final void notifyDestroyed() { destroyed = true; }
    public final boolean isDestroyed() { return destroyed; }

    /** A "Key: value" line of the descriptor /app.jad, or null. */
    public final String getAppProperty(String key) {
        InputStream in = MIDlet.class.getResourceAsStream("/app.jad");
        if (in == null) {
            return null;
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            for (String line; (line = r.readLine()) != null; ) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equals(key)) {
                    return line.substring(colon + 1).trim();
                }
            }
        } catch (IOException e) {
        }
        return null;
    }

    /** Nothing here can open an address, so it is reported and remembered. */
    public final boolean platformRequest(String url) {
        System.out.println("The runtime was asked to open " + url);
        requestedUrl = url;
        return false;
    }

    public final String getRequestedUrl() { return requestedUrl; }
}
