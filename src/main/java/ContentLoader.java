/**
 * The loop thread of ScoreboardScreen: runs its keys, frame update and repaint every 50 ms while
 * it is loading, and on a back request (state 2) returns the display and the purchase result to
 * the game.
 */
final class ContentLoader extends Thread {
	private ScoreboardScreen screen;

	ContentLoader(ScoreboardScreen screen, Object unused) {
		this.screen = screen;
	}

	public void run() {
		while (ScoreboardScreen.isLoading(screen)) {
			long start = System.currentTimeMillis();
			ScoreboardScreen.handleKeys(screen);
			// onGameOver starts a second loop when there is no board. Both may take this step at
			// once; without a charge id that only sets the same displayable twice.
			if (ScoreboardScreen.getState(screen) == 2) {
				ScoreboardScreen.getDisplay(screen).setCurrent(ScoreboardScreen.getPreviousScreen(screen));
				if (ScoreboardScreen.getChargeId(screen) >= 0)
					ScoreboardScreen.getPendingTarget(screen).applyChoice(screen.isSuccess(ScoreboardScreen.getChargeId(screen)));
				ScoreboardScreen.resetChargeId(screen);
				ScoreboardScreen.resetState(screen);
				ScoreboardScreen.clearLoading(screen);
				return;
			}
			ScoreboardScreen.updateFrame(screen);
			screen.repaint();
			screen.serviceRepaints();
			try {
				Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
