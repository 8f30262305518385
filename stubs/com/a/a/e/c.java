// Stand-in for the phone's Java ME runtime: MIDP Canvas.
package com.a.a.e;

import com.game.engine.ui.DisplayView;
import com.game.engine.ui.Painter;

public abstract class c extends DisplayView {
    public void p(boolean fullScreen) { }
    protected void d(o g) { }
    protected void g(int x, int y) { }
    protected void h(int x, int y) { }
    protected void i(int x, int y) { }
    protected void p(int keyCode) { }
    protected void q(int keyCode) { }

    /** getGameAction: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8, else 0. */
    public int J(int keyCode) {
        switch (keyCode) {
            case -1: case '2': return 1;
            case -3: case '4': return 2;
            case -4: case '6': return 5;
            case -2: case '8': return 6;
            case -5: case '5': return 8;
            default: return 0;
        }
    }

    /** Paints at once, into the display's screen, while this canvas is current. */
    public void repaint() {
        j d = ((k) this).shownOn;
        if (d == null) {
            return;
        }
        synchronized (d) {
            if (((k) this).isShown()) {
                d(new Painter(d.screen));
            }
        }
    }

    /** Nothing stays pending: repaint() has already painted. */
    public void serviceRepaints() { }

    @Override
    public void keyEvent(int midpCode, boolean pressed) {
        j d = ((k) this).shownOn;
        synchronized (d != null ? d : this) {
            if (pressed) {
                p(midpCode);
            } else {
                q(midpCode);
            }
        }
    }
}
