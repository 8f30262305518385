// Stand-in for the phone's Java ME runtime: MIDP Font under its short names.
package com.a.a.e;

import com.game.engine.ui.TextFont;

public class l extends TextFont {
    private l(int face, int style, int size) { super(face, style, size); }

    public static l c(int face, int style, int size) { return new l(face, style, size); }
    public int aj(String s) { return stringWidth(s); }
}
