/**
 * MIDP key codes to the game's keys.
 */
public final class KeyMapper {
	public static int translate(int keyCode) {
		// Digit codes 48 to 57 give 0 to 9, so key '5' (53) gives 5; any other code falls to the
		// switch.
		if (keyCode >= 48 && keyCode <= 57) {
			return keyCode - 48;
		}
		switch (keyCode) {
			case -1: return 2;
			case -3: return 4;
			case -4: return 6;
			case -2: return 8;
			case -5: return 5;
			case -6: return 10;
			case -7: return 11;
			default: return -1;
		}
	}
}
