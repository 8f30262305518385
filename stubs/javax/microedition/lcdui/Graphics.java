// Stand-in for the phone's Java ME runtime: MIDP Graphics drawn with Java2D on a BufferedImage.
package javax.microedition.lcdui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Draws MIDP calls with Java2D onto a BufferedImage but checks anchors less than MIDP, which
 * throws IllegalArgumentException for VCENTER in drawString and BASELINE in drawImage; here the
 * first lifts text by half the font height and the second is ignored.
 */
public class Graphics {
    private final Graphics2D g;
    private Font font = Font.getFont(0, 0, 0);

    Graphics(BufferedImage image) {
        g = image.createGraphics();
        g.setColor(Color.BLACK);
        setClip(0, 0, image.getWidth(), image.getHeight());
    }

    public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
    public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
    public int getClipX() { return clip().x; }
    public int getClipY() { return clip().y; }
    public int getClipWidth() { return clip().width; }
    public int getClipHeight() { return clip().height; }
    private Rectangle clip() { Rectangle r = g.getClipBounds(); return r != null ? r : new Rectangle(); }

    public void setColor(int rgb) { g.setColor(new Color(rgb & 0xFFFFFF)); }
    public void setFont(Font f) { font = f; }
    public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
    public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
    public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
    public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillPolygon(new int[] {x1, x2, x3}, new int[] {y1, y2, y3}, 3);
    }

    /** Anchors: 1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT, 16 TOP, 32 BOTTOM, 64 BASELINE; 0 = TOP|LEFT. */
    public void drawString(String s, int x, int y, int anchor) {
        x -= alignX(font.stringWidth(s), anchor);
        if ((anchor & 64) == 0) {
            y += font.metrics.getAscent() - alignY(font.getHeight(), anchor);
        }
        g.setFont(font.font);
        g.drawString(s, x, y);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        g.drawImage(img.image, x - alignX(img.getWidth(), anchor), y - alignY(img.getHeight(), anchor), null);
    }

    private static int alignX(int w, int anchor) {
        return (anchor & 1) != 0 ? w / 2 : (anchor & 8) != 0 ? w : 0;
    }

    private static int alignY(int h, int anchor) {
        return (anchor & 2) != 0 ? h / 2 : (anchor & 32) != 0 ? h : 0;
    }
}
