import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** The tutorial, a stage, the in-game menu and the challenge, played with keys. */
public class PlayTest {
	private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, RIGHT = -4;
	private Harness h;

	@After
	public void tearDown() throws Exception {
		if (h != null) {
			h.stop();
		}
	}

	@Test
	public void tutorialRunsItsStepsAndEndsInTownWithTheStoryIntro() throws Exception {
		h = startWithSave(0);
		h.toTitle();
		h.press(FIRE); // start
		h.waitState(-13, 10);
		h.press(FIRE);
		h.press(DOWN);
		h.press(FIRE); // new game on a saved hero, confirmed
		h.waitState(-8, 5);
		h.press(FIRE);
		h.waitState(-7, 10);
		closeDialogs();
		assertEquals(3, GameCanvas.storyStep);
		hold(RIGHT, 150); // tip 0: walk
		closeDialogs();
		fightUntilStep(FIRE, 7); // tip 1: one enemy, attack
		closeDialogs();
		fightUntilStep('1', 9); // tip 2: key 5 is blocked, the skill clears the group
		closeDialogs();
		for (int i = 0; GameSession.stageStep < 2; i++) { // tip 3: summon the armour when the energy is full
			assertTrue("no armour", i < 200);
			h.press('7');
		}
		assertEquals(GameSession.ARMOURED, session().world.player.state);
		closeDialogs();
		fightUntilStep(FIRE, 13); // tip 4: a strong enemy
		while (GameCanvas.storyStep < 19) { // a dialog, then tip 5 gives the gold
			closeDialogs();
		}
		assertEquals(10000, GameCanvas.gold);
		h.press(LEFT_SOFT); // tip 5: the hero's status, buy an upgrade
		h.waitState(-12, 5);
		h.press(FIRE);
		h.press(FIRE);
		h.press(FIRE);
		assertEquals(6500, GameCanvas.gold);
		h.press(RIGHT_SOFT);
		h.press(RIGHT_SOFT);
		h.press(RIGHT_SOFT);
		h.waitState(-7, 5);
		h.frames(3);
		closeDialogs(); // the boss's dialog
		fightUntilStep(FIRE, 22);
		assertTrue("the hero cannot die in the tutorial", session().world.player.hp >= 1);
		h.waitState(-14, 200);
		assertEquals(-1, GameCanvas.storyStep);
		h.frames(10);
		assertTrue("story intro", (Byte) Harness.field(GameCanvas.class, "slideMenuIndex").get(game()) >= 8);
	}

	@Test
	public void stageWavesAndClearGiveGoldStarsAndProgressBackInTown() throws Exception {
		h = startWithSave(1); // stage 1 (two waves) is the furthest reached
		toTown();
		toStage(); // stage select starts on stage 1
		GameSession s = session();
		int x = s.world.player.x;
		hold(RIGHT, 30);
		assertTrue("moves", s.world.player.x > x);
		h.frames(60);
		int gold = GameCanvas.gold;
		press(FIRE, true);
		boolean numberShown = false;
		boolean hurt = false;
		for (int i = 0; GameSession.waveIndex == 0; i++) {
			assertTrue("first wave not cleared", i < 1500);
			h.frames(1);
			for (int k = 1; k < s.world.actors.length; k++) {
				Entity e = s.world.actors[k];
				hurt |= e.state != GameSession.GONE && e.hp < e.maxHp;
			}
			for (FloatingText t : (FloatingText[]) Harness.field(GameSession.class, "popups").get(s)) {
				numberShown |= t.state == 1;
			}
		}
		assertTrue("a hit lowers hp", hurt);
		assertTrue("and shows its number", numberShown);
		assertTrue("kills give gold", GameCanvas.gold > gold);
		for (int i = 0; s.scene != GameSession.CLEAR; i++) { // the wave's end releases the next wave, then the clear
			assertTrue("stage not cleared", i < 3000);
			h.frames(1);
		}
		press(FIRE, false);
		gold = GameCanvas.gold;
		h.waitState(-14, 100);
		assertEquals(gold, GameCanvas.gold); // the reward was given at the clear
		assertEquals(2, game().stageProgress[0]);
		assertTrue(game().stageStars[0][1] >= 1);
		h.frames(2);
		assertEquals("\u4fdd\u5b58\u6210\u529f", ((String[]) Harness.field(GameCanvas.class, "messageText").get(game()))[0]);
		assertEquals(2, new RecordStoreAccess("GameName05").load(2)[8]);
	}

	@Test
	public void inGameMenuShopSettingsHelpResumeThenSaveAndTown() throws Exception {
		h = startWithSave(0);
		toTown();
		toStage();
		h.press(RIGHT_SOFT);
		h.waitState(-6, 5);
		h.press(DOWN); // shop
		h.press(FIRE);
		h.waitState(-31, 5);
		h.press(RIGHT_SOFT);
		h.waitState(-6, 5);
		h.press(DOWN);
		h.press(DOWN); // settings
		h.press(FIRE);
		h.waitState(2, 5);
		h.press(LEFT_SOFT);
		h.waitState(-6, 5);
		h.press(DOWN);
		h.press(DOWN);
		h.press(DOWN); // help
		h.press(FIRE);
		h.waitState(1, 5);
		h.press(RIGHT_SOFT);
		h.waitState(-6, 5);
		h.press(FIRE); // resume
		h.waitState(-7, 5);
		assertTrue(GameCanvas.inGame);
		h.press(RIGHT_SOFT);
		h.waitState(-6, 5);
		h.press(UP);
		h.press(UP); // save and town, above save and title
		h.press(FIRE);
		h.waitState(-8, 5);
		h.press(FIRE);
		h.waitState(-14, 5);
		assertFalse(GameCanvas.inGame);
		assertTrue(new RecordStoreAccess("GameName05").load(2) != null);
	}

	@Test
	public void challengeEndsInTheRankBoardAfterDeathAndGivingUp() throws Exception {
		h = startWithSave(0);
		toTown();
		h.press(DOWN);
		h.press(DOWN);
		h.press(FIRE); // challenge
		h.waitState(-7, 10);
		assertEquals(0, GameSession.gameMode);
		assertEquals(3, GameSession.randomStages.length);
		for (int i = 0; GameCanvas.currentState != -32; i++) { // stand still until the hero falls
			assertTrue("the hero does not fall", i < 5000);
			h.frames(1);
		}
		h.press(DOWN); // give up
		press(LEFT_SOFT, true);
		press(LEFT_SOFT, false);
		for (int i = 0; h.current() instanceof GameCanvas; i++) { // the canvas stops painting once the board shows
			assertTrue("no rank board", i < 200);
			Thread.sleep(10);
		}
		assertEquals(-14, GameCanvas.nextState);
		assertFalse(GameCanvas.inGame);
	}

	@Test
	public void sceneMapsLoadFromStreamsThatReadInPiecesAndAReopenedBufferIsRedrawn() throws Exception {
		SceneMap map = new SceneMap(320, 240);
		map.load("/map0");
		Object pieces = onePieceAtATime().loadClass("SceneMap").getConstructor(int.class, int.class).newInstance(320, 240);
		pieces.getClass().getMethod("load", String.class).invoke(pieces, "/map0");
		assertArrayEquals(paint(map), paint(pieces));
		assertArrayEquals((byte[][]) Harness.field(SceneMap.class, "mapData").get(map),
				(byte[][]) Harness.field(pieces.getClass(), "mapData").get(pieces));
		map.setMapBuffer(0, true);
		int[] buffered = paint(map);
		map.setMapBuffer(0, true);
		assertArrayEquals("a reopened buffer is drawn again", buffered, paint(map));
	}

	@Test
	public void scriptNodesThatStartNothingOrWaitWithoutAResourceAreSafe() {
		new ScriptScheduler(null, new byte[] {5});
		Entity node = new Entity();
		node.type = 5; // a stop type, with no resource
		node.next = 9; // no node has id 9
		ScriptScheduler.addNode(node);
		GameSession.phase = 0;
		assertFalse(ScriptScheduler.hasStopNode()); // starts id 0; outside phase 1 it waits
		assertNull(ScriptScheduler.advanceTo(0));
	}

	/** A saved hero 0 whose furthest stage is `progress`. */
	private static Harness startWithSave(int progress) throws Exception {
		Harness harness = Harness.start();
		byte[] save = new byte[1300];
		save[8] = (byte) progress;
		save[9] = 1;
		RecordStoreAccess store = new RecordStoreAccess("GameName05");
		store.save(1, new byte[] {6, 1, 1});
		store.save(2, save);
		return harness;
	}

	private void toTown() throws Exception {
		h.toTitle();
		h.press(FIRE);
		h.waitState(-13, 10);
		h.press(FIRE);
		h.press(FIRE);
		h.waitState(-14, 10);
		h.frames(10);
	}

	/** Town: briefing, stage select, first difficulty, past the stage's dialog. */
	private void toStage() throws Exception {
		h.press(FIRE);
		h.frames(12);
		while (GameCanvas.currentState != -15) {
			h.press(FIRE);
		}
		h.press(FIRE);
		h.press(FIRE);
		h.waitState(-7, 10);
		closeDialogs();
	}

	/** Presses 5 while a dialog or tip shows. */
	private void closeDialogs() throws Exception {
		h.frames(2);
		while (session().scene == GameSession.DIALOG || session().scene == GameSession.TIP) {
			h.press(FIRE);
		}
	}

	private void hold(int key, int frames) throws Exception {
		press(key, true);
		h.frames(frames);
		press(key, false);
		h.frames(2);
	}

	private void press(int key, boolean down) {
		h.current().keyEvent(key, down);
	}

	/** Holds 5, or presses the key every few frames, until the tutorial reaches the step. */
	private void fightUntilStep(int key, int step) throws Exception {
		press(FIRE, key == FIRE);
		for (int i = 0; GameCanvas.storyStep < step; i++) {
			if (i > 3000) {
				fail("step " + GameCanvas.storyStep);
			}
			if (key == FIRE) {
				h.frames(1);
			} else {
				h.press(key);
			}
		}
		press(FIRE, false);
	}

	private static int[] paint(Object map) throws Exception {
		Image image = Image.createImage(320, 240);
		map.getClass().getMethod("paint", Graphics.class, int.class, int.class, int.class).invoke(map, image.getGraphics(), 0, 0, 0);
		return image.image.getRGB(0, 0, 320, 240, null, 0, 320);
	}

	/** SceneMap loaded again, its resources read one byte per call as some streams do. */
	private static ClassLoader onePieceAtATime() {
		return new ClassLoader(SceneMap.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.equals("SceneMap")) {
					return super.loadClass(name, resolve);
				}
				try {
					byte[] b = Files.readAllBytes(Paths.get(getParent().getResource("SceneMap.class").toURI()));
					return defineClass(name, b, 0, b.length);
				} catch (Exception e) {
					throw new ClassNotFoundException(name, e);
				}
			}

			@Override
			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(getParent().getResourceAsStream(name)) {
					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						return super.read(b, off, Math.min(len, 1));
					}
				};
			}
		};
	}

	private GameCanvas game() throws Exception {
		return (GameCanvas) Harness.field(Main.class, "game").get(h.main);
	}

	private static GameSession session() throws Exception {
		return (GameSession) Harness.field(GameCanvas.class, "gameSession").get(null);
	}
}
