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
        Game.random = new java.util.Random(7);
        Game game = new Game(null);
        game.initGame();
        if (mission != 0) {
            Game.loadMission(mission);
        }
        return game;
    }

    /** Presses and releases a key between two ticks. */
    static void press(Game game, int keyCode) {
        game.keyPressed(keyCode);
        game.tick();
        game.keyReleased(keyCode);
    }

    /** Key 1 passes control on, key 3 changes the tool. */
    static void select(Game game, int heroes, int tools) {
        for (int i = 0; i < heroes + tools; i++) {
            press(game, i < heroes ? javax.microedition.lcdui.Canvas.KEY_NUM1 : javax.microedition.lcdui.Canvas.KEY_NUM3);
        }
    }

    /** Fire with the cursor at (x, y). */
    static void fireAt(Game game, int x, int y) {
        Game.playerUnit.setPosition(x, y);
        press(game, javax.microedition.lcdui.Canvas.KEY_NUM5);
    }

    static void ticks(Game game, int n) {
        for (int i = 0; i < n; i++) {
            game.tick();
        }
    }
}
