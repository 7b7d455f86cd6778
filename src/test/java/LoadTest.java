import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The loaders the start rests on: byte readers, a sprite bank parsed from the bank file, the map
 * with its collision, and the path graph.
 */
public class LoadTest {
    @Test
    public void byteReadersAreUnsignedBytesAndBigEndianShorts() {
        byte[] data = {(byte) 0xC8, (byte) 0xFF, (byte) 0xFE, 0x01, 0x02};
        assertEquals(200, Game.readByte(data, 0));
        assertEquals(-2, Game.readShort(data, 1));
        assertEquals(258, Game.readShort(data, 3));
        assertNull(Game.readResource("/l9.bin"));
    }

    @Test
    public void bankParsesNarrowAndWidePartsFramesAndSequences() throws Exception {
        Play.game(0);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[Game.spriteBankCount * 4]);
        // 2 skipped bytes, flags 1 (srcX as shorts), 2 parts
        file.write(new byte[] {0, 0, 1, 2, 0x01, 0x2C, 7, 3, 4, 0, 9, 1, 2, 9});
        // 1 frame of 2 parts, then 2 sequences
        file.write(new byte[] {1, 10, 12, (byte) 200, 6, 2, 1, 3, 4, 0, 0, 0, 2, 1, 0, 5, 2, 0, 1, 0, 2});
        Game.resourceData = file.toByteArray();
        Game.resourceOffsets[19] = 0;
        new Sprite(0).loadBank(19);
        assertEquals(300, Sprite.srcX[19][0]);
        assertEquals(7, Sprite.srcY[19][0]);
        assertEquals(9, Sprite.srcX[19][1]);
        assertEquals(9, Sprite.partHeights[19][1]);
        assertEquals(200, Sprite.offsetsX[19][0] & 0xff);
        assertArrayEquals(new short[] {1, 0}, Sprite.frameParts[19][0]);
        assertEquals(3, Sprite.partX[19][0][0]);
        assertArrayEquals(new short[] {0}, Sprite.frameTable[19][0]);
        assertEquals(5, Sprite.frameDelays[19][0][0]);
        assertEquals(2, Sprite.frameTable[19][1].length);
    }

    @Test
    public void mapOverlayAndCollisionMasks() throws Exception {
        Play.game(1);
        assertEquals(20, LevelMap.mapCols);
        assertEquals(32, LevelMap.mapRows);
        assertEquals(300 - Game.screenWidth, LevelMap.maxScrollX);
        assertEquals(480 - (Game.screenHeight - 42), LevelMap.maxScrollY);
        // every wall cell carries an overlay tile
        assertEquals(17 + 16, LevelMap.objectX.length);
        assertEquals(0, LevelMap.isBlockedAt(100, 100));
        assertEquals(1, LevelMap.isBlockedAt(100, 245));
        // the masked tile at column 14 of the wall row is solid on its left half only
        assertEquals(1, LevelMap.isBlockedAt(14 * 15 + 2, 245));
        assertEquals(0, LevelMap.isBlockedAt(14 * 15 + 12, 245));
        int[] stop = LevelMap.traceLine(100, 300, 100, 200, (byte) 0);
        assertEquals(254, stop[1]);
    }

    @Test
    public void pathGraphRegionsVerticesAndNextHops() throws Exception {
        Play.game(1);
        assertEquals(2, LevelMap.regionCount);
        assertArrayEquals(new short[] {0, 299, 255, 479, 0, 299, 0, 239}, LevelMap.regionBounds);
        assertArrayEquals(new short[] {247, 150}, LevelMap.regionVerticesX[0]);
        assertArrayEquals(new short[] {262, 420}, LevelMap.regionVerticesY[0]);
        // region 0 to 1 leaves by vertex 0 and enters by vertex 0; 255 reads back as -1, no route
        assertArrayEquals(new byte[] {-1, -1, 0, 0, 0, 0, -1, -1}, LevelMap.pathTransitions);
        assertArrayEquals(new byte[] {-1, 1, 0, -1}, LevelMap.regionPathMap);
        assertArrayEquals(new byte[] {-1, 1, 0, -1}, LevelMap.regionPathMatrix[0]);
    }
}
