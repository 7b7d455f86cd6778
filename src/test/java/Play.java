import java.lang.reflect.Field;
import java.util.ArrayList;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sets up MicroEmulator's device the way org.microemu.app.Headless does, with no window and no
 * MIDlet, and drives a Game tick by tick. A Game that is not CMIDlet.gameScreen ends its own loop
 * thread at once, so the tests own every tick.
 */
class Play {
    static boolean ready;

    static synchronized void device() throws Exception {
        if (ready) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless headless = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        ((Common) field.get(headless)).initParams(new ArrayList<String>(),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        ready = true;
    }

    static Game game(int mission) throws Exception {
        device();
        Game game = new Game(null);
        game.initGame();
        if (mission != 0) {
            Game.loadMission(mission);
        }
        return game;
    }

    static void ticks(Game game, int n) {
        for (int i = 0; i < n; i++) {
            game.tick();
        }
    }
}
