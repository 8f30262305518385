// Stand-in for the phone's Java ME runtime: the media manager (sound is a device; nothing plays).
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {
    private Manager() { }

    public static Player createPlayer(InputStream in, String type) throws IOException {
        if (in == null) {
            throw new IOException("no stream");
        }
        return new Player();
    }
}
