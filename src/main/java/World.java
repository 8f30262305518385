/**
 * The actors of one stage.
 */
public final class World {
	public static int mapWidth; // map width in 16-px cells
	public Entity[] actors;
	public Entity player;
	public int playerIndex;
	public SpriteSheet effectSheet;
}
