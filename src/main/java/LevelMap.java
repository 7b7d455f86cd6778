/*
 * Loads a level's background grid, overlay objects, units, collision masks and waypoint graph from
 * resources, then draws the scrolling background and answers collision, line-of-sight and
 * pathfinding queries. Nearly all state is held in static fields shared with Game, Unit and
 * Sprite. loadMap (which calls loadOverlay), loadObjects, loadCollision and loadPaths must
 * therefore run before any drawing or query reads mapTiles, tileTypes, collisionBits, objects or
 * the region arrays. Drawing keeps an off-screen view image one tile larger than the screen and
 * scrolls it in tile steps. Pathfinding snaps both ends to region vertices, follows precomputed
 * next-hop tables and writes the waypoints into a unit's path arrays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelMap {
	private final short cellW;
	private final short cellH;
	/**
	 * Screen width rounded up to a whole number of 15-pixel tiles, plus one spare column. For
	 * example, with screenWidth 176: 176/15 = 11, plus 1 gives 12, times 15 gives 180, plus 15
	 * gives 195.
	 */
	public static final short viewWidth = (short) ((Game.screenWidth / 15 + 1)
			* 15 + 15);
	public static final short viewHeight = (short) ((Game.screenHeight
			/ 15 + 1) * 15 + 15);
	/**
	 * Tile count without the spare column; 12 for the 195-pixel example. drawMap uses tileStartX +
	 * viewCols as the column that enters at the right edge.
	 */
	public static final short viewCols = (short) ((viewWidth - 15) / 15);
	public static final short viewRows = (short) ((viewHeight - 15) / 15);
	/**
	 * Row-major background grid, indexed as row * mapCols + col. Values run 0..255, and 255 means
	 * no tile is drawn.
	 */
	public static short[] mapTiles;
	/**
	 * Exists only while loadMap and loadOverlay run; loadOverlay sets it back to null.
	 */
	public static short[] tileBuffer;
	/**
	 * Each mask is 15 rows of 2 bytes. The leftmost pixel is the high bit of the first byte, and
	 * only 15 of the 16 bits are read.
	 */
	public static byte[][] collisionBits;
	/**
	 * One flags byte per background tile number. The low 5 bits select the mask and the top 3 bits
	 * give the kind that traceLine matches.
	 */
	public static byte[] tileTypes;
	/**
	 * Holds the overlay grid's size during loadOverlay. loadMap then overwrites it with the
	 * background grid's size.
	 */
	public static short mapCols;
	public static short mapRows;
	public static short mapVersion;
	/**
	 * Camera position at the last draw; drawMap measures the scroll since then against targetX and
	 * targetY.
	 */
	public static int prevCamX;
	public static int prevCamY;
	/**
	 * Pixel offset, 0..14, of the camera inside the tile at tileStartX; the view image is blitted
	 * shifted left by this amount.
	 */
	public static int offsetX;
	public static int offsetY;
	/**
	 * Map column drawn at x = 0 in the view image.
	 */
	public static int tileStartX;
	public static int tileStartY;
	/**
	 * False forces the next drawMap to redraw the whole view through drawFull.
	 */
	public static boolean viewValid = false;
	public static Image viewImage = null;
	public static Graphics viewGraphics = null;
	public int imageSet;
	public static Image[] tileImages = null;
	/**
	 * Maps an overlay tile number to its slot in tileImages.
	 */
	public static byte[] imageMap = null;
	/**
	 * objectKinds, objectX and objectY are parallel arrays, one entry per non-empty overlay cell,
	 * with positions in map pixels.
	 */
	public static byte[] objectKinds = null;
	public static short[] objectX = null;
	public static short[] objectY = null;
	public int objectCount;
	/**
	 * Pixel position of each overlay column and row, always n * 15.
	 */
	public static short[] colX = null;
	public static short[] rowY = null;
	/**
	 * Pixel origin of each tile inside the background sheet; drawTile subtracts it to bring the
	 * tile to its cell.
	 */
	public static short[] frameOffsetX = null;
	public static short[] frameOffsetY = null;
	public static int mapWidthPx;
	public static int mapHeightPx;
	public static int targetX;
	public static int targetY;
	public static int maxScrollX;
	public static int maxScrollY;
	/**
	 * Byte index into the level data, advanced by nextByte and reset by loadMap.
	 */
	public static int readPos;
	public static Unit[] objects;
	/**
	 * Fixed capacity of 20; loadObjects adds one for each unit whose facing is 2..6.
	 */
	public static Unit[] markers = new Unit[20];
	public static int markerCount;
	/**
	 * Pair tables hold regionCount * regionCount entries, indexed as from * regionCount + to.
	 */
	public static byte regionCount;
	/**
	 * Next region on the route from one region to another. A stored byte of 255 reads back as -1,
	 * which findPath treats as no route.
	 */
	public static byte[] regionPathMap;
	/**
	 * Two bytes per region pair: the exit vertex in the current region and the entry vertex in the
	 * next region.
	 */
	public static byte[] pathTransitions;
	/**
	 * Four shorts per region, read by findRegionAt as minX, maxX, minY and maxY.
	 */
	public static short[] regionBounds;
	public static byte[] regionVertexCount;
	public static short[][] regionVerticesX;
	public static short[][] regionVerticesY;
	/**
	 * Per region, an n-by-n table where entry [v * n + end] is the next vertex from v toward end;
	 * -1 ends the walk in tryRegionRoute.
	 */
	public static byte[][] regionPathMatrix;
	/**
	 * Region and vertex pairs, so 140 shorts hold 70 steps, matching the 70-entry path arrays that
	 * assignPath allocates.
	 */
	public static short[] pathNodes = new short[140];
	public static short numPathNodes = 0;
	/**
	 * Five region and vertex pairs, one for each attempt in findRegionAt.
	 */
	public static short[] visitedNodes = new short[10];

	/**
	 * The fields cleared here are static, so constructing a map drops the previous level's grids
	 * and region count.
	 */
	public LevelMap() {
		this.cellW = 15;
		this.cellH = 15;
		this.imageSet = 0;
		this.objectCount = 0;
		regionCount = 0;
		mapTiles = null;
		tileBuffer = null;
	}

	/**
	 * Drops references to the level's arrays. Units and markers are freed separately by
	 * releaseObjects.
	 */
	public static void clearAll() {
		mapTiles = null;
		tileBuffer = null;
		frameOffsetX = null;
		frameOffsetY = null;
		tileImages = null;
		imageMap = null;
		objectKinds = null;
		objectX = null;
		objectY = null;
		colX = null;
		rowY = null;
		clearPaths();
		clearCollision();
	}

	// Reads the next byte of the level data as an unsigned value.
	public static short nextByte(byte[] data) {
		// Java bytes are signed, so 0xC8 reads as -56 and becomes 200 after adding 256.
		short value = data[readPos++];
		if (value < 0) {
			value = (short) (value + 256);
		}

		return value;
	}

	/**
	 * Precondition: mapCols, mapRows and tileBuffer have been set up by loadMap, and readPos points
	 * at the overlay grid. Every cell other than 255 becomes an object with a pixel position, and
	 * each distinct tile number is cut out of the sheet once.
	 */
	public void loadOverlay(byte[] data) {
		int uniqueCount = 0;
		// Sheet 10 serves missions below 6 and sheet 30 serves the rest.
		int imageIndex = 10;
		if (Game.mission >= 6) {
			imageIndex = 30;
		}

		Game.loadImage(imageIndex);
		int tilesPerRow = Game.imageWidths[imageIndex] / 15;
		// For example, a 60 by 45 sheet gives 4 tiles per row times 3 rows, 12 tiles.
		int tileCount = tilesPerRow * (Game.imageHeights[imageIndex] / 15);
		byte[] uniqueTiles = new byte[tileCount];
		imageMap = new byte[tileCount];

		int i;
		for (i = 0; i < tileCount; ++i) {
			uniqueTiles[i] = -1;
			imageMap[i] = 0;
		}

		for (i = 0; i < mapCols * mapRows; ++i) {
			tileBuffer[i] = nextByte(data);
			tileBuffer[i] &= 0xff;
			if (tileBuffer[i] != 255) {
				++this.objectCount;
				int mismatches = 0;

				// A tile is new only if it differs from every slot; unused slots hold -1, and 255
				// never reaches this check.
				for (int j = 0; j < tileCount; ++j) {
					if (uniqueTiles[j] != tileBuffer[i]) {
						++mismatches;
					}
				}

				if (mismatches == tileCount) {
					uniqueTiles[uniqueCount++] = (byte) tileBuffer[i];
				}
			}
		}

		tileImages = new Image[uniqueCount];
		objectKinds = new byte[this.objectCount];
		objectX = new short[this.objectCount];
		objectY = new short[this.objectCount];
		// Reused as the write index for the second pass, and it ends at the same count as the
		// first pass.
		this.objectCount = 0;

		for (i = 0; i < mapCols * mapRows; ++i) {
			tileBuffer[i] &= 0xff;
			if (tileBuffer[i] != 255) {
				objectKinds[this.objectCount] = (byte) tileBuffer[i];
				// With mapCols 20, cell 45 lies in column 5, row 2, so the object sits at (75,
				// 30).
				objectX[this.objectCount] = (short) (i % mapCols * 15);
				objectY[this.objectCount] = (short) (i / mapCols * 15);
				++this.objectCount;
			}
		}

		colX = new short[mapCols];
		rowY = new short[mapRows];

		short n;
		for (n = 0; n < mapCols; ++n) {
			colX[n] = (short) (n * 15);
		}

		for (n = 0; n < mapRows; ++n) {
			rowY[n] = (short) (n * 15);
		}

		for (i = 0; i < uniqueCount; ++i) {
			// With 4 tiles per row, tile 6 is cut from (30, 15).
			int srcX = uniqueTiles[i] % tilesPerRow * 15;
			int srcY = uniqueTiles[i] / tilesPerRow * 15;
			// drawFull later finds an object's image through this reverse lookup.
			imageMap[uniqueTiles[i]] = (byte) i;
			tileImages[i] = Image.createImage(Game.images[imageIndex], srcX,
					srcY, 15, 15, 0);
		}

		uniqueTiles = null;
		// The full sheet and the raw grid are released once the needed tiles have been copied out.
		Game.images[imageIndex] = null;
		tileBuffer = null;
	}

	public void loadObjects() {
		byte[] data = null;
		// Even missions read the _hel_ file and odd ones the _team_ file, both numbered by mission
		// >> 1; mission 5 reads "/l2_team_objs.bin".
		if ((Game.mission & 1) == 0) {
			data = Game
					.readResource("/l" + (Game.mission >> 1) + "_hel_objs.bin");
		} else {
			data = Game.readResource("/l" + (Game.mission >> 1)
					+ "_team_objs.bin");
		}

		// The first byte is the unit count. cursor is a one-element array so each Unit constructor
		// can advance the shared read position.
		short count = Game.readByte(data, 0);
		Game.unitCount = count;
		int[] cursor = new int[] { 1 };
		objects = new Unit[count];
		Game.heroCount = 0;
		Game.playerSlot = -1;
		markerCount = 0;

		for (int i = 0; i < count; ++i) {
			objects[i] = new Unit(data, cursor, (short) i);
			// Hit points depend on kind and subKind. The heroCount tests in kinds 1 and 2 count
			// only the kind-0 units read earlier in the file.
			switch (objects[i].kind) {
			case 0:
				Game.playerSlot++;
				Game.heroCount++;
				if (objects[i].subKind == 3) {
					objects[i].sprite.holdFrame = true;
					objects[i].maxHp = 1024;
					objects[i].hp = 1024;
				} else if (objects[i].subKind == 0) {
					objects[i].maxHp = 512;
					objects[i].hp = 512;
				} else {
					objects[i].hp = 256;
				}
				break;
			case 1:
				if (Game.heroCount == 1) {
					objects[i].showHealthBar = true;
				}

				if (objects[i].subKind == 1) {
					objects[i].maxHp = 512;
					objects[i].hp = 512;
				} else {
					objects[i].maxHp = 512;
					objects[i].hp = 512;
				}

				objects[i].sprite.loop = true;
				objects[i].sprite.flipped = false;
				break;
			case 2:
				if (objects[i].subKind == 3) {
					objects[i].hp = 1;
				} else if (Game.heroCount == 1) {
					objects[i].maxHp = 32;
					objects[i].hp = 32;
				} else {
					objects[i].showHealthBar = true;
					objects[i].maxHp = 128;
					objects[i].hp = 128;
				}
			}

			// Only the low 3 bits of facing are used. Facings 2..6 get a marker of type 9 for
			// facing 2 and type 10 otherwise, placed at the unit's sprite anchors.
			byte facing = (byte) (objects[i].facing & 7);
			if (facing >= 2 && facing <= 6) {
				int markerType = 10;
				if (facing == 2) {
					markerType = 9;
				}

				markers[markerCount] = new Unit(7, 127, 2, markerType,
						(byte) 7, objects[i].sprite.x,
						objects[i].sprite.y);
				// The unit and its marker are linked both ways, through linkedId and attackerId.
				objects[i].linkedId = markerCount;
				markers[markerCount].attackerId = i;
				++markerCount;
			}
		}

		// playerSlot is reset to 0 after the loop, before takeControl runs.
		Game.playerSlot = 0;
		Game.takeControl();
		data = null;
		cursor = null;
	}

	public static void clearCollision() {
		tileTypes = null;
		collisionBits = null;
	}

	public static void clearPaths() {
		regionBounds = null;
		pathTransitions = null;
		regionVertexCount = null;
		regionPathMap = null;
		regionVerticesX = null;
		regionVerticesY = null;
		regionPathMatrix = null;
	}

	/**
	 * The file layout is: regionCount, then regionCount squared transition pairs, then regionCount
	 * squared next-region bytes, then per region a vertex count, 4 bound shorts, the vertex coordinates
	 * and the n-by-n next-vertex table. If the resource is missing, nothing is read; with regionCount
	 * at 0, findRegionAt finds no region.
	 */
	public void loadPaths() {
		int pos = 0;
		byte[] data = null;
		data = Game
				.readResource("/l" + (Game.mission >> 1) + "path.bin");
		if (data != null) {
			regionCount = (byte) Game.readByte(data, pos++);
			int pairCount = regionCount * regionCount;
			pathTransitions = new byte[pairCount << 1];

			int region;
			for (region = 0; region < pairCount; ++region) {
				// readByte values 0..255 are narrowed to byte, so 255 is stored as -1, the
				// "none" marker.
				pathTransitions[region << 1] = (byte) Game.readByte(data, pos++);
				pathTransitions[(region << 1) + 1] = (byte) Game.readByte(data, pos++);
			}

			regionPathMap = new byte[pairCount];

			for (region = 0; region < pairCount; ++region) {
				regionPathMap[region] = (byte) Game.readByte(data, pos++);
			}

			regionVertexCount = new byte[regionCount];
			regionBounds = new short[regionCount << 2];
			regionVerticesX = new short[regionCount][];
			regionVerticesY = new short[regionCount][];
			regionPathMatrix = new byte[regionCount][];

			for (region = 0; region < regionCount; ++region) {
				regionVertexCount[region] = (byte) Game.readByte(data, pos++);

				int k;
				for (k = 0; k < 4; ++k) {
					regionBounds[(region << 2) + k] = Game.readShort(data,
							pos);
					pos += 2;
				}

				regionVerticesX[region] = new short[regionVertexCount[region]];
				regionVerticesY[region] = new short[regionVertexCount[region]];

				for (k = 0; k < regionVertexCount[region]; ++k) {
					regionVerticesX[region][k] = Game.readShort(
							data, pos);
					pos += 2;
					regionVerticesY[region][k] = Game.readShort(
							data, pos);
					pos += 2;
				}

				// For example, 6 vertices give a 36-byte table.
				int matrixSize = regionVertexCount[region] * regionVertexCount[region];
				regionPathMatrix[region] = new byte[matrixSize];

				for (int m = 0; m < matrixSize; ++m) {
					regionPathMatrix[region][m] = (byte) Game.readByte(
							data, pos++);
				}
			}

			data = null;
		}
	}

	// Finds the nearest region vertex that can be reached from (x, y) in a straight line.
	public static short[] findRegionAt(short x, short y, short ignoreId) {
		// Makes up to five attempts. Each picks the nearest vertex, by squared distance, among
		// regions whose bounds contain the point, skipping vertices already rejected, and the
		// first one with a clear straight line wins. The result is {region, vertex}, or {-1, -1}.
		short bestRegion = -1;
		short bestVertex = -1;

		for (short attempt = 0; attempt < 5; ++attempt) {
			int bestDist = Integer.MAX_VALUE;

			for (short region = 0; region < regionCount; ++region) {
				if (x >= regionBounds[(region << 2) + 0]
						&& x <= regionBounds[(region << 2) + 1]
						&& y >= regionBounds[(region << 2) + 2]
						&& y <= regionBounds[(region << 2) + 3]) {
					for (short vertex = 0; vertex < regionVertexCount[region]; ++vertex) {
						int dist = regionDistance(x, y, region, vertex);
						if (bestDist > dist) {
							boolean visited = false;

							// Only the first attempt pairs of visitedNodes belong to this call;
							// older entries beyond them are never read.
							for (int k = 0; k < attempt; ++k) {
								if (visitedNodes[k << 1] == region
										&& visitedNodes[(k << 1) + 1] == vertex) {
									visited = true;
									break;
								}
							}

							if (!visited) {
								bestRegion = region;
								bestVertex = vertex;
								bestDist = dist;
							}
						}
					}
				}
			}

			// If no region's bounds contain the point, the search ends at once.
			if (bestRegion == -1) {
				return new short[] { -1, -1 };
			}

			if (!isLineBlocked(x, y, regionVerticesX[bestRegion][bestVertex],
					regionVerticesY[bestRegion][bestVertex], ignoreId)) {
				return new short[] { bestRegion, bestVertex };
			}

			visitedNodes[attempt << 1] = bestRegion;
			visitedNodes[(attempt << 1) + 1] = bestVertex;
		}

		return new short[] { -1, -1 };
	}

	public static int regionDistance(short x, short y, short region,
			short vertex) {
		// Compares squared distances, so no square root is needed; (0, 0) to (3, 4) gives 25.
		return squaredDistance(regionVerticesX[region][vertex],
				regionVerticesY[region][vertex], x, y);
	}

	public static int squaredDistance(short x1, short y1, short x2,
			short y2) {
		return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
	}

	// Returns false when the line is free of walls and objects, true otherwise.
	public static boolean isLineBlocked(short fromX, short fromY, short toX,
			short toY, short ignoreId) {
		// With stopType 0, any blocked pixel stops the trace. Units are checked only when the
		// trace reaches the exact end point.
		int[] end = traceLine(fromX, fromY, toX, toY, (byte) 0);
		if (end[0] == toX && end[1] == toY) {
			// Filter 1 ignores kinds 0, 2 and 4, kind 5 with subKind 2, kind 3 with subKind 7, and
			// units not onScreen.
			int hit = findHitObject(fromX, fromY, toX, toY, (byte) 1,
					ignoreId);
			if (hit == -1) {
				return false;
			}
		}

		return true;
	}

	public static boolean findPath(short fromX, short fromY,
			short toX, short toY) {
		// The unit standing at the start is ignored, so it never blocks its own lines.
		short ignoreId = (short) findObjectAt(fromX, fromY, -1, (byte) 0);
		numPathNodes = 0;
		// A clear direct line returns true with numPathNodes 0, which means moving straight to the
		// goal.
		if (!isLineBlocked(fromX, fromY, toX, toY, ignoreId)) {
			return true;
		}

		short[] start = findRegionAt(fromX, fromY, ignoreId);
		short[] goal = findRegionAt(toX, toY, ignoreId);
		short startRegion = start[0];
		short goalRegion = goal[0];
		short goalVertex = goal[1];
		if (startRegion != -1 && goalRegion != -1) {
			short vertex = start[1];
			short region = startRegion;

			while (true) {
				if (region != goalRegion) {
					// Next-hop lookup; with regionCount 4, region 1 and goal region 3, it reads entry
					// 7.
					short next = regionPathMap[region * regionCount
							+ goalRegion];
					if (next == -1) {
						return false;
					}

					// Because + binds tighter than <<, this reads (regionCount * region + next) << 1.
					// With regionCount 4, region 1 and next 2, it reads entries 12 and 13.
					short exitVertex = pathTransitions[regionCount
							* region + next << 1];
					short entryVertex = pathTransitions[(regionCount
							* region + next << 1) + 1];
					// False means the goal was not yet visible from any vertex, so the walk
					// continues in the next region from its entry vertex.
					if (!tryRegionRoute(region, vertex, exitVertex, fromX, fromY,
							toX, toY, ignoreId)) {
						vertex = entryVertex;
						region = next;
						continue;
					}

					return true;
				}

				// In the goal region, the route heads to the goal's snapped vertex. True is
				// returned whatever this finds, with the steps pushed so far.
				tryRegionRoute(region, vertex, goalVertex, fromX, fromY, toX,
						toY, ignoreId);
				return true;
			}
		} else {
			return false;
		}
	}

	private static boolean tryRegionRoute(short region, short startVertex, short endVertex,
			short fromX, short fromY, short toX, short toY, short ignoreId) {
		// Steps to the next vertex through the table until it yields -1. With n = 5, vertex 2 and
		// end 4, it reads index 14.
		for (short vertex = startVertex; vertex != -1; vertex = regionPathMatrix[region][vertex
				* regionVertexCount[region] + endVertex]) {
			boolean restarted = false;
			// A vertex visible from the start makes all earlier steps unnecessary.
			if (!isLineBlocked(fromX, fromY, regionVerticesX[region][vertex],
					regionVerticesY[region][vertex], ignoreId)) {
				numPathNodes = 0;
				pushPathStep(region, vertex);
				restarted = true;
			}

			if (!isLineBlocked(regionVerticesX[region][vertex],
					regionVerticesY[region][vertex], toX, toY, ignoreId)) {
				// A restarted step has already pushed this vertex.
				if (!restarted) {
					pushPathStep(region, vertex);
				}

				// A vertex that sees the goal ends the route; the caller then appends the goal
				// itself.
				return true;
			}

			if (!restarted) {
				pushPathStep(region, vertex);
			}
		}

		return false;
	}

	/**
	 * Appends one step as two shorts. It keeps no bound of its own, and the array holds 70 steps.
	 */
	private static void pushPathStep(short region, short vertex) {
		pathNodes[numPathNodes << 1] = region;
		pathNodes[(numPathNodes << 1) + 1] = vertex;
		++numPathNodes;
	}

	public boolean assignPath(Unit unit, short fromX, short fromY,
			short toX, short toY) {
		// The 70-entry arrays are allocated once per unit and reused afterwards.
		if (unit.pathX == null) {
			unit.pathX = new short[70];
			unit.pathY = new short[70];
		}

		if (!findPath(fromX, fromY, toX, toY)) {
			return false;
		} else {
			// One more than the step count, because the goal is appended. Two vertices give length
			// 3, and a direct line gives length 1.
			unit.pathLength = (short) (numPathNodes + 1);

			for (int i = 0; i < numPathNodes; ++i) {
				unit.pathX[i] = regionVerticesX[pathNodes[i << 1]][pathNodes[(i << 1) + 1]];
				unit.pathY[i] = regionVerticesY[pathNodes[i << 1]][pathNodes[(i << 1) + 1]];
			}

			unit.pathX[numPathNodes] = toX;
			unit.pathY[numPathNodes] = toY;
			return true;
		}
	}

	public void loadCollision() {
		byte[] data = null;
		// Only odd missions load masks; even missions leave collisionBits and tileTypes as they
		// were. Missions below 6 use the l0 files and later ones the l1 files.
		if ((Game.mission & 1) != 0) {
			if (Game.mission < 6) {
				data = Game.readResource("/l0mask.bin");
			} else {
				data = Game.readResource("/l1mask.bin");
			}

			byte maskCount = data[0];
			// Each mask takes 15 rows of 2 bytes, so 4 masks read 120 bytes after the count byte.
			collisionBits = new byte[maskCount * 15][2];
			int pos = 1;

			int row;
			int col;
			for (row = 0; row < maskCount * 15; ++row) {
				for (col = 0; col < 2; ++col) {
					collisionBits[row][col] = data[pos++];
				}
			}

			data = null;
			if (Game.mission < 6) {
				tileTypes = Game.readResource("/l0col.bin");
			} else {
				tileTypes = Game.readResource("/l1col.bin");
			}
		}

	}

	public boolean loadMap() {
		byte[] data = null;
		// readPos must be reset before the first read, because loadOverlay advances it through the
		// overlay grid and the second header follows directly.
		readPos = 0;
		data = Game.readResource("/l" + (Game.mission >> 1) + ".bin");
		mapVersion = nextByte(data);
		mapCols = nextByte(data);
		mapRows = nextByte(data);
		// The two bytes after each size header are skipped.
		nextByte(data);
		nextByte(data);
		tileBuffer = new short[mapCols * mapRows];
		this.loadOverlay(data);
		// Second header: the background grid's size replaces the overlay size.
		mapCols = nextByte(data);
		mapRows = nextByte(data);
		nextByte(data);
		nextByte(data);
		mapTiles = new short[mapCols * mapRows];

		for (int i = 0; i < mapCols * mapRows; ++i) {
			mapTiles[i] = nextByte(data);
		}

		data = null;
		mapWidthPx = mapCols * 15;
		mapHeightPx = mapRows * 15;
		// For example, 40 columns give 600 pixels, so with screenWidth 176 the limit is 424.
		maxScrollX = mapWidthPx - Game.screenWidth;
		maxScrollY = mapHeightPx - (Game.screenHeight - 42);
		this.imageSet = 3;
		if (Game.mission >= 6) {
			this.imageSet = 29;
		}

		// The view image and its Graphics are created only when this sheet is not already loaded.
		if (Game.images[this.imageSet] == null) {
			viewImage = Image.createImage(viewWidth, viewHeight);
			viewGraphics = viewImage.getGraphics();
			Game.loadImage(this.imageSet);
		}

		short columns = (short) (Game.imageWidths[this.imageSet] / 15);
		short rows = (short) (Game.imageHeights[this.imageSet] / 15);
		// For example, a 150-pixel-wide sheet has 10 columns, so tile 23 starts at (45, 30).
		frameOffsetX = new short[columns * rows];
		frameOffsetY = new short[columns * rows];

		for (int i = 0; i < columns * rows; ++i) {
			frameOffsetX[i] = (short) (i % columns * 15);
			frameOffsetY[i] = (short) (i / columns * 15);
		}

		return true;
	}

	public void releaseObjects() {
		int i;
		if (objects != null) {
			// The bound is Game.unitCount, as set by loadObjects. Each unit is released before its
			// slot is cleared.
			for (i = 0; i < Game.unitCount; ++i) {
				if (objects[i] != null) {
					objects[i].release(true);
					objects[i] = null;
				}
			}
		}

		objects = null;

		// Markers are only dropped, not released.
		for (i = 0; i < markerCount; ++i) {
			if (markers[i] != null) {
				markers[i] = null;
			}
		}

		markerCount = 0;
	}

	/**
	 * Clips to one 15 by 15 cell and draws the whole sheet offset so that only the wanted tile
	 * shows; 20 is TOP | LEFT. A tile of 255 leaves the view image's old pixels in place.
	 */
	public void drawTile(int tile, int x, int y) {
		tile &= 255;
		if (tile != 255) {
			viewGraphics.setClip(x, y, 15, 15);
			viewGraphics.drawImage(Game.images[this.imageSet], x
					- frameOffsetX[tile], y - frameOffsetY[tile], 20);
		}

	}

	// Scrolls the cached background image and redraws only the newly exposed edge tiles.
	public void drawMap(Graphics graphics, boolean background) {
		// shiftX carries a pending horizontal shift into the row copy, so a diagonal move shifts
		// both axes in one pass.
		int shiftX = 0;
		boolean shiftedRows = false;
		boolean shiftedCols = false;
		int dx = targetX - prevCamX;
		int dy = targetY - prevCamY;
		// A move of a whole tile or more cannot be handled by a one-tile shift, so the view is
		// rebuilt.
		if (Math.abs(dx) >= 15 || Math.abs(dy) >= 15) {
			viewValid = false;
		}

		// Only the background layer uses the cached view; the object layer always goes through
		// drawFull.
		if (background && viewValid) {
			if (dx != 0) {
				if (dx < 0) {
					// For example, offsetX 3 and dx -5 give -2, so tileStartX drops by one and
					// offsetX becomes 3 + 15 - 5 = 13.
					if (offsetX + dx < 0) {
						// At column 0 the offset is left unchanged, so the view stops at the map's
						// first column.
						if (tileStartX > 0) {
							--tileStartX;
							offsetX += 15 + dx;
							shiftedCols = true;
							shiftX = 15;
						}
					} else {
						offsetX += dx;
					}
				} else if (offsetX + dx >= 15) {
					// At the last column the offset is left unchanged, and the view stops there.
					if (tileStartX < mapCols - 1) {
						++tileStartX;
						offsetX += dx - 15;
						shiftedCols = true;
						shiftX = -15;
					}
				} else {
					offsetX += dx;
				}
			}

			if (dy != 0) {
				if (dy < 0) {
					if (offsetY + dy < 0) {
						// At row 0 the offset is left unchanged.
						if (tileStartY > 0) {
							--tileStartY;
							offsetY += 15 + dy;
							shiftedRows = true;
						}
					} else {
						offsetY += dy;
					}
				} else if (offsetY + dy >= 15) {
					if (tileStartY < mapRows - 1) {
						++tileStartY;
						offsetY += dy - 15;
						shiftedRows = true;
					}
				} else {
					offsetY += dy;
				}
			}

			if (shiftedCols || shiftedRows) {
				int pos;
				if (shiftedRows) {
					if (dy > 0) {
						// The view is copied onto itself in 15-pixel strips. The order, top-down
						// when moving content up and bottom-up when moving it down, makes each
						// strip read source pixels that have not yet been overwritten.
						for (pos = 0; pos < viewHeight - 15; pos += 15) {
							viewGraphics.setClip(0, pos, viewWidth, 15);
							viewGraphics.drawImage(viewImage, shiftX, -15, 20);
						}
					} else {
						for (pos = 0; pos < viewHeight - 15; pos += 15) {
							viewGraphics.setClip(0, viewHeight - 15 - pos,
									viewWidth, 15);
							viewGraphics.drawImage(viewImage, shiftX, 15, 20);
						}
					}
				} else if (dx > 0) {
					// A column-only shift uses the same strip copy, left-to-right or
					// right-to-left.
					for (pos = 0; pos < viewWidth - 15; pos += 15) {
						viewGraphics.setClip(pos, 0, 15, viewHeight);
						viewGraphics.drawImage(viewImage, -15, 0, 20);
					}
				} else {
					for (pos = 0; pos < viewWidth - 15; pos += 15) {
						viewGraphics.setClip(viewWidth - 15 - pos, 0, 15,
								viewHeight);
						viewGraphics.drawImage(viewImage, 15, 0, 20);
					}
				}
			}

			int x;
			int y;
			int n;
			int index;
			// Only the newly exposed column is redrawn: tileStartX at x = 0 when moving left, or
			// tileStartX + viewCols at the right edge when moving right.
			if (shiftedCols) {
				y = 0;
				x = 0;
				if (dx < 0) {
					for (n = 0; y < viewHeight
							&& n + tileStartY < mapRows; y += 15) {
						index = (n + tileStartY) * mapCols + tileStartX;
						this.drawTile(mapTiles[index], x, y);
						++n;
					}
				} else if (tileStartX + viewCols < mapCols) {
					x = viewWidth - 15;

					for (n = 0; y < viewHeight
							&& n + tileStartY < mapRows; y += 15) {
						index = (n + tileStartY) * mapCols + tileStartX + viewCols;
						this.drawTile(mapTiles[index], x, y);
						++n;
					}
				}
			}

			// Only the newly exposed row is redrawn: tileStartY at the top, or tileStartY +
			// viewRows at the bottom.
			if (shiftedRows) {
				y = 0;
				x = 0;
				if (dy < 0) {
					for (n = 0; x < viewWidth
							&& n + tileStartX < mapCols; x += 15) {
						index = n + tileStartX + tileStartY * mapCols;
						this.drawTile(mapTiles[index], x, y);
						++n;
					}
				} else if (tileStartY + viewRows < mapRows) {
					y = viewHeight - 15;

					for (n = 0; x < viewWidth
							&& n + tileStartX < mapCols; x += 15) {
						index = n + tileStartX + (tileStartY + viewRows) * mapCols;
						this.drawTile(mapTiles[index], x, y);
						++n;
					}
				}
			}

			graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight - 42);
			// prevCam is updated after the blit, so the next call's dx and dy are measured from
			// this frame.
			graphics.drawImage(viewImage, -offsetX, -offsetY, 20);
			prevCamX = targetX;
			prevCamY = targetY;
		} else {
			this.drawFull(graphics, background);
		}

	}

	/**
	 * The background pass rebuilds the whole view from targetX / 15 and targetY / 15; targetX 100
	 * gives tileStartX 6 and offsetX 10. Cells past the map's end are not drawn.
	 */
	public void drawFull(Graphics graphics, boolean background) {
		graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight - 42);
		if (background) {
			int y = 0;
			int x = 0;
			tileStartX = targetX / 15;
			tileStartY = targetY / 15;

			for (int row = tileStartY; row < mapRows && y < viewHeight; y += 15) {
				x = 0;
				int rowStart = row * mapCols;

				for (int col = tileStartX; col < mapCols
						&& x < viewWidth; x += 15) {
					int index = col + rowStart;
					this.drawTile(mapTiles[index], x, y);
					++col;
				}

				++row;
			}

			prevCamX = targetX;
			prevCamY = targetY;
			offsetX = targetX % 15;
			offsetY = targetY % 15;
			graphics.drawImage(viewImage, -offsetX, -offsetY, 20);
			// The cache is valid from here on, so later calls can scroll incrementally.
			viewValid = true;
		} else {
			for (int i = 0; i < this.objectCount; ++i) {
				// Object positions are made relative to the current view origin, using the same
				// tile start and offset as the background.
				int x = objectX[i] - colX[tileStartX] - offsetX;
				int y = objectY[i] - rowY[tileStartY] - offsetY;
				// Objects wholly outside the play area are skipped.
				if (x > -15 && y > -15 && x - offsetX < Game.screenWidth
						&& y < Game.screenHeight - 42) {
					graphics.drawImage(tileImages[imageMap[objectKinds[i]]],
							x, y, 20);
				}
			}
		}

	}

	/**
	 * Converts pixels to a tile; an empty cell (255) reads as type 0, which isBlockedAt treats as
	 * free.
	 */
	private static byte tileTypeAt(int px, int py) {
		int col = px / 15;
		int row = py / 15;
		int index = mapCols * row + col;
		short tile = mapTiles[index];
		return (byte) (tile == 255 ? 0 : tileTypes[tile]);
	}

	private static byte extractKind(byte flags) {
		// Masking with 7 after the shift keeps the result in 0..7 even for negative bytes. 0x45
		// gives kind 2.
		return (byte) (7 & flags >> 5);
	}

	private static byte extractIndex(byte flags) {
		// 0x45 gives index 5.
		return (byte) (flags & 31);
	}

	// Index 0 is free, 1 is solid, higher values select a 15x15 bit mask.
	public static int isBlockedAt(int px, int py) {
		// For example, index 5 selects mask 3, which is rows 45..59. localX 10 reads byte 1 with
		// shift 7 - 2 = 5.
		byte type = tileTypeAt(px, py);
		int localX = px % 15;
		int localY = py % 15;
		int mask = extractIndex(type);
		if (mask < 2) {
			return mask != 0 ? 1 : 0;
		} else {
			mask -= 2;
			int shift = 7 - (localX & 7);
			return 1 & collisionBits[15 * mask + localY][localX >> 3] >> shift;
		}
	}

	/**
	 * Returns the first unit, in index order, whose current frame box contains the point, or -1.
	 * Filter 0 accepts any unit. Filter 1 skips kinds 0, 2 and 4 and kind 5 with subKind 2, and
	 * needs onScreen. Filter 2 accepts only kinds 1 and 3.
	 */
	public static int findObjectAt(int px, int py, int ignoreId, byte filter) {
		for (int i = 0; i < Game.unitCount; ++i) {
			if (i != ignoreId && objects[i] != null) {
				if (filter == 0 || filter == 1
						&& objects[i].kind != 2
						&& objects[i].kind != 0
						&& objects[i].kind != 4
						&& (objects[i].kind != 5 || objects[i].subKind != 2)
						|| filter == 2
						&& (objects[i].kind == 3 || objects[i].kind == 1)) {
					if (filter != 1 || objects[i].onScreen) {
						Sprite sprite = objects[i].sprite;
						// The current frame comes from the sprite's sequence tables. Box edges are
						// inclusive, so a box of width w covers w + 1 pixels.
						short frame = Sprite.frameTable[sprite.bankIndex][sprite.anim][sprite.frame];
						int left = sprite.x
								- (Sprite.offsetsX[sprite.bankIndex][frame] & 255);
						int top = sprite.y
								- (Sprite.offsetsY[sprite.bankIndex][frame] & 255);
						int width = Sprite.widths[sprite.bankIndex][frame];
						int height = Sprite.heights[sprite.bankIndex][frame];
						if (px >= left && px <= left + width
								&& py >= top && py <= top + height) {
							return i;
						}
					}
				}
			}
		}

		return -1;
	}

	public static int orientation(int x0, int y0, int x1, int y1, int x2,
			int y2) {
		// Gives the sign of the cross product of p0->p1 and p0->p2. For collinear points it gives
		// 1 when p2 lies beyond p1, 0 when p2 lies between p0 and p1 on the same side, and -1 when
		// p2 lies behind p0. With p0 (0, 0) and p1 (2, 0): p2 (5, 0) gives 1, (1, 0) gives 0 and
		// (-1, 0) gives -1.
		int ax = x1 - x0;
		int ay = y1 - y0;
		int bx = x2 - x0;
		int by = y2 - y0;
		return ax * by > ay * bx
				? 1
				: (ax * by < ay * bx
						? -1
						: (ax * bx >= 0 && ay * by >= 0
								? (ax * ax + ay * ay < bx * bx + by * by ? 1 : 0)
								: -1));
	}

	// Intersects the horizontal edge (x1..x2, y) with the segment (sx1, sy1)-(sx2, sy2).
	public static int[] intersectSegments(int x1, int x2, int y, int sx1,
			int sy1, int sx2, int sy2) {
		// The segments meet when each one's endpoints straddle or touch the other's line. The
		// crossing x is then solved from the two line equations. For edge 0..10 at y 5 and segment
		// (2, 0)-(8, 10), the denominator is 100 and hitX = (200 + 300) / 100 = 5.
		if (orientation(x1, y, x2, y, sx1, sy1)
				* orientation(x1, y, x2, y, sx2, sy2) <= 0
				&& orientation(sx1, sy1, sx2, sy2, x1, y)
						* orientation(sx1, sy1, sx2, sy2, x2, y) <= 0) {
			int edgeDx = x1 - x2;
			int edgeC = y * -1 * edgeDx;
			int segDy = sy2 - sy1;
			int segDx = sx1 - sx2;
			int segC = sx2 * sy1 - sx1 * sy2;
			int denom = -segDy * edgeDx;
			// A horizontal segment or a zero-length edge gives a zero denominator, reported as
			// {-1, -1}, the same as a miss.
			if (denom == 0) {
				return new int[] { -1, -1 };
			} else {
				int hitX = (edgeDx * segC - segDx * edgeC) / denom;
				return new int[] { hitX, y };
			}
		} else {
			return new int[] { -1, -1 };
		}
	}

	// Intersects the vertical edge (x, y1..y2) with the segment (sx1, sy1)-(sx2, sy2).
	public static int[] intersectVertical(int x, int y1, int y2, int sx1,
			int sy1, int sx2, int sy2) {
		if (orientation(x, y1, x, y2, sx1, sy1)
				* orientation(x, y1, x, y2, sx2, sy2) <= 0
				&& orientation(sx1, sy1, sx2, sy2, x, y1)
						* orientation(sx1, sy1, sx2, sy2, x, y2) <= 0) {
			// Solves for y on the vertical line x using the same line-equation form. A vertical
			// segment or a zero-length edge gives a zero denominator, reported as a miss.
			int edgeDy = y2 - y1;
			if (edgeDy * (sx1 - sx2) == 0) {
				return new int[] { -1, -1 };
			}
			int hitY = ((sy2 - sy1) * (x * -1 * edgeDy) - edgeDy
					* (sx2 * sy1 - sx1 * sy2)) / (edgeDy * (sx1 - sx2));
			return new int[] { x, hitY };
		} else {
			return new int[] { -1, -1 };
		}
	}

	public static int[] nearestIntersection(int minX, int minY, int maxX,
			int maxY, int fromX, int fromY, int toX, int toY) {
		// Tests the box's top, right, bottom and left edges in turn and keeps a hit by its x
		// distance fromX - hitX only. Once a nonzero distance is stored, a later hit must be
		// closer on the same sign; a stored distance of 0 lets the next hit replace it.
		int bestDist = 0;
		int hitX = -1;
		int hitY = -1;
		int[] topHit = intersectSegments(minX, maxX, minY, fromX, fromY, toX, toY);
		if (topHit[0] != -1 && (bestDist < 0 && fromX - topHit[0] > bestDist
				|| bestDist > 0 && fromX - topHit[0] < bestDist || bestDist == 0)) {
			hitX = topHit[0];
			hitY = topHit[1];
			bestDist = fromX - topHit[0];
		}

		int[] rightHit = intersectVertical(maxX, minY, maxY, fromX, fromY, toX, toY);
		if (rightHit[0] != -1 && (bestDist < 0 && fromX - rightHit[0] > bestDist
				|| bestDist > 0 && fromX - rightHit[0] < bestDist || bestDist == 0)) {
			hitX = rightHit[0];
			hitY = rightHit[1];
			bestDist = fromX - rightHit[0];
		}

		int[] bottomHit = intersectSegments(maxX, minX, maxY, fromX, fromY, toX, toY);
		if (bottomHit[0] != -1 && (bestDist < 0 && fromX - bottomHit[0] > bestDist
				|| bestDist > 0 && fromX - bottomHit[0] < bestDist || bestDist == 0)) {
			hitX = bottomHit[0];
			hitY = bottomHit[1];
			bestDist = fromX - bottomHit[0];
		}

		int[] leftHit = intersectVertical(minX, maxY, minY, fromX, fromY, toX, toY);
		if (leftHit[0] != -1 && (bestDist < 0 && fromX - leftHit[0] > bestDist
				|| bestDist > 0 && fromX - leftHit[0] < bestDist || bestDist == 0)) {
			hitX = leftHit[0];
			hitY = leftHit[1];
		}

		return new int[] { hitX, hitY };
	}

	public static int findHitObject(int fromX, int fromY, int toX, int toY, byte filter,
			short ignoreId) {
		// With no id given, the unit at the start point is ignored.
		if (ignoreId == -1) {
			ignoreId = (short) findObjectAt(fromX, fromY, -1, (byte) 0);
		}

		int bestDist = 0;
		int hitId = -1;

		for (int i = 0; i < Game.unitCount; ++i) {
			if (i != ignoreId && objects[i] != null) {
				// Filter 1 skips kinds 0, 2 and 4, kind 5 with subKind 2 and kind 3 with subKind
				// 7. Filter 2 keeps only kinds 1 and 3. Filter 0 tests every unit.
				if (filter != 0 && (filter != 1 || objects[i].kind == 2
						|| objects[i].kind == 0 || objects[i].kind == 4
						|| objects[i].kind == 5 && objects[i].subKind == 2
						|| objects[i].kind == 3 && objects[i].subKind == 7)
						&& (filter != 2 || objects[i].kind != 3 && objects[i].kind != 1)) {
					continue;
				}

				if (filter == 1 && !objects[i].onScreen) {
					continue;
				}

				Sprite sprite = objects[i].sprite;
				short frame = Sprite.frameTable[sprite.bankIndex][sprite.anim][sprite.frame];
				int left = sprite.x
						- (Sprite.offsetsX[sprite.bankIndex][frame] & 255);
				int top = sprite.y
						- (Sprite.offsetsY[sprite.bankIndex][frame] & 255);
				int width = Sprite.widths[sprite.bankIndex][frame];
				int height = Sprite.heights[sprite.bankIndex][frame];
				// The box is the unit's current frame, built as in findObjectAt.
				int[] hit = nearestIntersection(left, top, left + width,
						top + height, fromX, fromY, toX, toY);
				if (hit[0] != -1) {
					// Keeps the unit with the nearest crossing by x distance from fromX, using the
					// same rule as nearestIntersection.
					if (bestDist < 0 && fromX - hit[0] > bestDist) {
						hitId = i;
						bestDist = fromX - hit[0];
					}

					if (bestDist > 0 && fromX - hit[0] < bestDist) {
						hitId = i;
						bestDist = fromX - hit[0];
					}

					if (bestDist == 0) {
						hitId = i;
						bestDist = fromX - hit[0];
					}
				}
			}
		}

		return hitId;
	}

	// Walks the line with Bresenham steps and returns the first blocked point, or the end point.
	public static int[] traceLine(int x, int y, int endX, int endY, byte stopType) {
		// stopType -1 returns the start point. 0 stops at any blocked pixel, and 5 stops on kinds
		// 1 or 2. Any other value stops only on that kind, passing through blocked pixels of other
		// kinds. The start pixel is never tested; the end pixel is.
		if (stopType == -1) {
			return new int[] { x, y };
		} else {
			int stepX = 1;
			int stepY = 1;
			int dy = endY - y;
			int dx = endX - x;
			if (dx < 0) {
				dx = -dx;
				stepX = -1;
			}

			if (dy < 0) {
				dy = -dy;
				stepY = -1;
			}

			int twoDx = 2 * dx;
			int twoDy = 2 * dy;
			int error;
			int kind;
			if (twoDx > twoDy) {
				// The error starts at twoDy - dx. For dx 10 and dy 4 it is 8 - 10 = -2, so y first
				// steps once it turns non-negative.
				error = twoDy - (twoDx >> 1);

				while (x != endX) {
					if (error >= 0) {
						y += stepY;
						error -= twoDx;
					}

					x += stepX;
					error += twoDy;
					if (stopType != -1 && isBlockedAt(x, y) != 0) {
						if (stopType == 0) {
							return new int[] { x, y };
						}

						kind = extractKind(tileTypeAt(x, y));
						if (stopType == 5) {
							if (kind == 1 || kind == 2) {
								return new int[] { x, y };
							}
						} else if (kind == stopType) {
							return new int[] { x, y };
						}
					}
				}
			} else {
				// The same stepping with the axes swapped, for lines at least as steep as they are
				// wide.
				error = twoDx - (twoDy >> 1);

				while (y != endY) {
					if (error >= 0) {
						x += stepX;
						error -= twoDy;
					}

					y += stepY;
					error += twoDx;
					if (stopType != -1 && isBlockedAt(x, y) != 0) {
						if (stopType == 0) {
							return new int[] { x, y };
						}

						kind = extractKind(tileTypeAt(x, y));
						if (stopType == 5) {
							if (kind == 1 || kind == 2) {
								return new int[] { x, y };
							}
						} else if (kind == stopType) {
							return new int[] { x, y };
						}
					}
				}
			}

			// Reached only when no pixel along the way matched stopType.
			return new int[] { endX, endY };
		}
	}
}
