import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers and small utilities.
 */
public final class Draw {
	private static final Random RANDOM = new Random();

	/** The text over a 1-px outline on all four sides. */
	public static void drawOutlined(Graphics g, String text, int x, int y, int anchor, int colour, int outline) {
		g.setColor(outline);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(colour);
		g.drawString(text, x, y, anchor);
	}

	/** The text over a 1-px shadow to its lower right. */
	public static void drawText(Graphics g, String text, int x, int y, int anchor, int colour, int outline) {
		g.setColor(outline);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(colour);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Stretches the image over w x h: its corner thirds are drawn once, its edge and middle thirds
	 * repeated. The clip is restored afterwards.
	 */
	public static void drawPanel(Graphics g, int imageId, int x, int y, int w, int h, int flag) {
		Image image = ImageBank.images[imageId];
		int cw = image.getWidth() / 3;
		int ch = image.getHeight() / 3;
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		for (int py = 0; py < h; py += ch) {
			int row = py == 0 ? 0 : py + ch >= h ? 2 : 1;
			int ty = row == 2 ? y + h - ch : y + py;
			for (int px = 0; px < w; px += cw) {
				int col = px == 0 ? 0 : px + cw >= w ? 2 : 1;
				int tx = col == 2 ? x + w - cw : x + px;
				g.setClip(tx, ty, Math.min(cw, w), Math.min(ch, h));
				g.drawImage(image, tx - col * cw, ty - row * ch, 20);
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Draws value glyph by glyph from a strip of equal glyphs (digit d is glyph d), gap px apart.
	 * anchor: HCENTER centres the number on x, RIGHT ends it at x, otherwise x is its left edge.
	 */
	public static void drawNumber(Graphics g, int imageId, int value, int x, int y, int glyphWidth, int gap, int zero, int anchor) {
		Image image = ImageBank.images[imageId];
		String digits = String.valueOf(value);
		int width = digits.length() * (glyphWidth + gap) - gap;
		if ((anchor & 1) != 0) {
			x -= width / 2;
		} else if ((anchor & 8) != 0) {
			x -= width;
		}
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		for (int i = 0; i < digits.length(); ++i, x += glyphWidth + gap) {
			g.setClip(x, y, glyphWidth, image.getHeight());
			g.drawImage(image, x - (digits.charAt(i) - '0') * glyphWidth, y, 20);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** A filled triangle with its tip at x1,y1 and its base from x2,y2 down by size. */
	public static void drawArrow(Graphics g, int x1, int y1, int x2, int y2, int size, int colour, int outline) {
		g.setColor(colour);
		g.fillTriangle(x1, y1, x2, y2, x2, y2 + size);
		g.setColor(outline);
		g.drawLine(x1, y1, x2, y2);
		g.drawLine(x2, y2, x2, y2 + size);
		g.drawLine(x2, y2 + size, x1, y1);
	}

	public static void drawProgressBar(Graphics g, int x, int y, int w, int h, int back, int border, int fill, int value, int max) {
		g.setColor(back);
		g.fillRect(x, y, w, h);
		g.setColor(fill);
		g.fillRect(x, y, w * Math.min(value, max) / max, h);
		g.setColor(border);
		g.drawRect(x, y, w, h);
	}

	/** Covers the area with lines of colour, step px apart: step 0 covers it all. */
	public static void drawFade(Graphics g, int x, int y, int w, int h, int colour, int step) {
		g.setColor(colour);
		for (int line = y; line < y + h; line += step + 1) {
			g.fillRect(x, line, w, 1);
		}
	}

	/** 0 to n - 1. */
	public static int random(int n) {
		return RANDOM.nextInt(n);
	}

	public static int randomInt(int n) {
		return random(n);
	}

	/** Big-endian. */
	public static byte[] toBytes(int value) {
		return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
	}

	public static int toInt(byte[] bytes) {
		return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
	}
}
