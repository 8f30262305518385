/*
 * Wraps one MMAPI Player for MIDI playback: loadTrack builds a player from a classpath resource
 * and brings it to the prefetched state, play starts it, stopPlaying halts it, and release closes
 * it. The numeric state checks use MMAPI Player states: 100 UNREALIZED, 200 REALIZED, 300
 * PREFETCHED and 400 STARTED. Exceptions are swallowed throughout, so loadTrack's return value is
 * the only failure signal.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {

	private InputStream stream;
	private Player player;
	private VolumeControl volumeControl;
	/**
	 * -1 means nothing has been loaded yet, so the first loadTrack call never hits the same-track
	 * check.
	 */
	public int currentTrack;

	public MidiPlayer() {
		this.currentTrack = -1;
	}

	public final void stopPlaying() {
		try {
			if ((this.player != null) && (this.player.getState() == 400))
				this.player.stop();
		} catch (Exception e) {
		}
	}

	public final void rewind(long time) {
		try {
			this.player.setMediaTime(0L);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

	}

	public final void play(int loopCount) {
		if (this.player != null) {
			if (this.player.getState() == 400)
				return;
			try {
				if (this.player.getState() == 100)
					this.player.realize();
				if (this.player.getState() == 200)
					this.player.prefetch();
				// A loopCount of 0 keeps the player's current loop count; other values go to
				// setLoopCount, where MMAPI treats -1 as looping indefinitely.
				if (loopCount != 0)
					this.player.setLoopCount(loopCount);
				this.player.start();
			} catch (Exception e) {
			}
		}
	}

	public final boolean loadTrack(int slot, int track) {
		boolean loaded = false;

		// Asking for the track already loaded returns false without reloading, the same result as
		// a failure.
		if (track == this.currentTrack)
			return loaded;
		try {
			if ((this.player != null) && (this.player.getState() == 400)) {
				this.player.stop();
				this.player.deallocate();
			}
			// Track 3, for example, is read from "/3.mid".
			this.stream = getClass().getResourceAsStream("/" + track + ".mid");
			Player next = Manager.createPlayer(this.stream, "audio/midi");
			// The old player is closed once the new one exists, so its resources are freed.
			if (this.player != null)
				this.player.close();
			this.player = next;
			if (this.player.getState() == 100)
				this.player.realize();
			if (this.player.getState() == 200)
				this.player.prefetch();
			// setVolume does nothing while this stays null.
			this.volumeControl = ((VolumeControl) this.player.getControl("VolumeControl"));
			this.currentTrack = track;
			this.stream = null;
			System.gc();
			loaded = true;
		} catch (Exception e) {
		}

		return loaded;
	}

	public final void setVolume(int level) {
		try {
			if (this.volumeControl != null)
				this.volumeControl.setLevel(level * 9);
		} catch (Exception e) {
		}
	}

	public final void release() {
		if (this.player != null) {
			if (this.player.getState() == 300)
				this.player.deallocate();
			if (this.player.getState() == 100)
				this.player.deallocate();
			this.player.close();
			// currentTrack is kept, so loading the same track after release still returns false.
			this.player = null;
			this.stream = null;
			System.gc();
		}
	}
}
