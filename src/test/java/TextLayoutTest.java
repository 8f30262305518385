import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** TextLayout's pages (%n%, %p%, full pages) and where draw puts the lines of its box. */
public class TextLayoutTest {
	private final Font font = Font.getFont(64, 0, 8);
	private final int step = font.getHeight() + 2;
	private final TextLayout text = new TextLayout();

	@Before
	public void setUp() {
		text.setFont(font);
		text.setSize(200, step * 3);
		text.setDefaultColor(0);
	}

	@Test
	public void pagesEndAtPageMarkersAndFullPages() {
		text.setText("一%n%二%p%三%n%四%n%五%n%六");
		assertEquals(3, text.pageCount());
		assertEquals(2, lines(draw(0, 20)));
		assertEquals(3, lines(draw(1, 20)));
		assertEquals(1, lines(draw(2, 20)));
	}

	@Test
	public void aCapitalisedWordMovesWholeToTheNextLineAndEmptyTextClearsTheBox() throws Exception {
		text.setSize(font.stringWidth("aa Hel") + 5, step * 3);
		text.setText("aa Hello");
		assertArrayEquals(new int[] {0, 3, 3, 8}, (int[]) Harness.field(TextLayout.class, "lineBounds").get(text));
		text.setText("");
		assertEquals(1, text.pageCount());
		assertEquals(0, lines(draw(0, 20)));
	}

	@Test
	public void linesStartAtTheGivenXOrAreCentredInTheBox() {
		text.setText("一");
		// paint keeps 2 px inside the box's edge; the glyph itself may start a little later
		assertEquals(42, firstInkX(draw(0, 20)), 2);
		assertEquals(40 + (200 - font.stringWidth("一")) / 2, firstInkX(draw(0, 17)), 2);
	}

	/** The page drawn black on white, its box at 40, 0. */
	private BufferedImage draw(int page, int anchor) {
		Image image = Image.createImage(320, 240);
		text.draw(image.getGraphics(), 40, 0, anchor, page, true);
		return image.image;
	}

	/** Lines with ink, counted from the top until the first empty one. */
	private int lines(BufferedImage image) {
		int count = 0;
		while (ink(image, 0, count * step, 320, step)) {
			count++;
		}
		return count;
	}

	private static int firstInkX(BufferedImage image) {
		int x = 0;
		while (!ink(image, x, 0, 1, 240)) {
			x++;
		}
		return x;
	}

	private static boolean ink(BufferedImage image, int x, int y, int w, int h) {
		for (int rgb : image.getRGB(x, y, w, h, null, 0, w)) {
			if ((rgb & 0xFFFFFF) != 0xFFFFFF) {
				return true;
			}
		}
		return false;
	}
}
