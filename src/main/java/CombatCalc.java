/**
 * Stats and costs from level, difficulty and upgrades.
 */
public final class CombatCalc {
	// Per hero, in upgrade row order: attack, max hp, skill damage at level 0 with no upgrade.
	private static final int[][] HERO_BASE = {{12, 100, 30}, {15, 90, 26}, {10, 120, 36}};
	// Gain per hero level and per upgrade step, by row.
	private static final int[] PER_LEVEL = {2, 20, 3};
	private static final int[] PER_UPGRADE = {5, 30, 10};
	// Enemy strength in percent by GameSession.difficulty.
	private static final int[] DIFFICULTY = {100, 130, 170};

	/**
	 * The value of upgrade row `row` (0 attack, 1 max hp, 2 skill damage) for the current hero at
	 * its present upgrade step and at the next one.
	 */
	public static int[] computeStats(int row, Entity entity) {
		int slot = GameCanvas.currentSlot;
		int step = SlotData.upgrades[slot][row];
		return new int[] {heroValue(slot, row, GameCanvas.level[slot], step), heroValue(slot, row, GameCanvas.level[slot], step + 1)};
	}

	private static int heroValue(int slot, int row, int level, int step) {
		return HERO_BASE[slot][row] + PER_LEVEL[row] * level + PER_UPGRADE[row] * step;
	}

	public static int upgradeCost(int level) {
		return 3500 + 1500 * level;
	}

	/**
	 * Sets maxHp, attack and skill damage: the hero (side 0) from its level and the current hero's
	 * upgrades, enemies from level, kind (19 is a boss) and difficulty.
	 */
	public static void applyStats(Entity actor) {
		if (actor.side == 0) {
			int slot = GameCanvas.currentSlot;
			actor.attack = heroValue(slot, 0, actor.level, SlotData.upgrades[slot][0]);
			actor.maxHp = heroValue(slot, 1, actor.level, SlotData.upgrades[slot][1]);
			actor.skillDamage = heroValue(slot, 2, actor.level, SlotData.upgrades[slot][2]);
		} else {
			int percent = DIFFICULTY[GameSession.difficulty];
			int boss = actor.kind == 19 ? 2 : 1;
			actor.maxHp = (20 + 4 * actor.level) * percent / 100 * boss * boss;
			actor.attack = (2 + actor.level / 2) * percent / 100 * boss;
		}
		if (actor.hp > actor.maxHp) {
			actor.hp = actor.maxHp;
		}
	}
}
