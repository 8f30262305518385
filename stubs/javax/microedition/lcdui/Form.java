// Stand-in for the phone's Java ME runtime: MIDP Form, drawn into the display's screen.
package javax.microedition.lcdui;

import java.util.ArrayList;
import java.util.List;

public class Form extends Displayable {
    private final String title;
    private final List<Object> items = new ArrayList<Object>();
    private final List<Command> commands = new ArrayList<Command>();
    private CommandListener listener;

    public Form(String title) { this.title = title; }

    /**
     * Returns nothing, unlike MIDP's Form.append, which returns the new item's index.
     */
    public void append(String text) { items.add(text); render(); }
    public void append(TextField field) { items.add(field); render(); }
    public void addCommand(Command command) { commands.add(command); render(); }
    public void setCommandListener(CommandListener l) { listener = l; }
    public void deleteAll() { items.clear(); render(); }

    /** Edits the first text field: backspace deletes, other characters are added up to its maxSize. */
    @Override
    public void typed(char ch) {
        // Only the first TextField takes typed characters, whereas in MIDP the field with focus is
        // edited.
        for (Object item : items) {
            if (item instanceof TextField) {
                StringBuilder t = ((TextField) item).text;
                if (ch == '\b') {
                    if (t.length() > 0) {
                        t.setLength(t.length() - 1);
                    }
                } else if (ch >= ' ' && ch != 127 && t.length() < ((TextField) item).maxSize) {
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
        // Only the first command is drawn and fired, whereas a MIDP Form makes every added command
        // reachable.
        if (pressed && (midpCode == -6 || midpCode == -5) && listener != null && !commands.isEmpty()) {
            Display d = shownOn;
            synchronized (d != null ? d : this) {
                listener.commandAction(commands.get(0), this);
            }
        }
    }

    @Override
    void shown() { render(); }

    private void render() {
        Display d = shownOn;
        if (d == null) {
            return;
        }
        synchronized (d) {
            if (!isShown()) {
                return;
            }
            Graphics g = new Graphics(d.screen);
            Font font = Font.getFont(64, 0, 0);
            int h = font.getHeight();
            g.setFont(font);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 320, 240);
            g.setColor(0);
            g.drawString(title, 4, 2, 20);
            int y = 6 + h;
            for (Object item : items) {
                if (item instanceof TextField) {
                    TextField field = (TextField) item;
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

    private static int wrap(Graphics g, Font font, String text, int y) {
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
