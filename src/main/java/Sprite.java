import javax.microedition.lcdui.Graphics;

/**
 * Animated sprite. Frame data is held per bank in static tables shared by all sprites, so every
 * sprite on the same bank reads the same data.
 */
public class Sprite {
    //精灵动画相关数据
    public static short srcX[][];
    public static short srcY[][];
    public static byte map5[][];
    public static byte map6[][];
    public static short map7[][];
    public static short map8[][];
    public static byte map9[][];
    public static byte map10[][];
    public static short map11[][][];
    public static byte map12[][][];
    public static byte map13[][][];
    public static short map14[][][];
    public static byte map15[][][];
    public int frameIndex;//animation控制的变化值，帧序号
    public short tickCounter;//当前帧时间
    public boolean paused;
    public int imgY;
    public int imgX;
    public byte imgIndex;//所在绘制层
    public int drawMode;
    public int sequenceIndex;//序列动画序号
    public int bankIndex;//动画集合序号
    public byte playMode;//播放模式
    public boolean quit;//是否循环播放
    public boolean stopAtEnd;//是否停止切换帧
    public boolean active;
    
    public Sprite(int sequence) {
    	playMode = 1;
    	quit = false;
    	stopAtEnd = false;
    	active = true;
    	sequenceIndex = sequence;
    	playMode = 0;
    	paused = false;
    	tickCounter = 0;
    }

    /**
     * Parses bank i from Game.resourceData once. If srcX[i] is already set, it returns at once, so
     * call releaseBank first to force a reparse. The static tables are sized by
     * Game.spriteBankCount on first use.
     */
    public void loadBank(int i) {
    	bankIndex = i;
    	if (srcX == null) {
    		srcX = new short[Game.spriteBankCount][];
    		srcY = new short[Game.spriteBankCount][];
    		map5 = new byte[Game.spriteBankCount][];
    		map6 = new byte[Game.spriteBankCount][];
    		map7 = new short[Game.spriteBankCount][];
    		map8 = new short[Game.spriteBankCount][];
    		map9 = new byte[Game.spriteBankCount][];
    		map10 = new byte[Game.spriteBankCount][];
    		map11 = new short[Game.spriteBankCount][][];
    		map12 = new byte[Game.spriteBankCount][][];
    		map13 = new byte[Game.spriteBankCount][][];
    		map14 = new short[Game.spriteBankCount][][];
    		map15 = new byte[Game.spriteBankCount][][];
    	}
    	if (srcX[i] != null)
    		return;
    	// Bank offsets count from the end of a header of 4 bytes per bank. Two more bytes are
    	// skipped before the flags byte.
    	int k = Game.resourceOffsets[i] + Game.spriteBankCount * 4;
    	k += 2;
    	short flags = Game.readByte(Game.resourceData, k);
    	k++;
    	// Bit 0 makes each srcX entry a 2-byte short and bit 1 does the same for srcY. Otherwise
    	// each is one byte, so the read cursor k advances by 1 or 2 per entry.
    	boolean wideX = (flags & 1) != 0;// 标志位决定 srcX,srcY 读取 byte 还是 short
    	boolean wideY = (flags & 2) != 0;
    	boolean bit5Set = (flags & 0x20) != 0;
    	short count = Game.readByte(Game.resourceData, k);//合并图片的数量
    	k++;
    	// One entry per image part: srcX, srcY, then map5 and map6, which drawFrame passes after
    	// srcX and srcY.
    	srcX[i] = new short[count];
    	srcY[i] = new short[count];
    	map5[i] = new byte[count];
    	map6[i] = new byte[count];
    	for (int i1 = 0; i1 < count; i1++) {
    		if (wideX) {
    			srcX[i][i1] = Game.readShort(Game.resourceData, k);
    			k += 2;
    		} else {
    			srcX[i][i1] = Game.readByte(Game.resourceData, k++);
    		}
    		if (wideY) {
    			srcY[i][i1] = Game.readShort(Game.resourceData, k);
    			k += 2;
    		} else {
    			srcY[i][i1] = Game.readByte(Game.resourceData, k++);
    		}
    		map5[i][i1] = Game.resourceData[k++];
    		map6[i][i1] = Game.resourceData[k++];
    	}
    	count = Game.readByte(Game.resourceData, k++);//帧个数
    	// Per frame: map9 and map10 are subtracted from the sprite position, and each part holds
    	// an index into the part tables plus a byte x/y offset.
    	map7[i] = new short[count];
    	map8[i] = new short[count];
    	map9[i] = new byte[count];
    	map10[i] = new byte[count];
    	map11[i] = new short[count][];
    	map12[i] = new byte[count][];
    	map13[i] = new byte[count][];
    	for (int j1 = 0; j1 < count; j1++) {
    		map7[i][j1] = Game.readByte(Game.resourceData, k++);
    		map8[i][j1] = Game.readByte(Game.resourceData, k++);
    		map9[i][j1] = Game.resourceData[k++];
    		map10[i][j1] = Game.resourceData[k++];
    		short partCount = Game.readByte(Game.resourceData, k++);//该帧由几个矩形合并
    		map11[i][j1] = new short[partCount];
    		map12[i][j1] = new byte[partCount];
    		map13[i][j1] = new byte[partCount];
    		for (int l1 = 0; l1 < partCount; l1++) {
    			map11[i][j1][l1] = Game.readByte(Game.resourceData, k++);//组合序号    srcX,srcY 索引
    			map12[i][j1][l1] = Game.resourceData[k++];//x
    			map13[i][j1][l1] = Game.resourceData[k++];//y
    		}
    	}
    	count = Game.readByte(Game.resourceData, k++);//动画序列个数
    	// Per sequence: map14 holds frame numbers and map15 holds how many ticks each frame stays.
    	map14[i] = new short[count][];
    	map15[i] = new byte[count][];
    	for (int k1 = 0; k1 < count; k1++) {
    		short frameCount = Game.readByte(Game.resourceData, k++);//该序列的帧个数
    		map14[i][k1] = new short[frameCount];
    		map15[i][k1] = new byte[frameCount];
    		for (int i2 = 0; i2 < frameCount; i2++) {
    			map14[i][k1][i2] = Game.readByte(Game.resourceData, k++);//帧序号
    			map15[i][k1][i2] = Game.resourceData[k++];//该帧延时时间
    		}
    	}
    }
    
    /**
     * Valid only after some loadBank call has allocated the tables. Otherwise the first line
     * throws NullPointerException.
     */
    public static void releaseBank(int i) {
    	srcX[i] = null;
    	srcY[i] = null;
    	map5[i] = null;
    	map6[i] = null;
    	map7[i] = null;
    	map8[i] = null;
    	map9[i] = null;
    	map10[i] = null;
    	map11[i] = null;
    	map12[i] = null;
    	map13[i] = null;
    	map14[i] = null;
    	map15[i] = null;
    }
    
    /**
     * Draws only when not paused and when imgIndex matches the layer being painted.
     */
    public void drawIfLayer(Graphics g, int i) {
    	if (paused)
    		return;
    	if (imgIndex != i)
    		return;
    	drawFrame(g, frameIndex);
    }

    public void drawFrame(Graphics g, int i) {
    	short fra = map14[bankIndex][sequenceIndex][frameIndex];
    	// Byte offsets are masked with 0xff, so they are read as 0..255 and never as negative
    	// values.
    	int y = imgX - (map10[this.bankIndex][fra] & 0xff);
    	int x = imgY - (map9[this.bankIndex][fra] & 0xff) - Game.cameraX;
    	int p = y - Game.cameraY;
    	
    	// Parts are drawn from last to first, so part 0 ends up on top.
    	for (int k = map11[this.bankIndex][fra].length - 1; k >= 0; k--) {
    		short img = map11[this.bankIndex][fra][k];
    		int dx = x + (map12[this.bankIndex][fra][k] & 0xff);
    		int dy = p + (map13[this.bankIndex][fra][k] & 0xff);
    		
    		Game.drawImagePart(g, (byte)drawMode, 
    			srcX[this.bankIndex][img], srcY[this.bankIndex][img],
    			map5[this.bankIndex][img] & 0xff, map6[this.bankIndex][img] & 0xff,
    			dx, dy,
    			0, this.bankIndex == 20);
    	}
 	}

    /**
     * Each frame stays for map15 ticks. With a delay of 3, tickCounter goes 0, 1, 2 and then the
     * frame changes. A delay of 0 or 1 changes the frame on every call.
     */
    public void advance() {
	if (paused)
	    return;
	if (tickCounter < map15[bankIndex][sequenceIndex][frameIndex] - 1){
		tickCounter++;
	}
	else if(!stopAtEnd){
		if (frameIndex < map14[bankIndex][sequenceIndex].length - 1) {
			setFrameIndex(++frameIndex);
			tickCounter = 0;
		} else if (quit) {
			tickCounter = 0;
			setFrameIndex(0);
		}
	}	
    }

    public void play(int newSequence, int newFrame) {
    	tickCounter = 0;
    	sequenceIndex = newSequence;
    	setFrameIndex(newFrame);
    }

    /**
     * True once a non-looping sequence sits on its last frame and that frame's delay has run out.
     * A sequenceIndex of -1 never finishes.
     */
    public boolean isFinished() {
    	if (sequenceIndex == -1)
    		return false;
    	
    	if (quit)
    		return false;
    	
    	if (frameIndex < map14[bankIndex][sequenceIndex].length - 1)
    		return false;
    	
    	if (tickCounter < map15[bankIndex][sequenceIndex][frameIndex] - 1)
    		return false;
    	
    	return true;
    }

    public void setFrameIndex(int newFrame) {
	frameIndex = newFrame;
    }
}
