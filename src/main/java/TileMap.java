/*
 * Loads one level from binary resources and then serves it while the game runs. The data covers a
 * tile layer, a sprite overlay, the map objects, collision masks and a graph of areas and nodes.
 * loadMap reads the header and the sprite layer, then prepares the tile layer. loadImage must then
 * be called for parts 0 to 8 in order, because every read goes through d_byte and its shared
 * position indobuf. During play, updateBuffer redraws only the tile strips that scroll into a
 * wrapping off-screen buffer, and drawLayer copies that buffer to the screen in up to four pieces.
 * isBlockedAt, traceLine and the unit hit tests feed findPath and buildPath, which collect route
 * nodes in the shared nodestack.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

	public static final int SCREEN_WIDTH = Game.screenWidth;
	/**
	 * The map view is the full screen width and the screen height minus 29 pixels; maxScrollY and
	 * the sprite culling in drawLayer use the same 29.
	 */
	public static final int SCREEN_HEIGHT = Game.screenHeight - 29;
	public static final int MAP_WIDTH = SCREEN_WIDTH;
	public static final int MAP_HEIGHT = SCREEN_HEIGHT;
	public static final int COL_WIDTH = 11;
	public static final int ROW_HEIGHT = 11;
	/**
	 * Ceiling of the view size in tiles plus three spare tiles. For example, a 176-pixel-wide
	 * screen gives (176 + 10) / 11 + 3 = 19 columns, so BUFFER_WIDTH is 209.
	 */
	public static final int MAP_COLS = (SCREEN_WIDTH + COL_WIDTH - 1) / COL_WIDTH + 3;
	public static final int MAP_ROWS = (SCREEN_HEIGHT + ROW_HEIGHT - 1) / ROW_HEIGHT + 3;

	public static final int BUFFER_WIDTH = MAP_COLS * COL_WIDTH;
	public static final int BUFFER_HEIGHT = MAP_ROWS * ROW_HEIGHT;

	/**
	 * The scroll position used by the latest updateBuffer call; drawLayer reads it to find where
	 * the view starts in the buffer.
	 */
	public static int lastX = 0;
	public static int lastY = 0;

	/**
	 * viewTileX and viewTileY are the map tile at the buffer's logical left and top edge.
	 * drawTiles places that tile at buffer column wrapX and buffer row wrapY.
	 */
	public static int viewTileX = 0;
	public static int viewTileY = 0;

	public static int wrapX = 0;
	public static int wrapY = 0;

	/**
	 * When true, setClipArea intersects the requested clip with the whole screen instead of
	 * replacing the current clip.
	 */
	public static boolean clipEnabled = false;

	/**
	 * Tile-set index of every map cell, stored row by row with cols cells per row; 255 marks an
	 * empty cell.
	 */
	public static short[] tileIndex;
	/**
	 * Holds the sprite layer cells only while loadSprites runs, which releases it at the end.
	 */
	public static short[] oRawTiles;
	/**
	 * Every mask has 11 rows of 2 bytes each; within a row, pixel x of the tile is bit 7 - (x & 7)
	 * of byte x >> 3.
	 */
	public static byte[][] collisionMask;
	// per tile: upper 3 bits kind, lower 5 bits mask index
	public static byte[] tileTypes;

	/**
	 * These hold the sprite layer size while loadSprites runs. loadMap then overwrites them with
	 * the tile layer size, which every later method uses.
	 */
	public static short cols;
	public static short rows;
	public static short mapType;

	/**
	 * prevX and prevY keep the scroll target of the previous updateBuffer call. tileX, scrX, tileY
	 * and scrY give the tile and the pixel remainder that drawLayer subtracts from sprite
	 * positions.
	 */
	public static int prevX;
	public static int prevY;
	public static int scrX;
	public static int scrY;
	public static int tileX;
	public static int tileY;

	/**
	 * While false, the next updateBuffer resets scrX and scrY and redraws the whole buffer.
	 */
	public static boolean bufferReady = false;
	/**
	 * The wrapping off-screen buffer, BUFFER_WIDTH by BUFFER_HEIGHT pixels. loadMap creates it
	 * only when the tile set image is not loaded.
	 */
	public static Image bi_ab_buff_ind = null;
	public static Graphics viewGraphics = null;

	public int layer = 0;

	/**
	 * Base index in Game.images for sprite kinds; loadSprites sets it to 38, or to 54 from level 6
	 * on.
	 */
	public static int sprites_offset = 0;
	/**
	 * i_spr_buff holds the image index for each distinct sprite kind, and ss_dr_spr_ind maps a
	 * kind to its slot there. ab_spr_kind, ss_spr_x and ss_spr_y describe each sprite.
	 */
	public static byte[] i_spr_buff = null;
	public static byte[] ss_dr_spr_ind = null;
	public static byte[] ab_spr_kind = null;
	public static short[] ss_spr_x = null;
	public static short[] ss_spr_y = null;
	public static int spriteCount = 0;
	/**
	 * Pixel offsets of each column and row, used by drawLayer to turn tileX and tileY into pixels.
	 */
	public static short[] spr_colloffs = null;
	public static short[] spr_rowoffs = null;
	public static Image[] tileImages = null;
	/**
	 * Maps a tile-set index to its cut image in tileImages; -1 means that tile has not been cut
	 * yet.
	 */
	public static short[] ss_dr_spr_img_ind = null;
	public short tileImageCount = 0;

	public static int mapWidthPx;
	public static int mapHeightPx;
	/**
	 * The scroll position that updateBuffer moves the buffer to; the max values are the map size
	 * minus the view size, and are negative when the map is smaller than the view.
	 */
	public static int targetX;
	public static int targetY;
	public static int maxScrollX;
	public static int maxScrollY;
	/**
	 * Read position in the level buffer, shared by every d_byte call and reset by loadMap.
	 */
	public static int indobuf;

	public static MapObject[] objects;
	/**
	 * Extra objects that loadObjects creates for some objects; each pair is linked both ways
	 * through specialIndex and ownerIndex.
	 */
	public static MapObject[] specials = new MapObject[20];
	public static int specials_count;

	public static byte path_count;
	/**
	 * area_next and area_links are indexed by from * path_count + to, and area_links stores two
	 * bytes per pair. area_bounds stores minX, maxX, minY and maxY for each area. node_next for
	 * area a is indexed by from * node_count[a] + to.
	 */
	public static byte[] area_next;
	public static byte[] area_links;
	public static short[] area_bounds;
	public static byte[] node_count;
	public static short[][] node_x;
	public static short[][] node_y;
	public static byte[][] node_next;

	/**
	 * Route found by findPath, as area and node pairs; 140 shorts hold 70 pairs, matching the
	 * 70-entry path arrays of buildPath. tmp_buff_path keeps up to five nodes that findNearestNode
	 * rejected.
	 */
	public static short[] nodestack = new short[140];
	public static short nodestacksize = 0;
	public static short[] tmp_buff_path = new short[10];

	public byte[] mapData = null;

	/**
	 * Clears the path count and the tile arrays; the level data itself arrives later through
	 * loadMap.
	 */
	public TileMap()
	{
		path_count = 0;
		tileIndex = null;
		oRawTiles = null;
	}

	/**
	 * Drops the references to the loaded map data so it can be collected. Objects are released
	 * separately by releaseObjects, and the off-screen buffer is kept.
	 */
	public static void unload(){
		tileIndex = null;
		oRawTiles = null;
		ss_dr_spr_ind = null;
		i_spr_buff = null;
		ab_spr_kind = null;
		ss_spr_x = null;
		ss_spr_y = null;
		spr_colloffs = null;
		spr_rowoffs = null;
		ss_dr_spr_img_ind = null;
		tileImages = null;
		releasePath();
		releaseCollision();
	}

	/**
	 * Reads the byte at indobuf as an unsigned value from 0 to 255 and advances indobuf; for
	 * example, the byte -1 gives 255.
	 */
	public static short d_byte(byte data[])
	{
		short value = (short) data[indobuf];
		indobuf++;
		if (value < 0) {
			value = (short)(256 + value);
		}
		return value;
	}

	/**
	 * Reads part ii of the tile layer, one byte per cell, and cuts every tile that is used for the
	 * first time. The part boundaries fall at fractions of the n cells: 1/16, 1/8, then steps of
	 * 1/8 up to n. For n = 400 the nine parts are 0-25, 25-50, 50-100, 100-150, 150-200, 200-250,
	 * 250-300, 300-350 and 350-400. Any other ii leaves j equal to k, so nothing is read.
	 */
	public void loadImage(byte[] data, int ii)
	{
		int j = cols * rows;
		int k = j;
		switch(ii)
		{
			case 0:
				j = 0;
				k >>= 4;
				break;

			case 1:
				j = k >> 4;
				k >>= 3;
				break;

			case 2:
				j = k >> 3;
				k >>= 2;
				break;

			case 3:
				j = k >> 2;
				k = (k * 3) >> 3;
				break;
			case 4:
				j = (k * 3) >> 3;
				k >>= 1;
				break;

			case 5:
				j = k >> 1;
				k = (k * 5) >> 3;
				break;

			case 6:
				j = (k * 5) >> 3;
				k = (k * 3) >> 2;
				break;

			case 7:
				j = (k * 3) >> 2;
				k = (k * 7) >> 3;
				break;

			case 8:
				j = (k * 7) >> 3;
				break;
		}
		// Number of tiles in one row of the tile set image, used to turn a tile index into its
		// column and row.
		int il = Game.imageWidths[layer] / COL_WIDTH;
		for(int i = j; i < k; i++)
		{
			tileIndex[i] = d_byte(data);
			tileIndex[i] = (short) (tileIndex[i] & 0xff);
			if(tileIndex[i] == 255) continue;
			// cut each used tile out of the tile set only once
			if(ss_dr_spr_img_ind[tileIndex[i]] == -1)
			{
				ss_dr_spr_img_ind[tileIndex[i]] = tileImageCount;

				tileImages[tileImageCount] = Image.createImage(COL_WIDTH, ROW_HEIGHT);
				// Drawing the tile set shifted by minus the tile's position into an 11 by 11 image
				// copies just that tile; anchor 20 is TOP | LEFT.
				tileImages[tileImageCount].getGraphics().drawImage(Game.images[layer], -(short)((tileIndex[i] % il) * COL_WIDTH), -(short)((tileIndex[i] / il) * ROW_HEIGHT), 20);
				tileImageCount++;
			}
		}

		// last part: the tile set image is no longer needed
		if(ii == 8){
			data = null;
			Game.images[layer] = null;
		}
	}

	/**
	 * Reads the sprite layer, one byte per cell with 255 meaning empty. A first pass counts the
	 * sprites and collects the distinct kinds; a second pass fills the per-sprite arrays from the
	 * stored values. Finally, one image is loaded for each distinct kind at sprites_offset + kind.
	 * A kind must be below cpcpcp, which is 16, or 24 from level 6 on, because ss_dr_spr_ind is
	 * indexed by kind.
	 */
	public void loadSprites(byte[] data)
	{
		int uniqueCount = 0;
		sprites_offset = 38;
		int cpcpcp = 16;
		if(Game.level >= 6) {sprites_offset += cpcpcp; cpcpcp += 8;}
		byte[] ab_tmp = new byte[cpcpcp];
		ss_dr_spr_ind = new byte[cpcpcp];

		for(int i = 0; i < cpcpcp; i++){
			ab_tmp[i] = -1;
			ss_dr_spr_ind[i] = 0;
		}
		for(int i = 0; i < cols*rows; i++)
		{
			oRawTiles[i] = d_byte(data);
			oRawTiles[i] = (short) (oRawTiles[i] & 0xff);
			if(oRawTiles[i] == 255) continue;
			spriteCount++;

			short j1 = 0;
			// j1 counts the slots that differ from this kind, so j1 reaching cpcpcp means the kind
			// is not in ab_tmp yet; unused slots hold -1.
			for(int k1 = 0; k1 < cpcpcp; k1++)
				if(ab_tmp[k1] != oRawTiles[i])
					j1++;

			// kind not seen yet
			if(j1 == cpcpcp)
			{
				ab_tmp[uniqueCount++] = (byte)oRawTiles[i];
			}
		}

		ab_spr_kind = new byte[spriteCount];
		ss_spr_x = new short[spriteCount];
		ss_spr_y = new short[spriteCount];
		// The counter is reset so the second pass can use it as the write position.
		spriteCount = 0;
		for(int i = 0; i < cols*rows; i++)
		{
			oRawTiles[i] = (short) (oRawTiles[i] & 0xff);
			if(oRawTiles[i] == 255) continue;

			ab_spr_kind[spriteCount] = (byte) oRawTiles[i];
			// Converts the cell index into a pixel position; for example, cell 45 with cols 20 is
			// column 5 and row 2, which gives (55, 22).
			ss_spr_x[spriteCount] = (short)((i % cols) * COL_WIDTH);
			ss_spr_y[spriteCount] = (short)((i / cols) * ROW_HEIGHT);
			spriteCount++;
		}

		spr_colloffs = new short[cols];
		spr_rowoffs = new short[rows];
		for(short col = 0; col < cols; col++)
			spr_colloffs[col] = (short)(col * COL_WIDTH);

		for(short row = 0; row < rows; row++)
			spr_rowoffs[row] = (short)(row * ROW_HEIGHT);

		i_spr_buff = new byte[uniqueCount];

		for(int i1 = 0; i1 < uniqueCount; i1++)
		{
			ss_dr_spr_ind[ab_tmp[i1]] = (byte) i1;
			i_spr_buff[i1] = (byte)(sprites_offset + ab_tmp[i1]);
			Game.loadImage((int) i_spr_buff[i1]);
		}
		oRawTiles = null;
	}

	/**
	 * Even levels read the "hel" object file and odd levels read the "team" file, numbered level
	 * >> 1; level 5, for example, reads /l2_team_objs.bin. The first byte is the object count.
	 * skip is a one-element array that holds the read position just past the count byte and is
	 * shared by every MapObject constructor.
	 */
	public void loadObjects(){
		byte[] buff;
		if((Game.level & 1) == 0)
			buff = Game.loadResource("/l" + (Game.level >> 1) + "_hel_objs.bin");
		else{
			buff = Game.loadResource("/l" + (Game.level >> 1) + "_team_objs.bin");
		}
		short l = Game.readUnsignedByte(buff, 0);
		Game.objectCount = l;
		int skip[] = new int[1];
		skip[0] = 1;

		objects = new MapObject[l];
		Game.unitCount = 0;
		Game.loadStep = -1;
		specials_count = 0;
		for(int i = 0; i < l; i++){
			objects[i] = new MapObject(buff, skip, (short) i);
			// Sets the area size and flags for each kind and subtype. For kinds 1 and 2 the result
			// depends on how many kind-0 objects were read earlier in the file.
			switch(objects[i].kind){
				case 0:
					Game.loadStep++;
					Game.unitCount++;
					if(objects[i].subType == 3)
					{
						objects[i].body.large = true;
						objects[i].areaWidth = 1024;
						objects[i].areaHeight = 1024;
					}else if(objects[i].subType == 0){
						objects[i].areaWidth = 512;
						objects[i].areaHeight = 512;
					}else{
						objects[i].areaHeight = 256;
					}
					break;
				case 1:
					// Enabled only when exactly one kind-0 object came before it in the file.
					if(Game.unitCount == 1) objects[i].enabled = true;
					if(objects[i].subType == 1)
					{
						objects[i].areaWidth = 512;
						objects[i].areaHeight = 512;
					}else{
						MapObject mo = objects[i];
						mo.areaWidth = 512;
						mo.areaHeight = 512;
					}

					objects[i].body.stationary = true;
					objects[i].body.movable = false;
					break;
				case 2:
					if(objects[i].subType == 3){
						objects[i].areaHeight = 1;
						break;
					}
					if(Game.unitCount != 1){
						objects[i].enabled = true;
						objects[i].areaWidth = 128;
						objects[i].areaHeight = 128;
						break;
					}
					objects[i].areaWidth = 32;
					objects[i].areaHeight = 32;
					break;
			}

			// Objects whose low three flag bits are 2 to 6 get a special object at the same
			// position, using 9 for flag value 2 and 10 otherwise.
			byte te = (byte) (objects[i].flags & 7);
			if(te < 2 || te > 6) continue;
			int henill = 10;
			if(te == 2) henill = 9;
			specials[specials_count] = new MapObject(7, 127, 2, henill, (byte)7, objects[i].body.posX, objects[i].body.posY);
			objects[i].specialIndex = specials_count;
			specials[specials_count].ownerIndex = i;
			specials_count++;
		}
		// loadStep counted the kind-0 objects while loading and is set back to 0 before the
		// progress display.
		Game.loadStep = 0;
		Game.showProgress();
		buff = null;
	}

	public static void releaseCollision(){
		tileTypes = null;
		collisionMask = null;
	}

	public static void releasePath()
	{
		area_bounds = null;
		area_links = null;
		node_count = null;
		area_next = null;
		node_x = null;
		node_y = null;
		node_next = null;
	}

	/**
	 * The file starts with the area count. It continues with count * count pairs of exit and entry
	 * node bytes, then count * count next-area bytes. For each area it then has a node count, four
	 * bound shorts, the node x and y shorts, and count * count next-node bytes. A missing file
	 * returns early and leaves path_count unchanged.
	 */
	public void loadPaths(){
		int pos = 0;
		byte[] buff = Game.loadResource("/l" + (Game.level >> 1) + "path.bin");
		if(buff == null) return;

		path_count = (byte) Game.readUnsignedByte(buff, pos++);
		int areaPairs = path_count * path_count;
		// exit node and entry node for each pair of areas
		area_links = new byte[areaPairs << 1];
		for(int i = 0; i < areaPairs; i++){
			// Casting to byte turns a stored 255 into -1, which findPath and walkArea read as no
			// further step.
			area_links[i << 1] = (byte) Game.readUnsignedByte(buff, pos++);
			area_links[(i << 1) + 1] = (byte) Game.readUnsignedByte(buff, pos++);
		}
		// next area on the way from one area to another
		area_next = new byte[areaPairs];
		for(int i = 0; i < areaPairs; i++){
			area_next[i] = (byte) Game.readUnsignedByte(buff, pos++);
		}
		node_count = new byte[path_count];
		area_bounds = new short[path_count << 2];
		node_x = new short[path_count][];
		node_y = new short[path_count][];
		node_next = new byte[path_count][];
		for(int i = 0; i < path_count; i++){
			node_count[i] = (byte) Game.readUnsignedByte(buff, pos++);
			for(int b = 0; b < 4; b++){
				area_bounds[(i << 2) + b] = Game.readShort(buff, pos);
				pos += 2;
			}
			node_x[i] = new short[node_count[i]];
			node_y[i] = new short[node_count[i]];
			for(int n = 0; n < node_count[i]; n++){
				node_x[i][n] = Game.readShort(buff, pos);
				pos += 2;
				node_y[i][n] = Game.readShort(buff, pos);
				pos += 2;
			}
			int size = node_count[i] * node_count[i];
			node_next[i] = new byte[size];
			for(int n = 0; n < size; n++){
				node_next[i][n] = (byte) Game.readUnsignedByte(buff, pos++);
			}
		}
		buff = null;
	}

	/**
	 * Among the areas whose bounds contain the point, picks the node with the smallest squared
	 * distance that was not rejected before. If the straight line to that node is blocked by a
	 * wall or by a unit other than except, the node is recorded in tmp_buff_path and the search
	 * runs again, at most five times. Returns {area, node}, or {-1, -1} when no node fits.
	 */
	public static short[] findNearestNode(short x, short y, short except){
		short bestArea = -1;
		short bestNode = -1;
		// up to five tries, skipping nodes already rejected
		for(short attempt = 0; attempt < 5; attempt++){
			int bestDist = Integer.MAX_VALUE;
			for(short area = 0; area < path_count; area++){
				if(x >= area_bounds[(area << 2) + 0] && x <= area_bounds[(area << 2) + 1]
						&& y >= area_bounds[(area << 2) + 2] && y <= area_bounds[(area << 2) + 3]){
					for(short node = 0; node < node_count[area]; node++){
						int dist = nodeDistance(x, y, area, node);
						if(bestDist > dist){
							boolean rejected = false;
							for(int k = 0; k < attempt; k++){
								if(tmp_buff_path[k << 1] == area && tmp_buff_path[(k << 1) + 1] == node){
									rejected = true;
									break;
								}
							}
							if(!rejected){
								bestArea = area;
								bestNode = node;
								bestDist = dist;
							}
						}
					}
				}
			}
			if(bestArea == -1) return new short[]{-1, -1};
			if(!isPathBlocked(x, y, node_x[bestArea][bestNode], node_y[bestArea][bestNode], except))
				return new short[]{bestArea, bestNode};
			tmp_buff_path[attempt << 1] = bestArea;
			tmp_buff_path[(attempt << 1) + 1] = bestNode;
		}
		return new short[]{-1, -1};
	}

	public static int nodeDistance(short x, short y, short area, short node){
		return distanceSq(node_x[area][node], node_y[area][node], x, y);
	}

	/**
	 * Squared distance, which avoids a square root; for example, (0,0) to (3,4) gives 25.
	 */
	public static int distanceSq(short x1, short y1, short x2, short y2){
		return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
	}

	/**
	 * A line counts as clear only when traceLine with kind 0 reaches the end point and no blocking
	 * unit other than except crosses the line.
	 */
	public static boolean isPathBlocked(short x1, short y1, short x2, short y2, short except){
		int[] hit = traceLine(x1, y1, x2, y2, (byte) 0);
		if(hit[0] == x2 && hit[1] == y2){
			int unit = findNearestUnit(x1, y1, x2, y2, (byte) 1, except);
			if(hit[0] == x2 && hit[1] == y2 && unit == -1)
				return false;
		}
		return true;
	}

	/**
	 * Returns true at once with an empty nodestack when the straight line is clear. Otherwise it
	 * finds start and end nodes and follows area_next from area to area, walking each area from
	 * its entry node to the exit node listed in area_links. It stops early when walkArea reaches a
	 * node that can see the target. The result of the walk through the last area is not checked.
	 */
	public static boolean findPath(short x1, short y1, short x2, short y2){
		short self = (short) findUnitAt(x1, y1, -1, (byte) 0);
		nodestacksize = 0;
		if(!isPathBlocked(x1, y1, x2, y2, self)) return true;
		short[] start = findNearestNode(x1, y1, self);
		short[] end = findNearestNode(x2, y2, self);
		short startArea = start[0];
		short endArea = end[0];
		if(startArea != -1 && endArea != -1){
			short startNode = start[1];
			short endNode = end[1];
			short area = startArea;
			short node = startNode;
			while(area != endArea){
				short nextArea = (short) area_next[area * path_count + endArea];
				if(nextArea == -1) return false;
				short exitNode = (short) area_links[(path_count * area + nextArea) << 1];
				short entryNode = (short) area_links[((path_count * area + nextArea) << 1) + 1];
				if(walkArea(area, node, exitNode, x1, y1, x2, y2, self)) return true;
				area = nextArea;
				node = entryNode;
			}
			walkArea(area, node, endNode, x1, y1, x2, y2, self);
			return true;
		}
		return false;
	}

	private static boolean walkArea(short area, short startNode, short endNode, short x1, short y1, short x2, short y2, short self){
		// Follows node_next from startNode toward endNode until a step gives -1.
		for(short node = startNode; node != -1; node = (short) node_next[area][node * node_count[area] + endNode]){
			boolean pushed = false;
			// a node visible from the start drops everything collected so far
			if(!isPathBlocked(x1, y1, node_x[area][node], node_y[area][node], self)){
				// Clearing the stack makes the route start at the latest node the start point can
				// see, skipping any earlier nodes.
				nodestacksize = 0;
				pushNode(area, node);
				pushed = true;
			}
			// A node that can see the target ends the route after being pushed, if it was not
			// pushed already.
			if(!isPathBlocked(node_x[area][node], node_y[area][node], x2, y2, self)){
				if(!pushed) pushNode(area, node);
				return true;
			}
			if(!pushed) pushNode(area, node);
		}
		return false;
	}

	private static void pushNode(short area, short node){
		// Stores the pair at index nodestacksize * 2.
		nodestack[nodestacksize << 1] = area;
		nodestack[(nodestacksize << 1) + 1] = node;
		nodestacksize++;
	}

	/**
	 * The route is the nodestack nodes followed by the target itself. A clear straight line gives
	 * pathLength 1, holding only (x2, y2). The path arrays are allocated with 70 entries the first
	 * time a unit gets a path.
	 */
	public boolean buildPath(MapObject unit, short x1, short y1, short x2, short y2){
		if(unit.pathX == null){
			unit.pathX = new short[70];
			unit.pathY = new short[70];
		}
		if(!findPath(x1, y1, x2, y2)) return false;
		unit.pathLength = (short)(nodestacksize + 1);
		for(int i = 0; i < nodestacksize; i++){
			unit.pathX[i] = node_x[nodestack[i << 1]][nodestack[(i << 1) + 1]];
			unit.pathY[i] = node_y[nodestack[i << 1]][nodestack[(i << 1) + 1]];
		}
		unit.pathX[nodestacksize] = x2;
		unit.pathY[nodestacksize] = y2;
		return true;
	}

	public void loadMasks(){
		// Only odd levels load masks; on even levels tileTypes stays as it was.
		if((Game.level & 1) == 0) return;
		byte[] mas;
		if(Game.level < 6)
			mas = Game.loadResource("/l0mask.bin");
		else
			mas = Game.loadResource("/l1mask.bin");
		int index1 = 0;
		byte index = mas[index1];
		int width = 2;
		// The first byte is the mask count, and each mask takes 11 rows of 2 bytes; for example, a
		// count of 3 gives 33 rows read from the next 66 bytes.
		collisionMask = new byte[index * COL_WIDTH][width];
		index1++;
		for(int r = 0; r < index * COL_WIDTH; r++){
			for(int b = 0; b < width; b++){
				collisionMask[r][b] = mas[index1];
				index1++;
			}
		}
		mas = null;
		if(Game.level < 6)
			tileTypes = Game.loadResource("/l0col.bin");
		else
			tileTypes = Game.loadResource("/l1col.bin");
	}

	/**
	 * Header layout: map type, sprite columns and rows, two skipped bytes, the sprite cells, then
	 * tile columns and rows and two more skipped bytes. The tile cells that follow are left for
	 * loadImage, starting at the current indobuf.
	 */
	public boolean loadMap(){
		indobuf = 0;
		mapData = Game.loadResource("/l" + (Game.level >> 1) + ".bin");

		mapType = d_byte(mapData);
		cols = d_byte(mapData);
		rows = d_byte(mapData);
		d_byte(mapData);
		d_byte(mapData);

		oRawTiles = new short[cols*rows];
		loadSprites(mapData);

		cols = d_byte(mapData);
		rows = d_byte(mapData);
		d_byte(mapData);
		d_byte(mapData);

		tileIndex = new short[cols*rows];

		layer = 3;
		// The tile set image is layer 3, or 29 from level 6 on; the buffer is created and the
		// image loaded only when that image is not already in memory.
		if(Game.level >= 6) layer = 29;
		if(Game.images[layer] == null)
		{
			bi_ab_buff_ind = Image.createImage(BUFFER_WIDTH, BUFFER_HEIGHT);
			viewGraphics = bi_ab_buff_ind.getGraphics();
			Game.loadImage(layer);
		}

		// Number of tiles in the tile set image; that many entries of ss_dr_spr_img_ind are set to
		// -1.
		int i1 = (Game.imageWidths[layer] / COL_WIDTH) * (Game.imageHeights[layer] / ROW_HEIGHT);

		ss_dr_spr_img_ind = new short[cols*rows];

		for(int k = 0; k < i1; k++)
			ss_dr_spr_img_ind[k] = -1;

		tileImages = new Image[i1];

		mapWidthPx = cols * COL_WIDTH;
		mapHeightPx = rows * ROW_HEIGHT;
		maxScrollX = mapWidthPx - Game.screenWidth;
		maxScrollY = mapHeightPx - (Game.screenHeight - 29);

		return true;
	}

	/**
	 * Disposes each object, then clears the special slots and their count.
	 */
	public void releaseObjects(){
		if(objects != null){
			for(int i = 0; i < Game.objectCount; i++){
				if(objects[i] != null){
					objects[i].dispose(true);
					objects[i] = null;
				}
			}
		}
		objects = null;
		for(int i = 0; i < specials_count; i++){
			if(specials[i] != null){
				specials[i] = null;
			}
		}
		specials_count = 0;
	}

	/**
	 * Draws an already cut tile by its tile-set index, using anchor 20, which is TOP | LEFT.
	 */
	private static void subst(Graphics gm, int index, int x, int y)
	{
		gm.drawImage(tileImages[ss_dr_spr_img_ind[index]], x, y, 20);
	}

	/**
	 * Moves the buffer toward targetX and targetY, drawing only the columns or rows that scroll
	 * in. It falls back to a full redraw on the first call or when a jump covers the whole buffer.
	 * Each change of tileX is paired with an opposite 11-pixel change of scrX, and scrX also moves
	 * by the scroll distance, so that spr_colloffs[tileX] + scrX follows targetX for sprite
	 * placement.
	 */
	public static void updateBuffer(){
		if(!bufferReady){
			scrX = targetX % COL_WIDTH;
			scrY = targetY % ROW_HEIGHT;
		}
		boolean redrawAll = !bufferReady;
		if(!redrawAll){
			// (v << 3) + (v << 1) + v is v * 11
			int dx = targetX - ((viewTileX << 3) + (viewTileX << 1) + viewTileX);
			scrX -= prevX - targetX;
			if(dx < 0){
				// Columns needed to cover the gap, rounded up; dx = -3 gives (3 + 10) / 11 = 1
				// column.
				int count = (-dx + 10) / 11;
				if(count >= MAP_COLS){
					redrawAll = true;
				}else{
					viewTileX -= count;
					wrapX -= count;
					if(tileX > 0){
						tileX--;
						scrX += 11;
					}
					// Keeps wrapX in the range 0 to MAP_COLS - 1 after the shift.
					if(wrapX < 0) wrapX += MAP_COLS;
					int cut = 0;
					// When the buffered rows run past the last map row, one row fewer is drawn.
					if(viewTileY + MAP_ROWS > rows) cut = 1;
					drawTiles(viewTileX, viewTileY, count, MAP_ROWS - cut);
				}
			}else if(dx > 11){
				// No columns are recycled until the view is more than two tiles past the first
				// buffered column; dx = 33 gives 0, while dx = 34 gives 1.
				int count = (dx - 23) / 11;
				if(count >= MAP_COLS){
					redrawAll = true;
				}else{
					viewTileX += count;
					wrapX += count;
					if(tileX < cols - 1){
						tileX++;
						scrX -= 11;
					}
					if(wrapX >= MAP_COLS) wrapX -= MAP_COLS;
					int cut = 0;
					if(viewTileY + MAP_ROWS > rows) cut = 1;
					drawTiles(viewTileX + MAP_COLS - count, viewTileY, count, MAP_ROWS - cut);
				}
			}
		}
		if(!redrawAll){
			int dy = targetY - ((viewTileY << 3) + (viewTileY << 1) + viewTileY);
			scrY -= prevY - targetY;
			if(dy < 0){
				int count = (-dy + 10) / 11;
				if(count >= MAP_ROWS){
					redrawAll = true;
				}else{
					viewTileY -= count;
					wrapY -= count;
					if(tileY > 0){
						tileY--;
						scrY += 11;
					}
					if(wrapY < 0) wrapY += MAP_ROWS;
					drawTiles(viewTileX, viewTileY, MAP_COLS, count);
				}
			}else if(dy > MAP_ROWS * 11 - MAP_HEIGHT){
				int count = (dy - 23) / 11;
				if(count >= MAP_ROWS){
					redrawAll = true;
				}else{
					viewTileY += count;
					wrapY += count;
					if(tileY < rows - 1){
						tileY++;
						scrY -= 11;
					}
					if(wrapY >= MAP_ROWS) wrapY -= MAP_ROWS;
					int cut = 0;
					if(viewTileY + MAP_ROWS > rows) cut = 1;
					drawTiles(viewTileX, viewTileY + MAP_ROWS - count, MAP_COLS, count - cut);
				}
			}
		}
		prevX = targetX;
		prevY = targetY;
		if(redrawAll){
			// A full redraw starts the buffer at the target tile; near the right or bottom edge,
			// the start is clamped so the buffer stays inside the map, and the overshoot goes into
			// wrapX or wrapY.
			viewTileX = targetX / 11;
			viewTileY = targetY / 11;
			tileX = viewTileX;
			tileY = viewTileY;
			scrX = targetX % COL_WIDTH;
			scrY = targetY % ROW_HEIGHT;
			wrapX = 0;
			wrapY = 0;
			if(viewTileX > cols - MAP_COLS){
				wrapX = viewTileX - (cols - MAP_COLS);
				viewTileX = cols - MAP_COLS;
			}
			if(viewTileY > rows - MAP_ROWS){
				wrapY = viewTileY - (rows - MAP_ROWS);
				viewTileY = rows - MAP_ROWS;
			}
			drawTiles(viewTileX, viewTileY, MAP_COLS, MAP_ROWS);
		}
		bufferReady = true;
		lastX = targetX;
		lastY = targetY;
	}

	/**
	 * Clips the requested block of cells to the buffered tiles and converts its first cell to a
	 * buffer position through wrapX and wrapY. Each step then wraps at most once. For example,
	 * with MAP_COLS 19, viewTileX 10 and wrapX 5, column 22 lands in buffer column (22 + 5 - 10) %
	 * 19 = 17, which is x = 187.
	 */
	public static void drawTiles(int col, int row, int width, int height){
		int endCol = col + width;
		int endRow = row + height;
		if(col < viewTileX) col = viewTileX;
		if(endCol > viewTileX + MAP_COLS) endCol = viewTileX + MAP_COLS;
		if(row < viewTileY) row = viewTileY;
		if(endRow > viewTileY + MAP_ROWS) endRow = viewTileY + MAP_ROWS;
		if(col < endCol && row < endRow){
			// Resets the buffer clip so tiles can be drawn anywhere in it.
			setClipRect(0, 0, BUFFER_WIDTH, BUFFER_HEIGHT);
			int offset = row * cols;
			// position inside the wrapping buffer
			int bufCol = (col + (wrapX - viewTileX)) % MAP_COLS;
			int bufX = (bufCol << 3) + (bufCol << 1) + bufCol;
			int bufRow = (row + (wrapY - viewTileY)) % MAP_ROWS;
			int bufY = (bufRow << 3) + (bufRow << 1) + bufRow;
			if(width == 1){
				int y = bufY;
				for(int r = row; r < endRow; r++){
					if(y >= BUFFER_HEIGHT) y -= BUFFER_HEIGHT;
					subst(viewGraphics, tileIndex[col + offset], bufX, y);
					offset += cols;
					y += 11;
				}
			}else if(height == 1){
				int x = bufX;
				for(int c = col; c < endCol; c++){
					if(x >= BUFFER_WIDTH) x -= BUFFER_WIDTH;
					// Only the single-row case skips cells beyond the end of tileIndex.
					if(c + offset < tileIndex.length)
						subst(viewGraphics, tileIndex[c + offset], x, bufY);
					x += 11;
				}
			}else{
				int x = bufX;
				for(int c = col; c < endCol; c++){
					if(x >= BUFFER_WIDTH) x -= BUFFER_WIDTH;
					int cellOffset = offset;
					int y = bufY;
					for(int r = row; r < endRow; r++){
						if(y >= BUFFER_HEIGHT) y -= BUFFER_HEIGHT;
						subst(viewGraphics, tileIndex[c + cellOffset], x, y);
						cellOffset += cols;
						y += 11;
					}
					x += 11;
				}
			}
		}
	}

	private static void setClipRect(int l, int i1, int j1, int k1)
	{
		viewGraphics.setClip(l, i1, j1, k1);
	}

	private static void setClipArea(int l, int i1, int j1, int k1, Graphics buf)
	{
		if (clipEnabled)
		{
			buf.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			buf.clipRect(l, i1, j1, k1);
		}
		else {buf.setClip(l, i1, j1, k1);}
	}

	/**
	 * With odd set, copies the visible part of the tile buffer to the screen; otherwise it draws
	 * the sprites on top.
	 */
	public static void drawLayer(Graphics buf, boolean odd)
	{
		if(odd)
		{
			// k1 and i2 are the buffer pixels of the first buffered tile. j1 and k2 are the buffer
			// pixels where the view's top-left corner lies, because tile col sits at buffer column
			// col + wrapX - viewTileX.
			int k1 = (wrapX << 3) + (wrapX << 1) + wrapX;
			int i2 = (wrapY << 3) + (wrapY << 1) + wrapY;
			int j1 = ((wrapX - viewTileX) << 3) + ((wrapX - viewTileX) << 1) + (wrapX - viewTileX) + lastX;
			int k2 = ((wrapY - viewTileY) << 3) + ((wrapY - viewTileY) << 1) + (wrapY - viewTileY) + lastY;
			if(j1 > BUFFER_WIDTH)
				j1 -= BUFFER_WIDTH;
			if(k2 > BUFFER_HEIGHT)
				k2 -= BUFFER_HEIGHT;
			// true when the visible area does not cross the buffer edge
			boolean flag = !(j1 >= k1 && j1 > BUFFER_WIDTH - SCREEN_WIDTH);
			boolean flag1 = !(k2 >= i2 && k2 > BUFFER_HEIGHT - SCREEN_HEIGHT);
			int l1 = 0;
			int i1 = 0;
			if(flag)
			{
				if(flag1)
				{
					drawWrapped(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, l1 - j1, i1 - k2, buf);
				} else
				{
					// Splits at the buffer's bottom edge: the top piece shows buffer rows from k2
					// down, and the bottom piece shows buffer row 0 onward, starting j2 pixels
					// down the screen.
					int j2 = BUFFER_HEIGHT - k2;
					drawWrapped(0, 0, SCREEN_WIDTH, j2, l1 - j1, i1 - k2, buf);
					drawWrapped(0, i1 + j2, SCREEN_WIDTH, SCREEN_HEIGHT - j2, l1 - j1, i1 + j2, buf);
				}
			} else
			if(flag1)
			{
				int j2 = BUFFER_WIDTH - j1;
				drawWrapped(0, 0, j2, SCREEN_HEIGHT, l1 - j1, i1 - k2, buf);
				drawWrapped(l1 + j2, 0, SCREEN_WIDTH - j2, SCREEN_HEIGHT, l1 + j2, i1 - k2, buf);
			} else
			{
				// The view crosses both edges, so the buffer is drawn four times, one for each
				// quadrant.
				int j2 = BUFFER_WIDTH - j1;
				int k3 = BUFFER_HEIGHT - k2;
				drawWrapped(0, 0, j2, k3, l1 - j1, i1 - k2, buf);
				drawWrapped(l1 + j2, 0, SCREEN_WIDTH - j2, k3, l1 + j2, i1 - k2, buf);
				drawWrapped(0, i1 + k3, j2, SCREEN_HEIGHT - k3, l1 - j1, i1 + k3, buf);
				drawWrapped(l1 + j2, i1 + k3, SCREEN_WIDTH - j2, SCREEN_HEIGHT - k3, l1 + j2, i1 + k3, buf);
			}
			// Leaves the screen clipped to the map view for later drawing.
			setClipArea(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, buf);

		} else
		{
			for(int i = 0; i < spriteCount; i++)
			{
				// Sprite screen position is its map pixel minus the scroll position given by
				// spr_colloffs[tileX] + scrX. Sprites fully outside the view, which is 11 pixels
				// wide per tile and excludes the bottom 29 pixels, are skipped.
				int l = ss_spr_x[i] - spr_colloffs[tileX] - scrX;
				int l2 = ss_spr_y[i] - spr_rowoffs[tileY] - scrY;
				if(l > -11 && l2 > -11 && l < Game.screenWidth && l2 < Game.screenHeight - 29){
					buf.drawImage(Game.images[i_spr_buff[ss_dr_spr_ind[ab_spr_kind[i]]]],
							l, l2, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
	}

	/**
	 * Clips to the target rectangle and then draws the whole buffer at (l1, i2), so only the
	 * clipped piece appears.
	 */
	public static void drawWrapped(int l, int i1, int j1, int k1, int l1, int i2, Graphics buf)
	{
		setClipArea(l, i1, j1, k1, buf);
		buf.drawImage(bi_ab_buff_ind, l1, i2, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Returns the tileTypes byte for the cell under the pixel, or 0 for an empty cell; for
	 * example, pixel (25, 14) is column 2, row 1.
	 */
	private static byte tileTypeAt(int x, int y) {
		int TILE_WIDTH = 11;
		int TILE_HEIGHT = 11;
		int col = x / TILE_WIDTH;
		int row = y / TILE_HEIGHT;

		short tile = tileIndex[cols * row + col];
		if(tile == 255) return 0;

		return tileTypes[tile];
	}

	private static byte getTileKind(byte tileData) {
		return ((byte) ((tileData >> 5) & 0x07));
	}

	private static byte getTileIndex(byte tileData) {
		return ((byte) (tileData & 0x1F));
	}

	/**
	 * Returns 1 when the pixel is blocked. Mask index 0 means fully open and 1 means fully solid.
	 * A higher index selects mask index - 2, at its row y, and the bit for column x; for example,
	 * x = 9 reads byte 1, bit 6. Out-of-range indexes are clamped after printing them. tileTypes
	 * must have been loaded by loadMasks.
	 */
	public static int isBlockedAt(int x, int y) {
		byte tileData = tileTypeAt(x, y);
		x = x % 11;
		y = y % 11;
		int index = getTileIndex(tileData);

		if (index < 2) {
			return ((index == 0) ? 0 : 1);
		} else {
			index -= 2;
			index = (index * 11) + y;

			if (index < 0) {
				System.out.println("index=: " + index);
				index = 0;

			}else if (index > collisionMask.length - 1) {
				System.out.println("index=: " + index);
				index = collisionMask.length - 1;
			}

			byte[] coll_tile = collisionMask[index];
			int tmp = x >> 3;

			if (tmp < 0) {
				System.out.println("tmp=: " + tmp);
				tmp = 0;
			}else if (tmp > coll_tile.length - 1) {
				System.out.println("tmp=: " + tmp);
				tmp = coll_tile.length - 1;
			}
			int column = coll_tile[tmp];
			int r = 7 - (x & 7);
			return (((column >> r) & 1) == 1) ? 1 : 0;
		}
	}

	/**
	 * Returns the first object, other than except_that, whose current animation frame box contains
	 * the point, edges included. With f 0 any object counts. With f 1 only blocking objects count
	 * that are not kinds 0, 2 or 4, and not kind 5 subtype 2. With f 2 only kinds 1 and 3 count.
	 */
	public static int findUnitAt(int x, int y, int except_that, byte f){
		for(int i = 0; i < Game.objectCount; i++)
		{
			if(i == except_that || objects[i] == null) continue;
			if(!((f==0)||
			((f==1)&&(objects[i].kind!=2)&&(objects[i].kind!=0)&&(objects[i].kind!=4)&&
			!((objects[i].kind==5)&&(objects[i].subType==2)))||
			((f==2)&&((objects[i].kind==3)||(objects[i].kind==1))))) continue;
			if(!((f!=1)||objects[i].blocking)) continue;
			Body body = objects[i].body;
			short i_end_m = Body.animationFrames[body.spriteSet][body.animation][body.frame];
			int sx = body.posX - (Body.frameOffsetX[body.spriteSet][i_end_m] & 0xFF);
			int sy = body.posY - (Body.frameOffsetY[body.spriteSet][i_end_m] & 0xFF);

			if(x >= sx)
			if(x <= (sx + Body.frameWidths[body.spriteSet][i_end_m]))
			if(y >= sy)
			if(y <= (sy + Body.frameHeights[body.spriteSet][i_end_m]))
			return i;
		}
		return -1;
	}

	/**
	 * Returns the sign of the cross product of (x2 - x1, y2 - y1) and (xp - x1, yp - y1). A
	 * collinear point gives 0 when it lies between the ends, 1 past the second end and -1 behind
	 * the first. For example, with (0,0) to (4,0), the point (2,0) gives 0, (6,0) gives 1 and
	 * (-2,0) gives -1.
	 */
	public static int crossSign(int x1, int y1, int x2, int y2, int xp, int yp){
		int xi = x2-x1;
		int yi = y2-y1;
		int xii = xp-x1;
		int yii = yp-y1;

		int clc3 = (xi*xi)+(yi*yi), clc2 = (xii*xii)+(yii*yii);

		if(xi*yii > yi*xii) return 1;
		if(xi*yii < yi*xii) return -1;
		if(xi*xii>=0&&(yi*yii)>=0)
		{
			if(clc3<clc2) return 1;
			else return 0;
		}
		return -1;
	}

	/**
	 * Intersects the horizontal segment at y = point_y, from point_x to point_x2, with the segment
	 * between the plain points. It checks that each segment straddles the other, then solves for x
	 * at that y. The result is {x, point_y}, or {-1, -1} when there is no crossing or the
	 * denominator is 0.
	 */
	public static int[] segmentIntersection(int point_x, int point_x2, int point_y, int plain_point_x1, int plain_point_y1, int plain_point_x2, int plain_point_y2) {
		int bordercross = crossSign(point_x,point_y, point_x2,point_y, plain_point_x1,plain_point_y1);
		int bordercross1 = crossSign(point_x,point_y, point_x2,point_y, plain_point_x2,plain_point_y2);

		if(bordercross*bordercross1<=0)
		{
			int crossp = crossSign(plain_point_x1,plain_point_y1, plain_point_x2,plain_point_y2, point_x,point_y);
			int crossp1 = crossSign(plain_point_x1,plain_point_y1, plain_point_x2,plain_point_y2, point_x2,point_y);
			if(crossp*crossp1>0)
				return new int[]{-1,-1};
			int dx12 = point_x-point_x2;
			int c1 = point_y*-1*dx12;
			int dyp = plain_point_y2-plain_point_y1;
			int dxp = plain_point_x1-plain_point_x2;
			int cp = plain_point_x2*plain_point_y1-plain_point_x1*plain_point_y2;
			int denom = -dyp*dx12;
			if(denom == 0)
				return new int[]{-1,-1};

			int x = (dx12*cp-dxp*c1)/denom;
			return new int[]{x,point_y};
		} else
		{
			return new int[]{-1,-1};
		}
	}

	/**
	 * The vertical counterpart of segmentIntersection: the segment lies at x = point_y and runs
	 * from y = point_x1 to y = point_y1, and the result is {point_y, y}, or {-1, -1} as there.
	 */
	public static int[] segmentIntersectionY(int point_y, int point_x1, int point_y1, int p_x1, int p_y1, int p_x2,
			int p_y2) {
		int bordercross = crossSign(point_y,point_x1, point_y,point_y1, p_x1,p_y1);
		int bordercross1 = crossSign(point_y,point_x1, point_y,point_y1, p_x2,p_y2);
		if(bordercross*bordercross1<=0)
		{
			int crossp = crossSign(p_x1,p_y1, p_x2,p_y2, point_y,point_x1);
			int crossp1 = crossSign(p_x1,p_y1, p_x2,p_y2, point_y,point_y1);
			if(crossp*crossp1>0){
				return new int[]{-1,-1};
			}

			int dx = point_y1-point_x1;
			if(dx*(p_x1-p_x2) == 0)
				return new int[]{-1,-1};
			int y = ((p_y2-p_y1)*(point_y*-1*dx)-dx*(p_x2*p_y1-p_x1*p_y2))/(dx*(p_x1-p_x2));
			return new int[]{point_y,y};
		}

		return new int[]{-1,-1};
	}

	/**
	 * Tests the four edges of the box from (point_x0, point_y0) to (point_x1, point_y1) against
	 * the line, in the order top, right, bottom and left. A later hit replaces the kept one when
	 * its start_x - x difference is above a negative kept difference or below a positive one, or
	 * when the kept difference is 0. For example, a kept hit 10 pixels right of start_x is
	 * replaced by one 5 pixels right. Returns {-1, -1} when no edge is crossed.
	 */
	public static int[] nearestIntersection(int point_x0, int point_y0, int point_x1, int point_y1, int start_x, int start_y, int end_x,
			int end_y) {
		int end = 0, point_x = -1, point_y = -1;
		int[] xy_coords = segmentIntersection(point_x0, point_x1, point_y0, start_x, start_y, end_x, end_y);

		if(xy_coords[0]!=-1)
		if((end<0&&start_x - xy_coords[0]>end)||(end>0&&start_x - xy_coords[0]<end)
				||end==0){
			point_x = xy_coords[0];
			point_y = xy_coords[1];
			end = start_x - xy_coords[0];
		}

		xy_coords = segmentIntersectionY(point_x1, point_y0, point_y1, start_x, start_y, end_x, end_y);

		if(xy_coords[0]!=-1)
		if((end<0&&start_x - xy_coords[0]>end)||(end>0&&start_x - xy_coords[0]<end)
			||end==0){
		point_x = xy_coords[0];
		point_y = xy_coords[1];
		end = start_x - xy_coords[0];
		}

		xy_coords = segmentIntersection(point_x1, point_x0, point_y1, start_x, start_y, end_x, end_y);

		if(xy_coords[0]!=-1)
		if((end<0&&start_x - xy_coords[0]>end)||(end>0&&start_x - xy_coords[0]<end)
			||end==0){
		point_x = xy_coords[0];
		point_y = xy_coords[1];
		end = start_x - xy_coords[0];
		}
		xy_coords = segmentIntersectionY(point_x0, point_y1, point_y0, start_x, start_y, end_x, end_y);

		if(xy_coords[0]!=-1)
		if((end<0&&start_x - xy_coords[0]>end)||(end>0&&start_x - xy_coords[0]<end)
			||end==0){
		point_x = xy_coords[0];
		point_y = xy_coords[1];
		end = start_x - xy_coords[0];
		}
		return new int[]{point_x, point_y};
	}

	/**
	 * Finds the unit whose frame box the line crosses, using the same replacement rule as
	 * nearestIntersection, and returns -1 when none does. Unlike findUnitAt, f 1 also ignores kind
	 * 3 subtype 7. When except_that is -1, the object standing at the start point is excluded.
	 */
	public static int findNearestUnit(int start_x, int start_y, int end_x,
			int end_y, byte f, short except_that){
		if(except_that==-1) except_that = (short) findUnitAt(start_x, start_y, -1, (byte) 0);
		int end = 0, neurone = -1;
		int[] xy_coords;
		int sx, y;
		short i_end_m;

		for(int i = 0; i < Game.objectCount; i++)
		{
			if(i==except_that||objects[i]==null) continue;
			if(!((f==0)||
			((f==1)&&(objects[i].kind!=2)&&(objects[i].kind!=0)&&(objects[i].kind!=4)&&
			!((objects[i].kind==5)&&(objects[i].subType==2))&&
			!((objects[i].kind==3)&&(objects[i].subType==7)))||
			((f==2)&&((objects[i].kind==3)||(objects[i].kind==1))))) continue;
			if(!((f!=1)||objects[i].blocking)) continue;
			Body body = objects[i].body;
			i_end_m = Body.animationFrames[body.spriteSet][body.animation][body.frame];
			sx = body.posX - (Body.frameOffsetX[body.spriteSet][i_end_m] & 0xFF);
			y = body.posY - (Body.frameOffsetY[body.spriteSet][i_end_m] & 0xFF);

			xy_coords = nearestIntersection(sx, y, sx + Body.frameWidths[body.spriteSet][i_end_m], y + Body.frameHeights[body.spriteSet][i_end_m], start_x, start_y, end_x, end_y);
			if(xy_coords[0]!=-1)
			if((end<0&&start_x - xy_coords[0]>end)||(end>0&&start_x - xy_coords[0]<end)
				||end==0){
			neurone = i;
			end = start_x - xy_coords[0];
			}
		}
		return neurone;
	}

	/**
	 * Steps along a Bresenham line without testing the start pixel. unitType 0 stops at any
	 * blocked pixel. unitType 5 stops only on tile kinds 1 or 2, and any other value stops only on
	 * its own kind. Blocked pixels of other kinds are passed through, and the end point is
	 * returned when nothing stops the walk.
	 */
	public static int[] traceLine(int x, int y, int x1, int y1, byte unitType) {
		byte tile_kind;
		if(unitType==-1) return new int[]{x,y};

		int dy = y1 - y;
		int dx = x1 - x;
		int stepX = 1;
		int stepY = 1;

		if(dx < 0)
		{
			dx = -dx;
			stepX = -1;
		}
		if(dy < 0)
		{
			dy = -dy;
			stepY = -1;
		}

		int i1_dx = (dx << 1);
		int i1_dy = (dy << 1);

		// Bresenham walk, stopping at the first blocking pixel of the wanted kind
		if(i1_dx > i1_dy){
			// The error term starts at half a step, so the minor axis moves when it becomes
			// non-negative.
			int err = i1_dy - (i1_dx >> 1);
			while(x != x1) {
				if(err >= 0) {
					y += stepY;
					err -= i1_dx;
				}
				x += stepX;
				err += i1_dy;
				if(unitType!=-1&&isBlockedAt(x, y) != 0) {
					if (unitType==0) return new int[]{x,y};
					tile_kind = getTileKind(tileTypeAt(x,y));
					if(unitType==5) {
						if(tile_kind!=1&&tile_kind!=2) continue;
						return new int[]{x,y};
					}
					if(tile_kind==unitType) return new int[]{x,y};
				}
			}
		} else {
			int err = i1_dx - (i1_dy >> 1);
			while(y != y1) {
				if(err >= 0) {
					x += stepX;
					err -= i1_dy;
				}
				y += stepY;
				err += i1_dx;
				if(unitType!=-1&&isBlockedAt(x, y) != 0) {
					if (unitType==0) return new int[]{x,y};
					tile_kind = getTileKind(tileTypeAt(x,y));
					if(unitType==5) {
						if(tile_kind!=1&&tile_kind!=2) continue;
						return new int[]{x,y};
					}
					if(tile_kind==unitType) return new int[]{x,y};
				}
			}
		}
		return new int[]{x1,y1};
	}

}
