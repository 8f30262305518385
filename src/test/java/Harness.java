import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Starts Main as the launcher does, in a save folder of its own, and drives it through the
 * display's keys. Every test stops its harness in @After, so only one game loop runs at a time.
 */
public final class Harness {
	final File saves;
	final Main main;
	final Display display;
	final Thread thread;

	private Harness(File saves) throws Exception {
		this.saves = saves;
		System.setProperty("rms.dir", saves.getPath());
		GameCanvas.unlimitedFps = true;
		main = new Main();
		display = Display.getDisplay(main);
		thread = (Thread) field(Main.class, "gameThread").get(main);
		main.startApp();
	}

	public static Harness start() throws Exception {
		return new Harness(Files.createTempDirectory("rms").toFile());
	}

	public static Harness restart(Harness old) throws Exception {
		old.stop();
		return new Harness(old.saves);
	}

	public Displayable current() {
		return display.getCurrent();
	}

	/** Press and release on the current displayable, then 2 frames (fewer if the loop ends). */
	public void press(int code) throws Exception {
		current().keyEvent(code, true);
		current().keyEvent(code, false);
		await(2, true);
	}

	public void frames(int n) throws Exception {
		await(n, false);
	}

	public void waitState(int state, int maxFrames) throws Exception {
		for (int i = 0; GameCanvas.currentState != state; i++) {
			if (i >= maxFrames) {
				fail("state " + GameCanvas.currentState + " after " + maxFrames + " frames, not " + state);
			}
			frames(1);
		}
	}

	/** Logo, sound prompt (yes), loading bar, "press any key", title menu. */
	public void toTitle() throws Exception {
		waitState(-3, 300);
		while (GameCanvas.splashTimer != 0) {
			frames(1);
		}
		press(-5);
		waitState(-5, 500);
		press(-5);
		waitState(-6, 10);
	}

	public void stop() throws Exception {
		Object game = field(Main.class, "game").get(main);
		field(GameCanvas.class, "running").setBoolean(game, false);
		thread.join(10000);
		assertTrue("game loop still running", !thread.isAlive());
	}

	private void await(int n, boolean endOk) throws Exception {
		int start = GameCanvas.frameCounter;
		long deadline = System.currentTimeMillis() + 10000 + 100L * n;
		while (GameCanvas.frameCounter - start < n) {
			if (!thread.isAlive()) {
				assertTrue("the game loop ended in state " + GameCanvas.currentState, endOk);
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("no frame for 10 s in state " + GameCanvas.currentState);
			}
			Thread.sleep(1);
		}
	}

	static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
