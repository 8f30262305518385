/*
 * Checks the title menu, the help and about pages and the settings by pressing keys through
 * Harness and reading GameCanvas statics, volume by reflection. Each test starts its own harness,
 * and tearDown stops it. The volume test restarts the harness to show the setting is loaded back
 * from record 1 of the GameName05 store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The title menu, the help and about pages, and the settings. */
public class TitleMenuTest {
	private Harness h;

	@After
	public void tearDown() throws Exception {
		h.stop();
	}

	@Test
	public void titleMenuCyclesWith4And6AndChoosesWith5And10() throws Exception {
		h = Harness.start();
		h.toTitle();
		GameCanvas game = (GameCanvas) h.current();
		h.press('4');
		assertTrue("4 on the first option wraps to quit, the last", game.menuCursor >= 5);
		h.press('6');
		assertEquals(0, game.menuCursor);
		// Two rights from option 0 reach option 2, and '5' chooses it as FIRE does.
		h.press(-4);
		h.press(-4);
		h.press('5');
		assertEquals("option 2 is settings", 2, GameCanvas.currentState);
		// -6 both leaves settings for the title and chooses the option under the cursor.
		h.press(-6);
		assertEquals(-6, GameCanvas.currentState);
		h.press(-4);
		h.press(-6);
		assertEquals("option 3 is help", 1, GameCanvas.currentState);
	}

	@Test
	public void helpAndAboutTurnPagesWith4And6AndGoBackWith11() throws Exception {
		h = Harness.start();
		h.toTitle();
		for (int i = 0; i < 3; i++) {
			h.press(-4);
		}
		h.press(-5);
		assertEquals(1, GameCanvas.currentState);
		int pages = GameCanvas.textScroller.pageCount();
		assertTrue(pages > 1);
		int[] firstPage = textArea();
		h.press('6');
		assertEquals(1, GameCanvas.textPage);
		// The drawn pixels must differ, so turning a page repaints and does not only move
		// textPage.
		assertFalse("the second page is drawn", Arrays.equals(firstPage, textArea()));
		h.press('4');
		h.press('4');
		assertEquals("4 on the first page wraps to the last", pages - 1, GameCanvas.textPage);
		h.press(-7);
		assertEquals(-6, GameCanvas.currentState);

		h.press(-4);
		h.press(-5);
		assertEquals(4, GameCanvas.currentState);
		assertEquals(0, GameCanvas.textPage);
		h.press(-4);
		// 1 % pageCount keeps this right if the about text has one page, where right stays on page
		// 0.
		assertEquals(1 % GameCanvas.textScroller.pageCount(), GameCanvas.textPage);
		h.press(-7);
		assertEquals(-6, GameCanvas.currentState);
	}

	@Test
	public void volumeMovesBy20Within0To100AndIsKeptInRecord1AcrossARestart() throws Exception {
		h = Harness.start();
		h.toTitle();
		Field volume = GameCanvas.class.getDeclaredField("volume");
		volume.setAccessible(true);
		assertEquals("first run with sound on", 6, volume.getByte(null));
		h.press(-4);
		h.press(-4);
		h.press(-5);
		assertEquals(2, GameCanvas.currentState);
		// The byte runs 0 to 10 in steps of 2: three rights go 6, 8, 10 and then stay at 10, and
		// six lefts stop at 0.
		for (int i = 0; i < 3; i++) {
			h.press(-4);
		}
		assertEquals(10, volume.getByte(null));
		for (int i = 0; i < 6; i++) {
			h.press(-3);
		}
		assertEquals(0, volume.getByte(null));
		h.press(-4);
		h.press(-4);
		h.press(-6);
		assertEquals(-6, GameCanvas.currentState);
		// Two rights from 0 give 4, which leaving settings writes as the first byte of record 1.
		assertEquals(4, new RecordStoreAccess("GameName05").load(1)[0]);

		h = Harness.restart(h);
		// Clearing the static before the title loads proves the 4 comes from the record, not from
		// the last run.
		volume.setByte(null, (byte) 0);
		h.toTitle();
		assertEquals(4, volume.getByte(null));
	}

	private int[] textArea() {
		// Rows 56 to 205 across the full width, compared before and after a page turn.
		return h.display.screen().getRGB(0, 56, 320, 150, null, 0, 320);
	}
}
