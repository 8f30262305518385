// Stand-in for the phone's Java ME runtime: a displayable (see com.a.a.e.k).
package com.game.engine.ui;

public abstract class DisplayView extends com.a.a.e.k {
}
