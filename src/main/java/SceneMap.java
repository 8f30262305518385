/*
 * Loads a binary .sce scene resource into memory and draws its tile layers with MIDP graphics.
 * load reads the whole resource into a byte array and decodes it in a fixed order through
 * little-endian readers that all advance the shared readPos: header, image names (registered with
 * ImageBank, whose ids the layer cells then store), tile layers, an optional byte grid and
 * optional animation records. paint draws one layer per call, either tile by tile straight to the
 * screen or through a per-layer off-screen ring buffer that setMapBuffer turns on. release hands
 * the images back to ImageBank and drops the decoded arrays.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneMap {

	// 窗口大小
	private int viewWidth = 320; // 默认值
	private int viewHeight = 240; // 默认值

	public int mapCols; // 地图大小
	public int mapRows; //
	private byte[][] mapData; // 地图数据
	public byte tileWidth; // 方块大小
	public byte tileHeight; //
	private String[] oldImageNames; // 資料來源圖
	private String[] imageNames; // 資料來源圖
	private int[] imageIds; // 資料來源圖
	public int layerCount;
	private int[] layerWidths; // 地图大小
	private int[] layerHeights; //
	private short[][][] tileIndices;
	private byte[][][] tileFlags;
	private byte[][][] tileOffsets;
	private boolean[] wrapX; // 是否是循环地图
	private boolean[] wrapY; //
	/**
	 * One more than the tiles needed to cover the view, so a partly scrolled edge tile still fits;
	 * this is also the size in tiles of each layer buffer.
	 */
	private int viewTilesX; // 窗口能容纳的块数
	private int viewTilesY; //
	/**
	 * Shared result array of getCell; each call overwrites and returns this same array, so its
	 * three values must be read before the next call.
	 */
	private int[] cellBuffer = new int[3]; // 获得的cell情报
	private int[] cellResult;

	/**
	 * Byte offset into dataBytes; every read helper advances it, so the load methods must run in
	 * file order.
	 */
	private int readPos;

	private InputStream dataStream;
	private byte[] dataBytes;
	private int fileLength;
	private int nameCount;
	private short layerFlags;
	private int readValue;
	private byte lastByte; // 上次读取到的字节值
	private short lastShort;
	private String lastString;

	public short[] animIds;
	public int[] animX;
	public int[] animY;
	public int animCount;

	public int[] animFrameCounts;
	public short[][] animTypes;
	public short[][] animSubtypes;
	public byte[][] animBytes;
	public short[][] animParams;
	public int[][] animInts;
	public String[][] animStrings;

	private int backgroundColor = 0;
	private int mapX;
	private int mapY;
	private int drawX;
	private int drawY;
	/**
	 * Per layer, the buffer column (scrollX) and row (scrollY) that currently hold the top-left
	 * visible tile, which makes the buffer a ring that scrolls without copying.
	 */
	private int[] scrollX;
	private int[] scrollY;
	/**
	 * A null graphics entry for a layer that has a buffer makes the next paint redraw the whole
	 * buffer.
	 */
	private Graphics[] layerGraphics;
	private Image[] layerBuffers;

	/**
	 * Tile coordinates of each layer at its last paint, used to tell a one-tile step from a larger
	 * jump.
	 */
	private int[] cachedX;
	private int[] cachedY;

	private Runtime runtime;
	private long freeMemory;
	private int tempX;
	private int tempOffset;

	public SceneMap(int width, int height) {
	}

	/**
	 * Reads each layer's width and height, then one little-endian short per cell in row order,
	 * stored as [x][y]. Needs imageIds from loadImageNames, since cells keep the ImageBank id
	 * rather than the file's image slot.
	 */
	private void loadLayers() {
		wrapX = new boolean[layerCount];
		wrapY = new boolean[layerCount];

		layerWidths = new int[layerCount];
		layerHeights = new int[layerCount];

		tileIndices = new short[layerCount][][];
		tileFlags = new byte[layerCount][][];
		tileOffsets = new byte[layerCount][][];

		byte cellFlag;
		short lastCellData;

		for (int i = 0; i < layerCount; ++i) {
			wrapX[i] = false;
			wrapY[i] = false;

			layerWidths[i] = readInt();
			layerHeights[i] = readInt();
			tileIndices[i] = new short[layerWidths[i]][layerHeights[i]];
			tileFlags[i] = new byte[layerWidths[i]][layerHeights[i]];
			tileOffsets[i] = new byte[layerWidths[i]][layerHeights[i]];

			for (int ty = 0; ty < layerHeights[i]; ++ty) {
				for (int tx = 0; tx < layerWidths[i]; ++tx) {
					lastCellData = readShort();

					// Cells whose bits under this mask are all set are empty and stored as -1,
					// which paint skips or fills with the background.
					if ((lastCellData & 0xf3ff) == 0xf3ff) {
						tileIndices[i][tx][ty] = -1;
					} else {
						// After the sign-extended short is ORed with this mask, adding 0x10000
						// clears the high half again, so the shift takes bits 12 to 15 of the cell
						// as the image slot. Example with tileWidth 16 and cell 0x2035: slot 2,
						// column 0x35 & 15 = 5, row (0x35 * 16) >> 8 = 3; paint uses the column
						// and row as tile offsets into the source image.
						lastCellData |= 0xffff0c00;
						tileIndices[i][tx][ty] = (short) (imageIds[(lastCellData + 0x10000) >> 12 & 0xf]);
						cellFlag = (byte) (256 / tileWidth - 1 & lastCellData);
						tileFlags[i][tx][ty] = cellFlag;
						tileOffsets[i][tx][ty] = (byte) ((lastCellData & 0x3ff)
								* tileWidth >> 8);
					}
				}
			}
		}

		// Buffers stay null per layer until setMapBuffer opens one.
		layerGraphics = new Graphics[layerCount];
		layerBuffers = new Image[layerCount];

		cachedX = new int[layerCount];
		cachedY = new int[layerCount];

		scrollX = new int[layerCount];
		scrollY = new int[layerCount];
	}

	/**
	 * The byte grid is read row by row but indexed [column][row], like the tile layers.
	 */
	private void loadMapData() {
		mapData = new byte[mapCols][mapRows];
		for (int ty = 0; ty < mapRows; ++ty)
			for (int tx = 0; tx < mapCols; ++tx)
				mapData[tx][ty] = readByte();
	}

	/**
	 * Each record is an id short, x and y ints, 36 skipped bytes, then a frame count and, per
	 * frame, a type and subtype short followed by a payload whose size depends on the type: 0 a
	 * byte, 1 a short, 2 an int, 3 a string; any other type has no payload.
	 */
	private void loadAnimations() {
		animCount = readInt();
		if (animCount != 0) {
			animIds = new short[animCount];
			animX = new int[animCount];
			animY = new int[animCount];

			animFrameCounts = new int[animCount];
			animTypes = new short[animCount][];
			animSubtypes = new short[animCount][];
			animBytes = new byte[animCount][];
			animParams = new short[animCount][];
			animInts = new int[animCount][];
			animStrings = new String[animCount][];
			for (int i = 0; i < animCount; i++) {
				animIds[i] = readShort();
				animX[i] = readInt();
				animY[i] = readInt();
				readPos += 9 * 4;

				animFrameCounts[i] = readInt();
				animTypes[i] = new short[animFrameCounts[i]];
				animSubtypes[i] = new short[animFrameCounts[i]];
				animBytes[i] = new byte[animFrameCounts[i]];
				animParams[i] = new short[animFrameCounts[i]];
				animInts[i] = new int[animFrameCounts[i]];
				animStrings[i] = new String[animFrameCounts[i]];
				for (int j = 0; j < animFrameCounts[i]; j++) {
					animTypes[i][j] = readShort();

					animSubtypes[i][j] = readShort();
					switch (animTypes[i][j]) {
					case 0:
						animBytes[i][j] = readByte();
						break;

					case 1:
						animParams[i][j] = readShort();
						break;

					case 2:
						animInts[i][j] = readInt();
						break;

					case 3:
						animStrings[i][j] = readString(animTypes[i][j] - 3);
						break;

					}
				}
			}

		}
	}

	/**
	 * Little-endian, unsigned bytes; adding 256 and masking turns a negative Java byte into
	 * 0..255. Bytes 0x10, 0x02, 0, 0 give 0x0210 = 528.
	 */
	private int readInt() {
		readValue = ((dataBytes[readPos++] + 256) & 255);
		readValue += ((dataBytes[readPos++] + 256) & 255) << 8;
		readValue += ((dataBytes[readPos++] + 256) & 255) << (8 * 2);
		readValue += ((dataBytes[readPos++] + 256) & 255) << (8 * 3);
		return readValue;
	}

	/**
	 * Reads a fixed-width field: it stops at the first zero byte but skips the rest, so readPos
	 * moves by length in both cases. For length 32 and a zero at index 3, it reads 4 bytes and
	 * skips 28, and the string has 3 characters.
	 */
	private String readString(int length) {
		byte[] bytes = new byte[length];
		int i;
		for (i = 0; i < length; i++) {
			bytes[i] = readByte();
			if (bytes[i] == 0) {
				readPos += length - 1 - i;
				break;
			}
		}

		lastString = new String(bytes, 0, i);
		return lastString;
	}

	private byte readByte() {
		lastByte = dataBytes[readPos++];
		return lastByte;
	}

	/**
	 * Two bytes, low first; the cast turns values above 0x7fff into negative shorts.
	 */
	private short readShort() {
		lastShort = (short) (((dataBytes[readPos++] + 256) & 255) + (((dataBytes[readPos++] + 256) & 255) << 8));
		return lastShort;
	}

	/**
	 * 
	 * @return 0-图片索引，1-横向偏移，2-纵向偏移
	 */
	private int[] getCell(int layer, int x, int y) {
		// Before any layer is loaded every cell counts as empty.
		if (tileIndices == null) {
			cellBuffer[0] = -1;
			return cellBuffer;
		}

		// Coordinates outside the layer wrap around by its size, e.g. x = -3 on a width of 10
		// becomes 10 + (-3 % 10) = 7, and x = 12 becomes 2.
		if (x >= layerWidths[layer])
			x = x % layerWidths[layer];
		else if (x < 0)
			x = layerWidths[layer] + x % layerWidths[layer];

		if (y >= layerHeights[layer])
			y = y % layerHeights[layer];
		else if (y < 0)
			y = layerHeights[layer] + y % layerHeights[layer];

		cellBuffer[0] = tileIndices[layer][x][y];
		cellBuffer[1] = tileFlags[layer][x][y];
		cellBuffer[2] = tileOffsets[layer][x][y];

		return cellBuffer;
	}

	/**
	 * Images of the previous scene are unloaded before the new names are read and loaded, so the
	 * two sets are not held at once. Each name is a 32-byte field, and its ImageBank id is kept by
	 * slot for loadLayers.
	 */
	private void loadImageNames() {
		nameCount = readInt();
		imageNames = new String[nameCount];
		imageIds = new int[nameCount];
		if (oldImageNames != null) {
			for (int i = oldImageNames.length - 1; i >= 0; --i) {
				ImageBank.unloadImage(oldImageNames[i]);
			}
		}
		for (int i = 0; i < nameCount; ++i) {
			imageNames[i] = readString(32);
			imageIds[i] = ImageBank.loadImage(imageNames[i]);
		}
		readPos += 2; // 跳过两个字节
	}

	/**
	 * Returns 0 when no grid was loaded and 1 for any position outside it, so everything past the
	 * edges reads as 1.
	 */
	public final byte getMapValue(int x, int y) {
		if (mapData == null)
			return 0;
		if (x < mapCols && y < mapRows && x >= 0 && y >= 0)
			return mapData[x][y];
		else
			return 1;
	}

	/**
	 * Releases every loaded image by id and flushes ImageBank, then drops the decoded scene
	 * arrays.
	 */
	public final void release() {
		for (int i = nameCount - 1; i >= 0; --i) {
			ImageBank.release(imageIds[i]);
			imageIds[i] = -1;
		}

		ImageBank.flush();

		layerWidths = null;
		layerHeights = null;
		mapData = null;
		imageNames = null;
		oldImageNames = null;
		cellBuffer = null;
		cellResult = null;
		tileIndices = null;
		tileFlags = null;
		tileOffsets = null;
		wrapX = null;
		wrapY = null;
		animIds = null;
		animX = null;
		animY = null;
		animFrameCounts = null;
		animTypes = null;
		animSubtypes = null;
		animBytes = null;
		animParams = null;
		animInts = null;
		animStrings = null;
	}

	/**
	 * Opens or closes an off-screen buffer for one layer and does nothing before a scene with
	 * layers is loaded. Opening needs free memory above twice the buffer's pixel count after a
	 * garbage collection; e.g. 21 by 16 tiles of 16 pixels is 336 by 256 = 86016 pixels, so more
	 * than 172032 bytes.
	 */
	public final void setMapBuffer(int layer, boolean open) {
		if (layerBuffers == null)
			return;
		if (open) {
			System.gc();
			runtime = Runtime.getRuntime();
			freeMemory = runtime.freeMemory();
			if (freeMemory > (viewTilesX * tileWidth) * (viewTilesY * tileHeight)
					<< 1) {
				System.out.println("Use "
						+ ((viewTilesX * tileWidth) * (viewTilesY * tileHeight) << 1)
						+ " Byte to create a " + (viewTilesX * tileWidth) + "*"
						+ (viewTilesY * tileHeight) + " map buffer for layer "
						+ layer);
				// Dropping the old buffer first lets it be collected before the new one is
				// allocated. Its graphics go too, so the new buffer starts with a full redraw.
				layerBuffers[layer] = null;
				layerGraphics[layer] = null;
				layerBuffers[layer] = Image.createImage(
						viewTilesX * tileWidth, viewTilesY * tileHeight);
				// With the graphics left null, the next paint fills the whole buffer relative to
				// these start positions.
				scrollX[layer] = viewTilesX >> 1;
				scrollY[layer] = viewTilesY >> 1;
			} else {
				System.out.println("Map buffer create failed. Need memory:"
						+ ((viewTilesX * tileWidth) * (viewTilesY * tileHeight) << 1)
						+ " byte / Current memory:" + freeMemory + " byte.");
			}
		} else {
			System.out.print("Close map buffer on layer " + layer);
			if (layerBuffers[layer] != null)
				System.out
						.println(" and release "
								+ ((viewTilesX * tileWidth) * (viewTilesY * tileHeight) << 1)
								+ " Byte memory.");
			else
				System.out.println(".");
			layerBuffers[layer] = null;
			layerGraphics[layer] = null;
		}
	}

	/**
	 * The scrollX and scrollY parameters are pixel positions and shadow the ring-offset fields,
	 * which is why those fields are reached through this. mapX and mapY become the top-left tile,
	 * and the remainder is the sub-tile pixel shift.
	 */
	public final void paint(Graphics gc, int layer, int scrollX, int scrollY) {

		gc.setClip(0, 0, viewWidth, viewHeight);
		mapX = scrollX / tileWidth;
		mapY = scrollY / tileHeight;

		if (layerBuffers[layer] == null) {
			// Without a buffer, each visible tile is clipped to its cell and drawn straight to the
			// screen; cells outside a non-wrapping layer are skipped.
			drawX = -(scrollX % tileWidth);

			for (int x = mapX; x < viewTilesX + mapX; ++x, drawX += tileWidth) {
				if (!wrapX[layer] && (x < 0 || x >= layerWidths[layer]))
					continue;

				drawY = -(scrollY % tileHeight);

				for (int y = mapY; y < viewTilesY + mapY; ++y, drawY += tileHeight) {
					if (!wrapY[layer] && (y < 0 || y >= layerHeights[layer]))
						continue;
					cellResult = getCell(layer, x, y);

					if (cellResult[0] > -1
							&& ImageBank.images[cellResult[0]] != null) {
						gc.setClip(drawX, drawY, tileWidth, tileHeight);
						// The source image is shifted by the cell's column and row in tiles so the
						// wanted tile lands inside the clip; anchor 20 is TOP | LEFT.
						gc.drawImage(ImageBank.images[cellResult[0]], drawX
								- cellResult[1] * tileWidth, drawY
								- cellResult[2] * tileHeight,
								20);
					}
				}
			}
		} else {
			// A missing graphics or a move of more than one tile in either direction redraws the
			// entire ring; otherwise only the newly exposed column and row are drawn.
			if (layerGraphics[layer] == null
					|| Math.abs(mapX - cachedX[layer]) > 1 || Math.abs(mapY - cachedY[layer]) > 1) {

				layerGraphics[layer] = layerBuffers[layer].getGraphics();
				layerGraphics[layer].setColor(backgroundColor);
				layerGraphics[layer].fillRect(0, 0, viewTilesX * tileWidth, viewTilesY * tileHeight);

				for (int x = 0; x < viewTilesX; ++x) {
					if (!wrapX[layer] && (mapX + x < 0 || mapX + x >= layerWidths[layer]))
						continue;
					for (int y = 0; y < viewTilesY; ++y) {
						if (!wrapY[layer] && (mapY + y < 0 || mapY + y >= layerHeights[layer]))
							continue;
						cellResult = getCell(layer, (mapX + x) % layerWidths[layer], (mapY + y)	% layerHeights[layer]);
						if (cellResult[0] > -1
								&& ImageBank.images[cellResult[0]] != null) {
							// Places visible tile x at buffer column (scrollX + x) mod viewTilesX,
							// written as two cases; rows follow the same rule.
							if (x < viewTilesX - this.scrollX[layer])
								drawX = (this.scrollX[layer] + x) * tileWidth;
							else
								drawX = (x - (viewTilesX - this.scrollX[layer])) * tileWidth;
							if (y < viewTilesY - this.scrollY[layer])
								drawY = (this.scrollY[layer] + y) * tileHeight;
							else
								drawY = (y - (viewTilesY - this.scrollY[layer])) * tileHeight;
							layerGraphics[layer].setClip(drawX, drawY, tileWidth, tileHeight);
							layerGraphics[layer].clipRect(drawX, drawY, tileWidth, tileHeight);
							layerGraphics[layer].drawImage(ImageBank.images[cellResult[0]], drawX
									- cellResult[1] * tileWidth, drawY
									- cellResult[2] * tileHeight,
									20);

						}
					}
				}
			
			} else if (mapX != cachedX[layer] || mapY != cachedY[layer]) {
				// Empty cells in the new strip are filled with this color so old tiles do not show
				// through.
				layerGraphics[layer].setColor(backgroundColor);
				if (mapX != cachedX[layer]) {

					// Moving left, the ring start steps back one column and the new leftmost
					// column mapX is drawn there; moving right, the new rightmost column is drawn
					// into the current start column, which becomes the last column once the start
					// advances below.
					if (mapX < cachedX[layer]) {
						this.scrollX[layer] = (this.scrollX[layer]
								+ viewTilesX - 1)
								% viewTilesX;
						tempX = mapX;
					} else
						tempX = mapX + viewTilesX - 1;


					// The column is drawn for the new mapY, so its rows are placed against the
					// ring row start as it will be after the vertical step below.
					if (mapY < cachedY[layer])
						tempOffset = (this.scrollY[layer] + viewTilesY - 1)
								% viewTilesY;
					else if (mapY > cachedY[layer])
						tempOffset = (this.scrollY[layer] + 1) % viewTilesY;
					else
						tempOffset = this.scrollY[layer];

					if (!wrapX[layer]
							&& (tempX < 0 || tempX >= layerWidths[layer]))
						
						;
					else {

						for (int y = 0; y < viewTilesY; ++y) {
							if (!wrapY[layer]
									&& (mapY + y < 0 || mapY + y >= layerHeights[layer]))
								continue;
							cellResult = getCell(layer,
									tempX % layerWidths[layer],
									(mapY + y)	% layerHeights[layer]);
							drawX = this.scrollX[layer] * tileWidth;
							if (y < viewTilesY - tempOffset)
								drawY = (tempOffset + y) * tileHeight;
							else
								drawY = (y - (viewTilesY - tempOffset))
										* tileHeight;
							if (cellResult[0] > -1) {
								if (ImageBank.images[cellResult[0]] != null) {
									layerGraphics[layer].setClip(drawX, drawY, tileWidth,
											tileHeight);
									layerGraphics[layer].clipRect(drawX, drawY, tileWidth,
											tileHeight);
									layerGraphics[layer].drawImage(
											ImageBank.images[cellResult[0]],
											drawX - cellResult[1] * tileWidth,
											drawY - cellResult[2] * tileHeight,
											20);
									
								}
							} else {
								layerGraphics[layer].setClip(drawX, drawY, tileWidth, tileHeight);
								layerGraphics[layer].clipRect(drawX, drawY, tileWidth, tileHeight);
								layerGraphics[layer].fillRect(drawX, drawY, tileWidth, tileHeight);
								
							}
						}
					}
					// The start advances only after a rightward step is drawn, because that
					// drawing used the old start column.
					if (mapX >= cachedX[layer])
						this.scrollX[layer] = (this.scrollX[layer] + 1) % viewTilesX;

				}

				// The row step mirrors the column step; tempX here holds a tile row.
				if (mapY != cachedY[layer]) {

					if (mapY < cachedY[layer]) {
						this.scrollY[layer] = (this.scrollY[layer] + viewTilesY - 1)
								% viewTilesY;
						tempX = mapY;
					} else
						tempX = mapY + viewTilesY - 1;

					if (!wrapY[layer]
							&& (tempX < 0 || tempX >= layerHeights[layer]))
						
						;
					else {
						for (int x = 0; x < viewTilesX; ++x) {

							if (!wrapX[layer]
									&& (mapX + x < 0 || mapX + x >= layerWidths[layer]))
								continue;

							cellResult = getCell(layer,	(mapX + x)	% layerWidths[layer],	tempX	% layerHeights[layer]);
							drawY = this.scrollY[layer] * tileHeight;
							if (x < viewTilesX - this.scrollX[layer])
								drawX = (this.scrollX[layer] + x) * tileWidth;
							else
								drawX = (x - (viewTilesX - this.scrollX[layer]))
										* tileWidth;
							if (cellResult[0] > -1) {
								if (ImageBank.images[cellResult[0]] != null) {
									layerGraphics[layer].setClip(drawX, drawY, tileWidth,
											tileHeight);
									layerGraphics[layer].clipRect(drawX, drawY, tileWidth,
											tileHeight);
									layerGraphics[layer].drawImage(
											ImageBank.images[cellResult[0]],
											drawX - cellResult[1] * tileWidth,
											drawY - cellResult[2] * tileHeight,
											20);									
								}
							} else {
								layerGraphics[layer].setClip(drawX, drawY, tileWidth, tileHeight);
								layerGraphics[layer].clipRect(drawX, drawY, tileWidth, tileHeight);
								layerGraphics[layer].fillRect(drawX, drawY, tileWidth, tileHeight);
								
							}
						}
					}
					if (mapY >= cachedY[layer])
						this.scrollY[layer] = (this.scrollY[layer] + 1) % viewTilesY;
				}
			}

			// The ring is split at its start column and row, so the buffer is blitted four times
			// at offsets that bring the start cell to the top-left and wrap the other parts around
			// it; the view clip set earlier crops the result.
			gc.drawImage(layerBuffers[layer],
					-(scrollX % tileWidth) - this.scrollX[layer] * tileWidth, 
					-(scrollY % tileHeight) - this.scrollY[layer] * tileHeight,
					20);

			gc.drawImage(layerBuffers[layer], -(scrollX % tileWidth)
					+ (viewTilesX - this.scrollX[layer]) * tileWidth, 
					-(scrollY % tileHeight) - this.scrollY[layer] * tileHeight,
					20);

			gc.drawImage(layerBuffers[layer],
					-(scrollX % tileWidth) - this.scrollX[layer] * tileWidth,
					-(scrollY % tileHeight)
							+ (viewTilesY - this.scrollY[layer]) * tileHeight,
					20);

			gc.drawImage(layerBuffers[layer],
					-(scrollX % tileWidth)
							+ (viewTilesX - this.scrollX[layer]) * tileWidth,
					-(scrollY % tileHeight)
							+ (viewTilesY - this.scrollY[layer]) * tileHeight,
					20);
		}

		gc.setClip(0, 0, viewWidth, viewHeight);

		// Recorded after drawing so the next call can measure its step from this one.
		cachedX[layer] = mapX;
		cachedY[layer] = mapY;
	}

	public final void load(String fileName) {
		
		// Keeps the previous names so loadImageNames can unload them; if the resource cannot be
		// opened or read, the method returns before any decoding.
		oldImageNames = imageNames;
		
		imageNames = null;
		imageIds = null;


		try {
			dataStream = this.getClass().getResourceAsStream(fileName+ ".sce");
			if (dataStream == null) {
				System.out.println(fileName + ".sce not exist!");
				return;
			}
			// The resource length is found by counting bytes on a first stream, then a second
			// stream fills an array of exactly that size.
			fileLength = 0;
			while (dataStream.read() != -1)
				++fileLength;
			dataStream.close();

			dataStream = this.getClass().getResourceAsStream(fileName + ".sce");
			dataBytes = new byte[fileLength];

			new java.io.DataInputStream(dataStream).readFully(dataBytes);
			dataStream.close();
		} catch (IOException e) {
			System.out.println(fileName + ".sce not exist!");
			return;
		}

		readPos = 0;

		mapCols = readInt();
		mapRows = readInt();
		tileWidth = readByte();
		tileHeight = readByte();
		// E.g. a 320 pixel view with 16 pixel tiles gives (320 + 15) / 16 + 1 = 21 columns.
		viewTilesX = (viewWidth + tileWidth - 1) / tileWidth + 1;
		viewTilesY = (viewHeight + tileHeight - 1) / tileHeight + 1;

		// The byte grid uses the header sizes divided by 16, e.g. 640 gives 40 columns; the shift
		// comes after viewTilesX is found and before the grid is read.
		mapCols >>= 4;
		mapRows >>= 4;
		layerFlags = readShort();

		layerCount = 0;

		// Each of the four low flag bits adds one tile layer; bit 32 adds the byte grid and bit 16
		// the animation records.
		if ((layerFlags & 1) == 1) {
			layerCount++;
		}
		if ((layerFlags & 2) == 2) {
			layerCount++;
		}
		if ((layerFlags & 4) == 4) {
			layerCount++;
		}
		if ((layerFlags & 8) == 8) {
			layerCount++;
		}

		// Image names come first because loadLayers turns image slots into their ImageBank ids.
		loadImageNames();

		if ((layerFlags & 15) != 0) {
			loadLayers();
		}

		if ((layerFlags & 32) == 32) {
			loadMapData();
		}
		if ((layerFlags & 16) == 16) {
			loadAnimations();
		}

		// The raw bytes are dropped once decoding ends.
		dataBytes = null;
	}

	public final void setBackgroundColor(int colour) {
		backgroundColor = colour;
	}

	/**
	 * Returns the first loaded image name when there is one, otherwise prints a message and
	 * returns a single space.
	 */
	public final String getBGImageName(int index) {
		if (imageNames.length > 0)
			return imageNames[0];
		System.out.println("index overflow when call sceneLibrary.getBGImageName");
		return " ";
	}

}
