/*
 * Runs missions through Game.tick and checks how the static game state moves from one mission to
 * the next. Tests act by key presses or by editing LevelMap.objects, then tick until screenState
 * changes; tick waits 30 ticks in COMPLETE or FAILED before it loads the next mission or reloads
 * the same one.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Missions follow one another: a fallen objective loads the next one, a lost hero hands control
 * on, a failed mission starts again, and missions 6 and 7 use the second art set.
 */
public class FlowTest {
    /**
     * Ticks at most 80 times and stops as soon as screenState reaches state; the assert then fails
     * the test if it never did.
     */
    static void untilState(Game game, int state) {
        for (int i = 0; i < 80 && Game.screenState != state; i++) {
            game.tick();
        }
        assertEquals(state, Game.screenState);
    }

    @Test
    public void shootingTheObjectiveDownLoadsTheTeamMission() throws Exception {
        Game game = Play.game(0);
        Unit objective = LevelMap.objects[8];
        assertEquals(4, objective.kind);
        game.tick();
        game.keyPressed(Canvas.KEY_NUM5);
        for (int i = 0; i < 40 && Game.screenState == Game.PLAYING; i++) {
            objective.setPosition(Game.playerUnit.sprite.x, Game.playerUnit.sprite.y + 10);
            game.tick();
        }
        assertEquals(Game.COMPLETE, Game.screenState);
        assertEquals(2, Game.cursorFrame);
        Play.ticks(game, 30);
        assertEquals(1, Game.mission);
        assertEquals(3, Game.maxUnits);
        assertEquals(0, LevelMap.objects[1].kind);
        assertEquals(Game.PLAYING, Game.screenState);
    }

    @Test
    public void aChargeOnTheLastObjectiveWinsTheGame() throws Exception {
        Game game = Play.game(7);
        Play.select(game, 2, 2);
        Unit objective = LevelMap.objects[11];
        LevelMap.objects[2].setPosition(objective.sprite.x - 25, objective.sprite.y);
        Play.fireAt(game, 0, 0);
        // needsTarget is set only by the charge tool (6), and only when its target is of kind 4,
        // so this shows the charge went onto the objective.
        assertTrue(Unit.needsTarget);
        untilState(game, Game.COMPLETE);
        // Mission 7 is lastMission, so after 30 ticks in COMPLETE tick sets WON instead of loading
        // a mission, and WON no longer counts stateTimer.
        Play.ticks(game, 40);
        assertEquals(Game.WON, Game.screenState);
        assertEquals(7, Game.mission);
    }

    @Test
    public void missionSixDrawsFromTheSecondArtSet() throws Exception {
        Game game = Play.game(5);
        assertEquals(3, LevelMap.objects[3].bank);
        // Set by hand so that the move from mission 5 to 6 crosses the line at 6, where
        // loadMission drops image 3 and releases bank 3.
        Game.screenState = Game.COMPLETE;
        Play.ticks(game, 30);
        assertEquals(6, Game.mission);
        assertEquals(29, Game.level.imageSet);
        assertNull(Game.images[3]);
        assertNull(Sprite.frameTable[3]);
        Unit soldier = LevelMap.objects[3];
        assertEquals(16, soldier.bank);
        assertEquals(31, soldier.sprite.imageId);
        assertNotNull(Game.images[31]);
        assertEquals(15, Game.imageWidths[30]);
    }

    @Test
    public void lostHeroesHandControlOnUntilTheMissionFailsAndRestarts() throws Exception {
        Game game = Play.game(1);
        for (int slot = 0; slot < 2; slot++) {
            LevelMap.objects[slot].hp = 0;
            for (int i = 0; i < 40 && Game.playerSlot == slot; i++) {
                game.tick();
            }
            assertEquals(slot + 1, Game.playerSlot);
            assertNull(LevelMap.objects[slot]);
            assertFalse(Unit.gameOver);
        }
        LevelMap.objects[2].hp = 0;
        untilState(game, Game.FAILED);
        Play.ticks(game, 30);
        assertEquals(1, Game.mission);
        assertEquals(0, Game.playerSlot);
        assertEquals(512, LevelMap.objects[0].hp);
        assertEquals(Game.PLAYING, Game.screenState);

        // Game's state is static, so the first Game instance ticks the new mission 2, a helicopter
        // mission where tick fails as soon as the helicopter's hp is 0 or less.
        Play.game(2);
        LevelMap.objects[0].hp = 0;
        untilState(game, Game.FAILED);
        Play.ticks(game, 30);
        assertEquals(2, Game.mission);
        assertEquals(1024, LevelMap.objects[0].hp);
    }
}
