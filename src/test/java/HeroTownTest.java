/*
 * Writes a hero 0 save into the "GameName05" record store just after each Harness starts, then
 * drives character select, town, stage select and upgrades by key codes and checks GameCanvas and
 * GameSession statics. In that save, progress sits at byte 8, gold in bytes 15 to 18, and row 0's
 * upgrade level at byte 20. tearDown stops each harness before the next test starts its own.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/**
 * Character select, the town, stage select, upgrades, and saving and continuing, from a save of
 * hero 0 that each test writes before the game reads it.
 */
public class HeroTownTest {
	private static final RecordStoreAccess STORE = new RecordStoreAccess("GameName05");
	private Harness h;

	@After
	public void tearDown() throws Exception {
		if (h != null) {
			h.stop();
		}
	}

	@Test
	public void characterSelectContinuesASavedHeroAndStartsNewGamesInTheTutorial() throws Exception {
		start(1, 100);
		h.press(-4);
		h.press(-4);
		h.press(-4);
		assertEquals(2, GameCanvas.currentSlot);
		// Three presses of -4 leave slot 2 selected; two of -3 then go back to hero 0, whose save
		// is continued.
		h.press(-3);
		h.press(-3);
		h.press(-5);
		h.press(-5);
		assertEquals("hero 0 has a save: continue goes to town", -14, GameCanvas.currentState);
		h.frames(10);
		h.press(-7);
		assertEquals(-13, GameCanvas.currentState);
		h.press(-5);
		// Down picks the second slot choice, a new game.
		h.press(-2);
		h.press(-5);
		assertEquals("a new game on a saved hero asks first", -8, GameCanvas.currentState);
		h.press(-7);
		assertEquals(-13, GameCanvas.currentState);
		h.press(-4);
		h.press(-5);
		h.press(-5);
		// A new game runs the tutorial: row 7 of Tables.stages, with no gold.
		h.waitState(-7, 5);
		assertEquals(7, GameSession.mapId);
		assertEquals(7, GameSession.stageIndex);
		assertEquals(-1, GameSession.gameMode);
		assertTrue("the tutorial runs", GameCanvas.storyStep >= 0);
		assertEquals(0, GameCanvas.gold);
	}

	@Test
	public void townBriefingLeadsToStageSelectWhichMovesAlongLinksAndStartsTheStage() throws Exception {
		startInTown(6, 100);
		h.press(-5);
		h.frames(16);
		assertTrue(GameCanvas.textScroller.pageCount() > 1);
		h.press(-5);
		// Briefing 6 holds a page break, so the first 5 turns to page 1 and the second opens stage
		// select.
		assertEquals(1, GameCanvas.textPage);
		h.press(-5);
		assertEquals(-15, GameCanvas.currentState);
		// from stage 6: down to 5, left to 4, up to 3
		h.press('8');
		h.press('4');
		h.press('2');
		h.press('5');
		h.press('8');
		h.press('8');
		h.press('8');
		h.press('2');
		h.press(-7);
		assertEquals("back closes the popup only", -15, GameCanvas.currentState);
		// Reopened, one press of 8 leaves difficulty 1 chosen before the left soft key starts
		// stage 3.
		h.press(-5);
		h.press('8');
		h.press(-6);
		h.waitState(-7, 5);
		assertEquals(3, GameSession.stageIndex);
		assertEquals(3, GameSession.mapId);
		assertEquals(1, GameSession.difficulty);
		assertEquals(-1, GameSession.gameMode);
	}

	@Test
	public void challengeFromTownStartsARandomStage() throws Exception {
		startInTown(0, 100);
		// Two presses of 8 move to the third town item, the challenge.
		h.press('8');
		h.press('8');
		h.press('5');
		h.waitState(-7, 5);
		assertEquals(0, GameSession.gameMode);
		assertEquals(2, GameSession.difficulty);
		assertEquals(1, GameSession.stageIndex);
		assertTrue(GameSession.mapId >= 0 && GameSession.mapId < 7);
	}

	@Test
	public void upgradesArePaidFromGoldAndSavedOnTheNextTownEntryThenReadBackAfterARestart() throws Exception {
		// row 0 of hero 0 is at level 7 in the save: gold for one step, not two
		int gold = CombatCalc.upgradeCost(7) + CombatCalc.upgradeCost(8) - 1;
		byte[] save = startInTown(2, gold);
		h.press('8');
		h.press('5');
		assertEquals(-12, GameCanvas.currentState);
		h.press('5');
		h.press('5');
		h.press('5');
		// Three presses of 5 confirm one step: gold falls by upgradeCost(7), leaving
		// upgradeCost(8) - 1.
		assertEquals(8, SlotData.upgrades[0][0]);
		assertEquals(CombatCalc.upgradeCost(8) - 1, GameCanvas.gold);
		assertArrayEquals("written on the next town entry only", save, STORE.load(2));
		h.press('5');
		h.press('5');
		h.press('5');
		assertEquals("not enough gold", 8, SlotData.upgrades[0][0]);
		assertEquals(CombatCalc.upgradeCost(8) - 1, GameCanvas.gold);
		h.press('5');
		h.press(-7);
		h.press(-7);
		assertEquals(-14, GameCanvas.currentState);
		// Only gold, in bytes 15 to 18, and the level at byte 20 change in record 2.
		System.arraycopy(Draw.toBytes(GameCanvas.gold), 0, save, 15, 4);
		save[20] = 8;
		assertArrayEquals("the rest of the save is written back in place", save, STORE.load(2));
		Field messages = GameCanvas.class.getDeclaredField("messageText");
		messages.setAccessible(true);
		assertTrue(Arrays.asList((String[]) messages.get(h.current())).contains("\u4fdd\u5b58\u6210\u529f"));

		h = Harness.restart(h);
		// Statics outlive the restart in this JVM, so they are zeroed to prove the values below
		// come from record 2.
		GameCanvas.gold = 0;
		SlotData.upgrades[0][0] = 0;
		h.toTitle();
		h.press(-5);
		assertEquals(-13, GameCanvas.currentState);
		assertEquals(CombatCalc.upgradeCost(8) - 1, GameCanvas.gold);
		assertEquals(8, SlotData.upgrades[0][0]);
		// Byte 8 of the save gives the furthest stage.
		assertEquals(2, ((GameCanvas) h.current()).stageProgress[0]);
	}

	@Test
	public void stageLinksReachEveryUnlockedStageFromTheFurthest() throws Exception {
		Method next = GameCanvas.class.getDeclaredMethod("firstDigitAtMost", int.class, int.class);
		next.setAccessible(true);
		for (int progress = 0; progress < 7; progress++) {
			Set<Integer> seen = new HashSet<Integer>(Arrays.asList(progress));
			Deque<Integer> todo = new ArrayDeque<Integer>(seen);
			while (!todo.isEmpty()) {
				for (int link : Tables.stageLinks[todo.pop()]) {
					// Each link passes through firstDigitAtMost with progress; a negative result
					// is skipped.
					int stage = (Integer) next.invoke(null, link, progress);
					if (stage >= 0 && seen.add(stage)) {
						todo.push(stage);
					}
				}
			}
			// Stages 0 to progress must all be reached; for progress 0 that is stage 0 alone.
			assertEquals(progress + 1, seen.size());
		}
	}

	/**
	 * Saves hero 0 (record 1 unlocks it) with other bytes of the layout set too, then goes to
	 * character select.
	 */
	private byte[] start(int progress, int gold) throws Exception {
		h = Harness.start();
		STORE.save(1, new byte[] {6, 1, 1});
		byte[] save = new byte[1300];
		// Bytes 0 to 61 cycle through 1 to 7, so byte 20 holds 7, row 0's upgrade level.
		for (int i = 0; i < 62; i++) {
			save[i] = (byte) (i % 7 + 1);
		}
		save[8] = (byte) progress;
		System.arraycopy(Draw.toBytes(gold), 0, save, 15, 4);
		save[19] = 0;
		STORE.save(2, save);
		h.toTitle();
		h.press(-5);
		h.waitState(-13, 5);
		return save;
	}

	private byte[] startInTown(int progress, int gold) throws Exception {
		byte[] save = start(progress, gold);
		h.press(-3);
		h.press(-3);
		h.press(-5);
		h.press(-5);
		h.waitState(-14, 5);
		// Continuing hero 0 reaches town; ten frames pass before the test's keys.
		h.frames(10);
		return save;
	}
}
