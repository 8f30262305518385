/**
 * One record for actors, their companions and stage script nodes.
 */
public final class Entity {
	// actor (x, y: feet on the map, in px)
	public int x;
	public int y;
	public int height;
	public byte state; // 0 = gone, 1 fighting, 2 appearing, 5 dying, 8 summoning, 9 armoured
	public short kind; // 0..2 hero of that slot, 6 grunt, 19 boss
	public int level;
	public int hp;
	public int maxHp;
	public int shieldTimer; // ticks left without taking damage
	public int frameCount; // ticks spent moving
	public boolean hasCompanion;
	public Entity companion;
	public int offsetX; // companion: place relative to its owner
	public int offsetY;
	public int layer; // companion: 2 is drawn in front of the owner, else behind
	public int side; // 0 the hero, 1 enemies
	public int attack;
	public int skillDamage;
	public int facing = 1; // 1 right, -1 left
	public int action; // 0 stand, 1 walk, 2 attack, 3 hurt, 4 skill
	public int actionTimer; // ticks left of the action
	public int stateTimer; // ticks left of the state (appearing, dying, summoning, armoured)
	public int cooldown; // enemies: ticks until the next attack
	public int tick; // animation ticks
	// script node
	public short id;
	public byte type;
	public int resourceId = -1;
	public short next = -1;
	public short linkId = -1; // for an actor: the script triggered when it dies
}
