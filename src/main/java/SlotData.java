/**
 * Per-hero data kept outside GameCanvas.
 */
public final class SlotData {
	public static byte[][] upgrades = new byte[3][3];
	public static Entity hero;

	/** No upgrades for any hero and no hero in play. */
	public static void reset() {
		upgrades = new byte[3][3];
		hero = null;
	}
}
