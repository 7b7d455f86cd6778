import javax.microedition.lcdui.Graphics;

/**
 * Animated sprite. Frame data is held per bank in static tables shared by all sprites, so every
 * sprite on the same bank reads the same data.
 */
public class Sprite {
    //精灵动画相关数据
    public static short srcX[][];
    public static short srcY[][];
    public static byte partWidths[][];
    public static byte partHeights[][];
    public static short widths[][];
    public static short heights[][];
    public static byte offsetsX[][];
    public static byte offsetsY[][];
    public static short frameParts[][][];
    public static byte partX[][][];
    public static byte partY[][][];
    public static short frameTable[][][];
    public static byte frameDelays[][][];
    public int frame;//animation控制的变化值，帧序号
    public short frameTime;//当前帧时间
    public boolean locked;
    public int x;
    public int y;
    public byte layer;//所在绘制层
    public int imageId;
    public int anim;//序列动画序号
    public int bankIndex;//动画集合序号
    public byte playMode;//播放模式
    public boolean loop;//是否循环播放
    public boolean holdFrame;//是否停止切换帧
    public boolean flipped;
    
    public Sprite(int sequence) {
    	loop = false;
    	holdFrame = false;
    	flipped = true;
    	anim = sequence;
    	playMode = 0;
    	locked = false;
    	frameTime = 0;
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
    		partWidths = new byte[Game.spriteBankCount][];
    		partHeights = new byte[Game.spriteBankCount][];
    		widths = new short[Game.spriteBankCount][];
    		heights = new short[Game.spriteBankCount][];
    		offsetsX = new byte[Game.spriteBankCount][];
    		offsetsY = new byte[Game.spriteBankCount][];
    		frameParts = new short[Game.spriteBankCount][][];
    		partX = new byte[Game.spriteBankCount][][];
    		partY = new byte[Game.spriteBankCount][][];
    		frameTable = new short[Game.spriteBankCount][][];
    		frameDelays = new byte[Game.spriteBankCount][][];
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
    	short count = Game.readByte(Game.resourceData, k);//合并图片的数量
    	k++;
    	// One entry per image part: srcX, srcY, then partWidths and partHeights, which drawFrame passes after
    	// srcX and srcY.
    	srcX[i] = new short[count];
    	srcY[i] = new short[count];
    	partWidths[i] = new byte[count];
    	partHeights[i] = new byte[count];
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
    		partWidths[i][i1] = Game.resourceData[k++];
    		partHeights[i][i1] = Game.resourceData[k++];
    	}
    	count = Game.readByte(Game.resourceData, k++);//帧个数
    	// Per frame: offsetsX and offsetsY are subtracted from the sprite position, and each part holds
    	// an index into the part tables plus a byte x/y offset.
    	widths[i] = new short[count];
    	heights[i] = new short[count];
    	offsetsX[i] = new byte[count];
    	offsetsY[i] = new byte[count];
    	frameParts[i] = new short[count][];
    	partX[i] = new byte[count][];
    	partY[i] = new byte[count][];
    	for (int j1 = 0; j1 < count; j1++) {
    		widths[i][j1] = Game.readByte(Game.resourceData, k++);
    		heights[i][j1] = Game.readByte(Game.resourceData, k++);
    		offsetsX[i][j1] = Game.resourceData[k++];
    		offsetsY[i][j1] = Game.resourceData[k++];
    		short partCount = Game.readByte(Game.resourceData, k++);//该帧由几个矩形合并
    		frameParts[i][j1] = new short[partCount];
    		partX[i][j1] = new byte[partCount];
    		partY[i][j1] = new byte[partCount];
    		for (int l1 = 0; l1 < partCount; l1++) {
    			frameParts[i][j1][l1] = Game.readByte(Game.resourceData, k++);//组合序号    srcX,srcY 索引
    			partX[i][j1][l1] = Game.resourceData[k++];//x
    			partY[i][j1][l1] = Game.resourceData[k++];//y
    		}
    	}
    	count = Game.readByte(Game.resourceData, k++);//动画序列个数
    	// Per sequence: frameTable holds frame numbers and frameDelays holds how many ticks each frame stays.
    	frameTable[i] = new short[count][];
    	frameDelays[i] = new byte[count][];
    	for (int k1 = 0; k1 < count; k1++) {
    		short frameCount = Game.readByte(Game.resourceData, k++);//该序列的帧个数
    		frameTable[i][k1] = new short[frameCount];
    		frameDelays[i][k1] = new byte[frameCount];
    		for (int i2 = 0; i2 < frameCount; i2++) {
    			frameTable[i][k1][i2] = Game.readByte(Game.resourceData, k++);//帧序号
    			frameDelays[i][k1][i2] = Game.resourceData[k++];//该帧延时时间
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
    	partWidths[i] = null;
    	partHeights[i] = null;
    	widths[i] = null;
    	heights[i] = null;
    	offsetsX[i] = null;
    	offsetsY[i] = null;
    	frameParts[i] = null;
    	partX[i] = null;
    	partY[i] = null;
    	frameTable[i] = null;
    	frameDelays[i] = null;
    }
    
    /**
     * Draws only when not locked and when its layer is the one being painted.
     */
    public void draw(Graphics g, int i) {
    	if (locked)
    		return;
    	if (layer != i)
    		return;
    	drawFrame(g, frame);
    }

    public void drawFrame(Graphics g, int i) {
    	short frameId = frameTable[bankIndex][anim][frame];
    	// Byte offsets are masked with 0xff, so they are read as 0..255 and never as negative
    	// values.
    	int y = this.y - (offsetsY[this.bankIndex][frameId] & 0xff);
    	int x = this.x - (offsetsX[this.bankIndex][frameId] & 0xff) - Game.cameraX;
    	int p = y - Game.cameraY;
    	
    	// Parts are drawn from last to first, so part 0 ends up on top.
    	for (int k = frameParts[this.bankIndex][frameId].length - 1; k >= 0; k--) {
    		short img = frameParts[this.bankIndex][frameId][k];
    		int dx = x + (partX[this.bankIndex][frameId][k] & 0xff);
    		int dy = p + (partY[this.bankIndex][frameId][k] & 0xff);
    		
    		Game.drawImagePart(g, (byte)imageId, 
    			srcX[this.bankIndex][img], srcY[this.bankIndex][img],
    			partWidths[this.bankIndex][img] & 0xff, partHeights[this.bankIndex][img] & 0xff,
    			dx, dy,
    			0, this.bankIndex == 20);
    	}
 	}

    /**
     * Each frame stays for frameDelays ticks. With a delay of 3, frameTime goes 0, 1, 2 and then the
     * frame changes. A delay of 0 or 1 changes the frame on every call.
     */
    public void update() {
	if (locked)
	    return;
	if (frameTime < frameDelays[bankIndex][anim][frame] - 1){
		frameTime++;
	}
	else if(!holdFrame){
		if (frame < frameTable[bankIndex][anim].length - 1) {
			setFrame(++frame);
			frameTime = 0;
		} else if (loop) {
			frameTime = 0;
			setFrame(0);
		}
	}	
    }

    public void setAnim(int newSequence, int newFrame) {
    	frameTime = 0;
    	anim = newSequence;
    	setFrame(newFrame);
    }

    /**
     * True once a non-looping sequence sits on its last frame and that frame's delay has run out.
     * An anim of -1 never finishes.
     */
    public boolean isAnimDone() {
    	if (anim == -1)
    		return false;
    	
    	if (loop)
    		return false;
    	
    	if (frame < frameTable[bankIndex][anim].length - 1)
    		return false;
    	
    	if (frameTime < frameDelays[bankIndex][anim][frame] - 1)
    		return false;
    	
    	return true;
    }

    public void setFrame(int newFrame) {
	frame = newFrame;
    }
}
