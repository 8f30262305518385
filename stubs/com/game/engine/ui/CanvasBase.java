// Stand-in for the phone's Java ME runtime: the canvas under its engine names.
package com.game.engine.ui;

import java.io.IOException;

public abstract class CanvasBase extends com.a.a.e.c {
    protected abstract void paint(Painter g) throws IOException;

    @Override
    protected void d(com.a.a.e.o g) {
        try {
            paint((Painter) g);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void p(int keyCode) { keyPressed(keyCode); }
    @Override
    protected void q(int keyCode) { keyReleased(keyCode); }
    public void keyPressed(int keyCode) { }
    public void keyReleased(int keyCode) { }
    protected void onPauseGame() { }
    protected void onResumeGame() { }
    public void setFullScreenMode(boolean full) { p(full); }
}
