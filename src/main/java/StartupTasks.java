/**
 * The one-time loading done when the canvas is built: the play's images are registered with
 * ImageBank, so the loading screen reads them.
 */
public final class StartupTasks {
	public StartupTasks() {
		registerImages();
	}

	/** Sets ImageIds (and the tutorial's key hint); GameSession calls it again for each stage. */
	static void registerImages() {
		ImageIds.damageDigits = ImageBank.load("num_damage");
		ImageIds.critDigits = ImageBank.load("num_crit");
		for (int slot = 0; slot < 3; ++slot) {
			ImageIds.heroes[slot] = ImageBank.load("hero" + slot);
		}
		ImageIds.armour = ImageBank.load("armour");
		ImageIds.grunt = ImageBank.load("grunt");
		ImageIds.boss = ImageBank.load("boss");
		ImageIds.companion = ImageBank.load("companion");
		ImageIds.effects = ImageBank.load("effects");
		ImageIds.hud = ImageBank.load("hud");
		GameSession.hintImageId = ImageBank.load("hint_keys");
	}

	/** Releases what registerImages registered (ImageBank.flush drops them). */
	static void releaseImages() {
		ImageBank.release(ImageIds.damageDigits);
		ImageBank.release(ImageIds.critDigits);
		for (int slot = 0; slot < 3; ++slot) {
			ImageBank.release(ImageIds.heroes[slot]);
		}
		ImageBank.release(ImageIds.armour);
		ImageBank.release(ImageIds.grunt);
		ImageBank.release(ImageIds.boss);
		ImageBank.release(ImageIds.companion);
		ImageBank.release(ImageIds.effects);
		ImageBank.release(ImageIds.hud);
		ImageBank.release(GameSession.hintImageId);
	}
}
