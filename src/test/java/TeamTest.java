/*
 * Drives mission 1 through Play: each test loads it fresh, often removes the three soldiers,
 * places units with setPosition and fires with the cursor at a point to order the chosen hero.
 * Play.select picks a hero and tool, and Game.playerUnit's sprite anim then shows which tool is
 * active. Loops tick until a unit's state or slot changes, with a cap, so a stuck unit fails an
 * assertion instead of hanging. Game, LevelMap and Unit state is static, so every test begins with
 * Play.game(1).
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Mission 1, a team mission: heroes 0..2 are objects 0..2, then soldiers 3..5, a sentry 6, a mine
 * 7, a barrel 8, buildings 9, 10, 12 and the objective 11. A wall crosses the map at y 240..254
 * with a gap at x 225..269; a closed box stands at x 30..104, y 330..404.
 */
public class TeamTest {
    static Unit unit(int i) {
        return LevelMap.objects[i];
    }

    static void clearSoldiers() {
        // Empties the soldiers' slots so they cannot shoot or block the heroes.
        LevelMap.objects[3] = LevelMap.objects[4] = LevelMap.objects[5] = null;
    }

    @Test
    public void aHeroWalksAroundTheWallAndIsRefusedIntoTheClosedBox() throws Exception {
        Game game = Play.game(1);
        clearSoldiers();
        Unit hero = unit(0);
        Play.fireAt(game, 100, 200);
        // pathX[1] = 247 lies in the gap x 225..269 and pathY[2] = 232 is above the wall at y 240,
        // so the four-point route bends through the gap.
        assertEquals(4, hero.pathLength);
        assertEquals(247, hero.pathX[1]);
        assertEquals(232, hero.pathY[2]);
        // State 1 lasts while the hero walks; up to 300 ticks are allowed for the trip.
        for (int i = 0; i < 300 && hero.state == 1; i++) {
            game.tick();
        }
        assertTrue(Math.abs(hero.sprite.x - 100) < 4 && Math.abs(hero.sprite.y - 200) < 4);

        // The target lies inside the closed box, so the order is refused: the hero stays in state
        // 0 where it stood.
        Play.fireAt(game, 60, 370);
        Play.ticks(game, 10);
        assertEquals(0, hero.state);
        assertTrue(Math.abs(hero.sprite.x - 100) < 4 && Math.abs(hero.sprite.y - 200) < 4);
    }

    @Test
    public void aHeroWalksAlongTheEdgeOfASentry() throws Exception {
        Game game = Play.game(1);
        clearSoldiers();
        Unit hero = unit(0);
        unit(6).setPosition(120, 440); // its frame spans x 113..127, y 428..442
        hero.setPosition(113, 470);
        Play.ticks(game, 2);
        // x 113 is the sentry's left edge, so the straight walk north grazes its frame, yet the
        // hero must still arrive.
        Play.fireAt(game, 113, 400);
        for (int i = 0; i < 300 && hero.state == 1; i++) {
            game.tick();
        }
        assertTrue(Math.abs(hero.sprite.x - 113) < 4 && Math.abs(hero.sprite.y - 400) < 4);
    }

    @Test
    public void aShotInRangeHurtsASoldierAndOneOutOfRangeDoesNot() throws Exception {
        Game game = Play.game(1);
        Unit soldier = unit(3);
        soldier.pathLength = 0;
        soldier.setPosition(100, 460);
        // One shot from 5 px above the soldier takes it to 78 hp and leaves 99 ammo.
        Play.fireAt(game, 100, 455);
        assertEquals(78, soldier.hp);
        assertEquals(99, Unit.hero0Ammo);

        Play.ticks(game, 10);
        soldier.setPosition(190, 460);
        // At x 190 the soldier is out of range, so nothing is fired: hp and ammo stay unchanged.
        Play.fireAt(game, 190, 455);
        assertEquals(78, soldier.hp);
        assertEquals(99, Unit.hero0Ammo);
    }

    @Test
    public void anAirStrikeDestroysWhatStandsThereAndTheBlastChains() throws Exception {
        Game game = Play.game(1);
        clearSoldiers();
        // Two presses of key 1 pass control to slot 2, whose tool shows as anim 5.
        Play.select(game, 2, 0);
        assertEquals(2, Game.playerSlot);
        assertEquals(5, Game.playerUnit.sprite.anim);
        unit(2).setPosition(150, 130);
        unit(6).setPosition(150, 200);
        unit(9).setPosition(210, 200);
        unit(8).setPosition(250, 200);
        // The strike lands 5 px above the sentry; one strike leaves Unit.airStrikes at 3.
        Play.fireAt(game, 150, 195);
        assertEquals(3, Unit.airStrikes);
        for (int i = 0; i < 40 && unit(6) != null; i++) {
            game.tick();
        }
        assertNull(unit(6));
        // The building 60 px away is left at anim 3, while the barrel 100 px away outlives the
        // strike and is gone two ticks later as its own blast chains.
        assertEquals(3, unit(9).sprite.anim);
        assertNotNull(unit(8));
        Play.ticks(game, 2);
        assertNull(unit(8));
    }

    @Test
    public void aHealRaisesTheChosenHeroNoHigherThanItsMaxHp() throws Exception {
        Game game = Play.game(1);
        clearSoldiers();
        Play.select(game, 2, 1);
        assertEquals(7, Game.playerUnit.sprite.anim);
        // From 250 hp, one heal gives 450; a second after 60 ticks would pass 650 but stops at
        // 512.
        unit(0).hp = 250;
        unit(0).setPosition(unit(2).sprite.x, unit(2).sprite.y - 25);
        Play.fireAt(game, unit(0).sprite.x, unit(0).sprite.y - 5);
        assertEquals(0, unit(2).targetSlot);
        assertEquals(450, unit(0).hp);
        assertEquals(3, Unit.heals);

        Play.ticks(game, 60);
        Play.fireAt(game, unit(0).sprite.x, unit(0).sprite.y - 5);
        assertEquals(512, unit(0).hp);
    }

    @Test
    public void heroThreeClearsAMineInReach() throws Exception {
        Game game = Play.game(1);
        clearSoldiers();
        // Two hero presses then two tool presses select hero slot 2 with tool anim 6.
        Play.select(game, 2, 2);
        assertEquals(6, Game.playerUnit.sprite.anim);
        Unit mine = unit(7);
        unit(2).setPosition(mine.sprite.x - 25, mine.sprite.y);
        // The mine clears with the cursor at (0, 0), so the hero 25 px from the mine acts on what
        // is in reach, not on the cursor.
        Play.fireAt(game, 0, 0);
        assertTrue(Unit.holding);
        for (int i = 0; i < 40 && unit(7) != null; i++) {
            game.tick();
        }
        assertNull(unit(7));
        assertEquals(2, Game.hint);
        assertEquals(256, unit(2).hp);
    }

    @Test
    public void aSoldierTurnsToTheShotAimsAndFires() throws Exception {
        Game game = Play.game(1);
        Unit soldier = unit(3);
        soldier.pathLength = 0;
        // The soldier starts at heading 2 and in state 0; the shot fired at unit 4 must turn it to
        // heading 6.
        soldier.heading = 2;
        soldier.setState((byte) 0);
        soldier.setPosition(100, 460);
        unit(4).pathLength = 0;
        unit(4).setPosition(40, 400);
        Play.fireAt(game, 40, 395);
        boolean aimed = false;
        // Ticks until hero 0 drops from 512 hp, noting whether the soldier passes through state 3
        // on the way.
        for (int i = 0; i < 40 && unit(0).hp == 512; i++) {
            aimed |= soldier.state == 3;
            game.tick();
        }
        assertEquals(6, soldier.heading);
        assertTrue(aimed);
        assertEquals(512 - 8, unit(0).hp);
    }
}
