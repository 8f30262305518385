// Stand-in for the phone's Java ME runtime: the display under its engine names, one per MIDlet.
package com.game.engine.ui;

import java.util.Map;
import java.util.WeakHashMap;
import javax.microedition.midlet.MIDlet;

public class DisplayController extends com.a.a.e.j {
    private static final Map<MIDlet, DisplayController> DISPLAYS = new WeakHashMap<MIDlet, DisplayController>();

    public static synchronized DisplayController getInstance(MIDlet m) {
        DisplayController d = DISPLAYS.get(m);
        if (d == null) {
            DISPLAYS.put(m, d = new DisplayController());
        }
        return d;
    }

    public void setCurrentView(DisplayView v) { a(v); }
}
