/*
 * Starts the game as a MIDlet: the constructor builds the canvas and scoreboard, starts the canvas
 * on its own thread and shows it, and lifecycle calls pass pause and resume to the canvas.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    private Display display;
    private GameCanvas game;
    private Thread gameThread;
    private boolean started = false;

    public Main() throws IOException {
        display = Display.getDisplay(this);
        game = new GameCanvas(this, display);
        GameCanvas.scoreboard = new ScoreboardScreen(this, display, 320, 240, -6, -7, 0);
        GameCanvas.scoreboard.loadRankData(Strings.rankData, 0, 0);

        gameThread = new Thread(game);
        gameThread.start();
        display.setCurrent(game);
    }

    @Override
    protected void startApp() {
        // The first startApp follows the constructor, which already started the game, so only
        // later calls resume it.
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
