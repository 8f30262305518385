// Stand-in for the phone's Java ME runtime: MIDP Display, with a 320x240 screen image.
package com.a.a.e;

import java.awt.image.BufferedImage;
import com.game.engine.ui.DisplayHost;

public class j extends DisplayHost {
    final BufferedImage screen = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
    private volatile k current;

    public k cd() { return current; }

    public void a(k next) {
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
