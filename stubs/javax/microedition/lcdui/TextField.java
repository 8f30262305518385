// Stand-in for the phone's Java ME runtime: MIDP TextField.
package javax.microedition.lcdui;

public class TextField {
    final String label;
    final int maxSize;
    final StringBuilder text = new StringBuilder();

    /**
     * Unlike MIDP, maxSize and constraints are never checked here.
     */
    public TextField(String label, String text, int maxSize, int constraints) {
        this.label = label;
        this.maxSize = maxSize;
        if (text != null) {
            this.text.append(text);
        }
    }

    public String getString() { return text.toString(); }
}
