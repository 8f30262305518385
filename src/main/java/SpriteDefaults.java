/**
 * Public fields giving a default tile index of -1 and flag 1.
 */
public final class SpriteDefaults {

	public short defaultTile = -1;

	public byte defaultFlag = (byte) 1;

	public SpriteDefaults() {		
	}

}
