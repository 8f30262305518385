import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** The start to the title menu, and quitting from it. */
public class StartTest {
	private Harness h;

	@After
	public void tearDown() throws Exception {
		h.stop();
	}

	@Test
	public void startsThroughLogoSoundPromptAndLoadingToTheTitle() throws Exception {
		h = Harness.start();
		h.toTitle();
		h.frames(2);
		assertEquals(-6, GameCanvas.currentState);
		assertTrue(h.current() instanceof GameCanvas);
		// a new track closes the player it replaces
		Player old = (Player) Harness.field(MidiPlayer.class, "player").get(GameCanvas.soundPlayer);
		GameCanvas.soundPlayer.currentTrack = -1;
		assertTrue(GameCanvas.soundPlayer.loadTrack(1, 0));
		assertEquals(0, old.getState());
	}

	@Test
	public void quitOptionConfirmedDestroysTheMidlet() throws Exception {
		h = Harness.start();
		h.toTitle();
		h.press(-3); // back from the first option to the last one, quit
		h.press(-5);
		h.waitState(-8, 10);
		assertFalse(h.main.isDestroyed());
		h.press(-5);
		h.thread.join(10000);
		assertFalse("the game loop ends by itself", h.thread.isAlive());
		assertTrue(h.main.isDestroyed());
	}
}
