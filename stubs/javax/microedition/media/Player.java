// Stand-in for the phone's Java ME runtime: a media player that keeps its state and plays nothing.
package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;

public class Player {
    private int state = 100;
    private int loopCount = 1;
    private long mediaTime;
    private final VolumeControl volume = new VolumeControl();

    Player() { }

    /** 100 unrealized, 200 realized, 300 prefetched, 400 started, 0 closed. */
    public int getState() { return state; }
    public void realize() { if (state == 100) state = 200; }
    public void prefetch() { realize(); if (state == 200) state = 300; }
    public void deallocate() { if (state >= 300) state = 200; }
    public void start() { prefetch(); state = 400; }
    public void stop() { if (state == 400) state = 300; }
    public void close() { state = 0; }
    public void setLoopCount(int count) { loopCount = count; }
    public long setMediaTime(long time) { return mediaTime = time; }
    public Object getControl(String name) { return "VolumeControl".equals(name) ? volume : null; }
}
