// Stand-in for the phone's Java ME runtime: the display (see com.a.a.e.j).
package com.game.engine.ui;

public abstract class DisplayHost {
}
