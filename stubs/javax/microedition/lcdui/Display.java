// Stand-in for the phone's Java ME runtime: MIDP Display, one per MIDlet, with a 320x240 screen image.
package javax.microedition.lcdui;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.WeakHashMap;
import javax.microedition.midlet.MIDlet;

public class Display {
    private static final Map<MIDlet, Display> DISPLAYS = new WeakHashMap<MIDlet, Display>();
    final BufferedImage screen = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
    private volatile Displayable current;

    public static synchronized Display getDisplay(MIDlet m) {
        Display d = DISPLAYS.get(m);
        if (d == null) {
            DISPLAYS.put(m, d = new Display());
        }
        return d;
    }

    public Displayable getCurrent() { return current; }

    public void setCurrent(Displayable next) {
        synchronized (this) {
            current = next;
            if (next != null) {
                next.shownOn = this;
                next.shown();
            }
        }
    }

    /** A copy of the last painted frame. */
    public BufferedImage screen() {
        synchronized (this) {
            BufferedImage copy = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
            copy.setData(screen.getData());
            return copy;
        }
    }
}
