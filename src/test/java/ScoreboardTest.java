import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * The rank board, the more-games page, the name form at a challenge's end and the screen side of
 * a purchase (price point, send, result), plus the rank and billing rules under them.
 */
public class ScoreboardTest {
	private Harness h;

	@After
	public void tearDown() throws Exception {
		Connector.setAccepting(false);
		h.stop();
	}

	@Test
	public void rankItemShowsTheBoardsAndBackReturnsToTheTitle() throws Exception {
		// Rank data is read while the harness starts, because the custom boards are still seen
		// after they are swapped back. The finally restores the shared static for later tests even
		// if start fails.
		String[] defaults = Strings.rankData;
		// Each board is a name followed by score,name pairs. The screen lists them lowest first,
		// score before name, so 甲榜 shows {20, b, 30, a}.
		Strings.rankData = new String[] { "甲榜,30,a,20,b", "乙榜,9,c,8,d" };
		try {
			h = Harness.start();
		} finally {
			Strings.rankData = defaults;
		}
		h.toTitle();
		h.press(-4);
		ScoreboardScreen s = GameCanvas.scoreboard;
		key(-5);
		until(() -> h.current() == s && ScoreboardScreen.getState(s) == 10);
		assertArrayEquals(new String[] { "20", "b", "30", "a" }, (String[]) field(s, "rankEntries"));
		// With two boards, 6 moves to 乙榜, whose {8, d, 9, c} puts 9 at index 2. A second 6 wraps
		// back to 甲榜 (30 at index 2), and 4 wraps backwards to 乙榜.
		key('6');
		until(() -> "9".equals(((String[]) field(s, "rankEntries"))[2]));
		key('6');
		until(() -> "30".equals(((String[]) field(s, "rankEntries"))[2]));
		key('4');
		until(() -> "9".equals(((String[]) field(s, "rankEntries"))[2]));
		back();
		h.frames(2);
		// -6 is the state toTitle leaves the canvas in, so back ends on the title menu.
		assertEquals(-6, GameCanvas.currentState);
	}

	@Test
	public void moreGamesPageRequestsTheLinkAndEndsOrGoesBack() throws Exception {
		h = Harness.start();
		h.toTitle();
		ScoreboardScreen s = GameCanvas.scoreboard;
		// Left from the first option wraps to quit, the last, so two lefts reach the option before
		// it.
		h.press(-3);
		h.press(-3);
		key(-5);
		until(() -> h.current() == s && ScoreboardScreen.getState(s) == 6);
		back();
		h.frames(2);
		key(-5);
		until(() -> h.current() == s && ScoreboardScreen.getState(s) == 6);
		// The right soft key used before only went back. The left one requests the link and
		// destroys the MIDlet.
		key(-6);
		until(() -> h.main.isDestroyed());
		assertEquals("http://example.com/games", h.main.getRequestedUrl());
	}

	@Test
	public void highScoreNameIsStoredShownAndKeptAfterRestart() throws Exception {
		h = Harness.start();
		h.toTitle();
		ScoreboardScreen s = GameCanvas.scoreboard;
		// 500 does not reach the default board, so the screen goes straight to state 9 with no
		// name form. 4500 does, and a Form opens for the name.
		s.onGameOver(0, 500);
		until(() -> ScoreboardScreen.getState(s) == 9);
		assertSame(s, h.current());
		back();
		s.onGameOver(0, 4500);
		until(() -> h.current() instanceof Form);
		for (char c : "新人".toCharArray())
			h.current().typed(c);
		key(-5);
		until(() -> h.current() == s && ScoreboardScreen.getState(s) == 9);
		key(-6);
		until(() -> ScoreboardScreen.getState(s) == 10);
		String[] shown = (String[]) field(s, "rankEntries");
		// The new score and name are pair 3 (elements 6 and 7), and the first score is still 2000.
		assertEquals("4500", shown[6]);
		assertEquals("新人", shown[7]);
		assertEquals("2000", shown[0]);
		back();
		h = Harness.restart(h);
		// The store rebuilt by the restart holds the same entries, so the name was written to the
		// record store and not only kept in memory.
		assertArrayEquals(shown, ((RankStore) field(GameCanvas.scoreboard, "rankStore")).getEntries(0));
	}

	@Test
	public void rankKeepsScoreOrderAndCapacity() throws Exception {
		h = Harness.start();
		RankStore store = new RankStore(h.main);
		// One board holding three entries. A score equal to the lowest, 100, is not a high score,
		// and one above it is.
		store.loadData(new String[] { "榜,300,a,200,b,100,c" }, 0, 0);
		assertFalse(store.isHighScore(0, 100));
		assertTrue(store.isHighScore(0, 101));
		// addEntry returns the rank counted from the top. x ties b at 200 and goes below it at
		// rank 2, pushing out c. y at 400 takes rank 0 and pushes out x, the lower of the two
		// 200s. That leaves 200 b, 300 a and 400 y, listed lowest first.
		assertEquals(2, store.addEntry(0, "x", 200));
		assertEquals(0, store.addEntry(0, "y", 400));
		assertArrayEquals(new String[] { "200", "b", "300", "a", "400", "y" }, store.getEntries(0));
		assertEquals(null, store.getBoardName(1));
	}

	@Test
	public void refusedSendShowsTheFailureAndGrantsNothing() throws Exception {
		h = Harness.start();
		h.toTitle();
		GameCanvas game = (GameCanvas) h.current();
		ScoreboardScreen s = GameCanvas.scoreboard;
		int gold = GameCanvas.gold;
		s.showPricePoint(1, game);
		until(() -> ScoreboardScreen.getState(s) == 5);
		assertTrue(text(s).contains("50000") && text(s).contains("2.00"));
		key(-6);
		until(() -> ScoreboardScreen.getState(s) == 4);
		assertTrue(text(s).contains("发送失败") && text(s).contains("计费服务未开通"));
		back();
		assertFalse(s.isSuccess(1));
		// A failed send leaves the charge id at -1 and adds no gold.
		assertEquals(-1, ScoreboardScreen.getChargeId(s));
		assertEquals(gold, GameCanvas.gold);
	}

	@Test
	public void paidShopPurchasesAreRecordedGrantedAndKeptAfterRestart() throws Exception {
		h = Harness.start();
		byte[] save = new byte[1300];
		save[9] = 1; // a saved hero 0, so start leads on to the town
		new RecordStoreAccess("GameName05").save(1, new byte[] { 6, 1, 1 });
		new RecordStoreAccess("GameName05").save(2, save);
		h.toTitle();
		h.press(-5);
		h.waitState(-13, 10);
		h.press(-5);
		h.press(-5);
		h.waitState(-14, 10);
		h.frames(10);
		h.press(-5);
		h.frames(12);
		// FIRE is repeated until state -15, however many pages come first.
		while (GameCanvas.currentState != -15)
			h.press(-5);
		h.press(-5);
		h.press(-5);
		h.waitState(-7, 10);
		for (int i = 0; GameCanvas.currentState != -6; i++) { // past the stage's dialog to the menu
			assertTrue(i < 30);
			h.press(-5);
			h.press(-7);
		}
		h.press(-2);
		h.press(-5);
		h.waitState(-31, 5);
		ScoreboardScreen s = GameCanvas.scoreboard;
		int gold = GameCanvas.gold;
		// Sends succeed from here on. tearDown turns this off again.
		Connector.setAccepting(true);
		for (int item = 0; item < 2; item++) { // item 0 opens the shop (point 0), item 1 is gold (point 1)
			if (item > 0)
				h.press(-2);
			key(-6);
			until(() -> h.current() == s && ScoreboardScreen.getState(s) == 5);
			key(-6);
			until(() -> ScoreboardScreen.getState(s) == 4);
			assertTrue(text(s).contains("发送完毕"));
			back();
			h.frames(2);
		}
		// Only point 1 grants gold: the 50000 its price page showed.
		assertEquals(gold + 50000, GameCanvas.gold);
		String name = PointBilling.getShortName(ScoreboardScreen.getBilling(s));
		// points 0..5, the flag loadState keeps for the first missing index, then the count
		assertArrayEquals(new byte[] { 0, 0, 1, 1, 1, 1, 1, 2, 0, 0, 0 }, RecordStore.openRecordStore(name, false).getRecord(1));
		h = Harness.restart(h);
		ScoreboardScreen again = GameCanvas.scoreboard;
		// After the restart the billing record is read back. Points 0 and 1 are paid, point 4 is
		// not, and the count is 2.
		assertTrue(again.isSuccess(0) && again.isSuccess(1) && !again.isSuccess(4));
		assertEquals(2, PointBilling.getUsageCount(ScoreboardScreen.getBilling(again)));
	}

	@Test
	public void badOrMissingPriceEntriesShowTheirErrorsAndSendNothing() throws Exception {
		h = Harness.start();
		h.toTitle();
		GameCanvas game = (GameCanvas) h.current();
		ScoreboardScreen s = GameCanvas.scoreboard;
		Field data = ScoreboardScreen.class.getDeclaredField("textData");
		data.setAccessible(true);
		String real = (String) data.get(null);
		// getConfigText takes the first match, so these lines shadow the real entries 1 and 4; entry 5
		// is renamed away. The service would accept, so only the blocked charge keeps it unpaid.
		data.set(null, "计费点_信息_1=200\r\n计费点_信息_4=abc,A05\r\n" + real.replace("计费点_信息_5", "x"));
		Connector.setAccepting(true);
		// paused is static and an earlier test's paid send leaves it set; a fresh program starts false
		PointBilling.paused = false;
		try {
			// The two shadowed entries give 406 and the missing entry 5 gives 405. The code shows
			// on the price page and again after the send, and nothing is marked paid.
			String[] expected = { "错误406", "错误406", "错误405" };
			int[] ids = { 1, 4, 5 };
			for (int i = 0; i < ids.length; i++) {
				s.showPricePoint(ids[i], game);
				until(() -> ScoreboardScreen.getState(s) == 5);
				assertTrue(text(s).contains(expected[i]));
				key(-6);
				until(() -> ScoreboardScreen.getState(s) == 4);
				assertTrue(text(s).contains("发送失败") && text(s).contains(expected[i]));
				back();
				assertFalse(s.isSuccess(ids[i]));
			}
		} finally {
			// textData is static, so the real text is put back even when an assertion fails.
			data.set(null, real);
		}
	}

	// Right soft key, until the loop has put the game back and ended
	private void back() throws Exception {
		// Waiting until loading has ended and the canvas is current again keeps the next key from
		// reaching the scoreboard screen.
		key(-7);
		until(() -> !ScoreboardScreen.isLoading(GameCanvas.scoreboard) && h.current() instanceof GameCanvas);
	}

	private void key(int code) throws Exception {
		// current() is read for each event, so if the press switches displayables, the release
		// goes to the new one.
		h.current().keyEvent(code, true);
		h.current().keyEvent(code, false);
	}

	private static void until(Callable<Boolean> condition) throws Exception {
		// The condition is checked every 10 ms for up to 5 s. fail throws and so ends the test.
		for (long end = System.currentTimeMillis() + 5000; !condition.call();) {
			if (System.currentTimeMillis() > end)
				fail("condition not met within 5 s");
			Thread.sleep(10);
		}
	}

	private static String text(ScoreboardScreen s) throws Exception {
		return (String) field(field(s, "textLayout"), "text");
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own runtime class, so a field declared in a
		// superclass throws NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
