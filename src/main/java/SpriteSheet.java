import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animations made of actions made of frames, cut from one image: its rows are the actions of each
 * animation in turn, its columns the frames of an action.
 */
public final class SpriteSheet {
	private static final int TICKS_PER_FRAME = 2;
	private final int imageId;
	private final int frameWidth;
	private final int frameHeight;
	private final int[][] frames; // frame count by animation and action

	public SpriteSheet(int imageId, int frameWidth, int frameHeight, int[][] frames) {
		this.imageId = imageId;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.frames = frames;
	}

	/** Animation ids are their indexes; an unknown id gives the first. */
	public final int animationIndex(int id) { return id >= 0 && id < frames.length ? id : 0; }

	public final int actionIndex(int seq, int sub) { return sub >= 0 && sub < frames[seq].length ? sub : 0; }

	public final int frameCount(int seq, int pos) { return frames[seq][pos]; }

	/** The frame shown at tick; the last one holds once reached. */
	public final short frameAt(int seq, int pos, int tick) {
		return (short) Math.max(0, Math.min(tick / TICKS_PER_FRAME, frames[seq][pos] - 1));
	}

	/** Draws one frame with its bottom centre at x, y; the clip is the full screen afterwards. */
	public final void draw(Graphics g, int x, int y, int seq, int pos, int frame) {
		Image image = ImageBank.images[imageId];
		if (image == null) {
			return;
		}
		int row = pos;
		for (int i = 0; i < seq; ++i) {
			row += frames[i].length;
		}
		x -= frameWidth / 2;
		y -= frameHeight;
		g.setClip(x, y, frameWidth, frameHeight);
		g.drawImage(image, x - frame * frameWidth, y - row * frameHeight, 20);
		g.setClip(0, 0, 320, 240);
	}
}
