import javax.microedition.lcdui.Graphics;

/**
 * The pooled game object: fighters, words, effects, badges, the dialogue, the hint icon, the
 * ending picture and the menu sprite. The canvas builds 50 of them
 * (initActorPool) and hands them out through allocActor / freeActor.
 *
 * Types: 0-5 fighters (type = hero), 6-11 skill effects, 12 hint icon, 13 words, 14 hit sparks,
 * 16 dialogue, 17 faces, 18 ending picture, 19 menu sprite.
 *
 * Fighter action ids (= animation index in the hero's a.bin entry, 40 per hero):
 *  0 idle            1 walk forward      2 walk back         3 jump up
 *  4 jump forward    5 jump back         6 crouch            7 guard (standing block)
 *  8 guard crouching 9 dash (forward twice)
 * 10 punch (5/FIRE) 11 kick (0)         12 crouch punch     13 sweep (crouch kick, low)
 * 14 jump punch     15 jump kick
 * 16 special A: rush (7)       17 special B: rising blow (9)
 * 18 special C: wave (*)       19 super (#, one stock)
 * 20 hit            21 knocked down (falling)                22 lying / getting up
 * 23 unused         24 KO (lying, round lost)                25 win pose
 * 26 lose / draw pose          27-38 unused (no animation needed)
 * 39 entrance
 *
 * Keys (GameCanvas masks): up 0x1|NUM2, down 0x2|NUM8, left 0x4|NUM4, right 0x8|NUM6,
 * jump left NUM1, jump right NUM3, punch FIRE|NUM5, kick NUM0, specials NUM7, NUM9, '*',
 * super '#'. The soft keys are never used by fighters (the right one pauses).
 */
public class Sprite {
    // Key masks, as keyCodeToMask gives them.
    static final int KEY_UP = 0x1 | 0x40;
    static final int KEY_DOWN = 0x2 | 0x1000;
    static final int KEY_LEFT = 0x4 | 0x100;
    static final int KEY_RIGHT = 0x8 | 0x400;
    static final int KEY_UP_LEFT = 0x20;
    static final int KEY_UP_RIGHT = 0x80;
    static final int KEY_PUNCH = 0x100000 | 0x200;
    static final int KEY_KICK = 0x10;
    static final int KEY_SPECIAL_A = 0x800;
    static final int KEY_SPECIAL_B = 0x2000;
    static final int KEY_SPECIAL_C = 0x4000;
    static final int KEY_SUPER = 0x8000;

    // Fighter actions.
    static final int IDLE = 0;
    static final int WALK_FORWARD = 1;
    static final int WALK_BACK = 2;
    static final int JUMP_UP = 3;
    static final int JUMP_FORWARD = 4;
    static final int JUMP_BACK = 5;
    static final int CROUCH = 6;
    static final int GUARD = 7;
    static final int GUARD_CROUCH = 8;
    static final int DASH = 9;
    static final int PUNCH = 10;
    static final int KICK = 11;
    static final int CROUCH_PUNCH = 12;
    static final int SWEEP = 13;
    static final int JUMP_PUNCH = 14;
    static final int JUMP_KICK = 15;
    static final int SPECIAL_A = 16;
    static final int SPECIAL_B = 17;
    static final int SPECIAL_C = 18;
    static final int SUPER = 19;
    static final int HIT = 20;
    static final int FALL = 21;
    static final int LYING = 22;
    static final int KO = 24;
    static final int WIN = 25;
    static final int LOSE = 26;
    static final int ENTRANCE = 39;

    // The hint icon's "step done" animation.
    static final int HINT_DONE = 17;

    // Fixed point floor and gravity (8.8).
    static final int FLOOR = 178 << 8;
    static final int GRAVITY = 4 << 8;
    static final int JUMP_SPEED = 22 << 8;

    // Attack table, one row per action 10..19:
    // startup, active, recovery (frames); hit box x0, y0, x1, y1 (px from the feet, facing right);
    // damage, stun frames, knock down (1), kind (0 mid, 1 low, 2 overhead), forward px per frame
    // while the move is out, cost (0 none, 1 power, 2 one stock), skill effect animation (-1 none).
    private static final short[][] moves = {
            {2, 2, 3, 6, -52, 38, -38, 30, 7, 0, 0, 0, 0, -1},
            {3, 2, 5, 6, -44, 46, -24, 40, 9, 0, 0, 0, 0, -1},
            {2, 2, 3, 6, -34, 36, -20, 25, 6, 0, 0, 0, 0, -1},
            {3, 2, 7, 6, -14, 50, 0, 35, 10, 1, 1, 0, 0, -1},
            {2, 4, 0, 0, -48, 34, -20, 35, 8, 0, 2, 0, 0, -1},
            {2, 5, 0, 0, -32, 42, -6, 40, 9, 0, 2, 0, 0, -1},
            {3, 4, 8, 6, -50, 44, -16, 60, 12, 1, 0, 9, 1, 0},
            {2, 4, 9, 0, -90, 36, -20, 70, 12, 1, 0, 2, 1, 1},
            {5, 3, 8, 24, -50, 120, -22, 55, 10, 0, 0, 0, 1, 2},
            {6, 6, 10, 0, -70, 150, 0, 150, 16, 1, 0, 4, 2, 3}};

    // Specials cost this much power.
    static final int SPECIAL_COST = 30;

    // The shared fight counters (see the HUD): 0/1 HP, 4/5 stock, 6/7 gauge, 8 clock,
    // 10 rounds played, 13/14 power, 15/16 round wins, 22 combo (owned by registerHit).
    static final short[] stats = new short[23];
    static int maxHp = 400;
    static int maxPower = 100;
    static int maxGauge = 6;
    static final int maxTime = 1188;
    static boolean gaugeEnabled = true;
    static boolean controlsEnabled = true;
    // True while the round is over, every fighter has settled and the result word is still due.
    static boolean done;
    // CPU level: 0 hardest, 2 easiest.
    static int mode = 2;
    // Width of the hint table: one block of hintStride rows per hero.
    static int tableWidth = 6;
    // Type -> pool slot of the newest live actor of that type, or -1.
    static final short[] typeSlots = new short[21];
    // The tutorial writes the stock pair through this: it is the stats array itself.
    static short[] slots = stats;
    // Stock given to both sides in the tutorial.
    static int playerSlot = 9;
    static final short[] tempRect = new short[4];
    static boolean sceneReady;
    // Set when the stage dialogue (type 16) is over.
    static boolean dialogDone;
    // Left fighter (human, key owner) and right fighter (CPU).
    static Sprite playerA;
    static Sprite playerB;

    // CPU state.
    private static final int[] aiReaction = {3, 6, 10};
    private static final int[] aiAttackChance = {80, 55, 35};
    private static final int[] aiGuardChance = {60, 35, 15};
    private static int aiTimer;
    private static int aiHold;
    private static int aiHeldKeys;
    private static boolean aiGuard;
    private static int aiSeenAttack;
    private static int clock;

    int posX;
    int posY;
    int poolIndex;
    int id;
    int type;
    int action;
    int layer;
    int stunTime;
    boolean facingLeft;
    int flags;
    boolean ready;
    Sprite2 child;
    int sequenceOrder;
    int stepTimer;
    int stepIndex;

    // 0 left fighter, 1 right fighter, -1 anything else.
    private int side;
    private int velX;
    private int velY;
    // Frames spent in the current action.
    private int actionTime;
    private boolean hitDone;
    private boolean airAttackUsed;
    // Animation index within this type's entry, its step, the ticks spent on it, and the end.
    private int anim;
    private int animStep;
    private int animTick;
    private boolean animDone;

    static {
        for (int i = 0; i < typeSlots.length; i++)
            typeSlots[i] = -1;
    }

    public Sprite() {
        poolIndex = -1;
        side = -1;
        sequenceOrder = -1;
    }

    // ---------------------------------------------------------------------------------------
    // Pool life cycle

    static Sprite spawn(int type, int variant, int x, int y, boolean flag) {
        Sprite s = GameCanvas.allocActor(-1, false);
        if (s == null)
            return null;
        s.setup(type, variant, x, y, flag);
        if (type == 16)
            dialogDone = false;
        return s;
    }

    private void setup(int type, int variant, int x, int y, boolean flag) {
        this.type = type;
        posX = x;
        posY = y;
        facingLeft = flag;
        side = -1;
        child = GameCanvas.animations != null && type < GameCanvas.animations.length ? GameCanvas.animations[type] : null;
        layer = defaultLayer(type);
        if (type < typeSlots.length)
            typeSlots[type] = (short) poolIndex;
        setAction(variant, true);
    }

    private static int defaultLayer(int type) {
        if (type <= 5)
            return 5;
        if (type <= 11 || type == 14)
            return 7;
        switch (type) {
            case 12:
                return 9;
            case 13:
            case 16:
                return 12;
            case 17:
                return 11;
            default:
                return 0;
        }
    }

    boolean activate(int slot, int id) {
        resetState();
        poolIndex = slot;
        this.id = id;
        side = -1;
        return true;
    }

    boolean release() {
        if (type < typeSlots.length && typeSlots[type] == poolIndex)
            typeSlots[type] = -1;
        if (playerA == this)
            playerA = null;
        if (playerB == this)
            playerB = null;
        poolIndex = -1;
        return true;
    }

    // Instance reset: keeps poolIndex, id, type and child (the live menu sprite is reset too).
    void resetState() {
        // The pool reset drops every actor without release(), so clear the type slot here.
        if (poolIndex < 0 && type < typeSlots.length && typeSlots[type] >= 0
                && GameCanvas.actors != null && GameCanvas.actors[typeSlots[type]] == this)
            typeSlots[type] = -1;
        action = 0;
        actionTime = 0;
        stunTime = 0;
        ready = false;
        sequenceOrder = -1;
        stepTimer = 0;
        stepIndex = 0;
        flags = 0;
        velX = 0;
        velY = 0;
        hitDone = false;
        airAttackUsed = false;
        anim = 0;
        animStep = 0;
        animTick = 0;
        animDone = false;
    }

    // Level-placed actor: record at intData[id] in byteData; type u16 at +2, x s16 at +8,
    // y s16 at +10, first action s16 at +12 (pixels; x in world space).
    void loadFromLevel() {
        byte[] b = GameCanvas.byteData;
        int p = GameCanvas.intData[id];
        int t = GameCanvas.readBigEndian(b, p + 2, 2);
        int x = GameCanvas.combineShort(b[p + 8], b[p + 9]);
        int y = GameCanvas.combineShort(b[p + 10], b[p + 11]);
        int v = GameCanvas.combineShort(b[p + 12], b[p + 13]);
        setup(t, v, x << 8, y << 8, false);
    }

    // The canvas sets the entrance (action 39) and the start side of each hero.
    void placeLeft() {
        playerA = this;
        side = 0;
        GameCanvas.placePlayerA();
    }

    void placeRight() {
        playerB = this;
        side = 1;
        GameCanvas.placePlayerB();
    }

    // Sequence participant: scripted by entryFrames[currentSequence][sequenceOrder].
    void startSequence() {
        velX = 0;
        velY = 0;
        stepIndex = 0;
        stepTimer = 0;
    }

    // ---------------------------------------------------------------------------------------
    // Match and round state

    // Match start: also used at startup, before the pool exists.
    static void reset() {
        for (int i = 0; i < stats.length; i++) {
            // Index 22 belongs to registerHit / resetCombo.
            if (i != 22)
                stats[i] = 0;
        }
        GameCanvas.gaugeLeft = 0;
        GameCanvas.gaugeMax = 0;
        GameCanvas.attackDelay = maxTime / 12;
        GameCanvas.resetBonuses();
        done = false;
    }

    // Stage start (before initLevel); the canvas sets mode afterwards.
    static void init() {
        reset();
        gaugeEnabled = !GameCanvas.hasFlag(8) && !GameCanvas.hasFlag(32);
    }

    // Start of initLevel, before the fighters are spawned: every round starts here.
    static void prepareScene() {
        playerA = null;
        playerB = null;
        sceneReady = false;
        startRound();
    }

    // Round start: full HP and clock, the round open, controls on.
    private static void startRound() {
        stats[0] = (short) maxHp;
        stats[1] = (short) maxHp;
        stats[8] = (short) maxTime;
        stats[13] = 0;
        stats[14] = 0;
        GameCanvas.attackCooldown = maxTime;
        GameCanvas.attackLocked = false;
        GameCanvas.buttonDown[0] = false;
        GameCanvas.buttonDown[1] = false;
        GameCanvas.roundResult = -1;
        controlsEnabled = true;
        done = false;
        aiTimer = 0;
        aiHold = 0;
        aiGuard = false;
        aiSeenAttack = -1;
        GameCanvas.clearKeyMasks();
    }

    // Once per frame after updateActors: clock mirror, CPU keys, round-end flags.
    static void tick() {
        clock++;
        stats[8] = (short) (GameCanvas.attackCooldown < 0 ? 0 : GameCanvas.attackCooldown);
        GameCanvas.clearKeyMasks();
        runAi();
        if (playerA != null && GameCanvas.attackLocked) {
            boolean readyB = playerB == null || playerB.ready;
            // With one fighter, its flag stands for both sides.
            if (playerB == null && playerA.ready)
                GameCanvas.buttonDown[1] = true;
            done = controlsEnabled && playerA.ready && readyB;
        } else {
            done = false;
        }
    }

    static void applyAction(Sprite s) {
        int a = s.action;
        s.action = -1;
        s.setAction(a, true);
        s.velX = 0;
        s.velY = 0;
        s.stunTime = 0;
        s.ready = false;
    }

    static boolean isActive(Sprite s) {
        if (s == null || s.poolIndex < 0)
            return false;
        return s.side < 0 || stats[s.side] > 0;
    }

    static boolean isGrounded(Sprite s) {
        return s != null && s.poolIndex >= 0 && s.posY >= FLOOR;
    }

    // Only the six hero body sheets are loaded by hero choice.
    static boolean isPreloaded(int imageIndex) {
        return imageIndex >= 0 && imageIndex <= 5;
    }

    // ---------------------------------------------------------------------------------------
    // Animation

    void setAction(int a, boolean restart) {
        if (restart || action != a) {
            action = a;
            actionTime = 0;
            hitDone = false;
            setAnimation(a);
        }
    }

    void setAnimation(int n) {
        anim = n;
        animStep = 0;
        animTick = 0;
        animDone = false;
    }

    boolean isAtFrame(int n) {
        return animStep == n;
    }

    // Absolute animation index in child, or -1 when the entry has no such animation.
    private int animIndex() {
        if (child == null)
            return -1;
        int a = anim;
        if (Sprite2.values != null && type < Sprite2.values.length)
            a += Sprite2.values[type];
        if (a < 0 || a >= child.animCount() || child.stepCount(a) <= 0)
            return -1;
        return a;
    }

    private void stepAnimation() {
        if (animDone)
            return;
        int a = animIndex();
        if (a < 0) {
            // No data: count as a short one-shot.
            if (++animTick >= 8)
                animDone = true;
            return;
        }
        if (animStep >= child.stepCount(a))
            animStep = 0;
        if (++animTick >= child.stepTicks(a, animStep)) {
            animTick = 0;
            if (animStep + 1 < child.stepCount(a))
                animStep++;
            else if (child.loops(a))
                animStep = 0;
            else
                animDone = true;
        }
    }

    // Screen space: hint, faces, ending picture, menu. Everything else is in world space.
    private boolean isScreenSpace() {
        return type == 12 || type == 17 || type == 18 || type == 19;
    }

    public void paint(Graphics g) {
        if (child == null)
            return;
        if (type < GameCanvas.images.length)
            child.image = GameCanvas.images[type];
        // The mirror match draws the right fighter with the second palette.
        boolean mirror = type <= 5 && this == playerB && playerA != null && playerA.type == type
                && GameCanvas.mirrorHeroImage != null;
        if (mirror)
            child.image = GameCanvas.mirrorHeroImage;
        if (child.image == null)
            return;
        int a = animIndex();
        if (a < 0 && type <= 5) {
            // A fighter without this action's animation shows its idle one.
            int saved = anim;
            anim = IDLE;
            a = animIndex();
            anim = saved;
        }
        if (a >= 0) {
            int step = animStep < child.stepCount(a) ? animStep : 0;
            int x = posX >> 8;
            int y = posY >> 8;
            if (!isScreenSpace()) {
                x -= GameCanvas.cameraX;
                y -= GameCanvas.cameraY;
            }
            child.drawFrame(child.stepFrame(a, step), x, y, facingLeft, false);
        }
        if (mirror)
            child.image = GameCanvas.images[type];
    }

    // ---------------------------------------------------------------------------------------
    // Per-frame update

    void update() {
        if (GameCanvas.currentSequence >= 0 && sequenceOrder >= 0) {
            runScript();
            return;
        }
        sequenceOrder = -1;
        actionTime++;
        if (type <= 5) {
            updateFighter();
            return;
        }
        stepAnimation();
        switch (type) {
            case 12:
                // After "done", go back to the icon of the current step (unless all are done).
                if (action == HINT_DONE && (animDone || actionTime >= 16) && !GameCanvas.busy
                        && GameCanvas.hintSteps != null) {
                    int row = GameCanvas.hintIndex + GameCanvas.leftHero * GameCanvas.hintStride;
                    if (row < GameCanvas.hintSteps.length)
                        setAction(GameCanvas.hintSteps[row][2], true);
                }
                break;
            case 13:
                // Words play once and go.
                if (animDone || actionTime >= 36)
                    GameCanvas.freeActor(poolIndex);
                break;
            case 16:
                // The dialogue ends with its animation, a key, or after 4 s.
                if (animDone || actionTime >= 48
                        || actionTime > 6 && GameCanvas.isPressed(playerA, KEY_PUNCH)) {
                    dialogDone = true;
                    GameCanvas.freeActor(poolIndex);
                }
                break;
            default:
                if (type <= 11 || type == 14) {
                    // Effects drift with their move and go when played.
                    posX += velX;
                    if (animDone || actionTime >= 16)
                        GameCanvas.freeActor(poolIndex);
                }
                break;
        }
    }

    // Script step: 8 bytes = action, ticks, dx s16, dy s16 (px per tick), facing, unused.
    private void runScript() {
        byte[] script = GameCanvas.entryFrames[GameCanvas.currentSequence][sequenceOrder];
        if ((stepIndex << 3) + 8 <= script.length) {
            int p = stepIndex << 3;
            if (stepTimer == 0) {
                setAction(script[p], true);
                facingLeft = script[p + 6] != 0;
            }
            posX += GameCanvas.combineShort(script[p + 2], script[p + 3]) << 8;
            posY += GameCanvas.combineShort(script[p + 4], script[p + 5]) << 8;
            if (++stepTimer >= (script[p + 1] & 0xFF)) {
                stepTimer = 0;
                stepIndex++;
            }
        }
        stepAnimation();
    }

    // ---------------------------------------------------------------------------------------
    // Fighters

    private Sprite foe() {
        return side == 0 ? playerB : side == 1 ? playerA : null;
    }

    private void faceFoe() {
        Sprite f = foe();
        if (f != null && f.posX != posX)
            facingLeft = f.posX < posX;
    }

    private boolean grounded() {
        return posY >= FLOOR && velY >= 0;
    }

    private boolean inputAllowed() {
        return GameCanvas.currentScene == 10 && !GameCanvas.attackLocked && controlsEnabled
                && side >= 0 && stats[side] > 0;
    }

    private static boolean isAttack(int a) {
        return a >= PUNCH && a <= SUPER;
    }

    private static boolean isFree(int a) {
        return a == IDLE || a == WALK_FORWARD || a == WALK_BACK || a == CROUCH;
    }

    private static boolean isCrouching(int a) {
        return a == CROUCH || a == GUARD_CROUCH || a == CROUCH_PUNCH || a == SWEEP;
    }

    private void updateFighter() {
        if (action == ENTRANCE) {
            updateEntrance();
            stepAnimation();
            return;
        }
        if (GameCanvas.currentScene == 62 && side >= 0)
            GameCanvas.curtainFlags[side] = true;
        if (stunTime > 0)
            stunTime--;
        boolean free = false;
        switch (action) {
            case GUARD:
            case GUARD_CROUCH:
                if (stunTime == 0)
                    setAction(action == GUARD ? IDLE : CROUCH, true);
                break;
            case FALL:
                break;
            case HIT:
            case LYING:
                if (stunTime == 0) {
                    setAction(IDLE, true);
                    GameCanvas.resetCombo();
                }
                break;
            case KO:
            case WIN:
            case LOSE:
                break;
            case DASH:
                posX += (facingLeft ? -11 : 11) << 8;
                if (actionTime >= 5)
                    setAction(IDLE, true);
                break;
            case JUMP_UP:
            case JUMP_FORWARD:
            case JUMP_BACK:
                if (inputAllowed() && !airAttackUsed) {
                    if (GameCanvas.isPressed(this, KEY_PUNCH))
                        startAirAttack(JUMP_PUNCH);
                    else if (GameCanvas.isPressed(this, KEY_KICK))
                        startAirAttack(JUMP_KICK);
                }
                break;
            default:
                if (isAttack(action))
                    updateAttack();
                else
                    free = true;
                break;
        }
        if (free) {
            if (inputAllowed())
                readInput();
            else if (action == WALK_FORWARD || action == WALK_BACK)
                setAction(IDLE, true);
        }
        move();
        if (isFree(action) && stunTime == 0 && grounded())
            faceFoe();
        if (side >= 0 && inputAllowed() && (clock & 1) == 0 && stats[13 + side] < maxPower)
            stats[13 + side]++;
        if (GameCanvas.attackLocked && !ready)
            settle();
        // The attacker is drawn over the other fighter.
        layer = isAttack(action) ? 6 : 5;
        stepAnimation();
    }

    // Action 39: walk to the start x (hero 0 comes in from outside the view), then stand.
    private void updateEntrance() {
        int target = side == 0 ? GameCanvas.leftStartX << 8 : side == 1 ? GameCanvas.rightStartX << 8 : posX;
        posY = FLOOR;
        int speed = 12 << 8;
        if (posX < target - speed)
            posX += speed;
        else if (posX > target + speed)
            posX -= speed;
        else
            posX = target;
        if (posX == target && actionTime >= 12) {
            setAction(IDLE, true);
            faceFoe();
            if (side >= 0)
                GameCanvas.curtainFlags[side] = true;
        }
    }

    private void readInput() {
        int forward = facingLeft ? KEY_LEFT : KEY_RIGHT;
        int back = facingLeft ? KEY_RIGHT : KEY_LEFT;
        boolean down = GameCanvas.isDown(this, KEY_DOWN);
        if (GameCanvas.isPressed(this, KEY_SUPER) && stats[4 + side] > 0) {
            stats[4 + side]--;
            startAttack(SUPER);
        } else if (GameCanvas.isPressed(this, KEY_SPECIAL_C) && stats[13 + side] >= SPECIAL_COST) {
            startAttack(SPECIAL_C);
        } else if (GameCanvas.isPressed(this, KEY_SPECIAL_B) && stats[13 + side] >= SPECIAL_COST) {
            startAttack(SPECIAL_B);
        } else if (GameCanvas.isPressed(this, KEY_SPECIAL_A) && stats[13 + side] >= SPECIAL_COST) {
            startAttack(SPECIAL_A);
        } else if (GameCanvas.isPressed(this, KEY_PUNCH)) {
            startAttack(down ? CROUCH_PUNCH : PUNCH);
        } else if (GameCanvas.isPressed(this, KEY_KICK)) {
            startAttack(down ? SWEEP : KICK);
        } else if (GameCanvas.isPressed(this, KEY_UP | KEY_UP_LEFT | KEY_UP_RIGHT)) {
            int dir = 0;
            if (GameCanvas.isPressed(this, KEY_UP_LEFT) || GameCanvas.isDown(this, KEY_LEFT))
                dir = -1;
            else if (GameCanvas.isPressed(this, KEY_UP_RIGHT) || GameCanvas.isDown(this, KEY_RIGHT))
                dir = 1;
            velY = -JUMP_SPEED;
            velX = dir * (5 << 8);
            airAttackUsed = false;
            if (dir == 0)
                setAction(JUMP_UP, true);
            else
                setAction((dir < 0) == facingLeft ? JUMP_FORWARD : JUMP_BACK, true);
        } else if (GameCanvas.isTapped(this, forward)) {
            setAction(DASH, true);
        } else if (down) {
            setAction(CROUCH, false);
        } else if (GameCanvas.isDown(this, forward)) {
            setAction(WALK_FORWARD, false);
        } else if (GameCanvas.isDown(this, back)) {
            setAction(WALK_BACK, false);
        } else {
            setAction(IDLE, false);
        }
    }

    private void startAttack(int a) {
        short[] mv = moves[a - PUNCH];
        if (mv[12] == 1)
            stats[13 + side] -= SPECIAL_COST;
        setAction(a, true);
        velX = 0;
    }

    private void startAirAttack(int a) {
        airAttackUsed = true;
        // The jump keeps its speed: only the action changes.
        setAction(a, true);
    }

    private void updateAttack() {
        short[] mv = moves[action - PUNCH];
        int t = actionTime - 1;
        int startup = mv[0];
        int activeEnd = startup + mv[1];
        if (t < activeEnd && mv[11] != 0)
            posX += (facingLeft ? -mv[11] : mv[11]) << 8;
        if (t == startup && mv[13] >= 0) {
            // Skill effect of this hero, in front of the fighter.
            int dir = facingLeft ? -1 : 1;
            Sprite fx = spawn(6 + type, mv[13], posX + (dir * 24 << 8), posY, facingLeft);
            if (fx != null && action == SPECIAL_C)
                fx.velX = dir * (10 << 8);
        }
        if (t >= startup && t < activeEnd && !hitDone && !GameCanvas.attackLocked)
            tryHit(mv);
        // Jump attacks last until landing; the others end after their recovery.
        if (action != JUMP_PUNCH && action != JUMP_KICK && t + 1 >= activeEnd + mv[2])
            setAction(IDLE, true);
    }

    private void tryHit(short[] mv) {
        Sprite f = foe();
        if (f == null || f.poolIndex < 0 || f.side < 0)
            return;
        int fa = f.action;
        if (fa == FALL || fa == LYING || fa == KO || fa == ENTRANCE)
            return;
        int x = posX >> 8;
        int y = posY >> 8;
        int left = facingLeft ? x - mv[5] : x + mv[3];
        int right = facingLeft ? x - mv[3] : x + mv[5];
        int top = y + mv[4];
        int bottom = y + mv[6];
        int fx = f.posX >> 8;
        int fy = f.posY >> 8;
        int fTop = fy - (isCrouching(fa) ? 36 : 56);
        if (right < fx - 12 || left > fx + 12 || bottom < fTop || top > fy)
            return;
        hitDone = true;
        int hitX = ((left > fx - 12 ? left : fx - 12) + (right < fx + 12 ? right : fx + 12)) >> 1;
        int hitY = ((top > fTop ? top : fTop) + (bottom < fy ? bottom : fy)) >> 1;
        int away = f.posX < posX ? -1 : 1;
        int damage = mv[7];
        if (f.isGuarding(mv[10])) {
            // Blocked: chip damage that never knocks out, and a short block stun.
            int hp = stats[f.side] - (damage >> 3);
            stats[f.side] = (short) (hp < 1 ? 1 : hp);
            f.setAction(f.isCrouchGuard() ? GUARD_CROUCH : GUARD, true);
            f.stunTime = (mv[8] >> 1) + 2;
            f.velX = away * (4 << 8);
            spawn(14, 1, hitX << 8, hitY << 8, facingLeft);
            return;
        }
        int hp = stats[f.side] - damage;
        // Nobody is knocked out in the tutorial.
        if (GameCanvas.hasFlag(1) && hp < 1)
            hp = 1;
        stats[f.side] = (short) (hp < 0 ? 0 : hp);
        if (mv[9] != 0 || !f.grounded() || hp <= 0) {
            f.setAction(FALL, true);
            f.velY = -(12 << 8);
            f.velX = away * (4 << 8);
            f.stunTime = 24;
        } else {
            f.setAction(HIT, true);
            f.velX = away * (5 << 8);
            f.stunTime = mv[8];
        }
        GameCanvas.registerHit(f);
        addPower(side, damage / 6);
        addPower(f.side, damage / 12);
        addGauge(side);
        spawn(14, 0, hitX << 8, hitY << 8, facingLeft);
        if (hp <= 0)
            knockOut();
    }

    // KO, as updateTimer does on time-up: result, the winner's count, round over.
    private static void knockOut() {
        if (GameCanvas.attackLocked)
            return;
        if (stats[0] <= 0 && stats[1] <= 0) {
            GameCanvas.roundResult = 2;
            GameCanvas.hasPendingSound = true;
        } else if (stats[1] <= 0) {
            GameCanvas.roundResult = 0;
            stats[15]++;
        } else {
            GameCanvas.roundResult = 1;
            stats[16]++;
        }
        GameCanvas.waveActive = false;
        GameCanvas.attackLocked = true;
    }

    private boolean isCrouchGuard() {
        return GameCanvas.isDown(this, KEY_DOWN);
    }

    // Holding back on the ground while free (or still blocking) blocks; lows need crouching,
    // overheads standing.
    private boolean isGuarding(int kind) {
        if (!grounded() || !(isFree(action) && stunTime == 0 || action == GUARD || action == GUARD_CROUCH))
            return false;
        if (GameCanvas.currentScene != 10 || !controlsEnabled)
            return false;
        if (!GameCanvas.isDown(this, facingLeft ? KEY_RIGHT : KEY_LEFT))
            return false;
        boolean crouch = isCrouchGuard();
        return kind == 1 ? crouch : kind == 2 ? !crouch : true;
    }

    private static void addPower(int side, int amount) {
        int p = stats[13 + side] + amount;
        stats[13 + side] = (short) (p > maxPower ? maxPower : p);
    }

    // One gauge point per hit landed; a full gauge turns into one stock.
    private static void addGauge(int side) {
        int full = side == 0 ? maxGauge - 1 : maxGauge - 2;
        if (++stats[6 + side] >= full) {
            stats[6 + side] = 0;
            if (stats[4 + side] < 9)
                stats[4 + side]++;
            if (side == 0)
                GameCanvas.gaugeLeft = 0;
            else
                GameCanvas.gaugeMax = 0;
        }
    }

    private void move() {
        posX += velX;
        if (posY < FLOOR || velY < 0) {
            posY += velY;
            velY += GRAVITY;
            if (posY >= FLOOR) {
                posY = FLOOR;
                velY = 0;
                land();
            }
        } else if (action != DASH) {
            // Ground friction: 1 px per frame.
            if (velX > 256)
                velX -= 256;
            else if (velX < -256)
                velX += 256;
            else
                velX = 0;
        }
        if (action == WALK_FORWARD)
            posX += (facingLeft ? -5 : 5) << 8;
        else if (action == WALK_BACK)
            posX += (facingLeft ? 4 : -4) << 8;
        // Grounded fighters do not overlap.
        Sprite f = foe();
        if (f != null && f.action != ENTRANCE && grounded() && f.posY >= FLOOR - (40 << 8)) {
            int dx = posX - f.posX;
            int min = 22 << 8;
            if (dx < min && dx > -min) {
                int push = (min - (dx < 0 ? -dx : dx)) >> 1;
                posX += dx < 0 || dx == 0 && facingLeft ? -push : push;
            }
        }
        // Stay inside the view and the stage.
        int minX = GameCanvas.cameraX + 14;
        int maxX = GameCanvas.cameraX + 162;
        if (minX < 14)
            minX = 14;
        if (GameCanvas.backgroundWidth > 0 && maxX > GameCanvas.backgroundWidth - 14)
            maxX = GameCanvas.backgroundWidth - 14;
        if (posX < minX << 8)
            posX = minX << 8;
        else if (posX > maxX << 8)
            posX = maxX << 8;
    }

    private void land() {
        velX = 0;
        switch (action) {
            case FALL:
                if (side >= 0 && stats[side] <= 0) {
                    setAction(KO, true);
                    stunTime = 0;
                } else {
                    setAction(LYING, true);
                    if (stunTime < 10)
                        stunTime = 10;
                }
                break;
            case JUMP_UP:
            case JUMP_FORWARD:
            case JUMP_BACK:
            case JUMP_PUNCH:
            case JUMP_KICK:
                setAction(IDLE, true);
                break;
            default:
                break;
        }
    }

    // Round over: finish the move, land, then the end pose; ready when the pose has been shown.
    private void settle() {
        if (action == KO) {
            if (actionTime >= 12)
                setReady();
            return;
        }
        if (action == WIN || action == LOSE) {
            if (actionTime >= 15)
                setReady();
            return;
        }
        if (stunTime == 0 && grounded() && (isFree(action) || action == GUARD || action == GUARD_CROUCH)) {
            int result = GameCanvas.roundResult;
            boolean won = result == 0 && side == 0 || result == 1 && side == 1 || result == 3 && side == 0;
            setAction(won ? WIN : LOSE, true);
        }
    }

    private void setReady() {
        ready = true;
        if (side >= 0)
            GameCanvas.buttonDown[side] = true;
    }

    // ---------------------------------------------------------------------------------------
    // CPU: posts this frame's keys for the right fighter, read by it on the next update.

    private static void runAi() {
        Sprite me = playerB;
        Sprite foe = playerA;
        if (me == null || foe == null || me.side != 1 || GameCanvas.currentScene != 10
                || GameCanvas.attackLocked || !controlsEnabled || GameCanvas.hasFlag(1) || stats[1] <= 0)
            return;
        int level = mode < 0 ? 0 : mode > 2 ? 2 : mode;
        int dx = (foe.posX - me.posX) >> 8;
        int dist = dx < 0 ? -dx : dx;
        int toward = dx < 0 ? KEY_LEFT : KEY_RIGHT;
        int away = dx < 0 ? KEY_RIGHT : KEY_LEFT;
        // Guard against a new attack in reach, by chance.
        if (isAttack(foe.action) && dist < 130) {
            if (aiSeenAttack != foe.action) {
                aiSeenAttack = foe.action;
                aiGuard = Tools.random(0, 99) < aiGuardChance[level];
            }
            if (aiGuard) {
                GameCanvas.addAiDownKeys(away | (foe.action == SWEEP ? KEY_DOWN : 0));
                return;
            }
        } else {
            aiSeenAttack = -1;
            aiGuard = false;
        }
        if (aiHold > 0) {
            aiHold--;
            GameCanvas.addAiDownKeys(aiHeldKeys);
            return;
        }
        if (--aiTimer > 0 || !isFree(me.action) || me.stunTime > 0)
            return;
        aiTimer = aiReaction[level] + Tools.random(0, aiReaction[level]);
        int r = Tools.random(0, 99);
        if (dist > 56) {
            if (r < 15 && dist < 140 && stats[14] >= SPECIAL_COST) {
                GameCanvas.addAiPressedKeys(KEY_SPECIAL_C);
            } else if (r < 25) {
                GameCanvas.addAiTappedKeys(toward);
            } else if (r < 32) {
                GameCanvas.addAiPressedKeys(KEY_UP);
                GameCanvas.addAiDownKeys(toward);
            } else {
                aiHeldKeys = toward;
                aiHold = 3 + Tools.random(0, 4);
                GameCanvas.addAiDownKeys(toward);
            }
        } else if (r < aiAttackChance[level]) {
            int pick = Tools.random(0, 99);
            if (stats[5] > 0 && pick < 15) {
                GameCanvas.addAiPressedKeys(KEY_SUPER);
            } else if (stats[14] >= SPECIAL_COST && pick < 35) {
                GameCanvas.addAiPressedKeys(foe.posY < FLOOR ? KEY_SPECIAL_B : KEY_SPECIAL_A);
            } else if (pick < 60) {
                GameCanvas.addAiPressedKeys(KEY_PUNCH);
            } else if (pick < 80) {
                GameCanvas.addAiPressedKeys(KEY_KICK);
            } else {
                GameCanvas.addAiDownKeys(KEY_DOWN);
                GameCanvas.addAiPressedKeys(KEY_KICK);
            }
        } else {
            aiHeldKeys = away;
            aiHold = 2 + Tools.random(0, 3);
            GameCanvas.addAiDownKeys(away);
        }
    }
}
