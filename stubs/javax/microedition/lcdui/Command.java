// Stand-in for the phone's Java ME runtime: MIDP Command.
package javax.microedition.lcdui;

public class Command {
    final String label;

    public Command(String label, int type, int priority) { this.label = label; }
}
