// Stand-in for the phone's Java ME runtime: MIDP Canvas.
package javax.microedition.lcdui;

public abstract class Canvas extends Displayable {
    public void setFullScreenMode(boolean fullScreen) { }
    protected abstract void paint(Graphics g);
    protected void pointerDragged(int x, int y) { }
    protected void pointerPressed(int x, int y) { }
    protected void pointerReleased(int x, int y) { }
    protected void keyPressed(int keyCode) { }
    protected void keyReleased(int keyCode) { }

    /** UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8, else 0. */
    public int getGameAction(int keyCode) {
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
        Display d = shownOn;
        if (d == null) {
            return;
        }
        synchronized (d) {
            if (isShown()) {
                paint(new Graphics(d.screen));
            }
        }
    }

    /** Nothing stays pending: repaint() has already painted. */
    public void serviceRepaints() { }

    @Override
    public void keyEvent(int midpCode, boolean pressed) {
        Display d = shownOn;
        synchronized (d != null ? d : this) {
            if (pressed) {
                keyPressed(midpCode);
            } else {
                keyReleased(midpCode);
            }
        }
    }
}
