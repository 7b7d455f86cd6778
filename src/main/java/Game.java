import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game screen. It loads the sprite banks and the missions, runs the loop thread (update, then
 * repaint), turns keys into the statics that Unit reads, and draws the map, the units and the
 * 42-pixel panel below the map view. Even missions fly the helicopter, odd ones lead three heroes.
 */
public class Game extends Canvas implements Runnable {
    public static final int screenWidth  = 176;
    public static final int screenHeight = 220;
    public static final int lastMission  = 7;
    public static final int tickTime     = 100;
    /**
     * screenState values besides the ones Unit sets (4, the objective has fallen).
     */
    public static final int PLAYING = 0;
    public static final int FAILED  = 2;
    public static final int WON     = 3;
    public static final int COMPLETE = 4;

    /**
     * The sprite bank file: spriteBankCount 4-byte offsets, then the banks that Sprite.loadBank
     * parses.
     */
    public static final int spriteBankCount = 21;
    public static byte resourceData[];
    public static int resourceOffsets[];

    public static Image images[] = new Image[32];
    public static int imageWidths[] = new int[32];
    public static int imageHeights[] = new int[32];

    public static int mission;
    public static LevelMap level;
    public static int unitCount;
    public static int heroCount;
    public static int maxUnits;
    public static int playerSlot;
    public static int cameraX;
    public static int cameraY;
    public static int followX;
    public static int followY;

    /**
     * The cursor or crosshair; its sprite's anim is the tool in hand.
     */
    public static Unit playerUnit;
    public static Unit panelUnit;
    public static Unit effects[];

    public static Random random = new Random();
    /**
     * Direction 0 is -y, counting clockwise.
     */
    public static final int dirVectors[][] = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
    public static int turnPhase;
    public static boolean damageFlags[] = new boolean[3];
    /**
     * The last shot: the shooter's slot (or -1), the target, and the shooter's position.
     */
    public static int clickTarget[] = {-1, -1, 0, 0};
    /**
     * Held keys: fire bit 0, up 1, down 2, left 3, right 4 for the game actions; 7 + n for key n.
     */
    public static int keys;
    public static int pressedKeys;
    public static boolean hideNpcs;
    public static int screenState;
    public static int stateTimer;
    public static int cursorFrame;
    public static boolean hudDirty;
    public static boolean paused;

    /**
     * Tools of each hero, the first one in hand when it takes control; 3 is the crosshair.
     */
    public static final int tools[][] = {{0, 2}, {1, 2}, {5, 7, 6, 2}};
    public static int toolIndex;
    public static final String hints[] = {"Enemy down", "Sentry down", "Mine cleared", "Object destroyed"};
    public static int hint;
    public static int hintTime;
    public static Player sounds[] = new Player[16];
    public static boolean silent;

    public Game(CMIDlet midlet) {
        setFullScreenMode(true);
    }

    /**
     * Runs once for a new Game: the sprite banks, the effects, the cursor and the panel unit, the
     * first mission, then the loop thread.
     */
    public void initGame() {
        images = new Image[32];
        resourceData = readResource("/sprites.bin");
        resourceOffsets = new int[spriteBankCount];
        for (int i = 0; i < spriteBankCount; ++i) {
            resourceOffsets[i] = readShort(resourceData, i * 4) << 16 | readShort(resourceData, i * 4 + 2) & 0xffff;
        }

        effects = new Unit[30];
        for (int i = 0; i < 30; ++i) {
            effects[i] = i < 29 ? new Unit(8, 0, 12, 0, (byte)12, 0, 0) : new Unit(8, 0, 13, 0, (byte)13, 0, 0);
            effects[i].bonus = -1;
        }

        playerUnit = new Unit(7, 127, 2, 0, (byte)7, 0, 0);
        playerUnit.sprite.holdFrame = true;
        panelUnit = new Unit(7, 127, 20, 0, (byte)20, 0, 0);
        // Unit.drawTopBar draws the helicopter's panel from image 9.
        loadImage(9);
        loadMission(0);
        new Thread(this).start();
    }

    public void pauseGame() {
        paused = true;
        repaint();
    }

    protected void showNotify() {
        paused = false;
        refreshView();
    }

    /**
     * Ends once the MIDlet no longer shows this Game (destroyApp clears CMIDlet.gameScreen).
     */
    public void run() {
        while (CMIDlet.gameScreen == this) {
            long start = System.currentTimeMillis();
            if (!paused) {
                synchronized (this) {
                    tick();
                }
            }

            repaint();
            serviceRepaints();
            long rest = tickTime - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Drops the old mission, then loads mission m in the order the loaders need: the team size,
     * collision, map, objects (which take control of the first hero), paths.
     */
    public static void loadMission(int m) {
        if (level != null) {
            level.releaseObjects();
            LevelMap.clearAll();
            if ((m >= 6) != (mission >= 6)) {
                images[mission >= 6 ? 29 : 3] = null;
                Sprite.releaseBank(mission >= 6 ? 16 : 3);
            }
        }

        mission = m;
        maxUnits = (m & 1) == 0 ? 1 : 3;
        Unit.firstTurn = true;
        Unit.blastStates = new byte[9];
        Unit.blastX = new short[9];
        Unit.blastY = new short[9];
        Unit.hero0Ammo = Unit.initialHero0Ammo;
        Unit.hero1Ammo = Unit.initialHero1Ammo;
        Unit.airStrikes = Unit.initialAirStrikes;
        // drawSlotIcon colours the heal count against 4, as it colours airStrikes against initialAirStrikes.
        Unit.heals = 4;
        Unit.strikeTimer = -10;
        Unit.pendingAttack = 0;
        Unit.gameOver = false;
        Unit.respawnPending = false;
        Unit.healPending = false;
        for (int i = 0; i < 3; ++i) {
            Unit.hitFlags[i] = false;
            damageFlags[i] = false;
        }

        for (int i = 0; i < effects.length; ++i) {
            freeEffect(i);
        }

        clearSelection();
        playerUnit.sprite.locked = false;
        cameraX = 0;
        cameraY = 0;
        playerSlot = 0;
        keys = 0;
        pressedKeys = 0;
        hintTime = 0;
        level = new LevelMap();
        level.loadCollision();
        level.loadMap();
        level.loadObjects();
        level.loadPaths();
        screenState = PLAYING;
        stateTimer = 0;
        cursorFrame = 0;
        refreshView();
    }

    public void tick() {
        if (screenState != PLAYING) {
            if (screenState != WON && ++stateTimer >= 30) {
                if (screenState == FAILED) {
                    loadMission(mission);
                } else if (mission < lastMission) {
                    loadMission(mission + 1);
                } else {
                    screenState = WON;
                }
            }
            return;
        }

        // One-tick flags from the last tick.
        Unit.hero0Fired = false;
        Unit.hero1Fired = false;
        Unit.stunActive = false;
        Unit.slowed = false;
        Unit.finishReady = false;
        clickTarget[0] = -1;
        int under = objectUnderCursor();
        if (maxUnits == 1) {
            playerUnit.attackerId = under;
            Unit.slowed = (keys & 4097) != 0 && under >= 0;
        } else {
            leadTeam(under);
        }

        pressedKeys = 0;
        cursorFrame = under >= 0 ? 1 : 0;
        Unit objects[] = LevelMap.objects;
        for (int i = 0; i < unitCount; ++i) {
            if (objects[i] != null) {
                objects[i].update();
                if (objects[i].needsRedraw && i != playerSlot) {
                    if (objects[i].linkedId >= 0) {
                        LevelMap.markers[objects[i].linkedId] = null;
                    }
                    objects[i] = null;
                }
            }
        }

        for (int i = 0; i < LevelMap.markerCount; ++i) {
            if (LevelMap.markers[i] != null) {
                LevelMap.markers[i].update();
            }
        }

        for (int i = 0; i < effects.length; ++i) {
            if (effects[i].bonus >= 0) {
                effects[i].update();
                if (effects[i].sprite.isAnimDone()) {
                    freeEffect(i);
                }
            }
        }

        Unit hero = objects[playerSlot];
        if (maxUnits == 1) {
            // Each shot of the helicopter strikes at the crosshair.
            if (hero.timer == 20) {
                Unit.focusX = playerUnit.sprite.x;
                Unit.focusY = playerUnit.sprite.y;
                Unit.pendingAttack = 2;
                clickTarget[0] = playerSlot;
                clickTarget[1] = under;
                clickTarget[2] = hero.sprite.x;
                clickTarget[3] = hero.sprite.y;
            }
            if (hero.hp <= 0 && screenState == PLAYING) {
                screenState = FAILED;
            }
        }

        if (Unit.finishReady) {
            // The charge is set: a mine clears itself, the objective is blown where it stands.
            Unit target = Unit.focusUnit >= 0 ? objects[Unit.focusUnit] : null;
            if (target != null && target.kind == 4) {
                Unit.focusX = target.getCenter(true);
                Unit.focusY = target.getCenter(false);
                Unit.pendingAttack = 2;
            }
            Unit.focusUnit = -1;
            Unit.holding = false;
            Unit.needsTarget = false;
        }

        // The controlled hero's death has played out once its death effect is gone.
        if (Unit.gameOver && hero != null && (hero.spriteSlot < 0 || effects[hero.spriteSlot].bonus < 0)) {
            Unit.respawnPending = true;
        }

        for (int i = 0; i < 9; ++i) {
            if (Unit.blastStates[i] > 0) {
                --Unit.blastStates[i];
            }
        }

        if (Unit.pendingAttack > 0) {
            --Unit.pendingAttack;
        }

        turnPhase ^= 1;
        if (hintTime > 0) {
            --hintTime;
        }
    }

    /**
     * The last object, by index, whose hit area holds the cursor, or -1.
     */
    public static int objectUnderCursor() {
        for (int i = unitCount - 1; i >= 0; --i) {
            if (LevelMap.objects[i] != null && LevelMap.objects[i].canHit()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Team missions: the cursor follows the direction keys, 1 passes control to the next hero, 3
     * changes the tool, fire uses it on the object under the cursor or walks there.
     */
    public static void leadTeam(int under) {
        Sprite cursor = playerUnit.sprite;
        if ((keys & 2056) != 0) {
            cursor.x = Math.max(0, cursor.x - Unit.moveStep);
        } else if ((keys & 8208) != 0) {
            cursor.x = Math.min(LevelMap.mapWidthPx - 1, cursor.x + Unit.moveStep);
        }

        if ((keys & 514) != 0) {
            cursor.y = Math.max(0, cursor.y - Unit.moveStep);
        } else if ((keys & 32772) != 0) {
            cursor.y = Math.min(LevelMap.mapHeightPx - 1, cursor.y + Unit.moveStep);
        }

        focusCamera(true, cursor.x, cursor.y);
        if ((pressedKeys & 1 << 8) != 0 && !Unit.gameOver) {
            nextTurn();
            endTurn();
        }

        if ((pressedKeys & 1 << 10) != 0) {
            toolIndex = (toolIndex + 1) % tools[playerSlot].length;
            cursor.setAnim(tools[playerSlot][toolIndex], 0);
            hudDirty = true;
        }

        if ((pressedKeys & 4097) != 0) {
            useTool(under);
        }
    }

    /**
     * The controlled hero acts on object t (or -1) with the tool in hand, unless it is still busy.
     * On open ground, or on a hero with any tool but the heal, it walks to the cursor.
     */
    public static void useTool(int t) {
        Unit hero = LevelMap.objects[playerSlot];
        if (hero == null || hero.hp <= 0 || hero.timer > 0) {
            return;
        }

        int tool = playerUnit.sprite.anim;
        Unit target = t >= 0 ? LevelMap.objects[t] : null;
        int reach = Unit.maxRadius * Unit.maxRadius;
        if (target != null && target.kind == 0) {
            if (tool == 7) {
                LevelMap.objects[2].targetSlot = t;
                Unit.healPending = Unit.heals > 0 && target.inAttackRange(reach, (short)tool);
                hudDirty = true;
                return;
            }
            target = null;
        }

        if (tool == 6) {
            // Mines lie hidden (locked), so the work is whatever mine or objective is in reach.
            target = null;
            for (int i = 0; i < unitCount && target == null; ++i) {
                Unit unit = LevelMap.objects[i];
                if (unit != null && (unit.kind == 2 && unit.subKind == 3 || unit.kind == 4 && unit.subKind == 1)
                        && unit.inAttackRange(reach, (short)tool)) {
                    target = unit;
                    t = i;
                }
            }
        }

        if (target == null) {
            // Refused, and the hero stays, where the path finder finds no way.
            hero.moveTo(playerUnit.sprite.x, playerUnit.sprite.y);
            return;
        }

        boolean done = false;
        if (tool == 5) {
            if (Unit.airStrikes > 0 && Unit.strikeTimer <= -10 && playerUnit.inAttackRange(Unit.sizeASquared, (short)tool)) {
                --Unit.airStrikes;
                Unit.focusX = playerUnit.sprite.x;
                Unit.focusY = playerUnit.sprite.y;
                Unit.strikeTimer = 30;
                done = true;
            }
        } else if (tool == 6) {
            Unit.chargeTime = 32;
            Unit.holding = true;
            Unit.needsTarget = target.kind == 4;
            done = true;
        } else if (tool == 2) {
            Unit.stunActive = target.kind == 2 && target.inAttackRange(Unit.sizeDSquared, (short)tool);
            done = Unit.stunActive;
        } else if (tool == 0) {
            if (Unit.hero0Ammo > 0 && target.inAttackRange(Unit.sizeFSquared, (short)tool)) {
                --Unit.hero0Ammo;
                Unit.hero0Fired = true;
                done = true;
            }
        } else if (tool == 1 && Unit.hero1Ammo > 0 && target.inAttackRange(Unit.sizeESquared, (short)tool)) {
            --Unit.hero1Ammo;
            Unit.hero1Fired = true;
            done = true;
        }

        if (done) {
            playerUnit.attackerId = t;
            if (tool != 6) {
                // Enemies turn toward the shooter.
                clickTarget[0] = playerSlot;
                clickTarget[1] = t;
                clickTarget[2] = hero.sprite.x;
                clickTarget[3] = hero.sprite.y;
            }
            hero.heading = Unit.directionOf(target.sprite.x - hero.sprite.x, target.sprite.y - hero.sprite.y);
            hero.setState((byte)2);
            hero.timer = 10;
            hudDirty = true;
        }
    }

    /**
     * Picks the next living hero after the controlled one; playerSlot stays if there is none.
     */
    public static void nextTurn() {
        for (int i = 1; i < maxUnits; ++i) {
            int slot = (playerSlot + i) % maxUnits;
            if (LevelMap.objects[slot] != null && LevelMap.objects[slot].hp > 0) {
                playerSlot = slot;
                return;
            }
        }
    }

    /**
     * Hands control to the hero nextTurn picked, or fails the mission when it is dead.
     */
    public static void endTurn() {
        if (LevelMap.objects[playerSlot] != null && LevelMap.objects[playerSlot].hp > 0) {
            takeControl();
        } else {
            screenState = FAILED;
        }
    }

    /**
     * Takes control of hero playerSlot: the cursor (or the helicopter's crosshair) and its first
     * tool, and the camera on the hero.
     */
    public static void takeControl() {
        clearSelection();
        Unit hero = LevelMap.objects[playerSlot];
        toolIndex = 0;
        if (maxUnits == 1) {
            playerUnit.sprite.setAnim(3, 0);
        } else {
            playerUnit.sprite.setAnim(tools[playerSlot][0], 0);
            playerUnit.setPosition(hero.sprite.x, hero.sprite.y);
        }

        followX = hero.sprite.x;
        followY = hero.sprite.y;
        focusCamera(true, followX, followY);
        hudDirty = true;
    }

    /**
     * Drops the target under attack and any work under way.
     */
    public static void clearSelection() {
        playerUnit.attackerId = -1;
        Unit.chargeTime = -1;
        Unit.focusUnit = -1;
        Unit.holding = false;
        Unit.needsTarget = false;
        hudDirty = true;
    }

    public static void freeEffect(int i) {
        Unit effect = effects[i];
        if (effect.bonus >= 0 && effect.bonus < unitCount && LevelMap.objects != null && LevelMap.objects[effect.bonus] != null
                && LevelMap.objects[effect.bonus].spriteSlot == i) {
            LevelMap.objects[effect.bonus].spriteSlot = -1;
        }
        effect.bonus = -1;
        effect.sprite.setAnim(effect.sprite.anim, 0);
    }

    public static void scroll(int dx, int dy) {
        cameraX += dx;
        cameraY += dy;
        clampCamera();
    }

    /**
     * With onPoint false the camera moves as far as the controlled unit has moved since the last
     * call, so the helicopter's route carries the view while the keys shift it. With onPoint true
     * it moves just enough to keep the point a quarter of the view inside it.
     */
    public static void focusCamera(boolean onPoint, int x, int y) {
        Sprite followed = LevelMap.objects[playerSlot].sprite;
        if (!onPoint) {
            cameraX += followed.x - followX;
            cameraY += followed.y - followY;
            followX = followed.x;
            followY = followed.y;
            clampCamera();
            return;
        }

        int w = screenWidth;
        int h = screenHeight - 42;
        if (x < cameraX + (w >> 2)) {
            cameraX = x - (w >> 2);
        } else if (x > cameraX + w - (w >> 2)) {
            cameraX = x - w + (w >> 2);
        }

        if (y < cameraY + (h >> 2)) {
            cameraY = y - (h >> 2);
        } else if (y > cameraY + h - (h >> 2)) {
            cameraY = y - h + (h >> 2);
        }
        clampCamera();
    }

    public static void clampCamera() {
        cameraX = Math.max(0, Math.min(cameraX, LevelMap.maxScrollX));
        cameraY = Math.max(0, Math.min(cameraY, LevelMap.maxScrollY));
    }

    /**
     * The next paint redraws the whole view and the panel.
     */
    public static void refreshView() {
        LevelMap.viewValid = false;
        Unit.lastColor = 0;
        hudDirty = true;
    }

    protected void keyPressed(int keyCode) {
        paused = false;
        keys |= keyBit(keyCode);
        pressedKeys |= keyBit(keyCode);
    }

    protected void keyReleased(int keyCode) {
        keys &= ~keyBit(keyCode);
    }

    public int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0 + 7);
        }
        switch (getGameAction(keyCode)) {
        case FIRE:
            return 1;
        case UP:
            return 2;
        case DOWN:
            return 4;
        case LEFT:
            return 8;
        case RIGHT:
            return 16;
        }
        return 0;
    }

    protected synchronized void paint(Graphics g) {
        if (level == null) {
            return;
        }

        LevelMap.targetX = cameraX;
        LevelMap.targetY = cameraY;
        level.drawMap(g, true);
        level.drawMap(g, false);
        for (int i = 0; i < unitCount; ++i) {
            if (LevelMap.objects[i] != null) {
                LevelMap.objects[i].draw(g);
            }
        }

        for (int i = 0; i < LevelMap.markerCount; ++i) {
            if (LevelMap.markers[i] != null) {
                LevelMap.markers[i].draw(g);
            }
        }

        for (int i = 0; i < effects.length; ++i) {
            if (effects[i].bonus >= 0) {
                effects[i].draw(g);
            }
        }

        playerUnit.sprite.setFrame(cursorFrame);
        playerUnit.draw(g);
        g.setClip(0, 0, screenWidth, screenHeight - 42);
        int mid = screenHeight - 42 >> 1;
        if (hintTime > 0) {
            drawText(g, hints[hint], screenWidth >> 1, 2, (byte)0, Graphics.TOP | Graphics.HCENTER, 16777215);
        }
        if (screenState == COMPLETE) {
            drawText(g, "Mission complete", screenWidth >> 1, mid, (byte)0, Graphics.BASELINE | Graphics.HCENTER, 16777215);
        } else if (screenState == FAILED) {
            drawText(g, "Mission failed", screenWidth >> 1, mid, (byte)0, Graphics.BASELINE | Graphics.HCENTER, 16777215);
        } else if (screenState == WON) {
            drawText(g, "All missions won", screenWidth >> 1, mid, (byte)0, Graphics.BASELINE | Graphics.HCENTER, 16777215);
        } else if (paused) {
            drawText(g, "Paused", screenWidth >> 1, mid, (byte)0, Graphics.BASELINE | Graphics.HCENTER, 16777215);
        }

        if (hudDirty || damageFlags[0] || damageFlags[1] || damageFlags[2]) {
            hudDirty = false;
            g.setClip(0, screenHeight - 42, screenWidth, 42);
            g.setColor(2101248);
            if (maxUnits == 1) {
                Unit.drawTopBar(g);
            } else {
                g.fillRect(0, screenHeight - 42, screenWidth, 42);
                for (byte i = 0; i < 3; ++i) {
                    Unit.drawSlotIcon(g, i);
                    Unit.drawSlot(g, i);
                }
            }
            for (int i = 0; i < 3; ++i) {
                damageFlags[i] = false;
            }
        }
    }

    /**
     * Draws the hp bar of each slot flagged in damageFlags, red while its cooldown runs. It is
     * called from Unit.drawSlots, so it draws the bars itself.
     */
    public static void drawHpBar(Graphics g) {
        for (int i = 0; i < 3; ++i) {
            Unit unit = LevelMap.objects[i];
            if (damageFlags[i] && unit != null) {
                damageFlags[i] = false;
                g.setClip(Unit.barStarts[i], Unit.panelTop, Unit.hpBarWidth, Unit.hpBarHeight);
                g.setColor(2101248);
                g.fillRect(Unit.barStarts[i], Unit.panelTop, Unit.hpBarWidth, Unit.hpBarHeight);
                if (unit.cooldown > 0 || unit.hp <= unit.maxHp >> 2) {
                    g.setColor(10489866);
                } else if (unit.hp > unit.maxHp >> 1) {
                    g.setColor(4239376);
                } else {
                    g.setColor(15790080);
                }
                if (unit.hp > 0) {
                    g.fillRect(Unit.barStarts[i], Unit.panelTop, unit.hp * Unit.hpBarWidth / unit.maxHp, Unit.hpBarHeight);
                }
            }
        }
        g.setClip(0, screenHeight - 42, screenWidth, 42);
    }

    /**
     * Draws text at (x, y) by the anchor; fontStyle 0 is plain, other values bold.
     */
    public static void drawText(Graphics g, String text, int x, int y, byte fontStyle, int anchor, int color) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, fontStyle == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static void showHint(short id, short ticks) {
        hint = id;
        hintTime = ticks;
    }

    /**
     * Plays /s{id}.wav. Without an audio device the player throws; the game then plays on
     * silently.
     */
    public static void playSound(int id, boolean loop) {
        if (silent) {
            return;
        }
        try {
            if (sounds[id] == null) {
                sounds[id] = Manager.createPlayer(Game.class.getResourceAsStream("/s" + id + ".wav"), "audio/x-wav");
                sounds[id].realize();
            }
            sounds[id].stop();
            sounds[id].setMediaTime(0);
            sounds[id].setLoopCount(loop ? -1 : 1);
            sounds[id].start();
        } catch (Exception e) {
            silent = true;
        }
    }

    /**
     * Draws part of image i, clipped to the map view, or to the panel when hud is set.
     */
    public static void drawImagePart(Graphics g, byte image, int srcX, int srcY, int w, int h, int dx, int dy, int transform, boolean hud) {
        g.setClip(0, hud ? screenHeight - 42 : 0, screenWidth, hud ? 42 : screenHeight - 42);
        g.drawRegion(images[image], srcX, srcY, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Loads /i.png once; its size stays known after the image is dropped.
     */
    public static void loadImage(int i) {
        if (images[i] == null) {
            try {
                images[i] = Image.createImage("/" + i + ".png");
            } catch (Exception e) {
                throw new RuntimeException("image " + i + ": " + e);
            }
            imageWidths[i] = images[i].getWidth();
            imageHeights[i] = images[i].getHeight();
        }
    }

    /**
     * The resource's bytes, or null when it is missing.
     */
    public static byte[] readResource(String name) {
        InputStream in = Game.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A byte as 0..255.
     */
    public static short readByte(byte data[], int pos) {
        return (short)(data[pos] & 0xff);
    }

    /**
     * A big-endian signed short.
     */
    public static short readShort(byte data[], int pos) {
        return (short)(data[pos] << 8 | data[pos + 1] & 0xff);
    }
}
