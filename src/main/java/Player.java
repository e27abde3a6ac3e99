/*
 * Drives the player character each game tick. think calls runStateMachine, which runs physics,
 * collision, pending damage and combo input, then dispatches on the action number to one state
 * handler. Each handler reads Input and changes state with setState followed by setAnim from
 * ActionData.table, and most of them move on only once the 0x44000000 flag is set. The airborne
 * handlers share checkTransitions to attach to ladders, ropes, walls, ledges and water. Attacks go
 * through handleAttackInput, tryAttack, startCombo, advanceCombo and tryComboStep, with combo
 * progress held in static fields and hits applied by tryAttackTargets.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 玩家主类，继承自角色基类。
 * 处理玩家输入、状态机与连击逻辑。
 */
public final class Player extends Actor {

    /**
     * Targets used by the single-target hit path, findTarget and tryAttack. think sets both to
     * null after every state-machine run, so each holds only what was assigned since the previous
     * think. In mode 0, tryAttackTargets picks leftTarget when 0x80000001 is set.
     */
    public MonsterBrain leftTarget;
    public MonsterBrain rightTarget;

    /**
     * When true, runStateMachine returns before it advances timer or does anything else, so the
     * player is frozen.
     */
    public static boolean paused;

    /**
     * Health that resetStats writes into stats[0]. takeDamage subtracts from that slot with no
     * lower clamp.
     */
    public static short maxHealth;

    public static int lifeBonus;

    /**
     * Counts stateDash ticks in which the 0x44000000 flag is set and the forward key is not held.
     * It goes back to 0 only when the dash returns to idle, so counts from separate stretches add
     * up.
     */
    public int idleFrames = 0;

    /**
     * Selects the hit path in tryAttackTargets. 0 hits only leftTarget or rightTarget. Any other
     * value, including the 1 set in the static block, scans every actor in GameWorld.
     */
    public static int mode;

    /**
     * Read by stateDoor in scene 11: true fires event 8, false sends the player back to returnX
     * and returnY.
     */
    public boolean doorRestartsLevel;

    /** Camera lock bits from the arena the player stands in (see GameWorld.moveCamera). */
    public int linkFlags;
    /** Status bits kept with a checkpoint. */
    public int statusBits;

    /**
     * Position in posX units (pixels shifted left by 8), restored by stateDoor when the door does
     * not restart the level.
     */
    public int returnX;
    public int returnY;

    /**
     * Cleared at the end of every runStateMachine. stateCrouch reads it to choose between the
     * [4][3] animation and handleAttackInput when the attack key is down.
     */
    public boolean canDodge;
    /**
     * When true, checkTransitions and stateWallRun put the player on the wall described by the
     * four fields below. runStateMachine clears it after each dispatch.
     */
    public boolean wallNearby;

    /**
     * Wall top and bottom in pixels. They are shifted left by 8 before being stored in posY, and
     * compared with pixel box edges in stateWallClimb.
     */
    public int wallTopY;
    public int wallBottomY;
    /**
     * Already in posX units and stored into posX unchanged, except that 256 (one pixel) is added
     * when the player faces -1. wallFacing becomes the player's facing.
     */
    public int wallOffsetX;
    public int wallFacing;

    /**
     * Valid for one tick. ladderType picks the state that checkTransitions enters: 0 gives state
     * 19 (stateBar), 1 gives state 18, 2 gives state 20 (stateHook) and 3 gives state 30
     * (stateSwim). stateHook drops into a fall on type 4.
     */
    public boolean onLadder;
    public int ladderType;
    /**
     * Attachment point in posX units. stateBar copies ladderY into posY every tick, and
     * checkTransitions does so on attach, adding 256 (one pixel) for type 3.
     */
    public int ladderX;
    public int ladderY;
    public int ladderFacing;

    /**
     * Horizontal limits in posX units. checkTransitions clamps posX into them for types 0 and 3,
     * and stateBar keeps the box edges between them. minY is the top limit for state 18.
     */
    public int minX;
    public int maxX;
    public int minY;

    /**
     * Rope length at which sliding down in stateSwing lets go and switches to falling.
     */
    public int maxRopeLength;
    /**
     * The up and down keys change ropeLength in stateSwing only while this is true.
     */
    public boolean ropeClimbable;
    /**
     * Distance from the pivot in pixels. stateSwing shifts it left by 8 to get the radius in posX
     * units. Climbing subtracts 2 per tick, with a floor of 5, and sliding adds 5.
     */
    public int ropeLength;
    /**
     * Change of swingAngle per updateSwing call, limited to ±swingMaxStep. When its sign no longer
     * matches swingDirection, updateSwing turns the swing.
     */
    public int swingVelocity;
    /**
     * Added to swingVelocity on each updateSwing call. Its size is swingKick and its sign flips at
     * each fast enough pass over angle 64. It speeds the swing up towards the bottom and brakes it
     * afterwards.
     */
    public int swingStep = 2;
    /**
     * Rope anchor in posX units. setState(24) starts the player straight below it.
     */
    public int pivotX;
    public int pivotY;
    /** 摆动角度，64 为正下方，范围 0~128 */
    public int swingAngle;
    /**
     * Makes checkTransitions attach to the rope. It is cleared at the end of each runStateMachine.
     */
    public boolean ropeNearby;
    public int anchorId;
    /** 绳索处于静止状态 */
    public boolean firstSwing = true;
    /**
     * Each flag allows one push with the matching key. stateSwing clears it after the push, and
     * updateSwing sets both again whenever the swing reverses or comes to rest.
     */
    public boolean canSwingLeft;
    public boolean canSwingRight;
    /**
     * True while the swing should move towards larger angles (positive swingVelocity). When the
     * velocity reaches 0 or the other sign, updateSwing flips this and zeroes the velocity.
     */
    public boolean swingDirection;
    /**
     * Set at each reversal. The next pass over angle 64 uses it once, either to flip swingStep or
     * to bring the rope to rest.
     */
    public boolean swingFlip;
    /**
     * Largest allowed size of swingVelocity. At 15, crossing the whole 0 to 128 range takes at
     * least 9 calls.
     */
    public int swingMaxStep = 15;
    public int swingKick = 2;
    /**
     * Ticks, measured through timerExpired, after which standing still switches to the [0][1] idle
     * animation.
     */
    public int idleDelay = 60;

    /**
     * Ticks left to press the next combo key. startCombo and tryComboStep set it to 10, and
     * advanceCombo counts it down. After a match advanceCombo sets it to -1, which stops matching
     * until the next step opens a new window.
     */
    public int comboTimer;

    /**
     * Key bit needed at each step of each combo. 16384 is the attack key also read by
     * handleAttackInput.
     */
    public static final int[][] comboKeys;
    /**
     * Values passed straight to setAnim for steps 0, 1 and 2 of combo 0 (38 to 40) or combo 1 (59
     * to 61).
     */
    public static final int[][] comboHits;
    public static final int comboCount;
    /**
     * Bit i set means combo i may still continue. startCombo(-1) sets every bit, but advanceCombo
     * only looks at the first comboCount bits.
     */
    public static int pendingCombo;
    /**
     * Index of the next step to play, shared by both combos. It is 0 after startCombo and reaches
     * 3 once a combo has played all its hits.
     */
    public static byte comboStep;
    /**
     * Combo whose key advanceCombo last matched, or -1. tryComboStep consumes it and sets it back
     * to -1.
     */
    public static int comboIndex;

    // 完整性校验值：与 Integrity.keys 中对应项不符时方法直接返回
    public static int integrityKey8 = 53984;
    public static int integrityKey9 = 2604;
    public static int integrityKey10 = 57643;
    public static int integrityKey11 = 11740;
    public static int integrityKey12 = 45433;
    public static int integrityKey13 = 29872;

    static {
        maxHealth = 100;
        lifeBonus = 10;
        mode = 1;
        // Both combos need the attack key 16384 at all three steps, so only the random choice in
        // tryAttack decides which one runs. comboCount is 2.
        comboKeys = new int[][] { { 16384, 16384, 16384 }, { 16384, 16384, 16384 } };
        comboHits = new int[][] { { 38, 39, 40 }, { 59, 60, 61 } };
        comboCount = comboKeys.length;
    }

    /**
     * Refills health to maxHealth (100) and the gauge in stats[13] to 90, the amount
     * handleAttackInput needs for the key-16 attack.
     */
    public final void resetStats() {
        if (integrityKey11 != Integrity.keys[11]) {
            return;
        }
        stats[0] = maxHealth;
        stats[13] = 90;
    }

    /**
     * Runs the base init first, then puts the player in the idle state with the idle animation and
     * full stats. Bit 0x1000000 set here is the one setState(24) clears while on the rope and
     * stateSwing sets again on leaving it.
     */
    public final void init() {
        if (integrityKey8 != Integrity.keys[8]) {
            return;
        }
        super.init();
        resetStats();
        setState(0);
        setAnim(ActionData.table[0][0]);
        this.flags |= 0x1000001;
        reset();
        inAlcove = false;
        this.animTime = 0;
    }

    /**
     * Returns false, and changes nothing here, when the base setState refuses the state. Callers
     * such as stateIdle and handleDodgeInput check that result before choosing an animation. On
     * success it clears two flag groups, resets hitMask and applies the per-state extras below.
     */
    public final boolean setState(int act) {
        if (integrityKey11 != Integrity.keys[11]) {
            return false;
        }
        if (!super.setState(act)) {
            return false;
        }
        // Bit 1 is set only for states 0 to 4, and only while counterPart is null. Every other
        // state clears it.
        if ((act == 1 || act == 0 || act == 2 || act == 3 || act == 4) && this.counterPart == null) {
            this.flags |= 1;
        } else {
            this.flags &= ~1;
        }
        removeFlag(0x5a000000);
        // A state change also ends the current swing, even one that a hurt or a fall cuts short: its
        // landed mark goes, so the next swing can hit.
        removeFlag(0x40010000);
        // hitMask defaults to 1548 and 0x40002000 is set for every state. The switch overrides
        // these for states 13, 19, 26 and 28.
        this.hitMask = 1548;
        addFlag(0x40002000);
        switch (act) {
        case 13:
        case 26:
            removeFlag(0x40002000);
            break;

        case 16:
            // Runs the wall jump handler at once. It acts only if the current animation is already
            // [16][0] with the 0x44000000 flag set.
            stateWallJump();
            break;

        case 19:
            this.hitMask = 1545;
            break;

        case 24:
            // Entering the rope puts the player straight below the pivot at angle 64, ropeLength
            // pixels down. Facing -1 gives velocity 8 and step +swingKick; facing 1 gives -8 and
            // -swingKick. Both exits in stateSwing undo the two flag writes below.
            this.posX = this.pivotX;
            this.posY = this.pivotY + (this.ropeLength << 8);
            this.swingDirection = getFacing() == -1;
            this.swingAngle = 64;
            this.swingFlip = true;
            this.firstSwing = false;
            this.canSwingLeft = true;
            this.canSwingRight = true;
            this.swingVelocity = getFacing() == -1 ? 8 : -8;
            this.swingStep = getFacing() == -1 ? this.swingKick : -this.swingKick;
            this.flags &= 0xfeffffff;
            this.flags |= 0x20;
            break;

        case 28:
            this.hitMask = 2056;
            removeFlag(0x40002000);
            break;

        default:
            break;
        }
        return true;
    }

    public final void tick() {
        if (integrityKey8 != Integrity.keys[8]) {
            return;
        }
        super.tick();
    }

    /**
     * Runs one state-machine step unless isBusy reports true; isBusy is ignored while
     * GameWorld.gameState is 13 or 14. Whatever sets leftTarget and rightTarget must do so again
     * before the next think, because they are cleared here.
     */
    public final void think() {
        if (integrityKey12 != Integrity.keys[12]) {
            return;
        }
        if (GameWorld.gameState != 13 && GameWorld.gameState != 14 && isBusy()) {
            return;
        }
        runStateMachine();
        this.leftTarget = null;
        this.rightTarget = null;
    }

    /**
     * Consumes the 0x40100000 flag that takeDamage sets, so any number of accepted hits between
     * two runs is handled once. With health at 0 or below the player dies. Otherwise it enters
     * hurt state 10, except on the bar (19) and rope (24), where only the animation changes and
     * the state is kept.
     */
    public final void handleHurt() {
        if (integrityKey12 != Integrity.keys[12]) {
            return;
        }
        if (checkFlag(0x40100000)) {
            if (stats[0] <= 0) {
                // 死亡
                setState(11);
                setAnim(ActionData.table[11][0], -1, 3);
                addFlag(0x42000000);
            } else {
                // States 5 and 6 get the [5][11] animation. Since neither is 19 or 24, they still
                // fall through to setState(10) below and keep that animation.
                if (this.action == 5 || this.action == 6) {
                    setAnim(ActionData.table[5][11]);
                }
                if (this.action == 19) {
                    setAnim(ActionData.table[19][2]);
                } else if (this.action == 24) {
                    setAnim(ActionData.table[24][0]);
                } else {
                    if (this.action == 4 || this.action == 38) {
                        setAnim(ActionData.table[4][4]);
                    }
                    // A hit while already hurt does not restart state 10. Only an airborne hit
                    // sets vy, to 0x800.
                    if (this.action != 10) {
                        if (!grounded) {
                            this.vy = 0x800;
                        }
                        setState(10);
                    }
                }
            }
            removeFlag(0x40100000);
        }
    }

    public final void runStateMachine() {
        if (integrityKey11 != Integrity.keys[11]) {
            return;
        }
        // The whole step is skipped while GameWorld.lockCount is not negative and script variable
        // 16399 is 0 or 1, or while paused. In those cases timer does not advance either.
        if (GameWorld.lockCount >= 0
                && (GameWorld.scripts.getVar(16399) == 0 || GameWorld.scripts.getVar(16399) == 1)) {
            return;
        }
        if (Player.paused) {
            return;
        }
        // The order is fixed. timer counts this tick before any handler compares it, and aiming,
        // physics, collision, damage and combo input all run before the dispatch, so the state
        // handlers see this tick's results.
        this.timer++;
        aimAtTarget();
        updatePhysics();
        updateCollision();
        handleHurt();
        advanceCombo();
        // Falling out starts death directly at its second animation [11][1], skipping [11][0],
        // unless the player is already dying.
        if (fellOut && this.action != 11) {
            setState(11);
            addFlag(0x42000000);
            setAnim(ActionData.table[11][1]);
        }
        // States without a case here, such as 18 set by checkTransitions for ladder type 1, get no
        // per-state logic from this switch.
        switch (this.action) {
        case 0:
            stateIdle();
            break;

        case 1:
            stateWalk();
            break;

        case 2:
            stateDash();
            break;

        case 3:
            stateDashEnd();
            break;

        case 4:
            stateCrouch();
            break;

        case 5:
            stateJump();
            break;

        case 6:
            stateFall();
            break;

        case 7:
            stateLand();
            break;

        case 8:
        case 9:
            stateAttack();
            break;

        case 10:
            stateHurt();
            break;

        case 11:
            stateDeath();
            break;

        case 12:
            stateLedgeClimb();
            break;

        case 13:
            stateHang();
            break;

        case 14:
            stateWallRun();
            break;

        case 15:
            stateFloat();
            break;

        case 16:
            stateWallJump();
            break;

        case 19:
            stateBar();
            break;

        case 20:
            stateHook();
            break;

        case 23:
            stateWallClimb();
            break;

        case 24:
            stateSwing();
            break;

        case 26:
            stateGrab();
            break;

        case 27:
            stateClimbOnto();
            break;

        case 28:
            stateVine();
            break;

        case 29:
            stateGuardHold();
            break;

        case 30:
            stateSwim();
            break;

        case 34:
            stateCrawl();
            break;

        case 35:
            stateBlock();
            break;

        case 36:
            stateAlcove();
            break;

        case 45:
            stateDoor();
            break;

        case 46:
            stateSit();
            break;

        case 48:
            stateSkill();
            break;

        case 49:
            // State 49 only waits for the 0x44000000 flag and then returns to idle.
            if (checkFlag(0x44000000)) {
                setState(0);
                setAnim(ActionData.table[0][0]);
            }
            break;

        default:
            break;
        }
        // These detection flags hold for one tick only, so whatever sets them must set them again
        // before the next dispatch.
        this.onLadder = false;
        this.ropeNearby = false;
        this.wallNearby = false;
        this.canDodge = false;
    }

    /**
     * Damage is refused while hitStop is above 0 (the crouch roll and state 35 keep it at 1) or
     * when health is already 0 or less. Health is not clamped: 10 health and 25 damage leaves -15,
     * which handleHurt treats as death on the next runStateMachine.
     */
    public final boolean takeDamage(int dmg) {
        if (integrityKey11 != Integrity.keys[11]) {
            return false;
        }
        if (this.hitStop <= 0 && stats[0] > 0) {
            stats[0] -= dmg;
            addFlag(0x40100000);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The search direction is the horizontal speed in whole pixels, or the facing when that is 0.
     * For example, vx 3840 gives 15 and vx -100 gives -1, because the arithmetic shift rounds
     * down.
     */
    public final void aimAtTarget() {
        if (integrityKey10 != Integrity.keys[10]) {
            return;
        }
        int dir;
        if ((dir = this.vx >> 8) == 0) {
            dir = getFacing();
        }
        Actor target;
        if ((target = findActor(dir, -1)) != null && target.stats[0] > 0) {
            // In states 28, 12, 8 or 9, or while push-blocked or in water, the target records its
            // offset to the player and the player's lockTimer and vx are zeroed. Otherwise the
            // player records its offset to the target.
            if (pushBlocked || inWater || this.action == 28 || this.action == 12 || this.action == 8
                    || this.action == 9) {
                target.targetOffset = target.offsetTo(this) - this.posX;
                this.lockTimer = 0;
                this.vx = 0;
                return;
            }
            this.targetOffset = offsetTo(target) - this.posX;
        }
    }

    /**
     * Falls when ground is lost, lets attacks and skills start, and turns on the backward key. In
     * the base animation [0][0] it takes the first match in a fixed order: down (vine, climb spot
     * or crouch), dash tap, walk, climbing onto an object, alcove, jump, then dodge.
     */
    public final void stateIdle() {
        if (integrityKey10 != Integrity.keys[10]) {
            return;
        }
        if (!grounded) {
            setState(6);
            setAnim(ActionData.table[6][0]);
            return;
        }
        handleAttackInput();
        checkSkillInput();
        if (Input.isPressed(facingKeys(false)) || Input.isHeld(facingKeys(false))) {
            turnAround();
            return;
        }
        if (current == ActionData.table[0][1] && Input.anyPressed()) {
            // A press ends the idle animation and is handled as it is while standing.
            setAnim(ActionData.table[0][0]);
        }
        if (current == ActionData.table[0][0]) {
            // After idleDelay ticks with no key pressed, the [0][1] animation starts. A later
            // press returns to [0][0] through the check above.
            if (timerExpired(this.idleDelay) && !Input.anyPressed()) {
                setAnim(ActionData.table[0][1]);
            }
            if (Input.isPressed(2)) {
                // Entering the vine from here snaps the player to spotX and spotY and plays
                // [28][2]. stateVine then ends that animation in the hold or in idle, depending on
                // 0x48000000.
                if (vineBelow) {
                    setState(28);
                    this.posX = spotX;
                    this.posY = spotY;
                    addFlag(0x4a000000);
                    setAnim(ActionData.table[28][2]);
                } else {
                    if (climbReady) {
                        setState(12);
                        this.posX = climbX;
                        this.posY = climbY;
                        setFacing(climbDir);
                        setAnim(ActionData.table[12][1]);
                        return;
                    }
                    // Crouching goes ahead only if the base setState accepts state 4. timer = 5
                    // lets stateCrouch's roll (timer > 5) and dodge (timer >= 5) checks pass from
                    // the next tick on.
                    if (setState(4)) {
                        setAnim(ActionData.table[4][0]);
                        this.timer = 5;
                        return;
                    }
                }
            }
            // A tap of the forward key starts a dash; a press or hold walks.
            if (Input.isTapped(facingKeys(true)) && setState(2)) {
                setAnim(ActionData.table[2][0]);
                removeFlag(0x42000000);
                return;
            }
            if (Input.isHeld(facingKeys(true)) || Input.isPressed(facingKeys(true))) {
                setState(1);
                setAnim(ActionData.table[1][0]);
                removeFlag(0x42000000);
                return;
            } else if (Input.isHeld(1) && canLedgeGrab()) {
                this.posX = ledgeX;
                this.posY = ledgeY;
                setState(27);
                addFlag(0x42000000);
                setAnim(ActionData.table[27][0]);
                return;
            } else {
                if (inAlcove && (Input.isPressed(1) || Input.isHeld(1))) {
                    setState(36);
                    setAnim(ActionData.table[36][0]);
                    this.posX = alcoveX;
                    return;
                }
                // The jump lifts the player 2 pixels (512) and sends event 2 for counterPart,
                // which clears counterPart and zeroes that object's vx (see handleEvent).
                if (Input.isPressed(1)) {
                    setState(5);
                    setAnim(ActionData.table[5][0]);
                    addFlag(0x42000000);
                    removeFlag(0x40000800);
                    this.posY -= 512;
                    handleEvent(2, this.counterPart);
                    return;
                } else {
                    handleDodgeInput();
                    return;
                }
            }
        } else if (current == ActionData.table[0][1] && checkFlag(0x44000000)) {
            setAnim(ActionData.table[0][0]);
            return;
        }
    }

    /**
     * hitStop is forced to 0 each tick and raised to 1 only during the roll [4][1]. So the roll is
     * the only part of crouching in which takeDamage refuses damage.
     */
    public final void stateCrouch() {
        if (integrityKey8 != Integrity.keys[8]) {
            return;
        }
        this.hitStop = 0;
        // Losing ground switches to falling. The player turns around first when vx points against
        // the facing and that side is not blocked. The animation checks below still run this tick.
        if (!grounded) {
            setState(6);
            if (!blockedRight && getFacing() == 1 && this.vx < 0) {
                turnAround();
            } else if (!blockedLeft && getFacing() == -1 && this.vx > 0) {
                turnAround();
            }
            setAnim(ActionData.table[6][0]);
        }
        if (current == ActionData.table[4][0]) {
            if (Input.isPressed(facingKeys(false))) {
                turnAround();
                return;
            }
            // With canDodge false the attack key plays the crouch attack [4][3]; with it true,
            // handleAttackInput runs as it does when standing.
            if (Input.isPressed(16384) || Input.isHeld(16384)) {
                if (!this.canDodge) {
                    setAnim(ActionData.table[4][3]);
                } else {
                    handleAttackInput();
                }
            }
            // A tap of forward after more than 5 ticks plays the roll [4][1]. A press or hold
            // moves to [4][2].
            if (Input.isTapped(facingKeys(true)) && this.timer > 5) {
                setAnim(ActionData.table[4][1]);
                return;
            }
            if (Input.isPressed(facingKeys(true)) || Input.isHeld(facingKeys(true))) {
                removeFlag(0x42000000);
                setAnim(ActionData.table[4][2]);
                return;
            }
            if (this.timer >= 5) {
                handleDodgeInput();
            }
            if (Input.isPressed(2) && climbReady) {
                setState(12);
                this.posX = climbX;
                this.posY = climbY;
                setFacing(climbDir);
                setAnim(ActionData.table[12][1]);
                return;
            }
            if (Input.isPressed(1)) {
                returnToIdle();
                return;
            }
        } else if (current == ActionData.table[4][3]) {
            // [4][3] hits through tryAttackTargets every tick. It returns to [4][0] once the flag
            // is set and the attack key is no longer down.
            tryAttackTargets(17);
            if (checkFlag(0x44000000) && !Input.isPressed(16384) && !Input.isHeld(16384)) {
                setAnim(ActionData.table[4][0]);
                return;
            }
        } else if (current == ActionData.table[4][2]) {
            if (checkFlag(0x44000000) && !Input.isHeld(facingKeys(true))) {
                setAnim(ActionData.table[4][0]);
                return;
            }
            if (Input.isTapped(facingKeys(true)) && this.timer > 5) {
                setAnim(ActionData.table[4][1]);
                return;
            }
            if (inCrawlWay) {
                setState(34);
                setAnim(ActionData.table[34][0]);
                return;
            }
        } else if (current == ActionData.table[4][1]) {
            // When the roll's flag arrives, hitStop drops to 0 and timer restarts at 0, so another
            // roll needs 6 more ticks.
            this.hitStop = 1;
            if (checkFlag(0x44000000)) {
                this.hitStop = 0;
                this.timer = 0;
                setAnim(ActionData.table[4][0]);
            }
        }
    }

    public final void stateWalk() {
        if (integrityKey9 != Integrity.keys[9]) {
            return;
        }
        // Type 3 is entered only after 3 ticks of walking, every other type at once. The target is
        // always state 30 with [30][8].
        if (this.onLadder && (this.ladderType != 3 || this.timer >= 3)) {
            this.posY = this.ladderY;
            setState(30);
            setAnim(ActionData.table[30][8]);
            return;
        }
        if (!grounded) {
            setState(6);
            setAnim(ActionData.table[6][0]);
        }
        handleAttackInput();
        if (Input.isTapped(facingKeys(true)) && setState(2)) {
            setAnim(ActionData.table[2][0]);
            removeFlag(0x42000000);
            return;
        }
        if (Input.isPressed(1)) {
            setState(5);
            setAnim(ActionData.table[5][0]);
            addFlag(0x42000000);
            this.posY -= 512;
            handleEvent(2, this.counterPart);
            return;
        }
        // Walking stops only after more than 3 ticks, so a brief press does not end the walk at
        // once.
        if (!Input.isHeld(facingKeys(true)) && this.timer > 3) {
            setState(0);
            setAnim(ActionData.table[0][0]);
            return;
        }
    }

    public final void stateDash() {
        if (integrityKey8 != Integrity.keys[8]) {
            return;
        }
        // An attack press while dashing gives the dash attack [8][5] before any other check.
        if (Input.isPressed(16384) && this.action == 2) {
            setState(8);
            setAnim(ActionData.table[8][5]);
            return;
        }
        if (!grounded) {
            setState(6);
            setAnim(ActionData.table[6][0]);
            return;
        }
        handleAttackInput();
        checkSkillInput();
        // Down during a dash goes straight to the roll animation [4][1].
        if (Input.isPressed(2)) {
            setState(4);
            setAnim(ActionData.table[4][1]);
            return;
        }
        if (Input.isPressed(1)) {
            setState(5);
            // If setAnim refuses the dash jump [5][5], [5][0] is used and 0x40000800 is set. That
            // makes stateJump continue with [5][1] rather than [5][3].
            if (!setAnim(ActionData.table[5][5])) {
                setAnim(ActionData.table[5][0]);
                addFlag(0x40000800);
            }
            this.posY -= 512;
            handleEvent(2, this.counterPart);
            addFlag(0x42000000);
            return;
        }
        // && short-circuits, so idleFrames grows only on ticks where the flag is set and forward
        // is released. returnToIdle fires on the 8th such tick, when the counter is 7 before the
        // increment. Since action is 2, it ends in state 3.
        if (checkFlag(0x44000000) && !Input.isHeld(facingKeys(true)) && this.idleFrames++ > 6) {
            returnToIdle();
            this.idleFrames = 0;
        }
        if (runWallAhead && Input.isHeld(facingKeys(true))) {
            setState(14);
            // The wall run starts aligned so the box offset at index 8 lines up with runWallX.
            this.posX = runWallX - (this.box[8] << 8);
            setAnim(ActionData.table[14][0], 8, -1);
            return;
        }
    }

    /**
     * Up climbs onto the ledge (state 12 with [12][0]). Down lets go with vx zeroed. [13][1] drops
     * by itself after 30 ticks, and [13][3] and [13][2] return to [13][0] once the flag is set.
     */
    public final void stateHang() {
        if (integrityKey13 != Integrity.keys[13]) {
            return;
        }
        if (Input.isPressed(1)) {
            setState(12);
            setAnim(ActionData.table[12][0]);
            addFlag(0x42000000);
            return;
        }
        if (Input.isPressed(2)) {
            setState(6);
            setAnim(ActionData.table[6][0], 8, 1);
            this.vx = 0;
            return;
        }
        if (current == ActionData.table[13][3]) {
            if (checkFlag(0x44000000)) {
                setAnim(ActionData.table[13][0]);
                return;
            }
        } else if (current == ActionData.table[13][1]) {
            if (this.timer >= 30) {
                setState(6);
                setAnim(ActionData.table[6][0], 8, 1);
                this.vx = 0;
                return;
            }
        } else if (current == ActionData.table[13][2] && checkFlag(0x44000000)) {
            setAnim(ActionData.table[13][0]);
        }
    }

    /**
     * State 29 hits every tick until the flag is set. It then returns to idle and clears the
     * landed-hit mark 0x40010000, so that mark does not count toward a later combo step.
     */
    public final void stateGuardHold() {
        if (integrityKey9 != Integrity.keys[9]) {
            return;
        }
        tryAttackTargets(10);
        if (checkFlag(0x44000000)) {
            setState(0);
            setAnim(ActionData.table[0][0]);
            removeFlag(0x40010000);
        }
    }

    public final void stateSkill() {
        if (integrityKey11 != Integrity.keys[11]) {
            return;
        }
        // Only the paid skill [48][1] hits targets. Both skill animations return to idle when the
        // flag is set.
        if (current == ActionData.table[48][1]) {
            if (checkFlag(0x44000000)) {
                setState(0);
                setAnim(ActionData.table[0][0]);
                return;
            }
            tryAttackTargets(17);
            return;
        } else if (checkFlag(0x44000000)) {
            setState(0);
            setAnim(ActionData.table[0][0]);
        }
    }

    /**
     * Key 32 is checked first and starts the free skill [48][0]. Key 64 starts [48][1] only with
     * more than 16 in the gauge and costs 16; for example, 20 leaves 4.
     */
    public final void checkSkillInput() {
        if (integrityKey9 != Integrity.keys[9]) {
            return;
        }
        if (Input.isPressed(32)) {
            setState(48);
            setAnim(ActionData.table[48][0]);
            return;
        }
        if (Input.isPressed(64) && stats[13] > 16) {
            setState(48);
            setAnim(ActionData.table[48][1]);
            stats[13] -= 16;
            if (stats[13] < 0) {
                stats[13] = 0;
            }
        }
    }

    public final void stateAttack() {
        if (integrityKey8 != Integrity.keys[8]) {
            return;
        }
        // During [8][7], event 18 and a screen shake (2 ticks, amount 10) fire when timer is 4 and
        // again at 16.
        if (current == ActionData.table[8][7] && (this.timer == 16 || this.timer == 4)) {
            GameWorld.triggerEvent(18);
            GameWorld.shakeTimer = 2;
            GameWorld.shakeAmount = 10;
            GameWorld.shaking = true;
        }
        // In the air, the end of an attack goes to falling without trying the next combo step.
        if (!grounded && checkFlag(0x44000000)) {
            setState(6);
            setAnim(ActionData.table[6][0]);
            return;
        }
        tryAttackTargets(17);
        // tryComboStep runs before the landed-hit mark 0x40010000 is cleared, because every step
        // after the first needs that mark. If no step follows, the player returns to idle.
        if (checkFlag(0x44000000)) {
            if (!tryComboStep()) {
                setState(0);
                setAnim(ActionData.table[0][0]);
            }
            removeFlag(0x40010000);
        }
    }

    /**
     * Does nothing when the fillBox(2) box has zero width or height, or isReady is false. In mode
     * 0 it strikes at most one target; otherwise it can hit several actors in one call. Each hit
     * sets 0x40010000 on the player and 0x40800000 on the target, and a target left at 0 health or
     * below adds one to GameWorld.kills[3].
     */
    private void tryAttackTargets(int baseDmg) {
        if (integrityKey10 != Integrity.keys[10]) {
            return;
        }
        fillBox(2, hitBox);
        if (hitBox[0] == hitBox[2] || hitBox[1] == hitBox[3]) {
            return;
        }
        if (!isReady()) {
            return;
        }
        if (mode == 0) {
            Actor target = checkFlag(0x80000001) ? this.leftTarget : this.rightTarget;
            if (canHit(target)) {
                addFlag(0x40010000);
                target.addFlag(0x40800000);
                hitTarget(target);
                if (target.stats[0] <= 0) {
                    GameWorld.kills[3]++;
                }
                onHit();
                return;
            }
        } else {
            // The actor list is linked: firstActor is the head, nextActor[i] gives the following
            // index and -1 ends it. The scan stops outright at the first actor carrying
            // 0x40000200, so later actors are not checked.
            for (int ptr = GameWorld.firstActor; ptr != -1; ptr = GameWorld.nextActor[ptr]) {
                Actor p = GameWorld.actors[ptr];
                if (p.checkFlag(0x40000200)) {
                    return;
                }
                // An actor is hit only if bit 1 of its GameWorld.actorFlags entry is set, it has
                // health left, it carries 0x80000008, and canHit accepts it.
                if ((GameWorld.actorFlags[p.index] & 1) != 0 && p.stats[0] > 0 && p.checkFlag(0x80000008)
                        && canHit(p)) {
                    addFlag(0x40010000);
                    p.addFlag(0x40800000);
                    hitTarget(p);
                    if (p.stats[0] <= 0) {
                        GameWorld.kills[3]++;
                    }
                    onHit();
                }
            }
        }
    }

    public final void stateLedgeClimb() {
        if (integrityKey13 != Integrity.keys[13]) {
            return;
        }
        // [12][1], entered by pressing down at a climb spot, ends in the hang state 13. [12][0]
        // ends through returnToIdle.
        if (current == ActionData.table[12][1]) {
            if (checkFlag(0x44000000)) {
                setState(13);
                setFacing(getFacing());
                setAnim(ActionData.table[13][0]);
                return;
            }
        } else if (current == ActionData.table[12][0] && checkFlag(0x44000000)) {
            returnToIdle();
        }
    }

    public final void stateJump() {
        if (integrityKey10 != Integrity.keys[10]) {
            return;
        }
        // checkTransitions runs first, so ladders, ropes, walls, ledges and water win over
        // everything else in a jump. Pressing 4 or 8 sets vx directly to -2048 or 2048, which is
        // the only steering in the air.
        if (checkTransitions()) {
            return;
        }
        if (Input.isPressed(facingKeys(false))) {
            turnAround();
        }
        if (Input.isPressed(4)) {
            this.vx = -2048;
        }
        if (Input.isPressed(8)) {
            this.vx = 2048;
        }
        // After leaving the hang state, a ledge can be caught again only once more than 5 ticks
        // have passed.
        if (ledgeCaught && (this.prevAction != 13 || this.timer > 5)
                && this.vy < TileMap.floorY << 9) {
            this.posX = spotX;
            this.posY = spotY;
            setState(13);
            setAnim(ActionData.table[13][0]);
            return;
        }
        // Holding up, or the oppositeKeys bit, in an updraft while vy is not positive switches to
        // floating in state 15. stateFloat ends it as soon as any of those conditions fails.
        if (inUpdraft && Input.isHeld(1 | oppositeKeys(true)) && this.vy <= 0) {
            setState(15);
            setAnim(ActionData.table[15][0]);
            removeFlag(0x42000000);
        }
        // Each animation chain advances when the flag is set. [5][4], [5][11] and [5][10] switch
        // to landing (state 7) once grounded, and the dash-jump chain below does so from [5][7]
        // with [7][1].
        if (current == ActionData.table[5][0]) {
            if (checkFlag(0x44000000)) {
                if (checkFlag(0x40000800)) {
                    setAnim(ActionData.table[5][1]);
                } else {
                    setAnim(ActionData.table[5][3]);
                }
            }
        } else if (current == ActionData.table[5][1]) {
            if (checkFlag(0x44000000)) {
                removeFlag(0x41000000);
                setAnim(ActionData.table[5][2]);
            }
        } else if (current == ActionData.table[5][3]) {
            if (checkFlag(0x44000000)) {
                removeFlag(0x41000000);
                setAnim(ActionData.table[5][4]);
            }
        } else if (current == ActionData.table[5][4] || current == ActionData.table[5][11]) {
            if (grounded) {
                setState(7);
                setAnim(ActionData.table[7][0]);
            }
        } else if (current == ActionData.table[5][8]) {
            if (checkFlag(0x44000000)) {
                setAnim(ActionData.table[5][9]);
            }
        } else if (current == ActionData.table[5][9]) {
            if (checkFlag(0x44000000)) {
                removeFlag(0x41000000);
                setAnim(ActionData.table[5][10]);
            }
        } else if (current == ActionData.table[5][10]) {
            if (grounded) {
                setState(7);
                setAnim(ActionData.table[7][0]);
            }
        }
        if (current == ActionData.table[5][5]) {
            if (checkFlag(0x44000000)) {
                setAnim(ActionData.table[5][6]);
                return;
            }
        } else if (current == ActionData.table[5][6]) {
            if (checkFlag(0x44000000)) {
                removeFlag(0x41000000);
                setAnim(ActionData.table[5][7]);
                return;
            }
        } else if (current == ActionData.table[5][7]) {
            if (grounded) {
                setState(7);
                setAnim(ActionData.table[7][1]);
            }
        }
    }

    public final void stateFall() {
        if (integrityKey8 != Integrity.keys[8]) {
            return;
        }
        // Reaching a vine at hand height grabs it. posY becomes spotY minus the box height in posX
        // units; a box from -40 to 0 gives spotY - 10240. vars[0] = 1 makes stateVine act on its
        // first tick.
        if (vineAtHands) {
            setState(28);
            addFlag(0x50000000);
            this.vars[0] = 1;
            setAnim(ActionData.table[28][0]);
            this.posX = spotX;
            this.posY = spotY - (this.box[3] - this.box[1] << 8);
            return;
        }
        if (checkTransitions()) {
            return;
        }
        if (grounded) {
            setState(7);
            setAnim(ActionData.table[7][0]);
        }
    }

    public final void stateAlcove() {
        if (integrityKey13 != Integrity.keys[13]) {
            return;
        }
        // Enters with [36][0], waits in [36][1] until down is pressed or held, then leaves through
        // [36][3] to idle.
        if (current == ActionData.table[36][0]) {
            if (checkFlag(0x44000000)) {
                setAnim(ActionData.table[36][1]);
                return;
            }
        } else if (current == ActionData.table[36][1]) {
            if (Input.isPressed(2) || Input.isHeld(2)) {
                setAnim(ActionData.table[36][3]);
                return;
            }
            if (Input.isPressed(16384)) {
                return;
            }
        } else if (current == ActionData.table[36][2]) {
            if (checkFlag(0x44000000)) {
                setAnim(ActionData.table[36][1]);
                return;
            }
        } else if (current == ActionData.table[36][3] && checkFlag(0x44000000)) {
            setState(0);
            setAnim(ActionData.table[0][0]);
        }
    }

    public final void stateLand() {
        if (integrityKey10 != Integrity.keys[10]) {
            return;
        }
        // When the flag is set, returnToIdle ends the landing, and it may crouch instead if the
        // player is stuck.
        if (!grounded) {
            setState(6);
            setAnim(ActionData.table[6][0]);
            return;
        }
        if (checkFlag(0x44000000)) {
            returnToIdle();
        }
    }

    public final void stateCrawl() {
        if (integrityKey8 != Integrity.keys[8]) {
            return;
        }
        // The [34][0] to [34][1] change comes before the ground check, so it still happens on a
        // tick that ends in falling.
        if (current == ActionData.table[34][0] && checkFlag(0x44000000)) {
            setAnim(ActionData.table[34][1]);
        }
        if (!grounded) {
            setState(6);
            setAnim(ActionData.table[6][0]);
            return;
        }
        if (Input.isPressed(facingKeys(false)) || Input.isHeld(facingKeys(false))) {
            turnAround();
            return;
        }
        // Up inside a crawl way starts state 35; up anywhere else stands up.
        if (Input.isPressed(1) && inCrawlWay) {
            setState(35);
            setAnim(ActionData.table[35][0]);
            addFlag(0x42000000);
            return;
        }
        if (Input.isPressed(1)) {
            setState(0);
            setAnim(ActionData.table[0][0]);
            return;
        }
        // Moving forward out of the crawl is refused while in water.
        if (Input.isHeld(facingKeys(true)) || Input.isPressed(facingKeys(true))) {
            if (!inWater) {
                setState(1);
                setAnim(ActionData.table[1][0]);
                removeFlag(0x42000000);
                return;
            }
        }
    }

    /**
     * hitStop is set to 1 on every tick, so takeDamage refuses damage for the whole state. It goes
     * back to 0 only when [35][0] ends and the player returns to idle.
     */
    public final void stateBlock() {
        if (integrityKey12 != Integrity.keys[12]) {
            return;
        }
        tryAttackTargets(1000);
        this.hitStop = 1;
        if (current == ActionData.table[35][0] && checkFlag(0x44000000)) {
            setState(0);
            setAnim(ActionData.table[0][0], 8, -1);
            this.hitStop = 0;
        }
    }

    public final void stateDoor() {
        if (integrityKey10 != Integrity.keys[10]) {
            return;
        }
        if (current == ActionData.table[45][0] && checkFlag(0x44000000)) {
            setAnim(ActionData.table[45][1]);
        }
        // In scene 11 a door that restarts the level fires event 8. Otherwise the player is returned
        // to the saved position and the scene is ended.
        if (GameWorld.sceneId == 11) {
            if (this.doorRestartsLevel) {
                GameWorld.triggerEvent(8);
            } else {
                this.posX = this.returnX;
                this.posY = this.returnY;
                reset();
                tick();
                GameWorld.setDisplayMode(1);
                GameWorld.setPaused(false);
                GameWorld.ended = true;
                setAnim(ActionData.table[45][2]);
            }
        }
        // When [45][2] ends, the player is idle again and setSlot is called with 0 and 12, then
        // with 0 and 13.
        if (current == ActionData.table[45][2] && checkFlag(0x44000000)) {
            setState(0);
            setAnim(ActionData.table[0][0]);
            GameWorld.setSlot(0, 12);
            GameWorld.setSlot(0, 13);
        }
    }

    public final void stateHurt() {
        if (integrityKey12 != Integrity.keys[12]) {
            return;
        }
        // When the flag is set, the player goes back to idle or crouch if that was the state
        // before the hit. Any other earlier state, such as jumping, ends through returnToIdle
        // instead of being resumed.
        if (checkFlag(0x44000000)) {
            removeFlag(0x5a000000);
            if (this.prevAction == 0) {
                setState(this.prevAction);
                setAnim(ActionData.table[0][0]);
                return;
            }
            if (this.prevAction == 4) {
                setState(this.prevAction);
                setAnim(ActionData.table[4][0]);
                return;
            }
            returnToIdle();
        }
    }

    public final void stateSit() {
        if (integrityKey12 != Integrity.keys[12]) {
            return;
        }
        if (current == ActionData.table[46][0] && checkFlag(0x44000000)) {
            setState(0);
            setAnim(ActionData.table[0][0]);
        }
    }

    public final void stateDeath() {
        if (integrityKey11 != Integrity.keys[11]) {
            return;
        }
        // [11][0] leads to [11][1]. When that ends, the player is unhidden and event 8 fires, the
        // same event stateDoor fires for a restarting door.
        if (current == ActionData.table[11][0]) {
            if (checkFlag(0x44000000)) {
                setAnim(ActionData.table[11][1]);
                return;
            }
        } else if (checkFlag(0x44000000)) {
            setHidden(false);
            GameWorld.triggerEvent(8);
        }
    }

    /**
     * State 3, which returnToIdle reaches from a dash, waits on the ground for the flag and then
     * idles.
     */
    public final void stateDashEnd() {
        if (integrityKey12 != Integrity.keys[12]) {
            return;
        }
        if (!grounded) {
            setState(6);
            setAnim(ActionData.table[6][0]);
            return;
        }
        if (checkFlag(0x44000000)) {
            setState(0);
            setAnim(ActionData.table[0][0]);
        }
    }

    public final void stateWallClimb() {
        if (integrityKey13 != Integrity.keys[13]) {
            return;
        }
        // A ledge catch with up pressed or held climbs onto it even in the middle of another wall
        // animation. The rest of the method still runs this tick.
        if (ledgeCaught && (Input.isPressed(1) || Input.isHeld(1))) {
            this.posX = spotX;
            this.posY = spotY;
            setState(12);
            setAnim(ActionData.table[12][0]);
            addFlag(0x42000000);
        }
        if (current == ActionData.table[23][0] && checkFlag(0x44000000)) {
            setAnim(ActionData.table[23][1]);
        }
        // [23][1] rests on the wall. Up moves to [23][2] and down to [23][3], and releasing the
        // key returns to [23][1]. The fillBox(1) edges are compared directly with the pixel values
        // wallTopY and wallBottomY.
        if (current == ActionData.table[23][1]) {
            if (Input.isPressed(1)) {
                setAnim(ActionData.table[23][2]);
            }
            if (Input.isPressed(2)) {
                setAnim(ActionData.table[23][3]);
                return;
            }
        } else if (current == ActionData.table[23][2]) {
            if (!Input.isHeld(1)) {
                setAnim(ActionData.table[23][1]);
                return;
            }
            fillBox(1, hitBox);
            // Upward motion stops once hitBox[3] is less than wallTopY.
            if (hitBox[3] < this.wallTopY) {
                this.vy = 0;
                return;
            }
        } else if (current == ActionData.table[23][3]) {
            if (!Input.isHeld(2)) {
                setAnim(ActionData.table[23][1]);
            }
            fillBox(1, hitBox);
            // Going below wallBottomY lets go of the wall into a fall.
            if (hitBox[3] > this.wallBottomY) {
                setState(6);
                setAnim(ActionData.table[6][0], -1, 1);
            }
        }
    }

    public final void stateWallRun() {
        if (integrityKey11 != Integrity.keys[11]) {
            return;
        }
        // Meeting a wall switches to the wall climb at its bottom. This happens only while posY is
        // at most 10 pixels below wallBottomY (+ binds tighter than <<) and more than 10 ticks
        // after leaving state 23.
        if (this.wallNearby
                && (this.prevAction != 23 || this.timer > 10)
                && this.posY <= this.wallBottomY + 10 << 8) {
            this.posY = this.wallBottomY << 8;
            setFacing(this.wallFacing);
            this.posX = this.wallOffsetX + ((getFacing() == -1 ? 1 : 0) << 8);
            setAnim(ActionData.table[23][0], -1, 3);
            setState(23);
            removeFlag(0x42000000);
            setFacing(this.wallFacing);
        }
        // In [14][0], jump starts the wall jump, a ledge catch hangs, and releasing forward or the
        // flag drops into [14][1]. From [14][1], jumping and touching ground still work.
        if (current == ActionData.table[14][0]) {
            if (Input.isPressed(1)) {
                setState(16);
                setAnim(ActionData.table[16][0], 8, -1);
                return;
            }
            if (ledgeCaught) {
                this.posX = spotX;
                this.posY = spotY;
                setState(13);
                setAnim(ActionData.table[13][0]);
                return;
            }
            if (!Input.isHeld(facingKeys(true)) || checkFlag(0x44000000)) {
                addFlag(0x42000000);
                setAnim(ActionData.table[14][1]);
                return;
            }
        } else if (current == ActionData.table[14][1]) {
            if (Input.isPressed(1)) {
                setState(16);
                setAnim(ActionData.table[16][0], 8, -1);
                return;
            }
            if (grounded) {
                setState(7);
                setAnim(ActionData.table[7][0], 8, -1);
                return;
            }
        } else if (current == ActionData.table[14][2] && checkFlag(0x44000000)) {
            // [14][2] ends in a jump away from the wall: [5][1] with the facing reversed.
            setState(5);
            setAnim(ActionData.table[5][1], 8, -1);
            turnAround();
        }
    }

    public final void stateFloat() {
        if (integrityKey10 != Integrity.keys[10]) {
            return;
        }
        // Floating ends in a fall when the updraft ends, the player is stuck or blocked on the
        // left, or the keys that started it are released.
        if (!inUpdraft || stuck || blockedLeft || !Input.isHeld(1 | oppositeKeys(true))) {
            setState(6);
            setAnim(ActionData.table[6][0]);
        }
    }

    public final void stateBar() {
        if (integrityKey9 != Integrity.keys[9]) {
            return;
        }
        System.out.println("m_y111111111111111111111111============================" + this.posY);
        // posX is kept so that the box, moved by this tick's vx, stays between minX and maxX. With
        // minX 25600 and a left offset of -6, any posX + vx below 27136 sets posX to 27136 and vx
        // to 0.
        fillRangeBox(1, hitBox);
        if (this.posX + this.vx + (hitBox[0] << 8) < this.minX) {
            this.posX = this.minX - (hitBox[0] << 8);
            this.vx = 0;
        } else if (this.posX + this.vx + (hitBox[2] << 8) > this.maxX) {
            this.posX = this.maxX - (hitBox[2] << 8);
            this.vx = 0;
        }
        this.posY = this.ladderY;
        // Any animation whose flag is set falls back to the resting animation [19][1] before the
        // branches below run.
        if (checkFlag(0x44000000)) {
            setAnim(ActionData.table[19][1]);
        }
        if (current == ActionData.table[19][1]) {
            // From [19][1], forward or backward starts moving (backward turns first), and attack
            // plays [19][3]. Down, or no longer being on the bar, drops into a fall.
            if (Input.isPressed(facingKeys(true)) || Input.isHeld(facingKeys(true))) {
                setAnim(ActionData.table[19][0]);
                return;
            } else if (Input.isPressed(facingKeys(false)) || Input.isHeld(facingKeys(false))) {
                turnAround();
                setAnim(ActionData.table[19][0]);
                return;
            } else if (Input.isPressed(16384)) {
                setAnim(ActionData.table[19][3]);
                return;
            } else if (Input.isPressed(2) || !this.onLadder) {
                setState(6);
                setAnim(ActionData.table[6][0], -1, 1);
                return;
            }
        } else if (current == ActionData.table[19][0]) {
            if (!Input.isHeld(facingKeys(true)) && !Input.isHeld(facingKeys(false))) {
                setAnim(ActionData.table[19][1]);
                return;
            }
            if (Input.isPressed(16384)) {
                setAnim(ActionData.table[19][3]);
                return;
            }
        } else if (current == ActionData.table[19][3]) {
            tryAttackTargets(10);
            if (checkFlag(0x44000000)) {
                setAnim(ActionData.table[19][1]);
                return;
            }
        } else if (current == ActionData.table[19][2] && checkFlag(0x44000000)) {
            setAnim(ActionData.table[19][1]);
        }
    }

    public final void stateHook() {
        if (integrityKey12 != Integrity.keys[12]) {
            return;
        }
        // State 20 hits with tryAttackTargets every tick. Jump leaves with [5][1], and water or
        // ladder type 4 drops into a fall.
        tryAttackTargets(20);
        if (Input.isPressed(1)) {
            setState(5);
            setAnim(ActionData.table[5][1], 0, 1);
            addFlag(0x42000000);
            return;
        }
        if (inWater || this.ladderType == 4) {
            setState(6);
            setAnim(ActionData.table[6][0], 8, 3);
        }
    }

    public final void stateSwim() {
        if (integrityKey12 != Integrity.keys[12]) {
            return;
        }
        // timer gets getDelta() added on top of runStateMachine's increment. checkTransitions
        // enters this state with [30][4] or [30][0], and stateWalk with [30][8].
        this.timer += getDelta();
        if (current == ActionData.table[30][4]) {
            // Tapping up in [30][4] when not stuck plays [30][5], freezes GameWorld's actors and
            // snaps to ladderY. If instead GameWorld reports the scene done, the player falls.
            if (Input.isTapped(1) && !stuck) {
                setAnim(ActionData.table[30][5]);
                GameWorld.freezeActors();
                this.posY = this.ladderY;
                return;
            } else if (GameWorld.isSceneDone()) {
                setState(6);
                setAnim(ActionData.table[6][0], -1, 1);
                return;
            }
        } else if (current == ActionData.table[30][5]) {
            if (checkFlag(0x44000000)) {
                setAnim(ActionData.table[30][7]);
                return;
            }
        } else if (current == ActionData.table[30][0]) {
            if (Input.isPressed(facingKeys(true)) || Input.isHeld(facingKeys(true))) {
                setAnim(ActionData.table[30][1]);
                return;
            } else if (Input.isPressed(facingKeys(false))) {
                turnAround();
                return;
            } else if (Input.isPressed(2) || !this.onLadder) {
                setState(6);
                setAnim(ActionData.table[6][0], -1, 1);
                return;
            }
        } else if (current == ActionData.table[30][1]) {
            if (!this.onLadder) {
                setState(6);
                setAnim(ActionData.table[6][0], -1, 1);
                return;
            } else if (!Input.isHeld(facingKeys(true))) {
                setAnim(ActionData.table[30][0]);
                return;
            }
        } else if (current == ActionData.table[30][6]) {
            if (checkFlag(0x44000000)) {
                setAnim(ActionData.table[30][7]);
                return;
            }
        } else if (current == ActionData.table[30][7]) {
            // In [30][7], forward moves to [30][8] and backward turns. Down plays [30][9] one
            // pixel below ladderY, and up jumps.
            if (Input.isPressed(facingKeys(true)) || Input.isHeld(facingKeys(true))) {
                setAnim(ActionData.table[30][8]);
                return;
            } else if (Input.isPressed(facingKeys(false))) {
                turnAround();
                return;
            } else if (Input.isPressed(2) || Input.isHeld(2)) {
                setAnim(ActionData.table[30][9]);
                this.posY = this.ladderY + 256;
                return;
            } else if (Input.isPressed(1)) {
                setState(5);
                setAnim(ActionData.table[5][0]);
                addFlag(0x42000000);
                return;
            }
        } else if (current == ActionData.table[30][8]) {
            // In [30][8], reaching ground (landed) hands over to walking with the key-driven state
            // 1.
            if (landed) {
                setState(1);
                setAnim(ActionData.table[1][0]);
                removeFlag(0x42000000);
                return;
            } else if (!this.onLadder) {
                setState(6);
                setAnim(ActionData.table[6][0], -1, 1);
                return;
            } else if (!Input.isHeld(facingKeys(true))) {
                setAnim(ActionData.table[30][7]);
                return;
            }
        } else if (current == ActionData.table[30][2]) {
            if (checkFlag(0x44000000)) {
                setAnim(ActionData.table[30][7]);
                return;
            }
        } else if (current == ActionData.table[30][9]) {
            if (checkFlag(0x44000000)) {
                setAnim(ActionData.table[30][0]);
                return;
            }
        } else if (current == ActionData.table[30][10]) {
            if (checkFlag(0x44000000)) {
                setAnim(ActionData.table[30][7]);
                return;
            }
        } else if (current == ActionData.table[30][3] && checkFlag(0x44000000)) {
            setAnim(ActionData.table[30][0]);
        }
    }

    public final void stateSwing() {
        if (integrityKey12 != Integrity.keys[12]) {
            return;
        }
        // A push or climb animation returns to the hanging animation [24][0] once the flag is set
        // and its key is released: 4 for [24][1], 8 for [24][2], 2 for [24][4] and 1 for [24][3].
        if (checkFlag(0x44000000)
                && ((current == ActionData.table[24][1] && !Input.isHeld(4))
                        || (current == ActionData.table[24][2] && !Input.isHeld(8))
                        || (current == ActionData.table[24][4] && !Input.isHeld(2))
                        || (current == ActionData.table[24][3] && !Input.isHeld(1)))) {
            setAnim(ActionData.table[24][0]);
        }
        // The attack key lets go of the rope into a jump and undoes the two flag changes made by
        // setState(24).
        if (Input.isPressed(16384)) {
            setState(5);
            setAnim(ActionData.table[5][1], 0, 1);
            addFlag(0x42000000);
            this.flags |= 0x1000000;
            this.flags &= 0xffffffdf;
            return;
        }
        // 沿绳索上爬
        if (this.ropeClimbable && (Input.isPressed(1) || Input.isHeld(1))) {
            this.ropeLength -= 2;
            if (this.ropeLength < 5) {
                this.ropeLength = 5;
            }
            if (current != ActionData.table[24][3]) {
                setAnim(ActionData.table[24][3]);
                removeFlag(0x42000000);
            }
        }
        // 沿绳索下滑，超过长度则脱离
        if (this.ropeClimbable && (Input.isPressed(2) || Input.isHeld(2))) {
            // Sliding adds 5 on every tick the key is pressed or held. From 30 with maxRopeLength
            // 60, the player lets go on the 6th tick.
            this.ropeLength += 5;
            if (current != ActionData.table[24][4]) {
                setAnim(ActionData.table[24][4]);
                removeFlag(0x42000000);
            }
            if (this.ropeLength >= this.maxRopeLength) {
                setState(6);
                setAnim(ActionData.table[6][0], -1, 3);
                this.flags |= 0x1000000;
                this.flags &= 0xffffffdf;
                return;
            }
        }
        // Key 4 pushes once per half swing. From rest it starts with velocity 8 and step
        // -swingKick. A velocity of 0 or less grows by half its size (-6 becomes -9), and a
        // positive velocity gains 4.
        if (Input.isHeld(4) && this.canSwingLeft) {
            if (current != ActionData.table[24][1]) {
                setAnim(ActionData.table[24][1]);
                addFlag(0x42000000);
            }
            if (this.firstSwing) {
                this.swingVelocity = 8;
                this.firstSwing = false;
                this.swingDirection = true;
                this.swingFlip = false;
                this.swingStep = -this.swingKick;
            } else if (this.swingVelocity <= 0) {
                this.swingVelocity += -Math.abs(this.swingVelocity / 2);
            } else {
                this.swingVelocity += 4;
            }
            this.canSwingLeft = false;
        }
        // Key 8 mirrors this. From rest it starts with -8 and step +swingKick; a velocity of 0 or
        // more grows by half (6 becomes 9), and a negative velocity loses 4.
        if (Input.isHeld(8) && this.canSwingRight) {
            if (current != ActionData.table[24][2]) {
                setAnim(ActionData.table[24][2]);
                addFlag(0x42000000);
            }
            if (this.firstSwing) {
                this.swingVelocity = -8;
                this.firstSwing = false;
                this.swingDirection = false;
                this.swingFlip = false;
                this.swingStep = this.swingKick;
            } else if (this.swingVelocity >= 0) {
                this.swingVelocity += Math.abs(this.swingVelocity / 2);
            } else {
                this.swingVelocity -= 4;
            }
            this.canSwingRight = false;
        }
        // After updateSwing, the position is rebuilt from the pivot, a radius of ropeLength << 8
        // and swingAngle. This overrides whatever else moved posX and posY this tick.
        updateSwing();
        int x = MathUtil.cos(this.ropeLength << 8, this.swingAngle);
        int y = MathUtil.sin(this.ropeLength << 8, this.swingAngle);
        this.posX = this.pivotX + x;
        this.posY = this.pivotY + y;
    }

    /**
     * Does nothing while the rope is at rest. It reverses when the velocity reaches 0 or the wrong
     * sign; at the first crossing of 64 after a reversal, it rests if the velocity is 2 or less
     * and otherwise flips swingStep. It then adds swingStep, clamps, and moves swingAngle within 0
     * to 128. Example from setState(24) facing 1: the angle goes 58, 54, 52, 52, then reverses.
     */
    public final void updateSwing() {
        if (integrityKey10 != Integrity.keys[10]) {
            return;
        }
        if (this.firstSwing) {
            return;
        }
        if ((!this.swingDirection && this.swingVelocity >= 0)
                || (this.swingDirection && this.swingVelocity <= 0)) {
            this.swingDirection = !this.swingDirection;
            this.swingVelocity = 0;
            this.swingFlip = true;
            this.canSwingRight = true;
            this.canSwingLeft = true;
        } else if (((this.swingDirection && this.swingAngle >= 64) || (!this.swingDirection && this.swingAngle <= 64))
                && this.swingFlip) {
            // The rope comes to rest straight below the pivot, with posX set to pivotX while still
            // in state 24.
            if (Math.abs(this.swingVelocity) <= 2) {
                // 速度过小，回到静止
                this.firstSwing = true;
                this.swingVelocity = 0;
                if (this.action == 24) {
                    this.posX = this.pivotX;
                }
                this.canSwingRight = true;
                this.canSwingLeft = true;
                return;
            } else {
                this.swingStep = -this.swingStep;
                this.swingFlip = false;
                // The angle is reset to exactly 64, so the rest of the swing is counted from the
                // bottom point.
                this.swingAngle = 64;
            }
        }
        this.swingVelocity += this.swingStep;
        if (Math.abs(this.swingVelocity) >= this.swingMaxStep) {
            this.swingVelocity = this.swingVelocity > 0 ? this.swingMaxStep : -this.swingMaxStep;
        }
        this.swingAngle += this.swingVelocity;
        if (this.swingAngle < 0) {
            this.swingAngle = 0;
            return;
        } else if (this.swingAngle > 128) {
            this.swingAngle = 128;
        }
    }

    /**
     * Checks, in this order, ladder-like objects, the rope, a wall, a ledge and water. Returns
     * true when the caller should stop its own handling this tick. Each attachment is refused
     * right after leaving the same state until timer passes 3, 5 or 10. It returns true whenever
     * onLadder is set, even if no branch below matched.
     */
    public final boolean checkTransitions() {
        if (integrityKey11 != Integrity.keys[11]) {
            return false;
        }
        if (this.onLadder) {
            // Type 0 enters the bar state with posX clamped into minX to maxX and posY on ladderY.
            if (this.ladderType == 0
                    && (this.prevAction != 19 || this.timer > 3)) {
                System.out.println("m_y============================" + this.posY);
                this.posY = this.ladderY;
                if (this.posX < this.minX) {
                    this.posX = this.minX;
                } else if (this.posX > this.maxX) {
                    this.posX = this.maxX;
                }
                setState(19);
                setAnim(ActionData.table[19][1]);
            } else if (this.ladderType == 2
                    && (this.prevAction != 20 || this.timer > 3)) {
                this.posX = this.ladderX;
                this.posY = this.ladderY;
                setFacing(this.ladderFacing);
                setState(20);
                setAnim(ActionData.table[20][0]);
            } else if (this.ladderType == 1
                    && (this.prevAction != 18 || this.timer > 3)) {
                this.posX = this.ladderX;
                setState(18);
                setAnim(ActionData.table[18][1], -1, 1);
                if (this.posY < this.minY) {
                    this.posY = this.minY;
                }
            } else if (this.ladderType == 3
                    && (this.prevAction != 30 || this.timer > 5)) {
                this.posY = this.ladderY + 256;
                setState(30);
                if (this.posX < this.minX) {
                    this.posX = this.minX;
                } else if (this.posX > this.maxX) {
                    this.posX = this.maxX;
                }
                // Type 3 plays [30][4] and spawns a shot 30 pixels left of the player when vy -
                // targetY is 0 or more; otherwise it plays [30][0].
                if (this.vy - this.targetY >= 0) {
                    setAnim(ActionData.table[30][4]);
                    GameWorld.spawnShot(false, (this.posX >> 8) - 30, this.posY >> 8, 0, 1, 35, 6, 34, 5, 255, 2, 2, 1);
                } else {
                    setAnim(ActionData.table[30][0]);
                }
            }
            removeFlag(0x42000000);
            return true;
        }
        if (this.ropeNearby && (this.prevAction != 24 || this.timer > 5)) {
            setAnim(ActionData.table[24][0], -1, 1);
            setState(24);
            removeFlag(0x42000000);
            return true;
        }
        if (this.wallNearby && (this.prevAction != 23 || this.timer > 10)) {
            // The player goes to the nearer wall end. Moving down (vy > 0) and closer to wallTopY
            // puts it at the top; anything else puts it at the bottom. Example: at pixel 100 with
            // top 90 and bottom 130, 30 > 10, so posY becomes 90 << 8.
            if (this.vy > 0
                    && Math.abs((this.posY >> 8) - this.wallBottomY) > Math.abs((this.posY >> 8) - this.wallTopY)) {
                this.posY = this.wallTopY << 8;
            } else {
                this.posY = this.wallBottomY << 8;
            }
            setFacing(this.wallFacing);
            // Same one-pixel (256) adjustment for a left-facing player as in stateWallRun.
            this.posX = this.wallOffsetX + ((getFacing() == -1 ? 1 : 0) << 8);
            setAnim(ActionData.table[23][0], -1, 3);
            setState(23);
            removeFlag(0x42000000);
            return true;
        }
        if (ledgeCaught && (this.prevAction != 13 || this.timer > 5)) {
            this.posX = spotX;
            this.posY = spotY;
            // A ledge caught right after idling uses [13][3]; after any other state it uses
            // [13][0].
            if (this.prevAction == 0) {
                setState(13);
                setAnim(ActionData.table[13][3]);
            } else {
                setState(13);
                setAnim(ActionData.table[13][0]);
            }
            return true;
        }
        // In water vx is zeroed. Jump, or the 0x40040000 flag, with headClear starts state 16 and
        // then calls setAnim with 32. A real jump press also moves the player 8 pixels (2048)
        // forward and sets vx to ±3840.
        if (inWater) {
            this.vx = 0;
            if ((Input.isPressed(1) || checkFlag(0x40040000)) && headClear) {
                setState(16);
                setAnim(ActionData.table[16][0]);
                setAnim(32, 8, -1);
                if (Input.isPressed(1)) {
                    if (getFacing() == 1) {
                        this.posX += 2048;
                    } else {
                        this.posX -= 2048;
                    }
                    this.vx = getFacing() == 1 ? 3840 : -3840;
                }
                return true;
            }
        }
        if (stuck && this.vy < 0) {
            this.vy = 0;
        }
        return false;
    }

    public final void stateWallJump() {
        if (integrityKey11 != Integrity.keys[11]) {
            return;
        }
        // When [16][0] ends, the player turns around and continues as a jump with [5][1], with vx
        // ±3840 towards the new facing.
        if (current == ActionData.table[16][0] && checkFlag(0x44000000)) {
            setState(5);
            setAnim(ActionData.table[5][1], 8, -1);
            turnAround();
            this.vx = getFacing() == 1 ? 3840 : -3840;
        }
    }

    public final void stateGrab() {
        if (integrityKey10 != Integrity.keys[10]) {
            return;
        }
        if (!grounded) {
            setState(6);
            setAnim(ActionData.table[6][0]);
            return;
        }
        // In the resting animations [26][1] and [26][0], moving away from the object (left while
        // right of it, or right while left of it) plays [26][2]. Moving toward it plays [26][3]
        // only if canMove allows it. Either way followBox then places the player against the
        // object.
        if (current == ActionData.table[26][1]) {
            if (Input.isHeld(4) || Input.isHeld(8)) {
                boolean left;
                if ((left = Input.isHeld(4)) && this.posX > this.counterPart.posX
                        || !left && this.posX < this.counterPart.posX) {
                    setAnim(ActionData.table[26][2]);
                } else {
                    if (!canMove()) {
                        return;
                    }
                    setAnim(ActionData.table[26][3]);
                }
                followBox();
                return;
            }
            // Only [26][1] can let go, with the attack key or down. The object's vx is zeroed
            // before the player steps away.
            if (Input.isPressed(16384) || Input.isPressed(2)) {
                this.counterPart.vx = 0;
                // Letting go moves the player 4 pixels (1024) away from the object, which it faces.
                this.posX += checkFlag(0x80000001) ? 1024 : -1024;
                setState(0);
                setAnim(ActionData.table[0][0]);
                return;
            }
            // Holding up next to a suitable object climbs onto it (state 27) at the point
            // canLedgeGrab stored in ledgeX and ledgeY.
            if (Input.isHeld(1) && canLedgeGrab()) {
                this.posX = ledgeX;
                this.posY = ledgeY;
                setState(27);
                addFlag(0x42000000);
                setAnim(ActionData.table[27][0]);
                return;
            }
        } else if (current == ActionData.table[26][0]) {
            if (Input.isHeld(4) || Input.isHeld(8)) {
                boolean left;
                if ((left = Input.isHeld(4)) && this.posX > this.counterPart.posX
                        || !left && this.posX < this.counterPart.posX) {
                    setAnim(ActionData.table[26][2]);
                } else {
                    if (!canMove()) {
                        return;
                    }
                    setAnim(ActionData.table[26][3]);
                }
                followBox();
                return;
            }
            if (Input.isHeld(1) && canLedgeGrab()) {
                this.posX = ledgeX;
                this.posY = ledgeY;
                setState(27);
                addFlag(0x42000000);
                setAnim(ActionData.table[27][0]);
                return;
            }
        } else if (current == ActionData.table[26][2]) {
            // [26][2] falls back to [26][0], and [26][3] falls back to [26][1], when the keys no
            // longer match or movement stops.
            followBox();
            if (this.counterPart != null && (this.vx == 0 || current == ActionData.table[26][2]
                    && (getFacing() == -1 && !Input.isHeld(4) || getFacing() == 1 && !Input.isHeld(8)))) {
                setAnim(ActionData.table[26][0]);
                this.counterPart.vx = 0;
                return;
            }
        } else if (current == ActionData.table[26][3]
                && (getFacing() == 1 && !Input.isHeld(4) || getFacing() == -1 && !Input.isHeld(8) || !canMove())) {
            setAnim(ActionData.table[26][1]);
            this.counterPart.vx = 0;
        }
    }

    public final void stateClimbOnto() {
        if (integrityKey11 != Integrity.keys[11]) {
            return;
        }
        // When [27][0] ends, clearHold runs and the player stands idle.
        if (current == ActionData.table[27][0] && checkFlag(0x44000000)) {
            removeFlag(0x42000000);
            clearHold();
            setState(0);
            setAnim(ActionData.table[0][0], 8, 3);
            removeFlag(0x42000000);
        }
    }

    public final void stateVine() {
        if (integrityKey12 != Integrity.keys[12]) {
            return;
        }
        // State 28 follows its animation: [28][0] holds, [28][1] and [28][2] leave at the bottom
        // and top, [28][4] comes from a down tap and hits, [28][5] jumps off sideways into [5][4],
        // and [28][3] attacks. vars[0] = 1 makes the next [28][0] tick act at once by adding
        // 0x44000000.
        if (current == ActionData.table[28][0]) {
            boolean upKey = Input.isHeld(1) | Input.isPressed(1);
            boolean downKey = Input.isHeld(2) | Input.isPressed(2);
            boolean leftKey = Input.isHeld(4) | Input.isPressed(4);
            boolean rightKey = Input.isHeld(8) | Input.isPressed(8);
            // Moving up past the vine's end snaps posY to the last pixel row of the tile holding
            // hitBox[1] and plays [28][2]. For hitBox[1] = 37 that row is 47, so posY = 47 << 8 =
            // 12032.
            if (this.vy < 0 && !vineAtHands && !stuck) {
                fillBox(1, hitBox);
                this.posY = hitBox[1] / 16 * 16 + 16 - 1 << 8;
                removeFlag(0x4a000000);
                setAnim(ActionData.table[28][2]);
                return;
            }
            // Moving down onto ground counts as a down key with the flag forced. Moving down with
            // no vine left at hand height falls.
            if (this.vy > 0 && grounded) {
                downKey = true;
                addFlag(0x44000000);
            } else if (this.vy > 0 && !vineAtHands) {
                setState(6);
                setAnim(ActionData.table[6][0], -1, 1);
            }
            removeFlag(0x50000000);
            if (Input.isTapped(2)) {
                removeFlag(0x5a000000);
                setAnim(ActionData.table[28][4]);
                return;
            }
            if (Input.isPressed(16384)) {
                fillRangeBox(1, hitBox);
                Actor target;
                if ((target = findNearby(-1, 1, 20, 0, -1)) != null && target.stats[0] > 0) {
                    setAnim(ActionData.table[28][3]);
                }
            }
            if (this.vars[0] == 1) {
                addFlag(0x44000000);
                this.vars[0] = 0;
            }
            // Without the 0x44000000 flag nothing below runs, so vine movement changes only at
            // those points.
            if (!checkFlag(0x44000000)) {
                return;
            }
            if ((upKey && this.vy <= 0) || (downKey && this.vy >= 0)) {
                if (!upKey || !stuck) {
                    // animFrame 0 clears 0x48000000 and any other frame sets it. [28][1] and
                    // [28][2] read it later to choose between going back to the hold and standing
                    // idle. vy is set to ±1024 for the move.
                    if (this.animFrame == 0) {
                        addFlag(0x42000000);
                        removeFlag(0x48000000);
                        setAnim(ActionData.table[28][0]);
                    } else {
                        addFlag(0x42000000);
                        addFlag(0x48000000);
                        setAnim(ActionData.table[28][0]);
                    }
                    this.vy = upKey ? -1024 : 1024;
                }
                // Down onto ground snaps posY to the last row of the tile under hitBox[3] and
                // plays [28][1].
                if (downKey) {
                    if (grounded) {
                        fillBox(1, hitBox);
                        this.posY = hitBox[3] / 16 * 16 + 16 - 1 << 8;
                        removeFlag(0x4a000000);
                        addFlag(0x42000000);
                        setAnim(ActionData.table[28][1]);
                    }
                } else if (upKey && !vineAtHands && !stuck) {
                    fillBox(1, hitBox);
                    this.posY = hitBox[1] / 16 * 16 + 16 - 1 << 8;
                    removeFlag(0x4a000000);
                    setAnim(ActionData.table[28][2]);
                    return;
                }
            } else if (!leftKey && !rightKey) {
                this.airJumps = -1;
                this.vy = 0;
            } else if (leftKey) {
                setFacing(-1);
                removeFlag(0x5a000000);
                setAnim(ActionData.table[28][5]);
            } else {
                removeFlag(0x5a000000);
                setFacing(1);
                setAnim(ActionData.table[28][5]);
            }
            return;
        }
        if (current == ActionData.table[28][1]) {
            if (checkFlag(0x44000000)) {
                removeFlag(0x42000000);
                if (!checkFlag(0x48000000)) {
                    setState(0);
                    setAnim(ActionData.table[0][0]);
                    return;
                }
                // Going back to the hold from [28][1] raises the player by box[3] + 1 pixels.
                removeFlag(0x48000000);
                addFlag(0x50000000);
                setAnim(ActionData.table[28][0]);
                this.posY -= this.box[3] + 1 << 8;
                this.vars[0] = 1;
                return;
            }
        } else if (current == ActionData.table[28][2]) {
            if (checkFlag(0x48000000)) {
                if (checkFlag(0x44000000)) {
                    addFlag(0x50000000);
                    this.vars[0] = 1;
                    setAnim(ActionData.table[28][0]);
                    return;
                }
            } else if (checkFlag(0x44000000)) {
                setState(0);
                setAnim(ActionData.table[0][0]);
                return;
            }
        } else if (current == ActionData.table[28][4]) {
            tryAttackTargets(100);
            if (this.vy > 0 && !vineAtHands) {
                setState(6);
                setAnim(ActionData.table[6][0], -1, 1);
            }
            if (grounded) {
                fillBox(1, hitBox);
                this.posY = hitBox[3] / 16 * 16 + 16 - 1 << 8;
                setState(0);
                setAnim(ActionData.table[0][0]);
                return;
            }
        } else if (current == ActionData.table[28][5]) {
            // checkTransitions is called each tick here, but its result is ignored. When the flag
            // is set, the player is lowered by box[3] pixels and continues with [5][4] while still
            // in state 28.
            checkTransitions();
            if (checkFlag(0x44000000)) {
                this.posY += this.box[3] << 8;
                addFlag(0x42000000);
                setAnim(ActionData.table[5][4]);
                return;
            }
        } else if (current == ActionData.table[5][4]) {
            // [5][4] within state 28 ends in a fall, a landing, or a new grab of a vine at hand
            // height, placed as in stateFall.
            checkTransitions();
            if (checkFlag(0x44000000)) {
                setState(6);
                removeFlag(0x41000000);
                setAnim(ActionData.table[6][0], -1, 1);
                return;
            }
            if (grounded) {
                removeFlag(0x42000000);
                setState(7);
                setAnim(ActionData.table[7][0]);
            }
            if (vineAtHands) {
                setState(28);
                addFlag(0x50000000);
                this.vars[0] = 1;
                setAnim(ActionData.table[28][0]);
                this.posX = spotX;
                this.posY = spotY - (this.box[3] - this.box[1] << 8);
                return;
            }
        } else if (current == ActionData.table[28][6]) {
            if (checkFlag(0x44000000)) {
                setAnim(ActionData.table[28][0]);
                return;
            }
        } else if (current == ActionData.table[28][3]) {
            tryAttackTargets(0);
            if (checkFlag(0x44000000)) {
                setAnim(ActionData.table[28][0]);
            }
        }
    }

    /**
     * Draws the current animation frame at the pixel position (posX >> 8, posY >> 8) minus the
     * camera, passing checkFlag(0x80000001) and the flags on to SpriteAnimator.draw.
     */
    public final void render(Graphics g) {
        if (integrityKey8 != Integrity.keys[8]) {
            return;
        }
        if (this.spriteId < 0) {
            return;
        }
        SpriteAnimator spr = GameWorld.sprites[this.spriteId];
        int x = (this.posX >> 8) - GameWorld.cameraX;
        int y = (this.posY >> 8) - GameWorld.cameraY;
        spr.draw(g, current, this.animFrame, x, y, checkFlag(0x80000001), this.flags);
    }

    /**
     * Gives the key bit for forward (f true) or backward (f false). With 0x80000001 clear, forward
     * is 8 and backward 4; with it set they swap. Handlers use facingKeys(false) to turn and
     * facingKeys(true) to walk or dash.
     */
    public final int facingKeys(boolean f) {
        if (integrityKey10 != Integrity.keys[10]) {
            return 0;
        }
        return (f ^ checkFlag(0x80000001)) ? 8 : 4;
    }

    /**
     * Gives 64 when f differs from the 0x80000001 flag, otherwise 32. stateJump and stateFloat
     * combine it with key 1 for the updraft check.
     */
    public final int oppositeKeys(boolean f) {
        if (integrityKey11 != Integrity.keys[11]) {
            return 0;
        }
        return (f != checkFlag(0x80000001)) ? 64 : 32;
    }

    /**
     * Type 1 links other as counterPart and may start the grab state. Type 2 unlinks a matching
     * object, zeroing its vx and leaving state 26. Type 3 links it and copies a flag-4 object's
     * posX into ledgeX. Type 4 unlinks it and runs updatePhysics at once. No link is made during
     * the jump start [5][0].
     */
    public final void handleEvent(int type, Actor other) {
        if (integrityKey11 != Integrity.keys[11]) {
            return;
        }
        switch (type) {
        case 1:
            if ((this.counterPart == null || !this.counterPart.equals(other))
                    && current != ActionData.table[5][0]) {
                this.counterPart = other;
                clearHold();
            }
            if (other != null && isInRange(other)) {
                if (this.action == 1 || this.action == 2) {
                    if (other.checkFlag(16)) {
                        // Walking or dashing into an object with flag 16, less than 4 pixels
                        // (1024) apart vertically, grabs it with [26][0], unless in water or
                        // push-blocked.
                        if (Math.abs(this.posY - other.posY) < 1024
                                && !inWater && !pushBlocked) {
                            setState(26);
                            setAnim(ActionData.table[26][0]);
                            followBox();
                            return;
                        }
                    }
                }
                // Standing idle by such an object and pressing attack grabs it with [26][1].
                // Input.reset then clears the key state, so the same press does not also start an
                // attack.
                if (this.action == 0 && other.checkFlag(16)
                        && Input.isPressed(16384)) {
                    if (Math.abs(this.posY - other.posY) < 1024) {
                        setState(26);
                        setAnim(ActionData.table[26][1]);
                        followBox();
                        Input.reset();
                        return;
                    }
                }
            }
            break;

        case 2:
            if (this.counterPart != null && this.counterPart.equals(other)) {
                this.counterPart.vx = 0;
                this.counterPart = null;
                if (this.action == 26) {
                    setState(0);
                    setAnim(ActionData.table[0][0]);
                }
            }
            break;

        case 3:
            if ((this.counterPart == null || !this.counterPart.equals(other))
                    && current != ActionData.table[5][0]) {
                this.counterPart = other;
                clearHold();
            }
            if (this.counterPart != null && this.counterPart.checkFlag(4)) {
                ledgeX = this.counterPart.posX;
                return;
            }
            break;

        case 4:
            if (this.counterPart != null && this.counterPart.equals(other)) {
                this.counterPart = null;
                updatePhysics();
                return;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Copies the player's vx to counterPart and puts the player flush against the object's side.
     * With 0x80000001 set, the player's left box edge meets the object's right edge. Example: an
     * object at 25600 with right offset 8 and a player left offset of -6 puts the player at 29184.
     * In water, outside [26][0] and [26][1], the object is released through handleEvent(2).
     */
    public final void followBox() {
        if (integrityKey10 != Integrity.keys[10]) {
            return;
        }
        if (this.counterPart == null) {
            Log.write(false, "m_relativeMisc is null(in followBox())");
            return;
        }
        this.counterPart.vx = this.vx;
        this.counterPart.fillRangeBox(1, hitBox);
        fillRangeBox(1, hitBox2);
        if (checkFlag(0x80000001)) {
            if (!inWater || current == ActionData.table[26][1]
                    || current == ActionData.table[26][0]) {
                this.posX = this.counterPart.posX
                        + (hitBox[2] - hitBox2[0] << 8);
                return;
            }
        } else if (!inWater || current == ActionData.table[26][1]
                || current == ActionData.table[26][0]) {
            this.posX = this.counterPart.posX
                    + (hitBox[0] - hitBox2[2] << 8);
            return;
        }
        handleEvent(2, this.counterPart);
    }

    private boolean canMove() {
        if (integrityKey13 != Integrity.keys[13]) {
            return false;
        }
        if (pushBlocked) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Probes the tile column one step back from a point 15 pixels past the box's front edge. The
     * rows run from one box height above the top tile down to the bottom tile, and any tile of
     * value 10 refuses. Example facing 1: pixel x 100 and box[2] 8 give column 7, so column 6 is
     * checked. Success then needs a flag-16 counterPart at the same posY, on the side matching
     * 0x80000001.
     */
    private boolean canLedgeGrab() {
        if (integrityKey11 != Integrity.keys[11]) {
            return false;
        }
        int pivotTileX = ((this.posX >> 8) + (getFacing() == -1 ? this.box[0] - 15 : this.box[2] + 15)) / 16;
        int ledgeTileX = pivotTileX + (getFacing() == -1 ? 1 : -1);
        int bottomTile = ((this.posY >> 8) + this.box[3]) / 16;
        int topTile = ((this.posY >> 8) + this.box[1]) / 16;
        int checkTiles = bottomTile - topTile;
        // 检查前方若干格内是否有阻挡图块
        for (int y = topTile - checkTiles; y <= bottomTile; ++y) {
            if (TileMap.getTile(ledgeTileX, y) == 10) {
                return false;
            }
        }
        if (this.counterPart != null && this.counterPart.checkFlag(16)) {
            this.counterPart.fillRangeBox(1, hitBox);
            if (this.posY == this.counterPart.posY) {
                if (checkFlag(0x80000001) && this.posX > this.counterPart.posX) {
                    // ledgeX goes to the object's box edge nearest the player, and ledgeY to one
                    // pixel (256) above its hitBox[1] edge.
                    ledgeX = this.counterPart.posX + (hitBox[2] << 8);
                    ledgeY = this.counterPart.posY + (hitBox[1] << 8) - 256;
                    return true;
                }
                if (!checkFlag(0x80000001) && this.posX < this.counterPart.posX) {
                    ledgeX = this.counterPart.posX + (hitBox[0] << 8);
                    ledgeY = this.counterPart.posY + (hitBox[1] << 8) - 256;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens a 10-tick window for the first combo key and restarts at step 0. type is a bit mask of
     * allowed combos (1 for combo 0, 2 for combo 1), and -1 allows all.
     */
    public final void startCombo(int type) {
        if (integrityKey8 != Integrity.keys[8]) {
            return;
        }
        this.comboTimer = 10;
        comboIndex = -1;
        pendingCombo = 0;
        if (type == -1) {
            pendingCombo = -1;
        } else {
            pendingCombo |= type;
        }
        comboStep = 0;
    }

    /**
     * While the window is open, the first allowed combo whose key for the current step is pressed
     * becomes comboIndex. Every other allowed combo is dropped unless its key is also pressed and
     * it has steps left. comboTimer then becomes -1, so matching pauses until tryComboStep opens a
     * new window.
     */
    public final void advanceCombo() {
        if (integrityKey11 != Integrity.keys[11]) {
            return;
        }
        if (this.comboTimer <= 0) {
            return;
        }
        this.comboTimer--;
        for (int i = 0; i < comboCount; i++) {
            if ((pendingCombo & 1 << i) != 0 && Input.isPressed(comboKeys[i][comboStep])) {
                comboIndex = i;
                for (int j = 0; j < comboCount; j++) {
                    if (i != j && (pendingCombo & 1 << j) != 0
                            && (!Input.isPressed(comboKeys[j][comboStep])
                                    || comboStep >= comboKeys[j].length - 1)) {
                        pendingCombo &= ~(1 << j);
                    }
                }
                this.comboTimer = -1;
                return;
            }
        }
    }

    /**
     * Plays the next hit of comboIndex. The first step always plays; later steps play only after a
     * landed hit. Example after startCombo(1): step 0 plays 38; a new attack press within 10 ticks
     * plus a landed hit then play 39 and 40. After 40, comboStep is 3 and bit 0 is cleared, which
     * ends the combo.
     */
    public final boolean tryComboStep() {
        if (integrityKey8 != Integrity.keys[8]) {
            return false;
        }
        if (comboIndex < 0) {
            return false;
        }
        // A landed hit (flag 0x40010000) adds 6 to the gauge in stats[13], capped at 90, the value
        // that handleAttackInput requires.
        if (checkFlag(0x40010000)) {
            stats[13] += 6;
            if (stats[13] > 90) {
                stats[13] = 90;
            }
        }
        if (!checkFlag(0x40010000) && comboStep != 0) {
            return false;
        }
        setAnim(comboHits[comboIndex][comboStep]);
        this.comboTimer = 10;
        comboStep++;
        if (comboStep >= comboHits[comboIndex].length) {
            pendingCombo &= ~(1 << comboIndex);
        }
        comboIndex = -1;
        return true;
    }

    /**
     * tryAttack runs on press or hold, but acts only on a fresh press, because findTarget returns
     * -1 otherwise. Key 16 with a full gauge (90) spends all of it on [8][7], whose shake
     * stateAttack handles.
     */
    public final void handleAttackInput() {
        if (integrityKey10 != Integrity.keys[10]) {
            return;
        }
        if (Input.isPressed(16384) || Input.isHeld(16384)) {
            tryAttack();
        }
        if (Input.isPressed(16384) && this.action == 2) {
            setState(8);
            setAnim(ActionData.table[8][5]);
            return;
        }
        if (Input.isPressed(16) && stats[13] >= 90) {
            setState(8);
            setAnim(ActionData.table[8][7]);
            stats[13] = 0;
            return;
        }
    }

    /**
     * Returns -1 without an attack press. It returns 2 when leftTarget or rightTarget is not in
     * its own range of the player, passes overlaps for the player's range box, and is in the
     * player's range. Otherwise it returns 1.
     */
    public final byte findTarget() {
        if (integrityKey12 != Integrity.keys[12]) {
            return 0;
        }
        fillRangeBox(1, hitBox);
        if (Input.isPressed(16384)) {
            if ((this.leftTarget != null && !this.leftTarget.isInRange(this)
                    && this.leftTarget.overlaps(this.posX, this.posY, hitBox, 16)
                    && isInRange(this.leftTarget))
                    || (this.rightTarget != null && !this.rightTarget.isInRange(this)
                            && this.rightTarget.overlaps(this.posX, this.posY, hitBox, 16)
                            && isInRange(this.rightTarget))) {
                return 2;
            }
            return 1;
        }
        return -1;
    }

    /**
     * On 1, combo 0 or combo 1 starts depending on whether MathUtil.randomInt(0, 100) is below 50.
     * advanceCombo and tryComboStep run at once, so step 0 plays on the press tick. leftTarget, or
     * else rightTarget, is then told to lockOn. On 2 the player enters state 9.
     */
    public final void tryAttack() {
        if (integrityKey12 != Integrity.keys[12]) {
            return;
        }
        byte act;
        if ((act = findTarget()) == 1) {
            setState(8);
            if (MathUtil.randomInt(0, 100) < 50) {
                startCombo(1);
            } else {
                startCombo(2);
            }
            advanceCombo();
            tryComboStep();
            if (this.leftTarget != null) {
                this.leftTarget.lockOn(this);
                return;
            }
            if (this.rightTarget != null) {
                this.rightTarget.lockOn(this);
                return;
            }
        } else if (act == 2) {
            setState(9);
            setAnim(ActionData.table[9][0]);
        }
    }

    /**
     * placeOnGround aligns the box with the ground before the state is chosen. Stuck means
     * crouching, with timer 5 as in stateIdle; a dash ends in state 3; anything else idles. Coming
     * from state 12, an extra setAnim with 8 and -1 runs first.
     */
    public final void returnToIdle() {
        if (integrityKey13 != Integrity.keys[13]) {
            return;
        }
        if (this.action == 12) {
            setAnim(ActionData.table[0][0], 8, -1);
        }
        setAnim(ActionData.table[0][0]);
        fillBox(1, hitBox);
        placeOnGround(hitBox, getFacing(), 0);
        if (stuck) {
            setState(4);
            setAnim(ActionData.table[4][0]);
            this.timer = 5;
            return;
        }
        if (this.action == 2) {
            setState(3);
            setAnim(ActionData.table[3][0]);
            return;
        }
        setState(0);
        setAnim(ActionData.table[0][0]);
    }

    /**
     * Needs a press of 256 or 512 and an accepted setState(4); otherwise nothing changes. For a
     * tap toward the side not faced, facing is switched for the setAnim call, then restored, and
     * clearMotion runs. If both keys are pressed, the left-tap branch runs after the right one.
     */
    public final void handleDodgeInput() {
        if (integrityKey10 != Integrity.keys[10]) {
            return;
        }
        boolean leftTap = Input.isPressed(256);
        boolean rightTap = Input.isPressed(512);
        if (!leftTap && !rightTap || !setState(4)) {
            return;
        }
        if (rightTap && getFacing() == 1) {
            setAnim(ActionData.table[4][1]);
            setFacing(1);
        } else if (rightTap && getFacing() == -1) {
            setFacing(1);
            setAnim(ActionData.table[4][1]);
            setFacing(-1);
            clearMotion();
        }
        if (leftTap && getFacing() == 1) {
            setFacing(-1);
            setAnim(ActionData.table[4][1]);
            setFacing(1);
            clearMotion();
            return;
        }
        if (leftTap && getFacing() == -1) {
            setAnim(ActionData.table[4][1]);
        }
    }

    public final byte[][] getSaveData() {
        if (integrityKey11 != Integrity.keys[11]) {
            return null;
        }
        return null;
    }
}
