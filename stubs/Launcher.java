// Stand-in for the phone: starts Main, shows its display in a 320x240 window and sends it the keys.
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class Launcher {
    public static void main(String[] args) throws Exception {
        final Main main = new Main();
        final Display display = Display.getDisplay(main);
        main.startApp();
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Phone");
            JPanel screen = new JPanel() {
                @Override
                protected void paintComponent(Graphics g) { g.drawImage(display.screen(), 0, 0, null); }
            };
            screen.setPreferredSize(new Dimension(320, 240));
            frame.add(screen);
            frame.setResizable(false);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) { key(display.getCurrent(), e, true); }
                @Override
                public void keyReleased(KeyEvent e) { key(display.getCurrent(), e, false); }
                @Override
                public void keyTyped(KeyEvent e) {
                    if (display.getCurrent() instanceof Form && e.getKeyChar() != '\n') {
                        display.getCurrent().typed(e.getKeyChar());
                    }
                }
            });
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowIconified(WindowEvent e) { main.pauseApp(); }
                @Override
                public void windowDeiconified(WindowEvent e) { main.startApp(); }
            });
            frame.pack();
            frame.setVisible(true);
            new Timer(40, e -> {
                if (main.isDestroyed()) {
                    System.exit(0);
                }
                screen.repaint();
            }).start();
        });
    }

    /** Arrows -1 UP, -2 DOWN, -3 LEFT, -4 RIGHT; Enter -5 FIRE; digits 48..57; F1 -6, F2 -7 soft keys. */
    private static void key(Displayable current, KeyEvent e, boolean pressed) {
        int c = e.getKeyCode();
        int code = c == KeyEvent.VK_UP ? -1 : c == KeyEvent.VK_DOWN ? -2 : c == KeyEvent.VK_LEFT ? -3
                : c == KeyEvent.VK_RIGHT ? -4 : c == KeyEvent.VK_ENTER ? -5 : c == KeyEvent.VK_F1 ? -6
                : c == KeyEvent.VK_F2 ? -7 : c >= KeyEvent.VK_0 && c <= KeyEvent.VK_9 ? c
                : c >= KeyEvent.VK_NUMPAD0 && c <= KeyEvent.VK_NUMPAD9 ? c - KeyEvent.VK_NUMPAD0 + '0' : 0;
        if (current != null && code != 0 && !(current instanceof Form && code > 0)) {
            current.keyEvent(code, pressed);
        }
    }
}
