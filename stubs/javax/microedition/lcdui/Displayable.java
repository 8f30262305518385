// Stand-in for the phone's Java ME runtime: MIDP Displayable.
package javax.microedition.lcdui;

public abstract class Displayable {
    /** The display that last made this current (set by Display.setCurrent). */
    Display shownOn;

    /** Called by the launcher (or a test) for a key; MIDP key codes. */
    public void keyEvent(int midpCode, boolean pressed) { }

    /** Called by the launcher (or a test) for a typed character. */
    public void typed(char ch) { }

    /** Draws this displayable at once when it is made current (forms do; canvases paint themselves). */
    void shown() { }

    final boolean isShown() { return shownOn != null && shownOn.getCurrent() == this; }
}
