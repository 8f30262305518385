// Stand-in for the phone's Java ME runtime: the volume of a player (kept, not heard).
package javax.microedition.media.control;

public class VolumeControl {
    private int level = 100;

    public int setLevel(int l) { return level = Math.max(0, Math.min(100, l)); }
}
