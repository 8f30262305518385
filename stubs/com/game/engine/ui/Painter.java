// Stand-in for the phone's Java ME runtime: the graphics a canvas paints with.
package com.game.engine.ui;

import java.awt.image.BufferedImage;

public class Painter extends com.a.a.e.o {
    public Painter(BufferedImage image) { super(image); }
}
