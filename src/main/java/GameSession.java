import javax.microedition.lcdui.Graphics;

/**
 * The play of one stage: the world on the stage map, the stage script, the fight, the dialogs and
 * tips, the HUD, and the ways out (stage clear, give up, end of the tutorial, end of the challenge).
 */
public final class GameSession {
	public static byte gameMode = -1; // -1 story, 0 challenge
	public static byte difficulty;
	public static int mapId;
	public static byte stageIndex; // story: the Tables.stages row; challenge: the stage number from 1
	public static byte[] randomStages; // challenge: the Tables.stages row of each stage
	public static int randomStageCount = 3;
	public static int startOffset;
	public static int pendingScene;
	public static int stageScore;
	public static int comboCount;
	public static int waveIndex;
	public static int bossState;
	public static int stageTimer;
	public static int hitCount; // hits the hero took
	public static int timeScale = 1; // below 0 the hero takes no damage
	public static int stageStep; // 0, 1 summoning the armour, 2 armoured
	public static boolean cleared;
	public static boolean failed;
	public static byte maxLevel = 99;
	public static boolean inputEnabled;
	public static int[] keyStates = new int[12]; // ticks a key is held, -1 up
	public static int phase; // 1 while the play runs
	public static int hintImageId = -1;

	// scenes
	static final int PLAY = 41, GIVE_UP = 42, DIALOG = 45, TIP = 47, CLEAR = 50, TUTORIAL_END = 63;
	// script node types: a dialog (kind = storyIndex), a wave (x = wave number), a wave's end (waits
	// for no enemy left), the stage clear
	private static final byte NODE_DIALOG = 1, NODE_WAVE = 2, NODE_WAVE_END = 3, NODE_CLEAR = 4;
	// actor states and actions (see Entity)
	static final byte GONE = 0, FIGHTING = 1, APPEARING = 2, DYING = 5, SUMMONING = 8, ARMOURED = 9;
	private static final int STAND = 0, WALK = 1, ATTACK = 2, HURT = 3, SKILL = 4;
	private static final int CAMERA_Y = 16;
	private static final int SKILL_COST = 30;
	private static final int ARMOUR_TICKS = 160;
	// Strings.playTexts
	private static final int TEXT_GOLD = 0, TEXT_TIP = 1, TEXT_TUTORIAL_END = 2, TEXT_SCORE = 3, TEXT_CHALLENGE = 4, TEXT_WAVE = 5,
			TEXT_NEXT = 6, TEXT_CLEAR = 7, TEXT_REWARD = 8;
	private static final int[] HERO_COLOURS = {0xd04020, 0x20a0d0, 0x40a040};

	private static TextLayout hint;

	public World world;
	public int scene;
	public int lastScene;
	public int storyIndex;
	public int storyLine; // -1 when the dialog starts
	public int tipIndex;
	public int tipLine;
	public int sceneStep;

	private final GameCanvas canvas;
	private SceneMap map;
	private FloatingText[] popups;
	private SpriteSheet[] sheets; // heroes 0..2, armour, grunt, boss, companion
	private Entity[] order; // the actors in drawing order
	private TextLayout box;
	private String boxText;
	private int camX;
	private int queuedKey = -1; // 1, 5 or 7 pressed since the last update
	private int stars;
	private int reward;

	public GameSession(GameCanvas canvas) {
		this.canvas = canvas;
	}

	/** Sets the text of the hint box (character select, upgrade screen) for a box h px high. */
	public static void setHint(String text, int height) {
		if (hint == null) {
			hint = new TextLayout();
		}
		hint.setFont(GameCanvas.font);
		hint.setSize(248, height - 12);
		hint.setText(text);
	}

	public static void drawHint(Graphics g, int x, int y, int w, int h) {
		Draw.drawPanel(g, GameCanvas.uiFrameId, x, y, w, h, -1);
		if (hint != null) {
			g.setClip(x, y, w, h);
			hint.draw(g, x + 6, y + 6, 20, 0, true);
		}
		g.setClip(0, 0, 320, 240);
	}

	public final void init() {
		for (int k = 0; k < keyStates.length; ++k) {
			keyStates[k] = -1;
		}
		inputEnabled = false;
		StartupTasks.registerImages();
		GameCanvas.imageLoader.loadRequested();
		world = new World();
		world.actors = new Entity[32];
		order = new Entity[32];
		for (int i = 0; i < world.actors.length; ++i) {
			world.actors[i] = new Entity();
		}
		world.effectSheet = new SpriteSheet(ImageIds.effects, 48, 48, new int[][] {{4}, {4}, {4}});
		int[][] actions = {{2, 4, 3, 1, 4}, {2, 4, 3, 1, 4}}; // facing right, left
		sheets = new SpriteSheet[] {new SpriteSheet(ImageIds.heroes[0], 32, 48, actions), new SpriteSheet(ImageIds.heroes[1], 32, 48, actions),
				new SpriteSheet(ImageIds.heroes[2], 32, 48, actions), new SpriteSheet(ImageIds.armour, 40, 56, actions),
				new SpriteSheet(ImageIds.grunt, 32, 48, actions), new SpriteSheet(ImageIds.boss, 48, 64, actions),
				new SpriteSheet(ImageIds.companion, 24, 24, actions)};
		popups = new FloatingText[20];
		for (int i = 0; i < popups.length; ++i) {
			popups[i] = new FloatingText(world);
		}
		world.playerIndex = 0;
		Entity hero = world.player = SlotData.hero = world.actors[0];
		hero.side = 0;
		hero.kind = GameCanvas.currentSlot;
		hero.level = GameCanvas.level[GameCanvas.currentSlot];
		hero.height = 48;
		CombatCalc.applyStats(hero);
		hero.hp = hero.maxHp;
		box = new TextLayout();
		box.setFont(GameCanvas.font);
		map = new SceneMap(320, 240);
		if (gameMode == 0) {
			randomStages[0] = (byte) mapId;
			for (int i = 1; i < randomStages.length; ++i) {
				randomStages[i] = (byte) Draw.random(7);
			}
		}
		startStage();
	}

	/** The Tables.stages row being played. */
	private int stageRow() {
		return gameMode == 0 ? randomStages[stageIndex - 1] : stageIndex;
	}

	/** Loads the map, places the hero and runs the stage script from its root. */
	private void startStage() {
		map.load("/map" + mapId);
		World.mapWidth = map.mapCols;
		for (int i = 1; i < world.actors.length; ++i) {
			world.actors[i].state = GONE;
		}
		Entity hero = world.player;
		hero.x = 40;
		hero.y = 200;
		hero.facing = 1;
		setActorState(world.playerIndex, APPEARING);
		camX = 0;
		waveIndex = 0;
		ResourceCache.reset();
		new ScriptScheduler(this, new byte[0]);
		if (GameCanvas.storyStep < 0) {
			buildScript(stageRow());
		}
		ScriptScheduler.activateRoot();
		phase = 1;
		scene = PLAY;
	}

	/**
	 * Story: the stage's opening dialog (storyDialogs[3 + row]) as the root; then per wave a wave
	 * node and a wave-end node that waits for no enemy left; then the clear. In the challenge the
	 * first wave is the root.
	 */
	private void buildScript(int row) {
		int waves = Tables.stages[row][2];
		if (gameMode != 0) {
			Entity dialog = node(-2, NODE_DIALOG, -1, 1);
			dialog.kind = (short) (3 + row);
			ScriptScheduler.addNode(dialog);
		}
		for (int wave = 0; wave < waves; ++wave) {
			Entity spawner = node(wave == 0 && gameMode == 0 ? -2 : 1 + 2 * wave, NODE_WAVE, -1, 2 + 2 * wave);
			spawner.x = wave;
			ScriptScheduler.addNode(spawner);
			ScriptScheduler.addNode(node(2 + 2 * wave, NODE_WAVE_END, ResourceCache.NO_ENEMY << 3, 3 + 2 * wave));
		}
		ScriptScheduler.addNode(node(1 + 2 * waves, NODE_CLEAR, -1, -1));
	}

	private static Entity node(int id, byte type, int resourceId, int next) {
		Entity node = new Entity();
		node.id = (short) id;
		node.type = type;
		node.resourceId = resourceId;
		node.next = (short) next;
		return node;
	}

	/** Called every frame while gameplay is the target state: input is on again, no key held. */
	public final void resume() {
		if (!inputEnabled) {
			for (int k = 0; k < keyStates.length; ++k) {
				keyStates[k] = -1;
			}
			queuedKey = -1;
			inputEnabled = true;
		}
	}

	/** The world waits while a dialog, a tip or the results show. */
	public final void update() {
		lastScene = scene;
		switch (scene) {
			case DIALOG:
				if (storyLine < 0) {
					storyLine = 0;
				}
				return;
			case TIP:
				return;
			case GIVE_UP:
				leave();
				return;
			case TUTORIAL_END:
				if (++sceneStep > 40) {
					leave();
				}
				return;
			case CLEAR:
				if (++sceneStep > 60) {
					nextStage();
				}
				return;
		}
		if (GameCanvas.storyStep >= 0) {
			canvas.updateStory();
			if (scene != PLAY) {
				return;
			}
		}
		if (++stageTimer % 2 == 0 && GameCanvas.energy < GameCanvas.maxEnergy) {
			++GameCanvas.energy;
		}
		for (int k = 0; k < keyStates.length; ++k) {
			if (keyStates[k] >= 0) {
				++keyStates[k];
			}
		}
		updateHero(world.player);
		boolean enemyLeft = false;
		for (int i = 0; i < world.actors.length; ++i) {
			Entity e = world.actors[i];
			if (i != world.playerIndex && e.state != GONE) {
				updateEnemy(i, e);
				enemyLeft |= e.state != GONE;
			}
		}
		camX = Math.max(0, Math.min(world.player.x - 160, (World.mapWidth << 4) - 320));
		ResourceCache.entries[ResourceCache.NO_ENEMY].category = enemyLeft ? 0 : 4;
		ScriptScheduler.update();
		for (int i = 0; i < popups.length; ++i) {
			popups[i].update();
		}
	}

	/** Back to town; a challenge that ends here goes to the rank board first. */
	private void leave() {
		phase = 0;
		dispose();
		GameCanvas.inGame = false;
		GameCanvas.nextState = -14;
		if (gameMode == 0) {
			GameCanvas.scoreboard.onGameOver(0, stageScore);
		}
	}

	/** After the results: the next challenge stage, or back to town. */
	private void nextStage() {
		if (gameMode == 0 && stageIndex < randomStageCount) {
			++stageIndex;
			mapId = Tables.stages[stageRow()][6];
			hitCount = 0;
			startStage();
		} else {
			leave();
		}
	}

	private boolean walkable(int x, int y) {
		return map.getMapValue(x >> 4, y >> 4) == 0;
	}

	private static void setAction(Entity e, int action, int ticks) {
		if (e.action != action || ticks > 0) {
			e.action = action;
			e.tick = 0;
		}
		e.actionTimer = ticks;
	}

	private void updateHero(Entity h) {
		++h.tick;
		if (h.shieldTimer > 0) {
			--h.shieldTimer;
		}
		if (h.stateTimer > 0 && --h.stateTimer == 0) {
			switch (h.state) {
				case APPEARING:
					h.state = FIGHTING;
					break;
				case SUMMONING:
					h.state = ARMOURED;
					h.stateTimer = ARMOUR_TICKS;
					stageStep = 2;
					break;
				case ARMOURED:
					h.state = FIGHTING;
					stageStep = 0;
			}
		}
		if (h.state == DYING && h.stateTimer == 0) {
			GameCanvas.nextState = -32; // the revive menu
		}
		if (h.state != FIGHTING && h.state != ARMOURED || h.action >= ATTACK && --h.actionTimer > 0) {
			return;
		}
		int key = queuedKey;
		queuedKey = -1;
		if (key < 0 && keyStates[5] > 0) {
			key = 5;
		}
		int power = h.state == ARMOURED ? 2 : 1;
		if (key == 5) {
			setAction(h, ATTACK, 6);
			strike(h, h.facing > 0 ? h.x : h.x - 48, 48, 16, h.attack * power);
			return;
		}
		if (key == 1 && GameCanvas.energy >= SKILL_COST) {
			GameCanvas.energy -= SKILL_COST;
			setAction(h, SKILL, 8);
			effect(1, h.x, h.y);
			strike(h, h.x - 90, 180, 40, h.skillDamage * power);
			return;
		}
		if (key == 7 && h.state == FIGHTING && GameCanvas.energy >= GameCanvas.maxEnergy) {
			GameCanvas.energy = 0;
			h.state = SUMMONING;
			h.stateTimer = 12;
			stageStep = 1;
			setAction(h, STAND, 0);
			effect(2, h.x, h.y);
			return;
		}
		int dx = (keyStates[6] >= 0 ? 1 : 0) - (keyStates[4] >= 0 ? 1 : 0);
		int dy = (keyStates[8] >= 0 ? 1 : 0) - (keyStates[2] >= 0 ? 1 : 0);
		int speed = 3 + power;
		boolean moved = false;
		if (dx != 0) {
			h.facing = dx;
			if (walkable(h.x + dx * speed, h.y)) {
				h.x += dx * speed;
				moved = true;
			}
		}
		if (dy != 0 && walkable(h.x, h.y + dy * 3)) {
			h.y += dy * 3;
			moved = true;
		}
		if (moved) {
			++h.frameCount;
		}
		setAction(h, moved ? WALK : STAND, 0);
	}

	/**
	 * Enemies walk up beside the hero on its row and attack after a wind-up, with a cooldown.
	 * Off the walkable cells (walking in from outside the map) they move freely.
	 */
	private void updateEnemy(int i, Entity e) {
		++e.tick;
		if (e.shieldTimer > 0) {
			--e.shieldTimer;
		}
		if (e.state == DYING) {
			if (--e.stateTimer <= 0) {
				setActorState(i, GONE);
			}
			return;
		}
		if (e.action >= ATTACK && --e.actionTimer > 0) {
			if (e.action == ATTACK && e.actionTimer == 3) {
				strike(e, e.facing > 0 ? e.x : e.x - 44, 44, 10, e.attack);
			}
			return;
		}
		if (e.cooldown > 0) {
			--e.cooldown;
		}
		// each takes its own spot beside the hero: 22..36 px away, up to 5 rows off
		Entity h = world.player;
		int dx = h.x - e.x;
		int dy = h.y + (i % 3 - 1) * 5 - e.y;
		e.facing = dx < 0 ? -1 : 1;
		if (Math.abs(dx) <= 40 && Math.abs(dx) >= 20 && Math.abs(dy) <= 2) {
			if (e.cooldown == 0 && h.state != DYING) {
				setAction(e, ATTACK, 8);
				e.cooldown = 24 + Draw.random(24);
			} else {
				setAction(e, STAND, 0);
			}
			return;
		}
		int mx = h.x - e.facing * (22 + i % 3 * 7) - e.x;
		mx = Integer.signum(mx) * Math.min(Math.abs(mx), e.kind == 19 ? 2 : 3);
		int my = Integer.signum(dy);
		boolean free = !walkable(e.x, e.y);
		if (free || walkable(e.x + mx, e.y)) {
			e.x += mx;
		}
		if (free || walkable(e.x, e.y + my)) {
			e.y += my;
		}
		setAction(e, WALK, 0);
	}

	/** Hits every actor of the other side whose feet are in [left, left + width) and within dy rows. */
	private void strike(Entity from, int left, int width, int dy, int power) {
		for (int i = 0; i < world.actors.length; ++i) {
			Entity t = world.actors[i];
			if (t.state != GONE && t.side != from.side && t.x >= left && t.x < left + width && Math.abs(t.y - from.y) <= dy) {
				hit(i, power);
			}
		}
	}

	/**
	 * Damage around `power` (90..110 %), one hit in ten a double crit, halved on the armoured hero.
	 * The hero takes nothing while shielded, summoning or timeScale is below 0, and cannot drop
	 * below 1 hp in the tutorial (map 7). A killed enemy gives gold and score.
	 */
	private void hit(int index, int power) {
		Entity t = world.actors[index];
		if (t.shieldTimer > 0 || t.state == DYING || t.side == 0 && (timeScale < 0 || t.state == SUMMONING || t.state == APPEARING)) {
			return;
		}
		boolean crit = Draw.random(10) == 0;
		int damage = power * (90 + Draw.random(21)) / 100 * (crit ? 2 : 1);
		if (t.state == ARMOURED) {
			damage /= 2;
		}
		damage = Math.max(1, damage);
		t.hp -= damage;
		popup().showNumber(index, damage, crit ? 1 : 0);
		effect(0, t.x, t.y - t.height / 2 + 24);
		if (t.side == 0) {
			++hitCount;
			t.shieldTimer = 8;
			if (mapId == 7 && t.hp < 1) {
				t.hp = 1;
			}
		} else {
			GameCanvas.energy = (short) Math.min(GameCanvas.maxEnergy, GameCanvas.energy + 4);
			if (t.hp <= 0) {
				int gold = 5 + t.level * (t.kind == 19 ? 20 : 2);
				GameCanvas.gold += gold;
				stageScore += t.level * (t.kind == 19 ? 500 : 50);
				popup().showText(index, "+" + gold + Strings.playTexts[TEXT_GOLD], FloatingText.KIND_TEXT);
			} else if (t.kind != 19) {
				t.x -= t.facing * 4;
			}
		}
		if (t.hp <= 0) {
			t.hp = 0;
			setActorState(index, DYING);
		} else {
			setAction(t, HURT, 4);
		}
	}

	private FloatingText popup() {
		for (int i = 0; i < popups.length; ++i) {
			if (popups[i].state == 0) {
				return popups[i];
			}
		}
		return popups[0];
	}

	private void effect(int animation, int x, int y) {
		popup().showAnimation((short) animation, 0, x, y);
	}

	/**
	 * Every wave: grunts just off screen on the side with more room, more in later waves and
	 * stages; the last wave brings the boss.
	 */
	private void spawnWave(int wave, Entity hero) {
		int row = stageRow();
		int level = Tables.stages[row][1] + wave;
		int edge = hero.x - camX < 160 ? camX + 330 : camX - 10;
		int from = edge > hero.x ? 1 : -1;
		for (int k = Math.min(6, 2 + wave + row / 3); k > 0; --k) {
			spawn(-1, (short) 6, edge + from * 20 * k, 160 + Draw.random(80), level, 1);
		}
		if (wave == Tables.stages[row][2] - 1) {
			Entity boss = world.actors[spawn(-1, (short) 19, edge + from * 30, 200, level + 2, 1)];
			boss.hasCompanion = true;
			boss.companion = new Entity();
			boss.companion.offsetX = -26;
			boss.companion.offsetY = 21;
			boss.companion.layer = 2;
		}
		waveIndex = wave;
	}

	/**
	 * The stage's gold; in the story also its stars (by hits taken, the best kept) and the next
	 * stage when this was the furthest. Saved on the next town entry.
	 */
	private void clearStage() {
		int row = stageRow();
		reward = Tables.stages[row][3];
		GameCanvas.gold += reward;
		stageScore += reward;
		stars = hitCount < 4 ? 3 : hitCount < 12 ? 2 : 1;
		if (gameMode != 0) {
			byte[] best = canvas.stageStars[GameCanvas.currentSlot];
			if (best[row] < stars) {
				best[row] = (byte) stars;
			}
			if (canvas.stageProgress[GameCanvas.currentSlot] == row) {
				++canvas.stageProgress[GameCanvas.currentSlot];
			}
		}
		canvas.saveDirty = true;
		phase = 0;
		sceneStep = 0;
		scene = CLEAR;
	}

	public final void draw(Graphics g) {
		if (map == null) {
			return;
		}
		g.setClip(0, 0, 320, 240);
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		map.paint(g, 0, camX, CAMERA_Y);
		// back to front by the actors' feet
		int count = 0;
		for (int i = 0; i < world.actors.length; ++i) {
			Entity e = world.actors[i];
			if (e.state != GONE) {
				int at = count++;
				while (at > 0 && order[at - 1].y > e.y) {
					order[at] = order[at - 1];
					--at;
				}
				order[at] = e;
			}
		}
		for (int i = 0; i < count; ++i) {
			drawActor(g, order[i]);
		}
		for (int i = 0; i < popups.length; ++i) {
			popups[i].draw(g, camX, CAMERA_Y);
		}
		g.setClip(0, 0, 320, 240);
		drawHud(g);
		switch (scene) {
			case DIALOG:
				drawBox(g, null, Strings.storyDialogs[storyIndex][Math.max(0, storyLine)], 8, 26, 304, 64);
				break;
			case TIP:
				drawBox(g, Strings.playTexts[TEXT_TIP], Strings.tipTexts[tipIndex][tipLine], 30, 50, 260, 104);
				break;
			case CLEAR:
				drawResults(g);
				break;
			case TUTORIAL_END:
				Draw.drawPanel(g, GameCanvas.uiFrameId, 70, 90, 180, 40, -1);
				Draw.drawOutlined(g, Strings.playTexts[TEXT_TUTORIAL_END], 160, 102, 17, 0xffffff, 0);
		}
		if (GameCanvas.storyStep >= 0) {
			canvas.drawStoryHint(g);
		}
	}

	private void drawActor(Graphics g, Entity e) {
		int x = e.x - camX;
		int y = e.y - CAMERA_Y;
		if (x < -60 || x > 380) {
			return;
		}
		g.setColor(0x202020);
		g.fillRect(x - 12, y - 2, 24, 4);
		// blinking while dying or shielded
		if (e.state == DYING && e.tick % 2 == 0 || e.shieldTimer > 0 && e.tick % 4 < 2) {
			return;
		}
		if (e.hasCompanion && e.companion.layer != 2) {
			drawCompanion(g, e, x, y);
		}
		SpriteSheet sheet = e.side == 0 ? sheets[e.state == ARMOURED ? 3 : e.kind] : sheets[e.kind == 19 ? 5 : 4];
		int animation = e.facing > 0 ? 0 : 1;
		int action = e.state == DYING ? HURT : e.action;
		int frames = sheet.frameCount(animation, action);
		sheet.draw(g, x, y, animation, action, sheet.frameAt(animation, action, action <= WALK ? e.tick % (2 * frames) : e.tick));
		if (e.hasCompanion && e.companion.layer == 2) {
			drawCompanion(g, e, x, y);
		}
		if (e.side == 1) {
			Draw.drawProgressBar(g, x - 12, y - e.height - 6, 24, 3, 0x400000, 0x000000, 0xff3030, e.hp, e.maxHp);
		}
	}

	private void drawCompanion(Graphics g, Entity owner, int x, int y) {
		int animation = owner.facing > 0 ? 0 : 1;
		sheets[6].draw(g, x + owner.companion.offsetX, y + owner.companion.offsetY, animation, owner.action == WALK ? WALK : STAND, owner.tick / 2 % 2);
	}

	/** Hero box, hp and energy bars, skill and armour icons, gold; score and wave at the top. */
	private void drawHud(Graphics g) {
		Entity h = world.player;
		g.setColor(0x182838);
		g.fillRect(2, 205, 42, 34);
		g.setColor(HERO_COLOURS[h.kind]);
		g.fillRect(6, 208, 34, 14);
		Draw.drawOutlined(g, "Lv" + h.level, 23, 224, 17, 0xffffff, 0);
		Draw.drawProgressBar(g, 48, 213, 138, 9, 0x401010, 0xffffff, 0xe03030, h.hp, h.maxHp);
		boolean full = GameCanvas.energy >= GameCanvas.maxEnergy;
		Draw.drawProgressBar(g, 48, 228, 138, 9, 0x102040, 0xffffff, full ? 0xffd020 : 0x30a0ff, GameCanvas.energy, GameCanvas.maxEnergy);
		g.setClip(191, 205, 21, 33);
		g.drawImage(ImageBank.images[ImageIds.hud], 191, 205, 20);
		if (GameCanvas.energy < SKILL_COST) {
			Draw.drawFade(g, 191, 205, 21, 33, 0, 1);
		}
		g.setClip(212, 205, 53, 33);
		g.drawImage(ImageBank.images[ImageIds.hud], 209 - 21, 205, 20);
		if (h.state == ARMOURED) {
			Draw.drawProgressBar(g, 212, 234, 52 * h.stateTimer / ARMOUR_TICKS, 3, 0, 0, 0xffffff, 1, 1);
		} else if (!full) {
			Draw.drawFade(g, 209, 205, 56, 33, 0, 1);
		}
		g.setClip(0, 0, 320, 240);
		Draw.drawOutlined(g, "7", 229, 228, 17, 0xffffff, 0);
		Draw.drawOutlined(g, Strings.playTexts[TEXT_GOLD], 318, 207, 24, 0xffe060, 0);
		Draw.drawOutlined(g, String.valueOf(GameCanvas.gold), 318, 223, 24, 0xffe060, 0);
		Draw.drawOutlined(g, Strings.playTexts[TEXT_SCORE] + stageScore, 4, 4, 20, 0xffffff, 0);
		if (GameCanvas.storyStep < 0) {
			String stage = gameMode == 0 ? Strings.playTexts[TEXT_CHALLENGE] + stageIndex + "/" + randomStageCount
					: Strings.playTexts[TEXT_WAVE] + (waveIndex + 1) + "/" + Tables.stages[stageIndex][2];
			Draw.drawOutlined(g, stage, 316, 4, 24, 0xffffff, 0);
		}
	}

	/** A panel with an optional title, the text wrapped inside and a blinking "next" mark. */
	private void drawBox(Graphics g, String title, String text, int x, int y, int w, int h) {
		Draw.drawPanel(g, GameCanvas.uiFrameId, x, y, w, h, -1);
		int top = y + 8;
		if (title != null) {
			Draw.drawOutlined(g, title, x + w / 2, top, 17, 0xffe060, 0);
			top += GameCanvas.font.getHeight() + 4;
		}
		if (text != boxText) {
			boxText = text;
			box.setSize(w - 16, y + h - 8 - top);
			box.setText(text);
		}
		g.setClip(x, top, w, y + h - top);
		box.draw(g, x + 4, top, 20, 0, true);
		g.setClip(0, 0, 320, 240);
		if (GameCanvas.frameCounter % 8 < 4) {
			Draw.drawOutlined(g, Strings.playTexts[TEXT_NEXT], x + w - 8, y + h - 4, 40, 0xffffff, 0);
		}
	}

	/** The stage result: gold won and one to three stars. */
	private void drawResults(Graphics g) {
		Draw.drawPanel(g, GameCanvas.uiFrameId, 60, 50, 200, 110, -1);
		Draw.drawOutlined(g, Strings.playTexts[TEXT_CLEAR], 160, 60, 17, 0xffe060, 0);
		Draw.drawOutlined(g, Strings.playTexts[TEXT_REWARD] + reward, 160, 84, 17, 0xffffff, 0);
		for (int k = 0; k < 3; ++k) {
			g.setColor(k < stars ? 0xffd020 : 0x505050);
			int cx = 130 + 30 * k;
			g.fillTriangle(cx, 112, cx - 11, 134, cx + 11, 134);
			g.fillTriangle(cx, 140, cx - 11, 119, cx + 11, 119);
		}
	}

	public final void dispose() {
		if (map != null) {
			map.release();
			map = null;
			StartupTasks.releaseImages();
			ImageBank.flush();
		}
	}

	/** Keys are the game's (KeyMapper); in play 11 opens the menu and 10 the hero's status. */
	public final void keyPressed(int key) {
		key = GameCanvas.mapKey(key);
		if (!inputEnabled || key < 0) {
			return;
		}
		switch (scene) {
			case DIALOG:
				if ((key == 5 || key == 10) && storyLine >= 0 && ++storyLine >= Strings.storyDialogs[storyIndex].length) {
					scene = PLAY;
				}
				return;
			case TIP:
				if ((key == 5 || key == 10) && ++tipLine >= Strings.tipTexts[tipIndex].length) {
					scene = PLAY;
				}
				return;
			case PLAY:
				if (key == 11) {
					GameCanvas.nextState = -6;
				} else if (key == 10) {
					GameCanvas.nextState = -12;
				} else {
					keyStates[key] = 0;
					if (key == 1 || key == 5 || key == 7) {
						queuedKey = key;
					}
				}
		}
	}

	public final void keyReleased(int key) {
		if (key >= 0) {
			keyStates[key] = -1;
		}
	}

	/** Takes a free actor slot (state 0); `script` is triggered when the actor dies (-1 none). */
	public final int spawn(int script, short kind, int x, int y, int level, int side) {
		for (int i = 0; i < world.actors.length; ++i) {
			Entity e = world.actors[i];
			if (e.state == GONE && i != world.playerIndex) {
				e.kind = kind;
				e.x = x;
				e.y = y;
				e.level = level;
				e.side = side;
				e.linkId = (short) script;
				e.height = kind == 19 ? 64 : 48;
				e.hasCompanion = false;
				e.companion = null;
				e.hp = 0;
				CombatCalc.applyStats(e);
				e.hp = e.maxHp;
				e.cooldown = 20;
				e.shieldTimer = 0;
				e.facing = -1;
				setActorState(i, FIGHTING);
				return i;
			}
		}
		return -1;
	}

	/** 2 (re)places the hero without armour for a moment; 0 frees the slot and runs its death script. */
	public final void setActorState(int index, byte state) {
		Entity e = world.actors[index];
		e.state = state;
		setAction(e, STAND, 0);
		e.stateTimer = state == APPEARING ? 12 : state == DYING ? 16 : 0;
		if (index == world.playerIndex && state == APPEARING) {
			stageStep = 0;
		}
		if (state == GONE) {
			ScriptScheduler.trigger(e.linkId);
		}
	}

	/** The actor a script node acts on: the hero. */
	public final int resolve(Entity node, int a, int b) {
		return world.playerIndex;
	}

	public final void dispatch(Entity node, int target, int c) {
		switch (node.type) {
			case NODE_DIALOG:
				storyIndex = node.kind;
				storyLine = -1;
				scene = DIALOG;
				break;
			case NODE_WAVE:
				spawnWave(node.x, world.actors[target]);
				break;
			case NODE_WAVE_END:
				// a pause before the next node
				ScriptScheduler.setDelay(20);
				break;
			case NODE_CLEAR:
				clearStage();
		}
	}
}
