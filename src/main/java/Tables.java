/**
 * Stage and layout tables.
 */
public final class Tables {
	// per stage: 0 map id, 1 enemy level, 2 wave count, 3 gold reward, 4/5 icon x/y, 6 challenge map id; row 7 the tutorial
	public static int[][] stages = {
		{0, 1, 1, 500, 40, 150, 0},
		{1, 3, 2, 800, 100, 110, 1},
		{2, 6, 2, 1200, 60, 50, 2},
		{3, 10, 3, 1600, 150, 40, 3},
		{4, 14, 3, 2000, 170, 120, 4},
		{5, 19, 4, 2600, 240, 150, 5},
		{6, 25, 4, 3200, 260, 60, 6},
		{7, 1, 1, 0, 0, 0, 7}
	};
	// per stage: the neighbours for keys 2, 6, 8, 4, tried digit by digit; a stage's own number keeps it in place
	public static int[][] stageLinks = {
		{1, 1, 0, 0},
		{2, 4, 0, 0},
		{2, 3, 1, 2},
		{3, 6, 4, 2},
		{3, 5, 4, 1},
		{6, 5, 5, 4},
		{6, 6, 5, 3}
	};
	// colour, height pairs stacked downward: 98 px, so the band from y 124 on the upgrade screen stays above the gold line
	public static int[] panelStripes = {0x18304c, 2, 0x24466c, 94, 0x18304c, 2};
	public static int[] upgradeColors = {0x3cb043, 0x3c78d8, 0xe0a000};
	public static int transitionTime;
}
