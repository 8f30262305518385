/**
 * ImageBank ids of images drawn by several classes.
 */
public final class ImageIds {
	public static int damageDigits = -1;
	public static int critDigits = -1;
	public static int[] heroes = {-1, -1, -1}; // sprite sheet by hero slot
	public static int armour = -1;
	public static int grunt = -1;
	public static int boss = -1;
	public static int companion = -1;
	public static int effects = -1;
	public static int hud = -1; // skill icon (21 px) then armour icon (56 px), 33 px high
}
