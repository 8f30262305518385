// Stand-in for the phone's Java ME runtime: MIDP Font backed by a java.awt font.
package javax.microedition.lcdui;

import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.util.Arrays;

public class Font {
    private static final String CJK = "WenQuanYi Micro Hei";
    private static final boolean HAS_CJK = Arrays.asList(
            GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()).contains(CJK);
    final java.awt.Font font;
    final FontMetrics metrics;

    private Font(int face, int style, int size) {
        // Face 32 is monospace; size 16 large, 8 small and 0 medium the same, as on many phones (the
        // default font is medium, and text drawn with it is often measured with the small one);
        // style bits 1 bold, 2 italic.
        String name = face == 32 ? java.awt.Font.MONOSPACED : HAS_CJK ? CJK : java.awt.Font.SANS_SERIF;
        font = new java.awt.Font(name, style & 3, size == 16 ? 16 : 12);
        metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(font);
    }

    public static Font getFont(int face, int style, int size) { return new Font(face, style, size); }
    public int getHeight() { return metrics.getHeight(); }
    public int stringWidth(String s) { return metrics.stringWidth(s); }
    public int charWidth(char c) { return Math.max(1, metrics.charWidth(c)); }
}
