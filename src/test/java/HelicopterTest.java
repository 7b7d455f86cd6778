/*
 * Plays mission 0, where the helicopter is the only hero, and checks firing, camera scrolling and
 * return fire by ticking Game directly. Targets are pinned under the crosshair, or beside the
 * helicopter, before every tick, since tick looks up the object under the cursor again each time.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Mission 0, a helicopter mission: the keys scroll the view and fire; the enemies fire back.
 */
public class HelicopterTest {
    /** Puts the unit where the crosshair is, inside its frame box, before each tick. */
    static void underCrosshair(Unit unit) {
        unit.setPosition(Game.playerUnit.sprite.x, Game.playerUnit.sprite.y + 5);
    }

    @Test
    public void holdingFireOnASentryBringsItDownWithItsHint() throws Exception {
        Game game = Play.game(0);
        Unit helicopter = LevelMap.objects[0];
        Unit sentry = LevelMap.objects[1];
        assertEquals(1, sentry.kind);
        for (int i = 0; i < 10; i++) {
            underCrosshair(sentry);
            game.tick();
        }
        assertEquals(512, sentry.hp);
        assertEquals(0, helicopter.timer);

        // Key 5 sets bit 1 << 12 (4096), which the fire mask 4097 in tick accepts.
        game.keyPressed(Canvas.KEY_NUM5);
        underCrosshair(sentry);
        game.tick();
        // One tick of fire marks slot 1 as attacked and takes 15 of the sentry's 512 hp; timer 20
        // is the value at which tick records the shot.
        assertEquals(1, Game.playerUnit.attackerId);
        assertEquals(497, sentry.hp);
        assertEquals(20, helicopter.timer);
        for (int i = 0; i < 60 && LevelMap.objects[1] != null; i++) {
            underCrosshair(sentry);
            game.tick();
        }
        assertNull(LevelMap.objects[1]);
        assertEquals(1, Game.hint);
        assertTrue(Game.hintTime > 0);

        game.keyReleased(Canvas.KEY_NUM5);
        Play.ticks(game, 25);
        assertEquals(0, helicopter.timer);
    }

    @Test
    public void scrollingStopsAtTheMapEdges() throws Exception {
        Game game = Play.game(0);
        // Keys 4, 6, 8 and 2 map to bits 2048, 8192, 32768 and 512; each is checked against the
        // edge on the axis it moves, x for the first two and y for the others.
        int[] keys = {Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM8, Canvas.KEY_NUM2};
        int[] edges = {0, LevelMap.maxScrollX, LevelMap.maxScrollY, 0};
        for (int k = 0; k < 4; k++) {
            game.keyPressed(keys[k]);
            boolean reached = false;
            for (int i = 0; i < 200; i++) {
                game.tick();
                assertTrue(Game.cameraX >= 0 && Game.cameraX <= LevelMap.maxScrollX);
                assertTrue(Game.cameraY >= 0 && Game.cameraY <= LevelMap.maxScrollY);
                reached |= (k < 2 ? Game.cameraX : Game.cameraY) == edges[k];
            }
            game.keyReleased(keys[k]);
            assertTrue(reached);
        }
    }

    @Test
    public void aSentryInSightAimsAndShortensTheHelicoptersHp() throws Exception {
        Game game = Play.game(0);
        Unit helicopter = LevelMap.objects[0];
        Unit sentry = LevelMap.objects[2];
        // Slots 3 to 5 are emptied, and the loop stops at the first drop in hp, so exactly one hit
        // of 15 is expected.
        LevelMap.objects[3] = LevelMap.objects[4] = LevelMap.objects[5] = null;
        for (int i = 0; i < 60 && helicopter.hp == 1024; i++) {
            sentry.setPosition(helicopter.sprite.x + 40, helicopter.sprite.y - 20);
            game.tick();
        }
        assertEquals(1024 - 15, helicopter.hp);
        assertTrue(Game.hudDirty);
    }
}
