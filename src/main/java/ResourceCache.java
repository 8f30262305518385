/**
 * Condition entries that script nodes wait for; category 4 means the condition holds.
 */
public final class ResourceCache {
	/** Entry 0: no enemy is left on the stage. */
	public static final int NO_ENEMY = 0;
	public static ResourceCache[] entries = new ResourceCache[0];
	public int category;

	/** One entry per condition, none holding. */
	public static void reset() {
		entries = new ResourceCache[] {new ResourceCache()};
	}
}
