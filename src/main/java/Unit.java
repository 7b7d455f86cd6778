/*
 * Models each object on the level map and the battle rules they share: an instance wraps a Sprite,
 * a position and an optional waypoint path, while static fields hold counters, blast slots, timers
 * and screen-scaled geometry common to all instances. Objects live in LevelMap.objects at
 * objectIndex and advance once per tick through update(), which dispatches on kind to path
 * following, updateAi or think. Area damage flows through nine blast slots and through
 * pendingAttack around focusX and focusY. Deaths end in destroy or onDeath, which spawn
 * Game.effects entries and post HUD hints, and the static painters draw the 42-pixel bottom panel.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Slots 0, 1 and 2 of LevelMap.objects double as the three team panels: drawSlots, drawSlot, the
 * splash loop in updateAi and the heal in update all index them directly by slot number.
 */
public class Unit {
    public  boolean selected   = false;
    public  int     kind       = 0;
    public  int     subKind    = 0;
    /**
     * Read only together with onScreen in draw. destroy and onDeath clear it, so a dying object
     * loses its bar at once.
     */
    public  boolean showHealthBar = false;
    /**
     * Raised by destroy, stop, onDeath and by update when certain end-of-animation frames are
     * reached. In this class only onDeath lowers it again, and only for the player slot.
     */
    public  boolean needsRedraw= false;
    /**
     * Refreshed at the top of every update() by updateOnScreen. think, updateDamageEffect and the
     * health-bar test in draw all rely on this tick's value.
     */
    public  boolean onScreen    = false;
    /**
     * Written by setState. updateAi re-evaluates a neighbour only when this object or that
     * neighbour is alerted, so an object that is neither alerted nor looked at keeps its previous
     * target table.
     */
    public  boolean alerted    = false;
    /**
     * Row index into every Sprite table (frameTable, offsetsX, widths and so on). Each frame
     * lookup in this class goes through bank, then sprite.anim, then sprite.frame.
     */
    public  int     bank       = 0;
    /**
     * drawHealthBar only draws a fill for maxHp 32, 128, 256 or 512. The panel bars divide by
     * maxHp, so it must stay non-zero.
     */
    public  int     maxHp      = 256;
    public  int     hp;

    public Sprite   sprite     = null;

    /**
     * pathLength counts waypoints and pathIndex selects the one being walked to. The arrays exist
     * only when the record holds a positive length or a path has been assigned, so the code that
     * indexes them must run only for objects that have one.
     */
    public  short  pathLength     = 0;
    public  short  pathIndex      = 0;
    public  short[] pathX;
    public  short[] pathY;

    /**
     * Waypoint currently steered to, written by setPath. For Game.playerUnit, the subKind 3 branch
     * of update uses targetX and targetY as a fixed offset from the camera instead.
     */
    public int targetX     = -1;
    public int targetY     = -1;
    /**
     * Bresenham state that setPath prepares and stepToward consumes. stepX and stepY are the signs
     * ±1, deltaX and deltaY are doubled absolute distances, and errorTerm decides when the minor
     * axis steps.
     */
    public int stepX       = 0;
    public int stepY       = 0;
    public int deltaX      = 0;
    public int deltaY      = 0;
    public int errorTerm   = 0;

    /**
     * Direction of the current segment, fixed by setPath. stepToward restores heading to it before
     * moving, in case targeting turned the unit in between.
     */
    public byte firstDir   = -1;
    public byte heading    = 0;       // compass direction
    /**
     * State code handed to setState. Kind 2 uses 0, 1, 2, 3, 4, 6, 7, 8 and 9 in updateAi. Kind 1
     * uses 0, 2, 3 and 9 in think. setState stores the new value only after choosing the
     * animation, so the old value is still readable during that choice.
     */
    public byte state      = 0;
    /**
     * Per-state countdown. updateAi and think decrement it each tick and act once it drops below
     * zero. The kind 0 branch of update counts it down to 0 and stops there.
     */
    public short timer     = 0;
    /**
     * Index into Game.effects of the effect linked to this object, or -1 for none. spawnEffect
     * overwrites it with the newest slot it fills.
     */
    public byte spriteSlot = -1;      // linked particle/effect slot
    public int  baseAnim     = 0;
    public byte      facing  = 0;
    /**
     * For objects used as Game.effects entries this marks occupancy: -1 is free and a value of 0
     * or more is the owning object index. For kind 2 subKind 2 it is the duration that states 6, 7
     * and 8 load into timer and cooldown.
     */
    public short bonus = 0;
    /**
     * Countdown that update decrements. On the team slots a positive value means a hit flash,
     * which drawSlot and drawSlots show. For kind 2 subKind 2, a negative value sends the unit to
     * state 8.
     */
    public short cooldown  = 0;
    public int linkedId    = -1;
    /**
     * Read on Game.playerUnit: many update branches compare it to their own objectIndex to decide
     * whether the player's weapon effects apply to them.
     */
    public int attackerId  = -1;
    /**
     * Three per-slot flags. A flag set by a splash absorbs the next blast hit on that unit.
     */
    public static final boolean hitFlags[]= new boolean[]{false,false,false};
    /**
     * Object whose charge bar drawChargeBar paints. -1 means none, and drawChargeBar must not run
     * while it is -1, since it is used as an array index.
     */
    public static byte focusUnit = -1;
    public static byte lastUnit  = -1;
    /**
     * Consumed once: the first time the subKind 3 branch of update starts a new segment, it places
     * Game.playerUnit and then clears this flag.
     */
    public static boolean firstTurn     = true;
    /**
     * The initial values are passed to colorFor alongside the live counters. The live counters
     * below are what drawSlotIcon prints and what update decrements.
     */
    public static short initialHero0Ammo       = 100;
    public static short initialHero1Ammo       = 25;
    public static short initialAirStrikes       = 4;
    public static short hero0Ammo        = 0;
    public static short hero1Ammo        = 0;
    public static short heals        = 0;
    public static short airStrikes        = 0;
    /**
     * Slope thresholds for directionOf, scaled by 256. With |dy|/|dx| below 104/256 (about 0.41)
     * the direction is horizontal, below 603/256 (about 2.36) it is diagonal, and otherwise it is
     * vertical. Together these split the plane into eight sectors.
     */
    public static short angleLimitA      = 104;
    public static short angleLimitB      = 603;
    /**
     * While set, the object that Game.playerUnit.attackerId names loses 15 hp per tick in update
     * (kind 1 and kind 2), and a kind 5 subKind 2 target explodes.
     */
    public static boolean slowed            = false;
    /**
     * hero0Fired and hero1Fired apply one falloff hit per tick to the kind 2 object that
     * attackerId names, using lastDistance. draw also uses them to show the attack line for kind 0
     * subKinds 0 and 1.
     */
    public static boolean hero0Fired      = false;
    public static boolean hero1Fired    = false;
    public static boolean stunActive        = false;
    public static boolean finishReady       = false;
    public static boolean healPending       = false;
    /**
     * Area-attack stage. The strike countdown in update sets it to 2. Each focus-damage check in
     * update acts only while it equals 1.
     */
    public static byte  pendingAttack  = 0;
    /**
     * When set, kind 0 idle units keep their current animation in followPath, and a targeted kind
     * 2 subKind 3 object skips its AI.
     */
    public static boolean holding           = false;
    public static boolean needsTarget       = false;
    public static boolean mode              = false;
    public static boolean paused            = false;
    public static boolean respawnPending    = false;
    public static boolean gameOver          = false;
    /**
     * Nine blast slots indexed 0..8 by every loop here. startBlast claims a slot whose state is 0
     * and sets it to 2. Damage and chain checks react only to state 1, at the stored blastX and
     * blastY.
     */
    public static byte  blastStates[];
    public static short blastX[];
    public static short blastY[];
    /**
     * Strike countdown. -10 means idle. While above -10, update decrements it once per tick; at 0
     * it triggers the attack and jumps to -1, then keeps counting down to -10. drawFlash picks its
     * colour by whether this is still positive.
     */
    public static byte strikeTimer      = -10;
    /**
     * World point of the pending area attack. isNearFocus measures strikeRadius from it, and the
     * burst effects are placed around it.
     */
    public static int focusX           = 0;
    public static int focusY           = 0;
    /**
     * Charge countdown. -1 means idle. update decrements it; on reaching 0 it sets finishReady and
     * returns to -1. draw shows the charge bar for values 1..31, and the player-slot ellipse is
     * hidden while it is 0 or more.
     */
    public static byte chargeTime      = -1;
    public static byte lockTime        = -1;
    /**
     * Last squared distance accepted by inAttackRange for player slot 0 or 1. The falloff in
     * update compares it with the squared sizeE and sizeF limits.
     */
    public static int  lastDistance    = 0;
    public static final short attackDamage[]   = {8, 30, 12};
    /**
     * Cache for drawTopBar: the left part of the panel is repainted only when the health colour
     * band changes.
     */
    public static int lastColor = 0;
    /**
     * HUD geometry is a percentage of Game.screenWidth with integer truncation. With a width of
     * 176, barWidth = 7*176/100 = 12 and panelX = 51*176/100 = 89. The bottom panel always starts
     * at screenHeight - 42.
     */
    public  static final byte   barWidth  = (byte)(7*Game.screenWidth/100);
    public static  final short  barX       = (short)(53*Game.screenWidth/100+1);
    public static final short  barY       = (short)(Game.screenHeight-42+18);
    public static final short  barMaxWidth = (short)(43*Game.screenWidth/100);
    public static final short  barHeight   = (short)(3*Game.screenWidth/100-1);
    public static final short  panelX         = (short)(51*Game.screenWidth/100);
    public static final  short  hero0AmmoWidth  = (short)(25*Game.screenWidth/100-1);
    public static final short emptySlotX[] = {(short)(28*Game.screenWidth/100-1), (short)(62*Game.screenWidth/100),(short)(96*Game.screenWidth/100-1)};
    public static final short emptyBarWidth     = (short)(2*Game.screenWidth/100+1);
    public static final short hero1AmmoX        = (short)(33*Game.screenWidth/100);
    public static final  short hero1AmmoWidth         = (short)(26*Game.screenWidth/100+1);
    public static final  short airStrikesX        = (short)(72*Game.screenWidth/100);
    public static final short airStrikesWidth       = (short)(3*Game.screenWidth/100);
    public static final short healsX        = (short)(79*Game.screenWidth/100);
    public static final short healsWidth       = (short)(4*Game.screenWidth/100+1);
    public static final  short chargeX       = (short)(87*Game.screenWidth/100+1);
    public static final short chargeWidth       = (short)(5*Game.screenWidth/100-1);
    public static final short panelY          = (short)(Game.screenHeight-42+2);
    /**
     * Left edges of the three team panels. A panel's width is the gap to the next start, and the
     * last panel runs to the right screen edge, as in drawSlots.
     */
    public static final short panelStarts[] = {0,(short)(33*Game.screenWidth/100-1), (short)(67*Game.screenWidth/100)};
    /**
     * Left edge of each team slot's hp bar. All three share panelTop, hpBarWidth and hpBarHeight.
     */
    public static final  short barStarts[] = {(short)(8*Game.screenWidth/100+1),(short)(41*Game.screenWidth/100), (short)(75*Game.screenWidth/100)};
    public static final short panelTop     = (short)(Game.screenHeight-42+31);
    public static final short hpBarWidth  = (short)(22*Game.screenWidth/100);
    public static final short hpBarHeight   = (short)(3*Game.screenWidth/100-1);
    /**
     * Pixels scrolled per tick for each held direction in the subKind 3 branch of update:
     * 3*176/100 = 5 on a 176-pixel screen.
     */
    public static final int moveStep       = 3*Game.screenWidth/100;
    public static final int maxRadius      = 20*Game.screenWidth/100;
    /**
     * Half-width of the vertical hit strip canHit uses for kind 2, indexed by subKind 0..4. Kind 0
     * uses defaultRange instead.
     */
    public short attackRanges[] = {10, 10, 10, 4, 0};
    public short defaultRange = 10;
    /**
     * drawRotor alternates between a full ellipse and three 40-degree arcs. Each arc frame
     * advances spinAngle by 40 and wraps it at 360, so the pattern repeats every 9 arc frames.
     */
    public static boolean arcToggle = true;
    public static int spinAngle      = 0;
    /**
     * Bounding box of the rotor ellipse. The partial arcs use 3/4 and 7/8 of it, for example 80,
     * 60 and 70 wide on a 176-pixel screen. The offsets put the box's top-left corner relative to
     * the sprite origin.
     */
    public static final int rotorRadiusX = 46*Game.screenWidth/100;
    public static final int rotorRadiusY = 27*Game.screenWidth/100;
    public static final int arcRadiusX = rotorRadiusX * 3 >> 2;
    public static final int innerArcRadiusX = rotorRadiusX * 7 >> 3;
    public static final int arcRadiusY = rotorRadiusY * 3 >> 2;
    public static final int innerArcRadiusY = rotorRadiusY * 7 >> 3;
    public static final int rotorOffsetX =-23*Game.screenWidth/100;
    public static final int rotorOffsetY = -14*Game.screenWidth/100;
    /**
     * Half-size of the square in which any object triggers a kind 2 subKind 3 object in updateAi.
     */
    public static final byte mineRange = (byte)(9*Game.screenWidth/100);
    public static final byte healStep = (byte)(3*Game.screenWidth/100);
    /**
     * Radii are compared as squares so distance tests avoid square roots. The precomputed products
     * stay well within int range at handset widths; for example sizeE = 88*176/100 = 154 gives
     * 23716.
     */
    public static final int sizeA = 62*Game.screenWidth/100;
    public static final int sizeB = 83*Game.screenWidth/100;
    public static final int sizeC = 71*Game.screenWidth/100;
    public static final int closeRadius = 10*Game.screenWidth/100;
    public static final int sizeD = 16*Game.screenWidth/100;
    public static final int sizeE = 88*Game.screenWidth/100;
    public static final int sizeESquared =  sizeE * sizeE;
    public static final int sizeF = 58*Game.screenWidth/100;
    public static final int sizeFSquared =  sizeF * sizeF;
    public static final int sizeASquared =  sizeA * sizeA;
    public static final int sizeBSquared =  sizeB * sizeB;
    public static final int sizeCSquared =  sizeC * sizeC;
    public static final int closeRadiusSquared =  closeRadius * closeRadius;
    public static final int sizeDSquared =  sizeD * sizeD;
    public static final int sizeESquared2 =  sizeE * sizeE;
    public static final int sizeFSquared2 =  sizeF * sizeF;
    public static final int sizeFPadded =  (sizeF+8*Game.screenWidth/100) * (sizeF+8*Game.screenWidth/100);
    /**
     * The addition binds before the shift, so this is half of (screenHeight + 12% of width). With
     * a 208 by 176 screen: (208 + 21) >> 1 = 114. evaluateTarget uses it as a per-axis prefilter,
     * and its square as the 'no target' distance sentinel.
     */
    public static final short attackReach = (short)(Game.screenHeight+12*Game.screenWidth/100>>1);
    public static final int attackReachSquared =  attackReach * attackReach;
    /**
     * nearSquared limits acquiring a new target. The wider farSquared applies while a unit is
     * attacking, aiming or alert (states 2, 3 and 9) in evaluateTarget.
     */
    public static final int nearSquared =  (sizeF-3*Game.screenWidth/100)*(sizeF-3*Game.screenWidth/100);
    public static final int farSquared =  sizeE*sizeE;
    /**
     * strikeRadius bounds the focus attack, and blastRadius bounds each blast. update prefilters
     * with a per-axis box of this radius before the exact squared test in isNearFocus or inBlast.
     */
    public static final int strikeRadius = 42*Game.screenWidth/100;
    public static final int strikeRadiusSquared =  strikeRadius * strikeRadius;
    public static final int blastRadius    = 25*Game.screenWidth/100;
    public static final int blastRadiusSquared =  blastRadius * blastRadius;
    /**
     * The square of 75% of the width, computed left to right without an intermediate square root:
     * 75*75*176*176/10000 = 17424 = 132².
     */
    public static final int sightRadiusSquared = 75*75 *Game.screenWidth*Game.screenWidth/10000;
    /**
     * drawFlash state. The ellipse width swings between strikeRadius and twice that by flashDx per
     * frame, and the height follows by flashDy. Both start shrinking, since the deltas are
     * negative.
     */
    public static int flashDx = -12*Game.screenWidth/100;
    public static int flashDy = -8*Game.screenWidth/100;
    public static int flashWidth   = strikeRadius <<1;
    public static int flashHeight  = (strikeRadius <<1) - (strikeRadius>>1);
    /**
     * Value loaded into cooldown on a hit. drawSlot and drawSlots treat any positive cooldown as a
     * flash, so the flash lasts this many update ticks.
     */
    public static byte hitFlashTime = 3;
    public static final byte angleSteps[] = {0, 5, 8, 13, 16, 21, 24, 29};
    public static final byte angleOffsets[] = {0, -2, -2, -4, -4, -6, -6, 0};

    // per-unit candidate table: dx, dy, squared distance, direction (or -1)
    public int[][] neighbors     = null;
    /**
     * Index of the currently chosen entry in neighbors. That entry's FIELD_TARGET holds a
     * direction 0..7 while the target is valid, and -1 when it has been lost.
     */
    public int targetSlot    = 0;
    /**
     * Column indices into each neighbors row, which has FIELD_COUNT columns.
     */
    public static int FIELD_COUNT     = 4;
    public static int FIELD_DX        = 0;
    public static int FIELD_DY        = 1;
    public static int FIELD_DIST2     = 2;
    public static int FIELD_TARGET    = 3;
    /**
     * Slot of this object in LevelMap.objects. Its low bit is compared with Game.turnPhase, so
     * only half the AI objects re-evaluate on any tick. Kind 7 objects get 127.
     */
    public short objectIndex = -1;

    /**
     * Builds an object directly from parameters. A sprite is created only when anim is not -1,
     * while the kind switch below dereferences the sprite in every branch, so callers pass a real
     * anim. The default branch ends by forcing playMode 2 and bonus -1 whatever the subKind test
     * chose.
     */
    public Unit(int kind, int subKind, int bank, int anim, byte imageId, int x, int y) {
        this.kind = kind;
        this.subKind = subKind;
        this.bank = bank;
        if (anim != -1) {
            this.sprite = new Sprite(anim);
            this.sprite.loadBank(this.bank);
            this.sprite.anim = anim;
            this.sprite.locked = false;
            this.sprite.imageId = imageId;
            this.setPosition(x, y);
        }

        // The image is loaded even if no sprite was built, so the shared image slot is ready for
        // later objects.
        if (imageId != -1) {
            Game.loadImage(imageId);
        }

        switch(this.kind) {
        case 7:
            this.sprite.loop = true;
            this.sprite.flipped = false;
            this.sprite.playMode = 2;
            this.objectIndex = 127;
            break;
        case 8:
            this.sprite.playMode = 2;
            break;
        default:
            // Only subKinds 0, 1, 5 and 7 play their animation once; others loop. subKind 7 is
            // mirrored.
            if (this.subKind != 1 && this.subKind != 0 && this.subKind != 5 && this.subKind != 7) {
                this.sprite.loop = true;
                this.sprite.playMode = 2;
            } else {
                this.sprite.loop = false;
                if (this.subKind == 7) {
                    this.sprite.flipped = true;
                }
            }

            // playMode 2 matters beyond drawing: evaluateTarget treats a playMode 2 object as
            // always in front and always reachable.
            this.sprite.playMode = 2;
            this.bonus = -1;
        }
    }

    /**
     * Reads one unit record from plrData starting at offset[0]: dx and dy (shorts), sprite anim,
     * kind, subKind, sprite bank and image id (bytes), an optional bonus byte for kind 2 subKind 2, then
     * facing, the path length, and that many (x, y) short pairs. offset[0] is advanced past the
     * record so the caller can read the next one. owner becomes objectIndex, this unit's index in
     * LevelMap.objects.
     */
    public Unit(byte plrData[], int offset[], short owner) {
        // The record is parsed through the local cursor pos. Both exits write it back to
        // offset[0], so a caller reading a sequence of records stays aligned.
        int pos = offset[0];
        short dx = Game.readShort(plrData, pos);
        pos += 2;
        short dy = Game.readShort(plrData, pos);
        pos += 2;
        // The first byte after the coordinates is the sprite's animation, passed to the Sprite
        // constructor.
        this.sprite = new Sprite(Game.readByte(plrData, pos++));
        this.kind = Game.readByte(plrData, pos++);
        this.subKind = Game.readByte(plrData, pos++);
        this.bank = Game.readByte(plrData, pos++);
        // For mission 6 and above, bank 3 is stored as bank 16. This must happen before
        // loadBank.
        if (Game.mission >= 6 && this.bank == 3) {
            this.bank = 16;
        }

        this.sprite.loadBank(this.bank);
        this.setPosition(dx, dy);
        short gfxId = Game.readByte(plrData, pos++);
        // For mission 6 and above, image id 17 is replaced by 31 before it is loaded.
        if (Game.mission >= 6 && gfxId == 17) {
            gfxId = 31;
        }

        this.sprite.imageId = gfxId;
        Game.loadImage(gfxId);
        this.sprite.flipped = false;
        this.sprite.loop = true;
        // Record objects start in playMode 1, which makes evaluateTarget check facing and line of
        // sight against them; the switch below raises some to playMode 2.
        this.sprite.playMode = 1;
        // The stored bonus gets 0..19 random ticks added; a stored 40 becomes 40..59. state is set
        // to 6 directly, without setState, so the record's animation is kept until updateAi
        // changes state.
        if (this.kind == 2 && this.subKind == 2) {
            this.bonus = Game.readByte(plrData, pos++);
            this.bonus += Math.abs(Game.random.nextInt())%20;
            this.state = 6;
        }

        this.facing = (byte)Game.readByte(plrData, pos++);
        // The length byte is cast through byte, so stored values 128..255 become negative and no
        // arrays are allocated. The record is 11 bytes plus 4 per waypoint, plus one for the
        // bonus; two waypoints without a bonus take 19 bytes.
        this.pathLength = (short)(byte)Game.readByte(plrData, pos++);
        if (this.pathLength > 0) {
            this.pathX = new short[this.pathLength];
            this.pathY = new short[this.pathLength];

            for(int i = 0; i < this.pathLength; ++i) {
                this.pathX[i] = Game.readShort(plrData, pos);
                pos += 2;
                this.pathY[i] = Game.readShort(plrData, pos);
                pos += 2;
            }
        }

        // baseAnim holds the base animation. setState for kind 2 adds direction and phase offsets to
        // it.
        this.baseAnim = this.sprite.anim;
        // The switch runs after baseAnim is captured, so later offsets added by setState start
        // from the record's animation.
        switch(this.kind) {
        default:
            break;
        case 0:
            if (this.subKind == 3) {
                this.sprite.playMode = 2;
            }
            break;
        case 2:
            switch(this.subKind) {
            // subKind 3 returns before neighbors is allocated, so any code that reads neighbors
            // must skip this subKind; updateAi handles it in a separate branch.
            case 3:
                this.sprite.playMode = 0;
                this.sprite.locked = true;
                offset[0] = pos;
                this.objectIndex = owner;
                return;
            default:
                // An object with waypoints starts in state 4, so updateAi walks its path once that
                // state's timer runs out.
                if (this.pathLength > 0) {
                    this.state = 4;
                }

                // One row per possible target slot. attackReachSquared is the sentinel distance,
                // larger than any acceptable target, so the first real candidate always wins the
                // comparison in evaluateTarget.
                this.neighbors = new int[Game.maxUnits][FIELD_COUNT];
                this.targetSlot = 0;

                // Each pass resets row i and then evaluates the player slot.
                // LevelMap.objects[Game.playerSlot] must already be set when records are read,
                // because evaluateTarget dereferences its sprite.
                for(int i = 0; i < Game.maxUnits; ++i) {
                    this.neighbors[i][FIELD_TARGET] = -1;
                    this.neighbors[i][FIELD_DIST2] = attackReachSquared;
                    evaluateTarget(Game.playerSlot);
                }
            }
        }

        offset[0] = pos;
        this.objectIndex = owner;
    }

    /**
     * After this the sprite is null, so the object must not be updated or drawn again. releaseTex
     * clears the whole Game.images slot, which any other object using the same imageId also reads.
     */
    public void release(boolean releaseTex) {
        if(releaseTex) {
            Game.images[this.sprite.imageId] = null;
        }

        this.pathX = null;
        this.pathY = null;
        this.sprite = null;
    }

    /**
     * LevelMap.traceLine returns the point where a trace from this sprite toward (dx, dy) stops.
     * The target counts as reachable only when that point is exactly the target.
     */
    public boolean canReach(int dx, int dy, byte angle) {
        int coord[] = LevelMap.traceLine(this.sprite.x, this.sprite.y, dx, dy, angle);
        return coord[0] == dx && coord[1] == dy;
    }

    /**
     * Updates row obj and may switch targetSlot. A candidate is taken when it lies inside the
     * attackReach box, is in front of heading or has playMode 2, lies within maxDist, is no
     * farther than the current target and is traceable. The old target's direction is then cleared
     * and obj's direction stored. Example: dx 30 and dy 40 give a squared distance of 2500. On any
     * failure the row resets to the sentinel, so a lost current target keeps targetSlot but reads
     * FIELD_TARGET -1.
     */
    public void evaluateTarget(int obj) {
        this.neighbors[obj][FIELD_DX] = LevelMap.objects[obj].sprite.x - this.sprite.x;
        this.neighbors[obj][FIELD_DY] = LevelMap.objects[obj].sprite.y - this.sprite.y;
        if (Math.abs(this.neighbors[obj][FIELD_DX]) < attackReach && Math.abs(this.neighbors[obj][FIELD_DY]) < attackReach && (isAimed(this.heading, this.neighbors[obj][FIELD_DX], this.neighbors[obj][FIELD_DY]) || LevelMap.objects[obj].sprite.playMode == 2)) {
            this.neighbors[obj][FIELD_DIST2] = this.neighbors[obj][FIELD_DX] * this.neighbors[obj][FIELD_DX] + this.neighbors[obj][FIELD_DY] * this.neighbors[obj][FIELD_DY];
            // A unit already attacking, aiming or alert (states 2, 3 or 9) accepts targets out to
            // farSquared, so it does not drop a target the moment it passes nearSquared.
            int maxDist = this.state != 3 && this.state != 9 && this.state != 2 ? nearSquared : farSquared;
            // When obj is the current target it is compared with itself, so the <= test lets a
            // still-valid target keep its slot.
            if (this.neighbors[obj][FIELD_DIST2] <= maxDist && this.neighbors[obj][FIELD_DIST2] <= this.neighbors[this.targetSlot][FIELD_DIST2] && (LevelMap.objects[obj].sprite.playMode == 2 || this.canReach(LevelMap.objects[obj].sprite.x, LevelMap.objects[obj].sprite.y, (byte)1))) {
                this.neighbors[this.targetSlot][FIELD_TARGET] = -1;
                this.neighbors[obj][FIELD_TARGET] = directionOf(this.neighbors[obj][FIELD_DX], this.neighbors[obj][FIELD_DY]);
                this.targetSlot = obj;
                return;
            }
        }

        this.neighbors[obj][FIELD_DIST2] = attackReachSquared;
        this.neighbors[obj][FIELD_TARGET] = -1;
    }

    public void setPosition(int x, int y) {
        this.sprite.x = x;
        this.sprite.y = y;
    }

    /**
     * Drawing order is the selection ellipse, then the sprite, then attack lines, rotor or charge
     * bar, and finally the health bar or strike flash on top.
     */
    public void draw(Graphics g) {
        // A 17 by 10 ellipse is centred under the player-slot object, but only while no charge is
        // running (chargeTime below 0).
        if (this.kind == 0 && this.subKind != 3 && this.objectIndex == Game.playerSlot && chargeTime < 0) {
            g.setColor(4239376);
            g.fillArc(this.sprite.x - Game.cameraX - 8, this.sprite.y - Game.cameraY - 5, 17, 10, 0, 360);
        }

        // && binds tighter than ||, so kind 7 is drawn when its anim is 9 or 10, or when
        // chargeTime is 0 or less and NPCs are not hidden. Every other kind is always drawn.
        if (this.kind != 7 || this.sprite.anim == 10 || this.sprite.anim == 9 || chargeTime <= 0 && !Game.hideNpcs) {
            this.sprite.draw(g, 0);
        }

        if (this.kind == 0) {
            // The subKind 3 object draws a line from the player slot to Game.playerUnit unless
            // that object's sprite is holding its frame, then draws the rotor arcs.
            if (this.subKind == 3) {
                if (!LevelMap.objects[Game.playerSlot].sprite.holdFrame) {
                    drawAttackLine(g, Game.playerSlot, -1);
                }

                this.drawRotor(g);
            } else if ((this.subKind == 1 && hero1Fired) || (this.subKind == 0 && hero0Fired)) {
                drawAttackLine(g, this.objectIndex, -1);
            } else if (this.subKind == 2 && chargeTime > 0 && chargeTime < 32) {
                drawChargeBar(g);
            }
        } else if (this.kind == 2 && this.state == 2 && this.subKind != 1) {
            drawAttackLine(g, this.objectIndex, LevelMap.objects[this.objectIndex].targetSlot);
        }

        if (this.showHealthBar && this.onScreen) {
            this.drawHealthBar(g);
        } else if (this.kind == 7 && this.sprite.anim == 5) {
            drawFlash(g);
        }
    }

    /**
     * Static shared state: each call advances the size once, so calling it twice in a frame
     * doubles the pulse speed. Width 146 on a 176-pixel screen moves by -21 per call to 125, 104,
     * 83, then 62. That is below 73, so it reverses, overshooting by one step before bouncing.
     */
    public static void drawFlash(Graphics g) {
        if (strikeTimer > 0) {
            g.setColor(10489866);
        } else {
            g.setColor(4239376);
        }

        flashWidth += flashDx;
        flashHeight += flashDy;
        if (flashWidth < strikeRadius || flashWidth >= strikeRadius << 1) {
            flashDx = -flashDx;
            flashDy = -flashDy;
        }

        g.drawArc(Game.playerUnit.sprite.x - Game.cameraX - (flashWidth >> 1), Game.playerUnit.sprite.y - Game.cameraY - (flashHeight >> 1), flashWidth, flashHeight, 0, 360);
    }

    /**
     * Sign-only dot product: each axis where the direction vector is non-zero adds or subtracts
     * the offset. The result is true only when the sum is strictly positive. For a direction (+,
     * 0) and offset (5, -100) the sum is 5, so the target counts as in front. A zero sum counts as
     * not aimed.
     */
    public static boolean isAimed(byte angle, int x, int y) {
        int res = 0;
        if (Game.dirVectors[angle][0] < 0) {
            res -= x;
        } else if (Game.dirVectors[angle][0] > 0) {
            res += x;
        }

        if (Game.dirVectors[angle][1] < 0) {
            res -= y;
        } else if (Game.dirVectors[angle][1] > 0) {
            res += y;
        }

        return res > 0;
    }

    /**
     * Measures from this object's frame centre to the player-slot object's sprite origin. maxDist
     * is a squared distance. The screen-size test only catches large positive offsets; large
     * negative ones fail the squared test instead. It returns a direction 0..7, or -1 when out of
     * range. Passing obj >= 0 also demands that the player is in front, and think passes -1 to
     * skip that check.
     */
    public byte findTarget(int maxDist, byte obj) {
        if (LevelMap.objects[Game.playerSlot] == null) {
            return -1;
        }

        int xd = LevelMap.objects[Game.playerSlot].sprite.x - this.getCenter(true);
        int yd = LevelMap.objects[Game.playerSlot].sprite.y - this.getCenter(false);
        if (xd > Game.screenWidth || yd > Game.screenHeight) {
            return -1;
        }

        if (xd * xd + yd * yd > maxDist) {
            return -1;
        }

        byte angle = directionOf(xd, yd);
        return obj >= 0 && !isAimed(angle, xd, yd)?-1:angle;
    }

    /**
     * Centre of the current frame box: origin minus the unsigned-byte offset plus half the size.
     * With x 100, offset 8 and width 20 the result is 100 - 8 + 10 = 102.
     */
    public int getCenter(boolean axisX) {
        if (axisX) {
            return this.sprite.x - (Sprite.offsetsX[this.bank][Sprite.frameTable[this.bank][this.sprite.anim][this.sprite.frame]] & 0xff) + (Sprite.widths[this.bank][Sprite.frameTable[this.bank][this.sprite.anim][this.sprite.frame]] >> 1);
        } else {
            return this.sprite.y - (Sprite.offsetsY[this.bank][Sprite.frameTable[this.bank][this.sprite.anim][this.sprite.frame]] & 0xff) + (Sprite.heights[this.bank][Sprite.frameTable[this.bank][this.sprite.anim][this.sprite.frame]] >> 1);
        }
    }

    /**
     * Sets and returns onScreen: whether the current frame's box overlaps the view. The bottom 42
     * pixels are excluded because the HUD panel covers them.
     */
    public boolean updateOnScreen() {
        // Offsets are read with & 0xff, so a stored byte is an unsigned 0..255 distance from the
        // origin to the frame's top-left corner.
        int xd = this.sprite.x - (Sprite.offsetsX[this.bank][Sprite.frameTable[this.bank][this.sprite.anim][this.sprite.frame]] & 0xff) - Game.cameraX;
        if (xd + Sprite.widths[this.bank][Sprite.frameTable[this.bank][this.sprite.anim][this.sprite.frame]] < 0 || xd > Game.screenWidth) {
            this.onScreen = false;
            return false;
        } else {
            int yd = this.sprite.y - (Sprite.offsetsY[this.bank][Sprite.frameTable[this.bank][this.sprite.anim][this.sprite.frame]] & 0xff) - Game.cameraY;
            if (yd + Sprite.heights[this.bank][Sprite.frameTable[this.bank][this.sprite.anim][this.sprite.frame]] < 0 || yd > Game.screenHeight - 42) {
                this.onScreen = false;
                return false;
            } else {
                this.onScreen = true;
                return true;
            }
        }
    }

    /**
     * Chooses the animation, loop, holdFrame and timer for state dir according to kind, then
     * stores dir as state. The old state is still in this.state while the animation is chosen,
     * which lets a repeated call keep the current frame.
     */
    public void setState(byte dir) {
        int anim = 0;
        int frame = 0;
        switch(this.kind) {
        // Kind 0 animations are laid out as base + dir * 8 + heading, with base 0, 24 or 48 by
        // subKind. subKind 1, state 1 and heading 3 give 24 + 8 + 3 = 35.
        case 0:
            switch(this.subKind) {
            case 1:
                anim = 24;
                break;
            case 2:
                anim = 48;
                break;
            // subKind 3 returns when the state is unchanged, otherwise it falls through to
            // default. It never gets a new animation below, because the setAnim call skips subKind
            // 3.
            case 3:
                if (this.state == dir) {
                    return;
                }
            default:
                break;
            }

            // Only a state change resets the frame to 0, so re-entering the same state keeps the
            // animation running from where it is.
            if (this.state != dir) {
                if (dir == 1) {
                    this.alerted = true;
                } else {
                    this.alerted = false;
                }
            } else {
                frame = this.sprite.frame;
            }

            if (this.subKind != 3) {
                this.sprite.setAnim(anim + (dir << 3) + this.heading, frame);
            }

            if (dir == 2) {
                this.sprite.loop = false;
            }

            if (dir == 1) {
                this.sprite.loop = true;
            }
            break;
        case 1:
            // Kind 1 attacks with anim heading + 1. subKind 0 objects whose anim is above 8 use a
            // second block 9 higher: heading 2 with current anim 12 gives 3 + 9 = 12.
            if (dir == 2) {
                anim = this.heading >= 0?this.heading + 1:0;
                if (this.subKind == 0 && this.sprite.anim > 8) {
                    anim += 9;
                }

                this.sprite.loop = false;
                this.sprite.holdFrame = false;
                this.timer = 1;
            } else if (dir == 3) {
                // For the other kind 1 states the animation stays at the block start (0 or 9), and
                // the frame index encodes the facing. think compares sprite.frame with heading for
                // this reason.
                if (this.subKind == 0) {
                    if (this.sprite.anim > 8) {
                        anim = 9;
                    } else {
                        anim = 0;
                    }
                }

                frame = this.heading >= 0?this.heading:0;
                this.timer = 10;
            } else if (dir == 0) {
                if (this.subKind == 0) {
                    if (this.sprite.anim > 8) {
                        anim = 9;
                    } else {
                        anim = 0;
                    }
                }

                frame = this.heading >= 0?this.heading:0;
                this.sprite.loop = true;
                this.sprite.holdFrame = false;
                this.timer = 1;
            } else if (dir == 9) {
                if (this.subKind == 0) {
                    if (this.sprite.anim > 8) {
                        anim = 9;
                    } else {
                        anim = 0;
                    }
                }

                frame = this.heading >= 0?this.heading:0;
                this.sprite.loop = false;
                this.sprite.holdFrame = true;
                this.timer = 24;
            }

            this.sprite.setAnim(anim, frame);
            break;
        case 2:
            // Kind 2 offsets from baseAnim: +8 for walk (state 1), +8 or +16 for attack (2), +24 for
            // state 6, +32 for states 7 and 8, and +0 for idle and aim.
            int anim1 = this.heading >= 0?this.heading:0;
            this.sprite.loop = false;
            this.sprite.holdFrame = false;
            // States 9, 0 and 3 share the else branch: the frame is held and timer is 30, or 25
            // and 15 for state 3 depending on whether baseAnim is 64.
            if (dir != 9 && dir != 0 && dir != 3) {
                if (dir == 2) {
                    if (this.baseAnim == 64) {
                        anim1 += 8;
                    } else {
                        anim1 += 16;
                    }

                    this.timer = 1;
                    this.alerted = false;
                } else if (dir == 4) {
                    this.sprite.holdFrame = true;
                    this.timer = 100;
                    this.alerted = false;
                } else if (dir == 1) {
                    anim1 += 8;
                    this.sprite.loop = true;
                    this.timer = 1;
                    this.alerted = true;
                } else if (dir == 7 || dir == 8) {
                    // States 7 and 8 reload cooldown from bonus, so a subKind 2 unit's next cycle
                    // starts only after bonus more ticks.
                    this.cooldown = this.bonus;
                    anim1 += 32;
                    if (dir == 7) {
                        this.sprite.holdFrame = true;
                    } else {
                        this.timer = 1;
                    }
                } else if (dir == 6) {
                    anim1 += 24;
                    this.sprite.holdFrame = true;
                    this.timer = this.bonus;
                    this.cooldown = this.bonus;
                }
            } else {
                this.sprite.holdFrame = true;
                this.timer = 30;
                if (dir == 3) {
                    this.timer = (short)(this.baseAnim == 64?25:15);
                }

                this.alerted = false;
            }

            this.sprite.setAnim(this.baseAnim + anim1, frame);
            break;
        }

        this.state = dir;
    }

    /**
     * Decision step for kind 1 objects when Game.maxUnits is 1. timer is decremented before any
     * check, so it runs every tick even when the parity test below skips the rest. The states
     * chain from 0 to alert (9) once the frame matches the heading, 9 to aim (3), 3 to attack (2)
     * when timer drops below 0, and back to 9 after the hit.
     */
    public void think() {
        --this.timer;
        // Off screen, or with no player object, the object settles in state 0 once and then
        // returns early on later ticks.
        if (!this.onScreen || LevelMap.objects[Game.playerSlot] == null) {
            if (this.state == 0) {
                return;
            }

            this.setState((byte)0);
            return;
        }

        // Only objects whose index parity matches Game.turnPhase act on a given tick, which
        // spreads the work over two ticks.
        if ((this.objectIndex & 1) != Game.turnPhase) {
            return;
        }

        byte dir = this.findTarget(sightRadiusSquared, (byte)-1);
        if (dir >= 0) {
            this.heading = dir;
        }

        switch(this.state) {
        case 0:
            if (dir >= 0) {
                // An idle kind 1 object escalates only once its displayed frame, which is its
                // facing, equals the direction to the player. Otherwise timer is pinned at 1.
                if (this.sprite.frame == this.heading) {
                    this.setState((byte)9);
                }
            } else {
                this.timer = 1;
            }
            break;
        case 2:
            if (this.sprite.isAnimDone()) {
                if (this.subKind == 1) {
                    // subKind 1 deals 15 damage with sound 13; others deal 25 with sound 11. The
                    // player's cooldown is set to hitFlashTime, the flash duration read by the HUD.
                    LevelMap.objects[Game.playerSlot].hp -= 15;
                    Game.playSound(13, false);
                } else {
                    LevelMap.objects[Game.playerSlot].hp -= 25;
                    Game.playSound(11, false);
                }

                Game.hudDirty = true;
                LevelMap.objects[Game.playerSlot].cooldown = hitFlashTime;
                this.setState((byte)9);
            }
            break;
        case 3:
            if (dir >= 0) {
                // While aiming the frame tracks the heading. Losing the target drops back to state
                // 9 with timer 24, so the timer test that follows cannot fire in the same tick.
                this.sprite.setFrame(this.heading);
            } else {
                this.setState((byte)9);
            }

            if (this.timer < 0) {
                this.setState((byte)2);
            }
            break;
        case 9:
            if (dir >= 0) {
                if (dir == this.sprite.frame) {
                    this.setState((byte)3);
                } else {
                    this.sprite.setFrame(this.heading);
                }

                // Each sighting refreshes the timer to 24, so the object returns to idle only
                // about 24 ticks after it last saw the player.
                this.timer = 24;
            } else if (this.timer < 0) {
                this.setState((byte)0);
            }
        }

    }

    /**
     * Path step for kind 0 objects, called from update. Idle animation is heading + animOff, and
     * walking is 8 higher, matching setState. State 1 advances to the next waypoint once within 4
     * pixels on both axes, and otherwise moves up to 4 pixels. Reaching the last waypoint ends in
     * state 0.
     */
    public void followPath() {
        int animOff = 0;
        byte dir = this.state;
        switch(this.subKind) {
        default:
            break;
        case 1:
            animOff = 24;
            break;
        case 2:
            animOff = 48;
        }

        int animIdle = animOff + 8;
        int animWalk = animOff + 16;
        switch(this.state) {
        case 0:
            // The anim tests reduce to: anims below 68 switch at once, while anims from 68 up
            // switch only after they finish playing. Nothing changes while holding is set.
            if (this.sprite.anim - animOff != this.heading && !holding && (this.sprite.anim < 68 || this.sprite.anim >= 68 && this.sprite.isAnimDone())) {
                this.sprite.setAnim(this.heading + animOff, 0);
            }
            break;
        case 1:
            if (this.sprite.anim - animOff - 8 != this.heading) {
                // If the walk animation no longer matches the heading (after a segment change, for
                // example), setState(1) reselects it.
                this.setState((byte)1);
            }

            int ady = Math.abs(this.sprite.y - this.targetY);
            int adx = Math.abs(this.sprite.x - this.targetX);
            if (ady < 4 && adx < 4) {
                ++this.pathIndex;
                if (this.pathIndex >= this.pathLength) {
                    this.setState((byte)0);
                    return;
                }

                this.setPath(this.pathX[this.pathIndex], this.pathY[this.pathIndex]);
            } else {
                this.stepToward((byte)4);
            }
            break;
        case 2:
            if (this.sprite.isAnimDone()) {
                this.setState((byte)0);
            }
        }

    }

    /**
     * Turns toward the clicked point in Game.clickTarget[2] and [3]. If no valid target is held,
     * the clicked object in clickTarget[0] is adopted and re-evaluated, which clears its direction
     * again if it fails the checks. The unit always ends in state 9.
     */
    public void attackNearest() {
        this.heading = directionOf(Game.clickTarget[2] - this.sprite.x, Game.clickTarget[3] - this.sprite.y);
        if (this.neighbors[this.targetSlot][FIELD_TARGET] < 0) {
            this.targetSlot = Game.clickTarget[0];
            this.neighbors[this.targetSlot][FIELD_TARGET] = this.heading;
            this.evaluateTarget(this.targetSlot);
        }

        this.setState((byte)9);
    }

    /**
     * Per-tick brain of kind 2 objects, called from update. It first refreshes the neighbour
     * table, then, with a live target slot, runs the state machine: idle (0), walk (1), attack
     * (2), aim (3), patrol wait (4) and the bonus-timed states 6, 7 and 8, with 9 as the alert
     * hub.
     */
    public void updateAi() {
        int effX;
        int effY;
        int dist;
        // subKind 3 has no neighbour table. It starts a blast for each occupied slot 0..maxUnits-1
        // whose sprite lies inside the mineRange square.
        if (this.subKind == 3) {
            for(int i = 0; i < Game.maxUnits; ++i) {
                if (LevelMap.objects[i] != null && Math.abs(this.sprite.x - LevelMap.objects[i].sprite.x) < mineRange && Math.abs(this.sprite.y - LevelMap.objects[i].sprite.y) < mineRange) {
                    startBlast(this.objectIndex, (byte)0);
                }
            }
        } else {
            for(int i = 0; i < Game.maxUnits; ++i) {
                if (LevelMap.objects[i] == null) {
                    this.neighbors[i][FIELD_TARGET] = -1;
                } else {
                    // If the remembered target slot has emptied, the first occupied slot found
                    // replaces it. Its row is only re-evaluated if the parity and alert conditions
                    // below hold.
                    if (LevelMap.objects[this.targetSlot] == null) {
                        this.targetSlot = i;
                    }

                    if ((this.objectIndex & 1) == Game.turnPhase && (this.alerted || LevelMap.objects[i].alerted)) {
                        this.evaluateTarget(i);
                    }
                }
            }

            // Without a live target nothing else runs this tick, so timer and cooldown do not
            // count down either.
            if (LevelMap.objects[this.targetSlot] == null) {
                return;
            }

            --this.timer;
            if (this.subKind == 2) {
                --this.cooldown;
            }

            switch(this.state) {
            case 0:
                // Priority in idle: an expired subKind 2 cooldown, then a pending player click,
                // then a held target, and finally random turning.
                if (this.subKind == 2 && this.cooldown < 0) {
                    this.setState((byte)8);
                } else if (Game.clickTarget[0] >= 0) {
                    this.attackNearest();
                    return;
                } else if (this.neighbors[this.targetSlot][FIELD_TARGET] >= 0) {
                    this.heading = (byte)this.neighbors[this.targetSlot][FIELD_TARGET];
                    this.setState((byte)9);
                } else {
                    // 100 - (random % 100) is 1..100, so values 96..100 pass: a 5% chance per tick
                    // to turn one step and wrap 7 to 0. setState(0) sets timer to 30, which the
                    // following line overrides with 5.
                    if (100 - Math.abs(Game.random.nextInt())%100 <= 5) {
                        ++this.heading;
                        this.heading = (byte)(this.heading & 7);
                        this.setState((byte)0);
                        this.alerted = true;
                    }

                    this.timer = 5;
                }
                break;
            case 1:
                // Walking moves up to 2 pixels per tick. On arrival stepToward switches a kind 2
                // unit to state 4.
                this.stepToward((byte)2);
                if (this.neighbors[this.targetSlot][FIELD_TARGET] >= 0) {
                    this.heading = (byte)this.neighbors[this.targetSlot][FIELD_TARGET];
                    this.setState((byte)9);
                } else if (Game.clickTarget[0] >= 0) {
                    this.attackNearest();
                    return;
                }
                break;
            case 2:
                // The sound is retriggered on every tick of the attack animation, except for
                // subKind 1.
                if (this.subKind != 1) {
                    Game.playSound(10, false);
                }

                if (this.sprite.isAnimDone()) {
                    if (LevelMap.objects[this.targetSlot] != null) {
                        if (this.subKind == 1) {
                            if (Game.maxUnits == 1) {
                                LevelMap.objects[this.targetSlot].spawnEffect((byte)10, (byte)8, (byte)0);
                            } else {
                                // Splash damage covers the three team slots. Slots within
                                // blastRadius of the struck slot lose attackDamage; the struck
                                // slot itself is only flagged here and loses it below.
                                for(int i = 0; i < 3; ++i) {
                                    if (i == LevelMap.objects[this.objectIndex].targetSlot) {
                                        hitFlags[i] = true;
                                    } else if (LevelMap.objects[i] != null) {
                                        effX = LevelMap.objects[LevelMap.objects[this.objectIndex].targetSlot].sprite.x - LevelMap.objects[i].sprite.x;
                                        effY = LevelMap.objects[LevelMap.objects[this.objectIndex].targetSlot].sprite.y - LevelMap.objects[i].sprite.y;
                                        dist = effX * effX + effY * effY;
                                        if (dist < blastRadiusSquared) {
                                            hitFlags[i] = true;
                                            LevelMap.objects[i].hp -= attackDamage[this.subKind];
                                            Game.damageFlags[i] = true;
                                            LevelMap.objects[i].cooldown = hitFlashTime;
                                        }
                                    }
                                }

                                startBlast(LevelMap.objects[this.objectIndex].targetSlot, (byte)0);
                            }
                        }

                        // attackDamage is indexed by subKind: 8, 30 or 12.
                        // subKind 3 returns earlier, so the index stays within 0..2.
                        LevelMap.objects[this.targetSlot].hp -= attackDamage[this.subKind];
                        Game.damageFlags[this.targetSlot] = true;
                        Game.hudDirty = true;
                        LevelMap.objects[this.targetSlot].cooldown = hitFlashTime;
                    }

                    // After a hit the unit goes back to aiming, unless it is a subKind 2 unit with
                    // an expired cooldown, which goes straight to state 8.
                    this.setState((byte)3);
                    if (this.subKind == 2 && this.cooldown < 0) {
                        this.setState((byte)8);
                    }
                }
                break;
            case 3:
                // Losing the target, or game over, ends aiming. Otherwise the unit turns to follow
                // the target and attacks once the aim timer (25 or 15 ticks) runs out.
                if (this.neighbors[this.targetSlot][FIELD_TARGET] < 0 || gameOver) {
                    this.setState((byte)9);
                    return;
                }

                if (this.neighbors[this.targetSlot][FIELD_TARGET] != this.heading) {
                    this.heading = (byte)this.neighbors[this.targetSlot][FIELD_TARGET];
                    this.sprite.setAnim(this.heading + this.baseAnim, 0);
                }

                if (this.timer < 0) {
                    this.setState((byte)2);
                }
                break;
            case 4:
                // Patrol: once the 100-tick wait ends, the next waypoint is taken (wrapping to 0)
                // and setPath switches to walking. Only objects with waypoints reach this state.
                if (this.timer < 0) {
                    ++this.pathIndex;
                    if (this.pathIndex >= this.pathLength) {
                        this.pathIndex = 0;
                    }

                    this.setPath(this.pathX[this.pathIndex], this.pathY[this.pathIndex]);
                }

                if (Game.clickTarget[0] >= 0) {
                    this.attackNearest();
                    return;
                }

                if (this.neighbors[this.targetSlot][FIELD_TARGET] >= 0) {
                    this.heading = (byte)this.neighbors[this.targetSlot][FIELD_TARGET];
                    this.setState((byte)9);
                }
                break;
            case 6:
                // The unit stays in state 6 while Game.playerUnit targets it, even after the timer
                // expires.
                if (this.timer < 0 && this.objectIndex != Game.playerUnit.attackerId) {
                    this.setState((byte)7);
                }
                break;
            case 7:
                // setState(7) leaves timer unchanged, so a unit arriving from state 6 with a
                // negative timer returns to idle on its next tick.
                if (this.timer < 0) {
                    this.setState((byte)0);
                }
                break;
            case 8:
                if (this.sprite.isAnimDone()) {
                    this.setState((byte)6);
                }
                break;
            case 9:
                // A subKind 2 unit with an expired cooldown and no clear line to its target goes
                // to state 8 before any aiming.
                if (this.subKind == 2 && this.cooldown < 0 && !this.canReach(LevelMap.objects[this.targetSlot].sprite.x, LevelMap.objects[this.targetSlot].sprite.y, (byte)2)) {
                    this.setState((byte)8);
                } else if (this.neighbors[this.targetSlot][FIELD_TARGET] >= 0) {
                    // Aim only once already facing the target and within sizeFPadded + 20.
                    // Otherwise the unit turns first; either way timer is reset to 30.
                    if (this.neighbors[this.targetSlot][FIELD_TARGET] == this.heading && this.neighbors[this.targetSlot][FIELD_DIST2] <= sizeFPadded + 20) {
                        this.setState((byte)3);
                    } else {
                        this.heading = (byte)this.neighbors[this.targetSlot][FIELD_TARGET];
                        this.sprite.setAnim(this.heading + this.baseAnim, 0);
                    }

                    this.timer = 30;
                } else if (this.timer < 0) {
                    // When the alert times out, a patrolling unit heads back toward its current
                    // waypoint, and the stepToward call moves it in the same tick.
                    if (this.pathLength > 0) {
                        this.heading = directionOf(this.pathX[this.pathIndex] - this.sprite.x, this.pathY[this.pathIndex] - this.sprite.y);
                        this.setState((byte)1);
                        this.stepToward((byte)2);
                    } else if (this.subKind == 2) {
                        this.setState((byte)8);
                    } else {
                        this.setState((byte)0);
                    }
                }
            }

        }
    }

    /**
     * True when the object's center lies within strikeRadius of the focus point (focusX, focusY).
     */
    public static boolean isNearFocus(int slot) {
        int effX = focusX - LevelMap.objects[slot].getCenter(true);
        int effY = focusY - LevelMap.objects[slot].getCenter(false);
        return effX * effX + effY * effY <= strikeRadiusSquared;
    }

    /**
     * True when the object's center lies within blastRadius of blast base's position.
     */
    public static boolean inBlast(int obj, int base) {
        int xd = blastX[base] - LevelMap.objects[obj].getCenter(true);
        int yd = blastY[base] - LevelMap.objects[obj].getCenter(false);
        return xd * xd + yd * yd <= blastRadiusSquared;
    }

    /**
     * Per-tick update dispatched by kind. Damage sources here are active blasts (blastStates 1) at
     * 200 and a pending area attack near the focus at 128. The sprite animation always advances at
     * the end unless a branch returns early.
     */
    public void update() {
        // onScreen is refreshed first so think, updateDamageEffect and draw see this tick's value.
        this.updateOnScreen();
        int i;
        Unit unit;
        byte effectSlot;
        switch(this.kind) {
        case 0:
            // Kind 0 timers stop at 0. The subKind 3 branch fires only when timer is exactly 0,
            // giving a 20-tick refire delay.
            if (this.timer > 0) {
                --this.timer;
            }

            // Each tick of a running hit flash marks the HUD dirty, so the flash is redrawn and
            // later cleared.
            if (this.cooldown > 0) {
                --this.cooldown;
                if (this.subKind != 3) {
                    Game.hudDirty = true;
                }
            }

            if (this.subKind == 3) {
                // The key masks are Game.keys bit groups. The two horizontal tests are exclusive
                // (right wins), while both vertical tests run, so opposing vertical keys cancel.
                if ((Game.keys & 8208) != 0) {
                    Game.scroll(moveStep, 0);
                } else if ((Game.keys & 2056) != 0) {
                    Game.scroll(-moveStep, 0);
                }

                if ((Game.keys & 514) != 0) {
                    Game.scroll(0, -moveStep);
                }

                if ((Game.keys & 32772) != 0) {
                    Game.scroll(0, moveStep);
                }

                // Firing restarts the animation as a one-shot and spawns an effect in slot 0 with
                // animation 4. When the animation ends, the block below parks it on frame 0.
                if ((Game.keys & 4097) != 0 && this.timer == 0) {
                this.timer = 20;
                this.sprite.holdFrame = false;
                this.sprite.loop = false;
                Game.playerUnit.spawnEffect((byte)0, (byte)1, (byte)4);
                }

                if (this.sprite.isAnimDone()) {
                    this.sprite.setFrame(0);
                    this.sprite.holdFrame = true;
                    this.sprite.loop = true;
                }

                // Any state other than 1 means the last segment has finished, so the next waypoint
                // is taken with wrap-around. setPath then switches back to state 1 unless the
                // waypoint equals the current position.
                if (this.state != 1) {
                    ++this.pathIndex;
                    if (this.pathIndex >= this.pathLength) {
                        this.pathIndex = 0;
                    }

                    // The first time only, Game.playerUnit is placed three quarters across and
                    // down the view above the panel. With 176 by 208 that is targetX 132 and
                    // targetY 208 - 52 - 42 = 114.
                    if (firstTurn) {
                        Game.playerUnit.targetX = Game.screenWidth - (Game.screenWidth >> 2);
                        Game.playerUnit.targetY = Game.screenHeight - (Game.screenHeight >> 2) - 42;
                        Game.playerUnit.sprite.x = Game.playerUnit.targetX;
                        Game.playerUnit.sprite.y = Game.playerUnit.targetY + LevelMap.maxScrollY;
                        firstTurn = false;
                    }

                    this.setPath(this.pathX[this.pathIndex], this.pathY[this.pathIndex]);
                    Game.refreshView();
                } else {
                    // While moving, the camera follows and Game.playerUnit is held at its fixed
                    // screen offset (targetX, targetY) from the camera.
                    this.stepToward((byte)3);
                    Game.focusCamera(false, 0, 0);
                    Game.playerUnit.sprite.x = Game.cameraX + Game.playerUnit.targetX;
                    Game.playerUnit.sprite.y = Game.cameraY + Game.playerUnit.targetY;
                }

                if (this.spriteSlot >= 0) {
                    Game.effects[this.spriteSlot].setPosition(this.sprite.x, this.sprite.y);
                }

                if (this.hp <= 0) {
                    this.destroy(false);
                    Game.playerUnit.sprite.locked = true;
                }
                break;
            }

            if (lockTime > 0) {
                --lockTime;
            }

            // The subKind 2 team member drives the shared strike countdown, the charge timer and
            // the pending heal.
            if (this.subKind == 2) {
                if (strikeTimer > -10) {
                    --strikeTimer;
                    // The countdown triggers in order: the focus effect at the length of frameDelays
                    // [13][0], the three burst effects at frameDelays[12][0][0], and
                    // the attack release at zero.
                    if (strikeTimer == Sprite.frameDelays[13][0].length) {
                        Game.effects[29].bonus = this.objectIndex;
                        Game.effects[29].setPosition(focusX, focusY);
                        Game.playSound(9, false);
                    }

                    if (strikeTimer == Sprite.frameDelays[12][0][0]) {
                        for(int slot = 0; slot < 3; ++slot) {
                            // Scan for the first free explosion slot in 10..17 (bonus below 0). If
                            // all are busy, that burst is skipped.
                            for(effectSlot = (byte)10; effectSlot < 18 && Game.effects[effectSlot].bonus >= 0; ++effectSlot) {
                                ;
                            }

                            if (effectSlot < 18) {
                                Game.effects[effectSlot].bonus = this.objectIndex;
                                if (slot == 0) {
                                    Game.effects[effectSlot].setPosition(focusX - (strikeRadius >> 1), focusY - (strikeRadius >> 2));
                                    // Staggered start times: the first burst gets the full first
                                    // frame delay and the second half of it, so the three do not
                                    // animate in step.
                                    Game.effects[effectSlot].sprite.frameTime = Sprite.frameDelays[12][0][0];
                                } else if (slot == 1) {
                                    Game.effects[effectSlot].setPosition(focusX - (strikeRadius >> 2), focusY + (strikeRadius >> 1));
                                    Game.effects[effectSlot].sprite.frameTime = (short)(Sprite.frameDelays[12][0][0] >> 1);
                                } else {
                                    Game.effects[effectSlot].setPosition(focusX + (strikeRadius >> 2), focusY - (strikeRadius >> 2));
                                }
                            }
                        }
                    }

                    // The countdown continues from -1 down to -10 after firing, so the attack
                    // cannot be triggered twice.
                    if (strikeTimer == 0) {
                        pendingAttack = 2;
                        strikeTimer = -1;
                    }
                }

                if (chargeTime > 0) {
                    --chargeTime;
                }

                if (chargeTime == 0) {
                    chargeTime = -1;
                    finishReady = true;
                }

                if (healPending) {
                    --heals;
                    Game.hudDirty = true;
                    // The heal goes to whichever slot object 2 has as its targetSlot: +200 capped
                    // at maxHp, so hp 150 of 256 becomes 256. heals is decremented even when that
                    // slot is empty.
                    byte healed = (byte)LevelMap.objects[2].targetSlot;
                    if (LevelMap.objects[healed] != null) {
                        LevelMap.objects[healed].hp += 200;
                        if (LevelMap.objects[healed].hp > LevelMap.objects[healed].maxHp) {
                            LevelMap.objects[healed].hp = LevelMap.objects[healed].maxHp;
                        }

                        Game.damageFlags[healed] = true;
                    }

                    LevelMap.objects[Game.playerSlot].timer = 60;
                    healPending = false;
                }
            }

            this.followPath();

            // The per-axis box test is a cheap prefilter before inBlast's exact squared distance
            // from the frame centre.
            for(i = 0; i < 9; ++i) {
                if (blastStates[i] == 1 && Math.abs(blastX[i] - this.sprite.x) < blastRadius && Math.abs(blastY[i] - this.sprite.y) < blastRadius && inBlast(this.objectIndex, i)) {
                    // A hit flag set by a splash this tick absorbs one blast hit, so the unit is
                    // not damaged twice.
                    if (hitFlags[this.objectIndex]) {
                        hitFlags[this.objectIndex] = false;
                    } else {
                        this.hp -= 200;
                        Game.damageFlags[this.subKind] = true;
                        this.cooldown = hitFlashTime;
                    }
                }
            }

            if (pendingAttack == 1 && Math.abs(focusX - this.sprite.x) < strikeRadius && Math.abs(focusY - this.sprite.y) < strikeRadius && isNearFocus(this.objectIndex)) {
                this.hp -= 128;
                Game.damageFlags[this.subKind] = true;
                this.cooldown = hitFlashTime;
            }

            if (this.hp <= 0) {
                // For the player slot, death runs once while gameOver is false. It clears the
                // selection, re-paths to its own position and plays onDeath. respawnPending later
                // clears gameOver and advances the turn.
                if (this.objectIndex == Game.playerSlot) {
                    Game.clearSelection();
                    this.onScreen = false;
                    if (this.objectIndex == 1) {
                        Game.hideNpcs = false;
                    }

                    if (!gameOver) {
                        gameOver = true;
                        this.moveTo(this.sprite.x, this.sprite.y);
                        this.onDeath();
                    }

                    if (respawnPending) {
                        this.needsRedraw = true;
                        respawnPending = false;
                        gameOver = false;
                        Game.nextTurn();
                        Game.endTurn();
                    }
                } else {
                    this.onDeath();
                }
            }
            break;
        case 1:
            // With a single player unit, kind 1 objects take hp damage and die by destroy.
            // Otherwise any focus or blast hit destroys them outright.
            if (Game.maxUnits == 1) {
                if (this.hp <= 0) {
                    this.destroy(false);
                }

                if (this.subKind != 2) {
                    this.think();
                }

                this.updateDamageEffect();
                // 15 damage on every tick that slowed is set, so the total scales with how long
                // the effect lasts.
                if (slowed && Game.playerUnit.attackerId == this.objectIndex) {
                    this.hp -= 15;
                }

                for(i = 0; i < 9; ++i) {
                    if (blastStates[i] == 1 && Math.abs(blastX[i] - this.sprite.x) < blastRadius && Math.abs(blastY[i] - this.sprite.y) < blastRadius && inBlast(this.objectIndex, i)) {
                        this.hp -= 200;
                    }
                }
            } else {
                if (pendingAttack == 1 && Math.abs(focusX - this.sprite.x) < strikeRadius && Math.abs(focusY - this.sprite.y) < strikeRadius && isNearFocus(this.objectIndex)) {
                    this.destroy(false);
                }

                for(i = 0; i < 9; ++i) {
                    if (blastStates[i] == 1 && Math.abs(blastX[i] - this.sprite.x) < blastRadius && Math.abs(blastY[i] - this.sprite.y) < blastRadius && inBlast(this.objectIndex, i)) {
                        this.destroy(false);
                    }
                }
            }
            break;
        case 2:
            if (pendingAttack == 1 && Math.abs(focusX - this.sprite.x) < strikeRadius && Math.abs(focusY - this.sprite.y) < strikeRadius && isNearFocus(this.objectIndex)) {
                // subKind 3 objects chain into a new blast instead of taking damage.
                if (this.subKind == 3) {
                    startBlast(this.objectIndex, (byte)2);
                } else {
                    this.hp -= 128;
                }
            }

            for(i = 0; i < 9; ++i) {
                if (blastStates[i] == 1 && Math.abs(blastX[i] - this.sprite.x) < blastRadius && Math.abs(blastY[i] - this.sprite.y) < blastRadius && inBlast(this.objectIndex, i)) {
                    if (this.subKind == 3) {
                        startBlast(this.objectIndex, (byte)2);
                    } else {
                        this.hp -= 200;
                    }
                }
            }

            // While the player's charge runs, a targeted subKind 3 becomes focusUnit and skips its
            // AI. When the charge finishes, finishReady stops it. Each break still reaches
            // sprite.update.
            if (this.subKind == 3 && Game.playerUnit.attackerId == this.objectIndex) {
                if (chargeTime <= 0) {
                    if (finishReady) {
                        this.stop();
                        break;
                    }

                    if (holding) {
                        break;
                    }
                } else {
                    focusUnit = (byte)this.objectIndex;
                    break;
                }
            }

            // When Game.playerUnit shows anim 2 and targets this object, it is recorded in
            // lastUnit. A running stun costs 60 hp per tick and skips the AI.
            if (Game.playerUnit.sprite.anim == 2 && Game.playerUnit.attackerId == this.objectIndex) {
                lastUnit = (byte)this.objectIndex;
                if (stunActive) {
                    this.hp -= 60;
                    break;
                }
            }

            this.updateAi();
            if (slowed && Game.playerUnit.attackerId == this.objectIndex) {
                this.hp -= 15;
                this.spawnEffect((byte)0, (byte)1, (byte)5);
            } else if (hero1Fired && Game.playerUnit.attackerId == this.objectIndex) {
                // Hero 1's shot falls off with the last measured squared distance: 200 inside
                // half of sizeE squared, 100 inside three quarters, 50 beyond.
                if (lastDistance < sizeESquared >> 1) {
                    this.hp -= 200;
                } else if (lastDistance < sizeESquared - (sizeESquared >> 2)) {
                    this.hp -= 100;
                } else {
                    this.hp -= 50;
                }

                this.spawnEffect((byte)0, (byte)1, (byte)5);
            } else if (hero0Fired && Game.playerUnit.attackerId == this.objectIndex) {
                // Hero 0's shot deals 50 inside half of sizeF squared and 25 beyond.
                if (lastDistance < sizeFSquared >> 1) {
                    this.hp -= 50;
                } else {
                    this.hp -= 25;
                }

                this.spawnEffect((byte)0, (byte)1, (byte)5);
            }

            if (this.hp <= 0) {
                this.onDeath();
            }
            break;
        case 3:
            // subKinds 3, 6 and 7 explode from the focus attack or from overlapping blasts.
            // startBlast gives them anim 1 or 3, and the checks below raise needsRedraw once those
            // animations finish.
            if (this.subKind == 7 || this.subKind == 6 || this.subKind == 3) {
                if (pendingAttack == 1 && Math.abs(focusX - this.sprite.x) < strikeRadius && Math.abs(focusY - this.sprite.y) < strikeRadius && isNearFocus(this.objectIndex)) {
                    startBlast(this.objectIndex, (byte)2);
                } else {
                    this.checkBlasts();
                }
            }

            if (this.subKind == 3 && this.sprite.anim == 1 && this.sprite.isAnimDone()) {
                this.needsRedraw = true;
            }

            if (this.sprite.anim == 3 && this.sprite.isAnimDone()) {
                this.needsRedraw = true;
            }
            break;
        case 4:
            if (this.subKind == 1) {
                // The first targeted kind 4 subKind 1 object while needsTarget is set becomes
                // focusUnit. A focus hit marks it state 1, which keeps it off screen, and changes
                // the game's screenState.
                if (needsTarget && Game.playerUnit.attackerId == this.objectIndex && focusUnit == -1) {
                    focusUnit = (byte)this.objectIndex;
                }

                if (this.state == 1) {
                    this.onScreen = false;
                }

                if (pendingAttack == 1 && Math.abs(focusX - this.sprite.x) < strikeRadius && Math.abs(focusY - this.sprite.y) < strikeRadius && isNearFocus(this.objectIndex)) {
                    this.state = 1;
                    Game.screenState = 4;
                    Game.cursorFrame = 2;
                }
            }

            if (this.sprite.isAnimDone()) {
                this.needsRedraw = true;
            }
            break;
        case 5:
            if (this.subKind == 2) {
                if (pendingAttack == 1 && Math.abs(focusX - this.sprite.x) < strikeRadius && Math.abs(focusY - this.sprite.y) < strikeRadius && isNearFocus(this.objectIndex)) {
                    startBlast(this.objectIndex, (byte)2);
                }

                this.checkBlasts();
                // Any of the three weapon flags aimed at this object detonates it.
                if ((hero0Fired || hero1Fired || slowed) && Game.playerUnit.attackerId == this.objectIndex) {
                    startBlast(this.objectIndex, (byte)0);
                }
            }
            break;
        case 7:
            // Only anims 9 and 10 are positioned: the object sits on the top edge of the
            // attackerId object's current frame, lifted by its own frame height.
            if (this.sprite.anim != 9 && this.sprite.anim != 10) {
                break;
            }

            unit = LevelMap.objects[this.attackerId];
            if (unit != null) {
                this.sprite.y = unit.sprite.y - (Sprite.offsetsY[unit.bank][Sprite.frameTable[unit.bank][unit.sprite.anim][unit.sprite.frame]] & 0xff) - Sprite.heights[this.bank][Sprite.frameTable[this.bank][this.sprite.anim][this.sprite.frame]];
            }
        }

        this.sprite.update();
    }

    /**
     * Starts a blast at this unit when an active blast overlaps its center. Kind 3 subKinds 6 and 7
     * already in anim 3 are skipped.
     */
    public void checkBlasts() {
        // Same per-axis prefilter as in update. A kind 3 subKind 6 or 7 already in anim 3 returns
        // on the first overlapping slot, so it never starts a second blast.
        for(int slotIdx = 0; slotIdx < 9; ++slotIdx) {
            if (blastStates[slotIdx] == 1 && Math.abs(blastX[slotIdx] - this.sprite.x) < blastRadius && Math.abs(blastY[slotIdx] - this.sprite.y) < blastRadius) {
                if (this.kind == 3 && (this.subKind == 7 || this.subKind == 6) && this.sprite.anim == 3) {
                    return;
                }

                if (inBlast(this.objectIndex, slotIdx)) {
                    startBlast(this.objectIndex, (byte)2);
                }
            }
        }
    }

    /**
     * Starts a blast at object obj's position in the first free blast slot (state 0 becomes 2). Kind
     * 3 objects are destroyed and hidden; subKinds 6 and 3 return before taking a slot. When all
     * nine slots are used, only the kind 3 handling runs.
     */
    public static void startBlast(int obj, byte anim) {
        int i = 0;
        if (LevelMap.objects[obj].kind == 3) {
            LevelMap.objects[obj].destroy(false);
            LevelMap.objects[obj].sprite.loop = false;
            if (LevelMap.objects[obj].subKind == 6) {
                LevelMap.objects[obj].sprite.anim = 3;
                return;
            }

            if (LevelMap.objects[obj].subKind == 3) {
                LevelMap.objects[obj].sprite.anim = 1;
                return;
            }
        }

        // First free slot wins. A new blast starts in state 2, and the damage checks in this class
        // react only to state 1.
        while(i < 9 && blastStates[i] != 0) {
            ++i;
        }

        if (i < 9) {
            blastStates[i] = 2;
            blastX[i] = (short)LevelMap.objects[obj].sprite.x;
            blastY[i] = (short)LevelMap.objects[obj].sprite.y;
            // Kind 0 objects survive their blast and get an explosion effect, except subKind 3.
            // Every other kind is destroyed.
            if (LevelMap.objects[obj].kind == 0) {
                if (LevelMap.objects[obj].subKind != 3) {
                    LevelMap.objects[obj].spawnEffect((byte)10, (byte)8, (byte)0);
                }
            } else {
                LevelMap.objects[obj].destroy(false);
            }

            if (LevelMap.objects[obj].spriteSlot != -1) {
                // The linked effect's frame time is shifted by anim, so callers can start the
                // effect partway through.
                Game.effects[LevelMap.objects[obj].spriteSlot].sprite.frameTime = (short)(Sprite.frameDelays[12][0][0] - anim);
            }

            // subKind 7 switches to its one-shot anim 3, which checkBlasts and update use to
            // recognise an already detonated object.
            if (LevelMap.objects[obj].subKind == 7) {
                LevelMap.objects[obj].sprite.anim = 3;
                LevelMap.objects[obj].sprite.loop = false;
            }
        }
    }

    /**
     * Takes the first free entry (bonus below 0) among firstSlot..firstSlot+count-1 of
     * Game.effects; if none is free, nothing happens. Callers use range 0 (one slot), 1..4, 6..9,
     * 10..17, 18..25 and 26..28.
     */
    public void spawnEffect(byte firstSlot, byte count, byte animIdx) {
        byte slot;
        for(slot = firstSlot; slot < firstSlot + count && Game.effects[slot].bonus >= 0; ++slot) {
            ;
        }

        if (slot < firstSlot + count) {
            int effectX;
            int effectY;
            // The subKind 3 object's explosions are tagged 10000 rather than an owner index and
            // are not linked through spriteSlot.
            if (this.kind == 0 && this.subKind == 3 && firstSlot == 10) {
                Game.effects[slot].bonus = 10000;
                Game.effects[slot].sprite.setAnim(animIdx, 0);
                Game.effects[slot].setPosition(this.sprite.x, this.sprite.y);
            } else {
                Game.effects[slot].bonus = this.objectIndex;
                Game.effects[slot].sprite.setAnim(animIdx, 0);
                // spriteSlot now points at the newest effect, so an earlier linked slot is no
                // longer tracked by this object.
                this.spriteSlot = slot;
                short firstFrame = Sprite.frameTable[this.bank][this.sprite.anim][0];
                int lastIdx = Sprite.frameParts[this.bank][firstFrame].length - 1;
                if (this.kind == 0 && this.subKind == 3) {
                    effectX = this.sprite.x;
                    effectY = this.sprite.y;
                } else {
                    // Placed at the bottom-right of frame 0's box, pulled back by half the size of
                    // the first frame's last part. With x 100, offset 10, width 30 and part width
                    // 12: 100 - 10 + 30 - 6 = 114.
                    effectX = this.sprite.x - (Sprite.offsetsX[this.bank][0] & 0xff) + Sprite.widths[this.bank][0] - ((Sprite.partWidths[this.bank][Sprite.frameParts[this.bank][firstFrame][lastIdx]] & 0xff) >> 1);
                    effectY = this.sprite.y - (Sprite.offsetsY[this.bank][0] & 0xff) + Sprite.heights[this.bank][0] - ((Sprite.partHeights[this.bank][Sprite.frameParts[this.bank][firstFrame][lastIdx]] & 0xff) >> 1);
                }

                // Kind 0 effects (other than subKind 3 and the 26..28 death range) are jittered by
                // -14..14 on each axis, with the sign picked separately.
                if (this.kind == 0 && this.subKind != 3 && firstSlot != 26) {
                    byte jitter = (byte)(Math.abs(Game.random.nextInt())%15);
                    if (Math.abs(Game.random.nextInt())%2 == 0) {
                        jitter = (byte)(-jitter);
                    }

                    effectX += jitter;
                    jitter = (byte)(Math.abs(Game.random.nextInt())%15);
                    if (Math.abs(Game.random.nextInt())%2 == 0) {
                        jitter = (byte)(-jitter);
                    }

                    effectY += jitter;
                }

                Game.effects[slot].setPosition(effectX, effectY);
                if (firstSlot == 10) {
                    Game.playSound(5, false);
                }
            }
        }

    }

    /**
     * Damage smoke by hp band. Between a quarter and half of maxHp, an effect is spawned in 1..4;
     * at a quarter or below, any effect below slot 6 is freed and one is spawned in 6..9. With
     * maxHp 256 the bands are 65..127 and 64 or less. Off screen the link is dropped.
     */
    public void updateDamageEffect() {
        if (this.onScreen) {
            if (this.hp < this.maxHp >> 1 && this.hp > this.maxHp >> 2) {
                if (this.spriteSlot < 0) {
                    this.spawnEffect((byte)1, (byte)4, (byte)1);
                }
            } else if (this.hp <= this.maxHp >> 2) {
                if (this.spriteSlot >= 0 && this.spriteSlot < 6) {
                    Game.effects[this.spriteSlot].bonus = -1;
                    this.spriteSlot = -1;
                }

                if (this.spriteSlot < 0) {
                    this.spawnEffect((byte)6, (byte)4, (byte)3);
                }
            }
        } else if (this.spriteSlot >= 0) {
            Game.effects[this.spriteSlot].bonus = -1;
            this.spriteSlot = -1;
        }

    }

    /**
     * Clears showHealthBar, releases the linked effect, spawns an explosion in 10..17 and shows the HUD
     * hint. Kind 3 subKinds 3, 6 and 7 are not flagged for redraw.
     */
    public void destroy(boolean hideCooldownFx) {
        this.showHealthBar = false;
        if (this.kind != 3 || this.subKind != 6 && this.subKind != 7 && this.subKind != 3) {
            this.needsRedraw = true;
        }

        if (this.spriteSlot >= 0) {
            Game.effects[this.spriteSlot].bonus = -1;
        }

        this.spawnEffect((byte)10, (byte)8, (byte)0);
        // If spawnEffect found a free slot, spriteSlot now names the new explosion and it is
        // advanced to frame 1. If it found none, spriteSlot still names the slot freed just above.
        if (!hideCooldownFx && this.spriteSlot != -1) {
            Game.effects[this.spriteSlot].sprite.frame = 1;
        }

        this.updateHud();
    }

    /**
     * Flags the object for redraw and posts its kind's HUD hint without spawning any effect.
     */
    public void stop() {
        this.needsRedraw = true;
        this.updateHud();
    }

    /**
     * Spawns death effects: kind 2 uses effects 18..25, with animation 80, 81 or 82 chosen by
     * baseAnim; kind 0 uses effects 26..28, with animation picked by subKind.
     */
    public void onDeath() {
        this.showHealthBar = false;
        this.needsRedraw = true;
        if (this.kind == 2) {
            if (this.baseAnim == 0) {
                this.spawnEffect((byte)18, (byte)8, (byte)80);
            } else if (this.baseAnim == 40) {
                this.spawnEffect((byte)18, (byte)8, (byte)81);
            } else {
                this.spawnEffect((byte)18, (byte)8, (byte)82);
            }
        } else if (this.kind == 0) {
            this.spawnEffect((byte)26, (byte)3, (byte)this.subKind);
            // The player slot is not flagged for redraw, and its selection is cleared.
            if (this.objectIndex == Game.playerSlot) {
                this.needsRedraw = false;
                Game.clearSelection();
            }
        }

        this.updateHud();
    }

    /**
     * Posts a hint id and duration by kind: kind 1 hint 1 for 20, kind 2 hint 2 for 5 (subKind 3)
     * or hint 0 for 10, kind 3 hint 3 for 30. Other kinds post nothing.
     */
    public void updateHud() {
        switch(this.kind) {
        default:
            break;
        case 1:
            Game.showHint((short)1, (short)20);
            break;
        case 2:
            if (this.subKind == 3) {
                Game.showHint((short)2, (short)5);
            } else {
                Game.showHint((short)0, (short)10);
            }
            break;
        case 3:
            Game.showHint((short)3, (short)30);
        }

    }

    /**
     * LevelMap.assignPath fills the waypoint arrays. On success the walk starts at waypoint 0, and
     * on failure the current path and state stay as they were.
     */
    public boolean moveTo(int x, int y) {
        if (!Game.level.assignPath(this, (short)this.sprite.x, (short)this.sprite.y, (short)x, (short)y)) {
            return false;
        } else {
            this.pathIndex = 0;
            this.setPath(this.pathX[0], this.pathY[0]);
            return true;
        }
    }

    /**
     * Prepares a Bresenham segment. From (10, 10) to (40, 20): deltas 30 and 10, directionOf(15,
     * 5) gives slope 85 and direction 2, the steps are +1, the doubled deltas are 60 and 20, and
     * errorTerm = 20 - 30 = -10. A zero-length segment returns before setState, leaving state
     * unchanged.
     */
    public void setPath(int destX, int destY) {
        this.targetX = destX;
        this.targetY = destY;
        this.deltaY = this.targetY - this.sprite.y;
        this.deltaX = this.targetX - this.sprite.x;
        if (this.deltaX == 0 && this.deltaY == 0) {
            return;
        }

        // The deltas are halved before directionOf. The sign is kept, but an offset of ±1 becomes
        // 0 or -1 after the shift.
        this.heading = directionOf(this.deltaX >> 1, this.deltaY >> 1);
        this.firstDir = this.heading;
        if (this.deltaY < 0) {
            this.deltaY = -this.deltaY;
            this.stepY = -1;
        } else {
            this.stepY = 1;
        }

        if (this.deltaX < 0) {
            this.deltaX = -this.deltaX;
            this.stepX = -1;
        } else {
            this.stepX = 1;
        }

        this.deltaY <<= 1;
        this.deltaX <<= 1;
        if (this.deltaX > this.deltaY) {
            this.errorTerm = this.deltaY - (this.deltaX >> 1);
        } else {
            this.errorTerm = this.deltaX - (this.deltaY >> 1);
        }

        this.setState((byte)1);
    }

    // Bresenham line stepper: once within stepLimit of the target the unit
    // switches to its resting state, otherwise it advances at most stepLimit pixels.
    public void stepToward(byte stepLimit) {
        int ady = Math.abs(this.sprite.y - this.targetY);
        int adx = Math.abs(this.sprite.x - this.targetX);
        // The arrival window equals stepLimit: within it on both axes, kind 2 switches to patrol
        // wait (4) and others to idle, without moving.
        if (ady < stepLimit && adx < stepLimit) {
            if (this.kind == 2) {
                this.setState((byte)4);
            } else {
                this.setState((byte)0);
            }

        } else {
            int moved = stepLimit;
            if (this.heading != this.firstDir) {
                this.heading = this.firstDir;
                this.setState((byte)1);
            }

            if (this.deltaX > this.deltaY) {
                // Major-axis loop. Continuing the setPath example: errorTerm -10 steps x only
                // (errorTerm becomes 10), then 10 steps y as well (10 - 60 + 20 = -30), so y moves
                // once per three x steps. The loop stops when the major axis reaches the target or
                // the step budget runs out.
                while(this.sprite.x != this.targetX && moved > 0) {
                    if (this.errorTerm >= 0) {
                        this.sprite.y += this.stepY;
                        this.errorTerm -= this.deltaX;
                    }

                    this.sprite.x += this.stepX;
                    this.errorTerm += this.deltaY;
                    --moved;
                }
            } else {
                while(this.sprite.y != this.targetY && moved > 0) {
                    if (this.errorTerm >= 0) {
                        this.sprite.x += this.stepX;
                        this.errorTerm -= this.deltaY;
                    }

                    this.sprite.y += this.stepY;
                    this.errorTerm += this.deltaX;
                    --moved;
                }
            }

        }
    }

    public void drawRotor(Graphics g) {
        g.setColor(9868950);
        if (arcToggle) {
            g.drawArc(this.sprite.x - Game.cameraX + rotorOffsetX, this.sprite.y - Game.cameraY + rotorOffsetY, rotorRadiusX, rotorRadiusY, 0, 360);
            arcToggle = false;
        } else {
            // The 3/4-size ellipse is shifted by 1/8 of the full box, which keeps its horizontal
            // centre aligned with the full ellipse. The three 40-degree arcs sit 120 degrees
            // apart.
            int bx = rotorRadiusX >> 3;
            int by = rotorRadiusY >> 3;
            g.drawArc(this.sprite.x - Game.cameraX + bx + rotorOffsetX, this.sprite.y - Game.cameraY + by + rotorOffsetY, arcRadiusX, arcRadiusY, spinAngle, 40);
            g.drawArc(this.sprite.x - Game.cameraX + bx + rotorOffsetX, this.sprite.y - Game.cameraY + by + rotorOffsetY, arcRadiusX, arcRadiusY, 120 + spinAngle, 40);
            g.drawArc(this.sprite.x - Game.cameraX + bx + rotorOffsetX, this.sprite.y - Game.cameraY + by + rotorOffsetY, arcRadiusX, arcRadiusY, 240 + spinAngle, 40);
            // The 7/8-size ellipse is shifted by 1/16 horizontally for the same centring.
            bx = rotorRadiusX >> 4;
            int bx2 = rotorRadiusX >> 5;
            g.drawArc(this.sprite.x - Game.cameraX + bx + rotorOffsetX, this.sprite.y - Game.cameraY + bx2 + rotorOffsetY, innerArcRadiusX, innerArcRadiusY, spinAngle, 40);
            g.drawArc(this.sprite.x - Game.cameraX + bx + rotorOffsetX, this.sprite.y - Game.cameraY + bx2 + rotorOffsetY, innerArcRadiusX, innerArcRadiusY, 120 + spinAngle, 40);
            g.drawArc(this.sprite.x - Game.cameraX + bx + rotorOffsetX, this.sprite.y - Game.cameraY + bx2 + rotorOffsetY, innerArcRadiusX, innerArcRadiusY, 240 + spinAngle, 40);
            spinAngle += 40;
            if (spinAngle == 360) {
                spinAngle = 0;
            }

            arcToggle = true;
        }

    }

    /**
     * Draws one random segment of the line from the attacker's weapon point to the defender's
     * frame-0 centre, or to Game.playerUnit when defender is -1. The segment starts 1/2, 1/4 or
     * 1/8 of the way (startFade 1..3) and covers 1/2 to 1/512 of the rest (endFade 1..9).
     * Subtraction binds before >>: source 0 to target 80 with startFade 2 starts at 20, and
     * endFade 1 ends at 50.
     */
    public static void drawAttackLine(Graphics g, int attacker, int defender) {
        if (defender >= 0 && LevelMap.objects[defender] == null || LevelMap.objects[attacker] == null) {
            return;
        }

        int startFade = 3 - Math.abs(Game.random.nextInt())%3;
        int endFade = Math.abs(Game.random.nextInt())%9 + 1;
        int prev = g.getColor();
        g.setColor(16633681);
        int srcY;
        int srcX;
        int attackerBank = LevelMap.objects[attacker].bank;
        int targetX;
        int targetY;
        if (defender >= 0) {
            int defenderBank = LevelMap.objects[defender].bank;
            targetX = LevelMap.objects[defender].sprite.x - Game.cameraX + -(Sprite.offsetsX[defenderBank][0] & 0xff) + (Sprite.widths[defenderBank][0] >> 1);
            targetY = LevelMap.objects[defender].sprite.y - Game.cameraY + -(Sprite.offsetsY[defenderBank][0] & 0xff) + (Sprite.heights[defenderBank][0] >> 1);
        } else {
            targetX = Game.playerUnit.sprite.x - Game.cameraX;
            targetY = Game.playerUnit.sprite.y - Game.cameraY;
        }

        // The source point is the centre of part 0 of frame 1 in the attacker's current anim.
        short frame = Sprite.frameTable[attackerBank][LevelMap.objects[attacker].sprite.anim][1];
        int halfPartW = (Sprite.partWidths[attackerBank][Sprite.frameParts[attackerBank][frame][0]] & 0xff) >> 1;
        srcY = LevelMap.objects[attacker].sprite.y - Game.cameraY + -(Sprite.offsetsY[attackerBank][frame] & 0xff) + (Sprite.partY[attackerBank][frame][0] & 0xff) + ((Sprite.partHeights[attackerBank][Sprite.frameParts[attackerBank][frame][0]] & 0xff) >> 1);
        srcX = LevelMap.objects[attacker].sprite.x - Game.cameraX + -(Sprite.offsetsX[attackerBank][frame] & 0xff) + (Sprite.partX[attackerBank][frame][0] & 0xff) + halfPartW;
        int dstX = srcX + (targetX - srcX >> startFade);
        int dstY = srcY + (targetY - srcY >> startFade);
        g.drawLine(dstX, dstY, dstX + (targetX - dstX >> endFade), dstY + (targetY - dstY >> endFade));
        // The caller's colour is restored, so draw can continue with the colour it had set.
        g.setColor(prev);
    }

    /**
     * Draws a 17 by 2 outline and a fill of hp / (maxHp / 16), so each supported maxHp fills 16
     * pixels at full health; hp 200 of 256 fills 12. The fill colour has three bands, above half,
     * above a quarter and below. Kind 1 lifts the bar by its last part's height instead of 40.
     */
    public void drawHealthBar(Graphics g) {
        int hx = this.sprite.x - Game.cameraX - 8;
        short frame = Sprite.frameTable[this.bank][this.sprite.anim][0];
        int bodyOffset = 40;
        if (this.kind == 1) {
            bodyOffset = Sprite.partHeights[this.bank][Sprite.frameParts[this.bank][frame][Sprite.frameParts[this.bank][frame].length - 1]] & 0xff;
        }

        int hy = this.sprite.y - Game.cameraY - (Sprite.offsetsY[this.bank][0] & 0xff) + Sprite.heights[this.bank][0] - bodyOffset - 5;
        g.setColor(2101248);
        g.drawRect(hx, hy, 17, 2);
        if (this.hp > this.maxHp >> 1) {
            g.setColor(4239376);
        } else if (this.hp > this.maxHp >> 2) {
            g.setColor(15790080);
        } else {
            g.setColor(10489866);
        }

        if (this.maxHp == 128) {
            g.fillRect(hx + 1, hy + 1, this.hp >> 3, 1);
        } else if (this.maxHp == 256) {
            g.fillRect(hx + 1, hy + 1, this.hp >> 4, 1);
        } else if (this.maxHp == 512) {
            g.fillRect(hx + 1, hy + 1, this.hp >> 5, 1);
        } else if (this.maxHp == 32) {
            g.fillRect(hx + 1, hy + 1, this.hp >> 1, 1);
        }

    }

    /**
     * Subtraction binds before >>, so the fill is (32 - chargeTime) / 2: chargeTime 30 fills 1
     * pixel and 2 fills 15. The colour changes once chargeTime is 16 or below.
     */
    public static void drawChargeBar(Graphics g) {
        if (LevelMap.objects[focusUnit] != null) {
            int barX = LevelMap.objects[focusUnit].sprite.x - Game.cameraX - (barWidth >> 1);
            int barY = LevelMap.objects[focusUnit].sprite.y - Game.cameraY - (Sprite.offsetsY[LevelMap.objects[focusUnit].bank][0] & 0xff) - 5;
            if (chargeTime > 16) {
                g.setColor(15790080);
            } else {
                g.setColor(4239376);
            }

            g.drawRect(barX, barY, barWidth + 1, 2);
            g.fillRect(barX + 1, barY + 1, 32 - chargeTime >> 1, 1);
        }

    }

    /**
     * Picks one of three colours by thresholds on cur: 10 and 20, or 1 and 2 while the player is
     * slot 2, whose counter starts at 4. For example 15 ammo gets the middle colour.
     */
    public static int colorFor(short cur, short low) {
        int res = 4239376;
        int threshold1 = 10;
        int threshold2 = 20;
        if (Game.playerSlot == 2) {
            threshold1 = 1;
            threshold2 = 2;
        }

        if (cur <= threshold1) {
            res = 10489866;
        } else if (cur <= threshold2) {
            res = 15790080;
        }

        return res;
    }

    /**
     * Repaints panel obj's 25-pixel-high top strip and, for the player's own slot, a counter bar
     * and number chosen by Game.playerUnit's anim (2, 6, 7 or default). Then it draws the slot's
     * panel icon and text and always finishes with drawSlots.
     */
    public static void drawSlotIcon(Graphics g, byte obj) {
        if (LevelMap.objects[obj] != null && LevelMap.objects[obj].hp > 0) {
            g.setColor(2101248);
            // The fill width is taken from the player's panel, measured to the next panel start or
            // to the screen edge for slot 2.
            int fillW = Game.playerSlot != 2?panelStarts[Game.playerSlot + 1] - panelStarts[Game.playerSlot]:Game.screenWidth - panelStarts[Game.playerSlot];
            g.fillRect(panelStarts[obj] + 1, panelY, fillW, 25);
            String txt = "";
            int textX = 0;
            int textY = panelY + 25;
            if (obj == Game.playerSlot) {
                switch(Game.playerUnit.sprite.anim) {
                case 2:
                    g.setColor(4239376);
                    g.fillRect(emptySlotX[Game.playerSlot], panelY, emptyBarWidth, 25);
                    break;
                case 6:
                    g.setColor(4239376);
                    g.fillRect(chargeX, panelY, chargeWidth, 25);
                    break;
                case 7:
                    g.setColor(colorFor(heals, (short)4));
                    g.fillRect(healsX, panelY, healsWidth, 25);
                    txt = String.valueOf(heals);
                    textX = healsX + (healsWidth >> 1);
                    break;
                default:
                    if (obj == Game.playerSlot) {
                        switch(obj) {
                        case 0:
                            if (hero0Ammo > 0) {
                                g.setColor(colorFor(hero0Ammo, initialHero0Ammo));
                                g.fillRect(1, panelY, hero0AmmoWidth, 25);
                            } else {
                                g.setColor(4239376);
                                g.fillRect(emptySlotX[Game.playerSlot], panelY, emptyBarWidth, 25);
                            }

                            txt = String.valueOf(hero0Ammo);
                            textX = 1 + (hero0AmmoWidth >> 1) + 6;
                            break;
                        case 1:
                            if (hero1Ammo > 0) {
                                g.setColor(colorFor(hero1Ammo, initialHero1Ammo));
                                g.fillRect(hero1AmmoX, panelY, hero1AmmoWidth, 25);
                            } else {
                                g.setColor(4239376);
                                g.fillRect(emptySlotX[Game.playerSlot], panelY, emptyBarWidth, 25);
                            }

                            txt = String.valueOf(hero1Ammo);
                            textX = hero1AmmoX + (hero1AmmoWidth >> 1) + 4;
                            break;
                        case 2:
                            if (airStrikes > 0) {
                                g.setColor(colorFor(airStrikes, initialAirStrikes));
                                g.fillRect(airStrikesX, panelY, airStrikesWidth, 25);
                                txt = String.valueOf(airStrikes);
                                textX = airStrikesX - 2;
                            } else {
                                g.setColor(4239376);
                                g.fillRect(emptySlotX[Game.playerSlot], panelY, emptyBarWidth, 25);
                            }
                        }
                    }
                }
            }

            Game.panelUnit.sprite.setAnim(obj, 0);
            Game.panelUnit.setPosition(Game.cameraX + panelStarts[obj] + 1, Game.cameraY + Game.screenHeight - 42);
            Game.panelUnit.sprite.draw(g, 0);
            Game.drawText(g, txt, textX, textY, (byte)25, 40, 0);
        }

        drawSlots(g);
    }

    /**
     * Clips to slot obj's hp bar, clears it and fills hp * hpBarWidth / maxHp. On a 176-pixel
     * screen hpBarWidth is 38, so hp 128 of 256 fills 19. A positive cooldown overrides the band
     * colour, and an empty or dead slot shows the alternate icon.
     */
    public static void drawSlot(Graphics g, byte obj) {
        g.setClip(barStarts[obj], panelTop, hpBarWidth, hpBarHeight);
        g.setColor(2101248);
        g.fillRect(barStarts[obj], panelTop, hpBarWidth, hpBarHeight);
        if (LevelMap.objects[obj] != null) {
            int mx = LevelMap.objects[obj].hp;
            int max = LevelMap.objects[obj].maxHp;
            if (LevelMap.objects[obj].cooldown > 0) {
                g.setColor(10489866);
            } else if (mx > max >> 1) {
                g.setColor(4239376);
            } else if (mx > max >> 2) {
                g.setColor(15790080);
            } else {
                g.setColor(10489866);
            }

            if (mx > 0) {
                // The hp bar width is proportional: hp*hpBarWidth/maxHp.
                g.fillRect(barStarts[obj], panelTop, mx * hpBarWidth / max, hpBarHeight);
            } else {
                drawEmptySlot(g, obj);
            }
        } else {
            drawEmptySlot(g, obj);
        }

        drawSlots(g);
    }

    /**
     * Resets the clip to the whole panel and draws panelUnit with animation obj + 3 over the slot,
     * in place of the obj animation used by drawSlotIcon.
     */
    public static void drawEmptySlot(Graphics g, byte obj) {
        g.setClip(0, Game.screenHeight - 42, Game.screenWidth, 42);
        Game.panelUnit.sprite.setAnim(obj + 3, 0);
        Game.panelUnit.setPosition(Game.cameraX + panelStarts[obj] + 1, Game.cameraY + Game.screenHeight - 42);
        Game.panelUnit.sprite.draw(g, 0);
    }

    /**
     * Outlines each team panel. An active hit flash marks its damage flag and calls
     * Game.drawHpBar. Otherwise the heal target chosen by object 2 and then the player's own slot
     * get distinct outline colours.
     */
    public static void drawSlots(Graphics g) {
        g.setClip(0, Game.screenHeight - 42, Game.screenWidth, 42);

        for(int slotIdx = 0; slotIdx < 3; ++slotIdx) {
            g.setColor(4210704);
            if (LevelMap.objects[slotIdx] != null) {
                if (LevelMap.objects[slotIdx].cooldown > 0) {
                    Game.damageFlags[slotIdx] = true;
                    Game.drawHpBar(g);
                } else if (LevelMap.objects[2] != null && LevelMap.objects[2].targetSlot == slotIdx) {
                    g.setColor(16777215);
                } else if (Game.playerSlot == slotIdx) {
                    g.setColor(4239376);
                }
            }

            if (slotIdx != 2) {
                g.drawRect(panelStarts[slotIdx], Game.screenHeight - 42, panelStarts[slotIdx + 1] - panelStarts[slotIdx] - 1, 41);
            } else {
                g.drawRect(panelStarts[slotIdx], Game.screenHeight - 42, Game.screenWidth - panelStarts[slotIdx] - 1, 41);
            }
        }

    }

    /**
     * The first fill uses whatever colour is already set on g. The left strip is repainted only
     * when the health colour band differs from lastColor, then the background image and a bar of
     * hp * barMaxWidth / maxHp are drawn. The player-slot object must exist.
     */
    public static void drawTopBar(Graphics g) {
        g.fillRect(panelX, Game.screenHeight - 42, Game.screenWidth - panelX, 42);
        int mx = LevelMap.objects[Game.playerSlot].hp;
        int max = LevelMap.objects[Game.playerSlot].maxHp;
        if (mx > max >> 1) {
            g.setColor(4239376);
        } else if (mx > max >> 2) {
            g.setColor(15790080);
        } else {
            g.setColor(10489866);
        }

        if (g.getColor() != lastColor) {
            g.fillRect(0, Game.screenHeight - 42, panelX, 42);
        }

        lastColor = g.getColor();
        g.drawImage(Game.images[9], 0, Game.screenHeight - 42, 0);
        g.fillRect(barX, barY, mx * barMaxWidth / max, barHeight);
        g.setColor(4210704);
        g.drawRect(barX - 2, barY - 2, barMaxWidth + 3, barHeight + 3);
    }

    /**
     * Maps an offset to a direction 0..7, clockwise in screen coordinates from 0 at negative y: 2
     * is +x, 4 is +y, 6 is -x. (30, 40) gives slope 256*40/30 = 341, which is diagonal, so 3. (0,
     * 0) returns 0.
     */
    public static byte directionOf(int dx, int dy) {
        if (dx == 0) {
            return (byte)(dy > 0?4:0);
        } else if (dy == 0) {
            return (byte)(dx > 0?2:6);
        } else {
            int slope = (256 * (dy > 0?dy:-dy))/(dx > 0?dx:-dx);
            int dir;
            if (slope < angleLimitA) {
                dir = dx > 0?2:6;
            } else if (slope < angleLimitB) {
                dir = dx > 0?(dy > 0?3:1):(dy < 0?7:5);
            } else {
                dir = dy > 0?4:0;
            }

            return (byte)dir;
        }
    }

    /**
     * Tests whether Game.playerUnit's sprite origin lies on this object. Kind 2 and non-subKind 3
     * kind 0 use a vertical strip of ±range around x from the frame top down the frame height.
     * Kinds 1, 3 and 5, and kind 4 subKind 1, use the full frame box. Other kinds never match, and
     * locked sprites never do.
     */
    public boolean canHit() {
        int originX;
        int originY;
        if (this.sprite.locked) {
            return false;
        } else {
            originX = Game.playerUnit.sprite.x;
            originY = Game.playerUnit.sprite.y;
            int threshold;
            if (this.kind == 2 || this.kind == 0 && this.subKind != 3) {
                threshold = this.kind == 2?this.attackRanges[this.subKind]:this.defaultRange;
                int frontX = this.sprite.x;
                int frontY = this.sprite.y - (Sprite.offsetsY[this.bank][Sprite.frameTable[this.bank][this.sprite.anim][this.sprite.frame]] & 0xff);
                return !(originX < frontX - threshold || originX > frontX + threshold || originY < frontY || originY > frontY + Sprite.heights[this.bank][Sprite.frameTable[this.bank][this.sprite.anim][this.sprite.frame]]);
            } else if (this.kind != 5 && this.kind != 3 && this.kind != 1 && this.kind != 5) {
                if (this.kind == 4 && this.subKind == 1) {
                    int left = this.sprite.x - (Sprite.offsetsX[this.bank][Sprite.frameTable[this.bank][this.sprite.anim][this.sprite.frame]] & 0xff);
                    int top = this.sprite.y - (Sprite.offsetsY[this.bank][Sprite.frameTable[this.bank][this.sprite.anim][this.sprite.frame]] & 0xff);
                    return originX >= left && originX <= left + Sprite.widths[this.bank][Sprite.frameTable[this.bank][this.sprite.anim][this.sprite.frame]] && originY >= top && originY <= top + Sprite.heights[this.bank][Sprite.frameTable[this.bank][this.sprite.anim][this.sprite.frame]];
                } else {
                    return false;
                }
            } else {
                int left = this.sprite.x - (Sprite.offsetsX[this.bank][Sprite.frameTable[this.bank][this.sprite.anim][this.sprite.frame]] & 0xff);
                int top = this.sprite.y - (Sprite.offsetsY[this.bank][Sprite.frameTable[this.bank][this.sprite.anim][this.sprite.frame]] & 0xff);
                return originX >= left && originX <= left + Sprite.widths[this.bank][Sprite.frameTable[this.bank][this.sprite.anim][this.sprite.frame]] && originY >= top && originY <= top + Sprite.heights[this.bank][Sprite.frameTable[this.bank][this.sprite.anim][this.sprite.frame]];
            }
        }
    }

    /**
     * Squared distance from this object to the player-slot object. maxDist is already squared.
     * When the player is slot 2 and termMask is 5, targets closer than closeRadius (17 px on a
     * 176-pixel screen) are rejected. Accepted distances for slots 0 and 1 are saved for the
     * damage falloff.
     */
    public boolean inAttackRange(int maxDist, short termMask) {
        int dx = LevelMap.objects[Game.playerSlot].sprite.x - this.sprite.x;
        int dy = LevelMap.objects[Game.playerSlot].sprite.y - this.sprite.y;
        int dist = dx * dx + dy * dy;
        if (dist <= maxDist && (Game.playerSlot != 2 || termMask != 5 || dist >= closeRadiusSquared)) {
            if (Game.playerSlot == 0 || Game.playerSlot == 1) {
                lastDistance = dist;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests the four corners of the current frame box and reports blocked when
     * LevelMap.isBlockedAt returns 1 for any of them.
     */
    public boolean blocked() {
        int nx = this.sprite.x - (Sprite.offsetsX[this.bank][Sprite.frameTable[this.bank][this.sprite.anim][this.sprite.frame]] & 0xff);
        int ny = this.sprite.y - (Sprite.offsetsY[this.bank][Sprite.frameTable[this.bank][this.sprite.anim][this.sprite.frame]] & 0xff);
        if (LevelMap.isBlockedAt(nx, ny) != 1 && LevelMap.isBlockedAt(nx + Sprite.widths[this.bank][Sprite.frameTable[this.bank][this.sprite.anim][this.sprite.frame]], ny) != 1 && LevelMap.isBlockedAt(nx, ny + Sprite.heights[this.bank][Sprite.frameTable[this.bank][this.sprite.anim][this.sprite.frame]]) != 1 && LevelMap.isBlockedAt(nx + Sprite.widths[this.bank][Sprite.frameTable[this.bank][this.sprite.anim][this.sprite.frame]], ny + Sprite.heights[this.bank][Sprite.frameTable[this.bank][this.sprite.anim][this.sprite.frame]]) != 1) {
            return false;
        } else {
            return true;
        }
    }
}
