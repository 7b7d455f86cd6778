/*
 * Launches CMIDlet through Headless.main on the system class loader, then watches static state
 * (CMIDlet.gameScreen, LevelMap.objects, Game.turnPhase) from the test thread while the game ticks
 * on its own. waitFor polls a condition, and holdsStill checks that nothing changes over a window.
 * The steps run in order: move, pause, resume, destroy, then a second launch that must build a new
 * Game.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Starting the game: MicroEmulator starts CMIDlet headless; mission 0 loads and ticks,
 * holds still while paused, carries on when shown again, and stops when the MIDlet is destroyed.
 */
public class StartTest {
    /**
     * Polls every 100 ms, at most 100 times (about 10 seconds), then asserts once more so a
     * timeout fails.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    static void holdsStill() throws InterruptedException {
        // The first 300 ms lets any tick already under way finish before the sample; the next 700
        // ms must show no change.
        Thread.sleep(300);
        int y = LevelMap.objects[0].sprite.y;
        int phase = Game.turnPhase;
        Thread.sleep(700);
        assertEquals(y, LevelMap.objects[0].sprite.y);
        assertEquals(phase, Game.turnPhase);
    }

    @Test
    public void missionZeroRunsPausesResumesAndEnds() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "CMIDlet"});
        waitFor(() -> CMIDlet.gameScreen != null && LevelMap.objects != null);
        Game game = CMIDlet.gameScreen;
        assertEquals(0, Game.mission);
        assertEquals(1, Game.maxUnits);
        Unit helicopter = LevelMap.objects[0];
        assertEquals(3, helicopter.subKind);
        int start = helicopter.sprite.y;
        // A climb of more than 10 pixels shows that ticks are running.
        waitFor(() -> helicopter.sprite.y < start - 10);

        CMIDlet.instance.pauseApp();
        holdsStill();
        int paused = helicopter.sprite.y;
        CMIDlet.instance.startApp();
        waitFor(() -> helicopter.sprite.y < paused - 10);
        assertSame(game, CMIDlet.gameScreen);
        assertSame(helicopter, LevelMap.objects[0]);

        CMIDlet.instance.destroyApp(true);
        assertNull(CMIDlet.gameScreen);
        // After destroyApp, the loop must no longer move the helicopter or the turn phase.
        holdsStill();

        Headless.main(new String[] {"--appclassloader", "system", "CMIDlet"});
        waitFor(() -> CMIDlet.gameScreen != null);
        assertNotSame(game, CMIDlet.gameScreen);
        CMIDlet.instance.destroyApp(true);
    }
}
