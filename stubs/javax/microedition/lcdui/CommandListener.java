// Stand-in for the phone's Java ME runtime: MIDP CommandListener.
package javax.microedition.lcdui;

public interface CommandListener {
    void commandAction(Command command, Displayable source);
}
