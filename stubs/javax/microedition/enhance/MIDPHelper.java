// Stand-in for the phone's Java ME runtime: its resource helper.
package javax.microedition.enhance;

import java.io.InputStream;

public final class MIDPHelper {
    private MIDPHelper() { }

    /** The resource at path as a stream, null when missing. */
    public static InputStream b(Class<?> c, String path) { return c.getResourceAsStream(path); }
}
