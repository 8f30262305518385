// Stand-in for the phone's Java ME runtime: MIDP Image.
package com.a.a.e;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;
import com.game.engine.ui.Painter;

public class p {
    public final BufferedImage image;

    private p(BufferedImage image) { this.image = image; }

    /** A mutable image, white. */
    public static p p(int w, int h) {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = b.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return new p(b);
    }

    /** A PNG from the class path, e.g. "/ui99.png". */
    public static p createImage(String path) throws IOException {
        InputStream in = p.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("no resource " + path);
        }
        try {
            BufferedImage b = ImageIO.read(in);
            if (b == null) {
                throw new IOException("not an image: " + path);
            }
            return new p(b);
        } finally {
            in.close();
        }
    }

    public Painter cK() { return new Painter(image); }
    public int getWidth() { return image.getWidth(); }
    public int getHeight() { return image.getHeight(); }
}
