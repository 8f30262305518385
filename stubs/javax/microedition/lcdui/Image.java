// Stand-in for the phone's Java ME runtime: MIDP Image.
package javax.microedition.lcdui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class Image {
    public final BufferedImage image;

    private Image(BufferedImage image) { this.image = image; }

    /** A mutable image, white. */
    public static Image createImage(int w, int h) {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = b.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return new Image(b);
    }

    /** A PNG from the class path, e.g. "/ui99.png". */
    public static Image createImage(String path) throws IOException {
        InputStream in = Image.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("no resource " + path);
        }
        try {
            BufferedImage b = ImageIO.read(in);
            if (b == null) {
                throw new IOException("not an image: " + path);
            }
            return new Image(b);
        } finally {
            in.close();
        }
    }

    /**
     * Any image gets a Graphics here, including one read from a PNG, where MIDP throws
     * IllegalStateException for such immutable images.
     */
    public Graphics getGraphics() { return new Graphics(image); }
    public int getWidth() { return image.getWidth(); }
    public int getHeight() { return image.getHeight(); }
}
