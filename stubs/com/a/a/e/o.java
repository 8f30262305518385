// Stand-in for the phone's Java ME runtime: MIDP Graphics under its short names.
package com.a.a.e;

import java.awt.image.BufferedImage;
import com.game.engine.ui.GraphicsContext;

public class o extends GraphicsContext {
    public o(BufferedImage image) { super(image); }

    public void g(int x, int y, int w, int h) { setClip(x, y, w, h); }
    public void c(int x, int y, int w, int h) { clipRect(x, y, w, h); }
    public void f(int x, int y, int w, int h) { fillRect(x, y, w, h); }
    public void e(int x, int y, int w, int h) { drawRect(x, y, w, h); }
    public void a(String s, int x, int y, int anchor) { drawString(s, x, y, anchor); }
    public void a(p img, int x, int y, int anchor) { drawImage(img, x, y, anchor); }
}
