// Stand-in for the phone's Java ME runtime: MIDP Form, drawn into the display's screen.
package com.a.a.e;

import java.util.ArrayList;
import java.util.List;
import com.game.engine.ui.DisplayView;
import com.game.engine.ui.Painter;
import com.game.engine.ui.TextFont;

public class m extends DisplayView {
    private final String title;
    private final List<Object> items = new ArrayList<Object>();
    private final List<f> commands = new ArrayList<f>();
    private g listener;

    public m(String title) { this.title = title; }

    public void ak(String text) { items.add(text); render(); }
    public void b(z field) { items.add(field); render(); }
    public void b(f command) { commands.add(command); render(); }
    public void a(g l) { listener = l; }
    public void bL() { items.clear(); render(); }

    /** Edits the first text field: backspace deletes, other characters are added up to its maxSize. */
    @Override
    public void typed(char ch) {
        for (Object item : items) {
            if (item instanceof z) {
                StringBuilder t = ((z) item).text;
                if (ch == '\b') {
                    if (t.length() > 0) {
                        t.setLength(t.length() - 1);
                    }
                } else if (ch >= ' ' && ch != 127 && t.length() < ((z) item).maxSize) {
                    t.append(ch);
                }
                render();
                return;
            }
        }
    }

    /** The left soft key (-6) and FIRE (-5) fire the first command. */
    @Override
    public void keyEvent(int midpCode, boolean pressed) {
        if (pressed && (midpCode == -6 || midpCode == -5) && listener != null && !commands.isEmpty()) {
            j d = ((k) this).shownOn;
            synchronized (d != null ? d : this) {
                listener.a(commands.get(0), this);
            }
        }
    }

    @Override
    void shown() { render(); }

    private void render() {
        j d = ((k) this).shownOn;
        if (d == null) {
            return;
        }
        synchronized (d) {
            if (!((k) this).isShown()) {
                return;
            }
            Painter g = new Painter(d.screen);
            TextFont font = TextFont.getFont(64, 0, 0);
            int h = font.getHeight();
            g.setFont(font);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 320, 240);
            g.setColor(0);
            g.drawString(title, 4, 2, 20);
            int y = 6 + h;
            for (Object item : items) {
                if (item instanceof z) {
                    z field = (z) item;
                    g.drawString(field.label, 4, y, 20);
                    y += h + 2;
                    g.drawRect(4, y, 311, h + 3);
                    g.drawString(field.text + "|", 7, y + 2, 20);
                    y += h + 8;
                } else {
                    y = wrap(g, font, (String) item, y);
                }
            }
            if (!commands.isEmpty()) {
                g.drawString(commands.get(0).label, 4, 238, 36);
            }
        }
    }

    private static int wrap(Painter g, TextFont font, String text, int y) {
        int start = 0;
        for (int i = 1; i <= text.length(); i++) {
            if (i == text.length() || font.stringWidth(text.substring(start, i + 1)) > 312) {
                g.drawString(text.substring(start, i), 4, y, 20);
                y += font.getHeight() + 2;
                start = i;
            }
        }
        return y;
    }
}
