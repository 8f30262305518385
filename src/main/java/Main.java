import java.io.IOException;

import javax.microedition.midlet.MIDlet;

import com.game.engine.ui.DisplayController;
import com.game.engine.ui.DisplayView;

public class Main extends MIDlet {
    private DisplayController engine;
    private GameCanvas game;
    private Thread gameThread;
    private boolean started = false;

    /**
     * Everything is built and the game thread is started here, so the canvas is already running
     * before the first startApp call.
     */
    public Main() throws IOException {
        engine = DisplayController.getInstance(this);
        game = new GameCanvas(this, engine);
        GameCanvas.scoreboard = new ScoreboardScreen(this, engine, 320, 240, -6, -7, 0);
        GameCanvas.scoreboard.loadRankData(Strings.rankData, 0, 0);

        gameThread = new Thread(game);
        gameThread.start();
        engine.setCurrentView((DisplayView) game);
    }

    @Override
    protected void startApp() {
        // startApp also runs after each pauseApp. The flag keeps the first call from resuming a
        // game that was never paused.
        if (started) {
            game.onResumeGame();
        }
        started = true;
    }

    @Override
    protected void pauseApp() {
        game.onPauseGame();
    }

    @Override
    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
