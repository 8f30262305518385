import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Images by id, loaded from "/name.png". A name keeps its id while it is held; release marks an
 * id free and flush drops the marked images, so a name loaded again before the flush keeps its
 * image.
 */
public final class ImageBank {
	public static Image[] images = new Image[64];
	/** Ids held; the loading screen preloads ids 0 to resourceCount, one per frame. */
	public static int resourceCount;
	private static String[] names = new String[64];
	private static boolean[] released = new boolean[64];

	/**
	 * The id for name, taking the lowest free id for a new name. The image is read by
	 * loadRequested or loadNow; a name with no file keeps a null image.
	 */
	public static int load(String name) {
		int free = -1;
		for (int id = names.length - 1; id >= 0; --id) {
			if (name.equals(names[id])) {
				released[id] = false;
				return id;
			}
			if (names[id] == null) {
				free = id;
			}
		}
		names[free] = name;
		++resourceCount;
		return free;
	}

	/** Loads at once (the stage map's tiles). */
	public static int loadImage(String name) {
		int id = load(name);
		read(id);
		return id;
	}

	public static void unloadImage(String name) {
		for (int id = names.length - 1; id >= 0; --id) {
			if (name.equals(names[id])) {
				release(id);
			}
		}
	}

	/** Callers pass -1 for an id they no longer hold. */
	public static void release(int id) {
		if (id >= 0) {
			released[id] = true;
		}
	}

	public static void flush() {
		for (int id = names.length - 1; id >= 0; --id) {
			if (released[id]) {
				released[id] = false;
				images[id] = null;
				names[id] = null;
				--resourceCount;
			}
		}
	}

	public static void releaseAll() {
		for (int id = names.length - 1; id >= 0; --id) {
			released[id] = names[id] != null;
		}
		flush();
	}

	private static void read(int id) {
		if (images[id] == null && names[id] != null && !released[id]) {
			try {
				images[id] = Image.createImage("/" + names[id] + ".png");
			} catch (IOException e) {
			}
		}
	}

	public final void loadRequested() {
		for (int id = 0; id < names.length; ++id) {
			read(id);
		}
	}

	/** The last step also loads whatever is still pending. */
	public final void preload(int index) {
		if (index < resourceCount) {
			read(index);
		} else {
			loadRequested();
		}
	}

	public final void loadNow(int id) {
		read(id);
	}
}
