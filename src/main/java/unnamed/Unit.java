package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An actor of the scene: the hero (a Fighter), enemies (kinds 1 to 14), effects (18), items
 * (19), crates (20, 25), the event actor (21) and projectiles (24). The kind is also the album
 * of /anim.bin its frames come from.
 */
public class Unit {
    // Enemy actions.
    static final int IDLE = 0;
    static final int WALK = 1;
    static final int ATTACK = 2;
    static final int HURT = 3;
    static final int FLY = 4;
    static final int LIE = 5;
    static final int RISE = 6;
    static final int SEIZE = 7;
    static final int HELD = 8;
    static final int THROWN = 9;
    static final int DAZED = 10;
    // Crate actions.
    static final int CARRIED = 1;
    static final int THROWN_OBJECT = 2;
    static final int BROKEN = 3;
    // UI image of the shadow under an actor.
    static final int SHADOW = 1;
    // Per enemy kind: max hp, walking speed, hold ticks before struggling, hold ticks before
    // breaking free, grab chance %, throw chance %.
    static final short[][] STATS = {{60, 2, 60, 100, 60, 70}, {100, 2, 40, 70, 40, 50}};

    public SceneManager world;
    public int x;
    public int y;
    public int baseY;
    public int groundY;
    public int height;
    public int vx;
    public int vy;
    int vz;
    public short state;
    public int nextState;
    public byte mode;
    public int step;
    public int timer;
    public int ticks;
    public boolean ready;
    public boolean paused;
    public int hp;
    public int maxHp;
    public Unit attacker;
    public int damage;
    public int lastHitState;
    public boolean superArmor;
    public byte attackStyle;
    public boolean grabbing;
    public int holdTicks;
    public int struggleTicks;
    public int breakFreeTicks;
    public int[] bodyBox = new int[4];
    public int[] contactBox = new int[4];
    public int[] attackBox = new int[4];
    public int[] actionPoint = new int[2];
    public byte[] layerFrames = new byte[10];
    /**
     * 9999 means no scene record; such units are removed once they leave the scene bounds.
     */
    public int recordIndex = 9999;
    public short slot;
    public int kind = -1;
    int owner;
    boolean facingLeft;
    boolean landed;
    public boolean dead;
    public boolean hidden;
    public boolean stunned;
    public boolean chased;
    public boolean throwOnRelease;
    /**
     * -1 means no shadow.
     */
    public int shadowIcon = -1;
    // Keys pressed this frame (up, down, left, right) and held (same order); set for the hero.
    public boolean upPressed;
    public boolean downPressed;
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean upHeld;
    public boolean downHeld;
    public boolean leftHeld;
    public boolean rightHeld;

    public Unit(SceneManager world) {
        this.world = world;
    }

    public Animation getSpriteData() {
        return this.world.getAnimation(this.kind);
    }

    /**
     * Starts action id from its first step. With restart false an action already running goes
     * on. Speed, damage and the follow-up come from the album.
     */
    public void setAction(int id, boolean restart) {
        Animation anim = this.getSpriteData();
        // With restart false, an action already running keeps its step and timer.
        if (!restart && id == this.state) {
            return;
        }
        this.state = (short) id;
        this.step = 0;
        this.timer = 0;
        this.ticks = 0;
        // -2 ends the unit, any other negative value repeats the action, and 0 or above starts
        // that action next.
        this.nextState = anim.next[id];
        // Only x speed follows the facing; y speed is used as stored.
        this.vx = this.facingLeft ? -anim.speedX[id] : anim.speedX[id];
        this.vy = anim.speedY[id];
        // A zero z speed keeps the current one, so a new action started mid-jump keeps rising or
        // falling.
        if (anim.speedZ[id] != 0) {
            this.vz = anim.speedZ[id];
        }
        this.damage = anim.damage[id];
        // Bit 1 of the action's flags gives super armor.
        this.superArmor = (anim.flags[id] & 1) != 0;
        this.loadFrame();
        if (this == SceneManager.hero) {
            SceneManager.hero.onActionStart();
        }
    }

    public void applyAnim() {
        // Restores the album's speed for the current action, undoing any speed set by hand.
        int speed = this.getSpriteData().speedX[this.state];
        this.vx = this.facingLeft ? -speed : speed;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    // Copies the boxes and the action point of the current step, mirrored when facing left.
    private void loadFrame() {
        Animation anim = this.getSpriteData();
        // A frame holds the body box at 0, the contact box at 4, the attack box at 8 and the
        // action point at 12 and 13.
        short[] frame = anim.frames[anim.stepFrames[this.state][this.step]];
        this.mirror(frame, 0, this.bodyBox);
        this.mirror(frame, 4, this.contactBox);
        this.mirror(frame, 8, this.attackBox);
        this.actionPoint[0] = this.facingLeft ? -frame[12] : frame[12];
        this.actionPoint[1] = frame[13];
    }

    private void mirror(short[] frame, int at, int[] box) {
        // Edges swap and negate so left stays below right: -5..8 becomes -8..5 when facing left.
        box[0] = this.facingLeft ? -frame[at + 2] : frame[at];
        box[1] = frame[at + 1];
        box[2] = this.facingLeft ? -frame[at] : frame[at + 2];
        box[3] = frame[at + 3];
    }

    /**
     * Launches shot variant from the action point, on this unit's lane; its frames draw it at
     * the height of the point.
     */
    public void castAt(int variant) {
        // The recordIndex passed as owner later tells whose shot it is.
        SceneManager.addPendingSpawn(24, variant, this.x + this.actionPoint[0], this.y, this.facingLeft, this.recordIndex);
    }

    public int getDropVariant() {
        // attackStyle 1 drops variant 5.
        return this.hasWeapon() ? this.attackStyle + 4 : -1;
    }

    public boolean hasWeapon() {
        return this.attackStyle != 0;
    }

    /**
     * Takes the unit out of play (false puts it back) without removing it from the scene.
     */
    public void deactivate(boolean off) {
        this.hidden = off;
        if (off) {
            this.vx = 0;
            this.vy = 0;
        }
    }

    public void flip(boolean reverseSpeed) {
        this.setFacingLeft(!this.facingLeft);
        if (reverseSpeed) {
            this.vx = -this.vx;
        }
    }

    public void setFacingLeft(boolean left) {
        if (this.facingLeft != left) {
            this.facingLeft = left;
            this.loadFrame();
        }
    }

    public boolean isFacingLeft() {
        return this.facingLeft;
    }

    public boolean isRightFacing() {
        return !this.facingLeft;
    }

    public boolean isFacingUnit(Unit other) {
        // A unit at the same x counts as in front whichever way this one faces.
        return this.facingLeft ? other.x <= this.x : other.x >= this.x;
    }

    public void turnToward(Unit other, boolean move) {
        this.setFacingLeft(other.x < this.x);
        if (move) {
            this.applyAnim();
        }
    }

    public int distanceX(Unit other) {
        return Math.abs(this.x - other.x);
    }

    public int distanceY(Unit other) {
        return Math.abs(this.y - other.y);
    }

    public int getLeftX() {
        return this.x + this.bodyBox[0];
    }

    public int getRightX() {
        return this.x + this.bodyBox[2];
    }

    public boolean overlapsBody(Unit other) {
        return this.overlapsBox(this.bodyBox, other.x, other.y, other.bodyBox, 0);
    }

    public boolean containsPoint(int px, int py, int[] box, int margin) {
        // A box whose right edge is not past its left edge contains nothing; margin widens every
        // side.
        return box[2] > box[0] && px >= this.x + box[0] - margin && px <= this.x + box[2] + margin
                && py >= this.y + box[1] - margin && py <= this.y + box[3] + margin;
    }

    /**
     * Whether box a at this unit overlaps box b at (ox, oy); a box whose right edge is not past
     * its left edge is none.
     */
    public boolean overlapsBox(int[] a, int ox, int oy, int[] b, int margin) {
        // Edges that only touch do not overlap: a right edge at 105 misses a left edge at 105.
        return a[2] > a[0] && b[2] > b[0]
                && this.x + a[0] - margin < ox + b[2] && ox + b[0] < this.x + a[2] + margin
                && this.y + a[1] - margin < oy + b[3] && oy + b[1] < this.y + a[3] + margin;
    }

    public int topEdge(int[] box) {
        return this.y + box[1];
    }

    public int bottomEdge(int[] box) {
        return this.y + box[3];
    }

    /**
     * Tile attribute 1 blocks; the map's edges and a locked camera's right edge stop a unit too.
     */
    public boolean isMoveAllowed() {
        int nx = this.x + this.vx;
        int ny = this.y + this.vy;
        if (nx < 0 || nx >= TileMap.mapPixelWidth || TileMap.getTileAttr(nx, ny) == 1) {
            return false;
        }
        // A locked camera bounds only the right side, at lockedX plus one screen width.
        return !TileMap.locked || nx <= TileMap.lockedX + DeviceScreen.screenWidth;
    }

    public boolean hasLanded() {
        return this.landed;
    }

    public boolean isFalling() {
        return this.height > 0 && this.vz < 0 || this.y < this.baseY;
    }

    public boolean isLastFrame() {
        return this.step == this.getSpriteData().stepFrames[this.state].length - 1;
    }

    public boolean isNearLastFrame() {
        return this.step == this.getSpriteData().stepFrames[this.state].length - 2;
    }

    public boolean isStateFour(int attr) {
        return attr == 4;
    }

    public boolean isStateFive(int attr) {
        return attr == 5;
    }

    public boolean isPitTile(int attr) {
        return attr == 6;
    }

    public boolean isExitTile(int attr) {
        return attr == 7;
    }

    public boolean isAlive() {
        return this.hp > 0;
    }

    public boolean isMobile() {
        // Only enemy kinds that are alive and not ended count; the hero is never mobile.
        return this.kind >= 1 && this.kind <= 14 && this.hp > 0 && !this.dead;
    }

    public boolean isNotMobile() {
        return this.kind >= 15 && this.kind <= 17;
    }

    public boolean isHero() {
        return this.kind == 0;
    }

    public boolean isInView(int marginX, int marginY) {
        return this.x >= TileMap.viewX + marginX && this.x <= TileMap.viewX + TileMap.viewWidth - marginX
                && this.y >= TileMap.viewY + marginY && this.y <= TileMap.viewY + TileMap.viewHeight - marginY;
    }

    public int getLyingAction() {
        return LIE;
    }

    public boolean hasSuperArmor() {
        return this.superArmor;
    }

    public int getStat(int i) {
        // i counts from 1: 1 is max hp and 2 is walking speed. Kind 2 reads the second row and
        // every other kind the first.
        return STATS[this.kind == 2 ? 1 : 0][i - 1];
    }

    public int getDamageAmount() {
        return this.damage;
    }

    public int rollBase() {
        return 1;
    }

    public int rollSmall() {
        return 2;
    }

    public int rollMedium() {
        return 3;
    }

    /**
     * On an enemy that holds the hero: 3 the hero half escaped, 4 let go, 5 the hero failed to
     * escape. On the hero's victim: 6 dazed, 7 broke free, 9 thrown by the grab, 11 let go, 12
     * finished.
     */
    public void doAction(int code) {
        Fighter hero = SceneManager.hero;
        switch (code) {
            case 3:
                this.setAction(HURT, true);
                break;
            case 4:
            case 7:
            case 11:
                this.setAction(IDLE, true);
                break;
            case 5:
                // Gives the hold 20 more ticks before think lets the hero go.
                this.holdTicks = 20;
                break;
            case 6:
                this.setAction(DAZED, true);
                break;
            case 9:
                this.setAction(HELD, true);
                GameScene.startQte();
                break;
            case 12:
                this.loseHp(hero.getGrabFinishDamage());
                this.knockDown(hero, true);
                break;
        }
    }

    /**
     * Messages to a unit the hero holds: 1 dropped, 2 thrown, 3 let go, 4 dropped as the hero
     * is hit, 5 starts struggling, 6 breaks free, 7 and 8 held, 9 thrown.
     */
    public void setNextAction(int code) {
        Fighter hero = SceneManager.hero;
        switch (code) {
            case 1:
            case 4:
                this.knockDown(hero, false);
                break;
            case 3:
                // With throwOnRelease set this falls through to the throw below.
                if (!this.throwOnRelease) {
                    this.setAction(IDLE, true);
                    break;
                }
            case 2:
            case 9:
                hero.handleEvent(2, this);
                this.throwOnRelease = false;
                this.setFacingLeft(hero.isFacingLeft());
                this.setAction(THROWN, true);
                this.setMode((byte) 1);
                break;
            case 5:
                this.paused = true;
                break;
            case 6:
                hero.handleEvent(3, this);
                this.setAction(IDLE, true);
                break;
            case 7:
            case 8:
                this.setAction(HELD, true);
                break;
        }
    }

    /**
     * Puts the unit at the hero's action point: a held enemy in front of him, a carried object
     * above him.
     */
    public void followLeader(boolean held) {
        Fighter hero = SceneManager.hero;
        this.x = hero.x + hero.actionPoint[0];
        this.y = hero.y + 1;
        // baseY follows y so that move treats the unit as standing on the floor.
        this.baseY = this.y;
        this.groundY = this.y;
        // paint draws at y minus height, so an action point at -30 lifts a carried object by 30.
        this.height = held ? 0 : -hero.actionPoint[1];
        // A held enemy faces the hero; a carried object faces the same way he does.
        this.setFacingLeft(held ? !hero.isFacingLeft() : hero.isFacingLeft());
    }

    /**
     * A carried object: 0 lifted, 1 thrown forward, 2 dropped.
     */
    public void setPhase(int phase) {
        Fighter hero = SceneManager.hero;
        this.owner = hero.recordIndex;
        switch (phase) {
            case 0:
                this.setAction(CARRIED, true);
                break;
            case 1:
                this.setFacingLeft(hero.isFacingLeft());
                this.setAction(THROWN_OBJECT, true);
                break;
            case 2:
                this.height = 0;
                this.setAction(IDLE, true);
        }
    }

    public void stagger() {
        this.setAction(HURT, true);
    }

    public void aimAt(Unit source) {
        this.setFacingLeft(source.x < this.x);
    }

    /**
     * A body flying through the air knocks down the enemies it passes, once per swing.
     */
    public void engageNearby() {
        for (int i = 1; i < SceneManager.activeCount; ++i) {
            Unit unit = SceneManager.sprites[i];
            // A unit already hit by this one is hit again only when this one's timer is 0.
            // Airborne units (mode 1) are passed over.
            if (unit != this && unit.isMobile() && unit.mode != 1 && this.distanceY(unit) <= 12
                    && this.overlapsBody(unit) && (unit.attacker != this || this.timer == 0)) {
                unit.attackUnit(this, true);
            }
        }
    }

    public void showShadow() {
        this.shadowIcon = SHADOW;
    }

    public void hideShadow() {
        this.shadowIcon = -1;
    }

    public boolean hasShadow() {
        return this.shadowIcon >= 0;
    }

    /**
     * Takes damage from source. A heavy hit, or one from the hero that ends a chain, knocks the
     * unit down; a lighter one makes it flinch.
     */
    public void attackUnit(Unit source, boolean heavy) {
        Fighter hero = SceneManager.hero;
        this.loseHp(source == hero ? hero.getAttackDamage() : source.getDamageAmount());
        if (source == hero) {
            // For the hero's own hits, the hero decides whether the hit knocks down.
            heavy = hero.isKnockdownHit(this);
        }
        // A hit frees the enemy the hero holds, or the hero from the enemy holding him.
        if (Fighter.heldUnit == this) {
            hero.handleEvent(2, this);
        } else if (Fighter.captor == this) {
            hero.handleEvent(15, this);
        }
        // Mode 2 is lying; a lying unit or a killing blow is always knocked flying.
        if (heavy || !this.isAlive() || this.mode == 2) {
            this.knockDown(source, true);
        } else {
            this.aimAt(source);
            this.setAction(HURT, true);
        }
        // Set last, so the hit checks that follow see this source and skip the unit for the rest
        // of the step.
        this.attacker = source;
    }

    /**
     * Only what the hero does hurts an enemy, so the kill is his: points, and now and then a drop.
     */
    private void loseHp(int amount) {
        Fighter hero = SceneManager.hero;
        boolean alive = this.isAlive();
        // hp stays between 0 and maxHp, so a negative amount heals at most to full.
        this.hp = ScreenDraw.clamp(this.hp - amount, 0, this.maxHp);
        // Only the hit that takes hp from above 0 to 0 scores, so blows on a body already at 0
        // give nothing.
        if (alive && !this.isAlive()) {
            hero.addKill();
            hero.addScore(100);
            if (DeviceScreen.chance(hero.getDropChance(), 100)) {
                SceneManager.addPendingSpawn(19, DeviceScreen.randomInt(0, 4), this.x, this.y, false, this.recordIndex);
            }
        }
    }

    private void knockDown(Unit source, boolean launch) {
        this.aimAt(source);
        this.setAction(FLY, true);
        if (!launch) {
            // A drop rather than a launch replaces the album's lift with a small hop of 2.
            this.vz = 2;
        }
        // Mode 1 marks the unit airborne until it lands in think.
        this.setMode((byte) 1);
    }

    /**
     * The scene's per-frame step for one unit: leave if done, think, animate, move, then meet
     * the hero.
     */
    public void thinkAndMove() {
        Fighter hero = SceneManager.hero;
        // A non-hero unit without a scene record is dropped once it leaves the bounds: 40 px
        // either side, 100 above, 40 below. clearReferences runs before the slot is freed.
        if (this.dead || this != hero && this.recordIndex == 9999
                && !SceneManager.isInBounds(this.x - 40, this.y - 100, this.x + 40, this.y + 40)) {
            Fighter.clearReferences(this);
            SceneManager.deactivateSprite(this);
            return;
        }
        if (this.hidden) {
            return;
        }
        ++this.ticks;
        if (this == hero) {
            hero.updatePlayerControl();
            hero.updateQte();
        } else if (!Fighter.cutsceneActive || this == Fighter.cutsceneActor) {
            this.think(hero);
        }
        this.animate();
        this.move();
        // This runs after move, so boxes are compared at this frame's positions.
        if (this != hero && !this.dead) {
            this.meetHero(hero);
        }
    }

    private void animate() {
        Animation anim = this.getSpriteData();
        // timer counts the ticks within a step, and the step lasts stepTicks of them.
        if (++this.timer < anim.stepTicks[this.state][this.step]) {
            return;
        }
        this.timer = 0;
        if (this.step + 1 < anim.stepFrames[this.state].length) {
            ++this.step;
            this.loadFrame();
            return;
        }
        if (this == SceneManager.hero) {
            SceneManager.hero.updateNextAction();
        }
        // A repeating action starts its steps again and keeps its speed and its tick count; the
        // hero's hook runs as on any new start.
        if (this.nextState == -2) {
            // The unit is only marked here; thinkAndMove removes it on its next call.
            this.dead = true;
        } else if (this.nextState >= 0) {
            this.setAction(this.nextState, true);
        } else {
            this.step = 0;
            this.loadFrame();
            if (this == SceneManager.hero) {
                SceneManager.hero.onActionStart();
            }
        }
    }

    /**
     * Walks in the band the map allows, jumps with gravity, and sinks toward a lower floor
     * (baseY) when the floor gives way.
     */
    private void move() {
        this.landed = false;
        // y at baseY means standing on the floor; otherwise the unit sinks 8 px a frame toward
        // baseY.
        if (this.y == this.baseY) {
            if (this.isMoveAllowed()) {
                this.x += this.vx;
                this.y += this.vy;
            } else {
                // When blocked, the x step is dropped, but the lane step is still taken unless the
                // tile there blocks.
                this.y += TileMap.getTileAttr(this.x, this.y + this.vy) == 1 ? 0 : this.vy;
            }
            // y is kept inside the map and becomes the new floor.
            this.y = ScreenDraw.clamp(this.y, 0, TileMap.mapPixelHeight - 1);
            this.baseY = this.y;
        } else {
            this.x += this.vx;
            this.y = Math.min(this.y + 8, this.baseY);
            this.landed = this.y == this.baseY;
        }
        if (this.vz != 0 || this.height > 0) {
            this.height += this.vz;
            // Gravity takes 1 a frame. vz 6 from the floor gives heights 6, 11, 15, 18, 20, 21,
            // 21, then it falls.
            --this.vz;
            if (this.height <= 0) {
                this.height = 0;
                this.vz = 0;
                this.landed = true;
            }
        }
        this.groundY = this.baseY;
    }

    private void think(Fighter hero) {
        if (this.kind == 24) {
            // A shot hurts enemies only when the hero fired it; any other shot hurts only the
            // hero, in meetHero.
            if (this.owner == hero.recordIndex) {
                this.engageNearby();
            }
            return;
        }
        if (this.kind == 20 || this.kind == 25) {
            if (this.state == THROWN_OBJECT) {
                this.engageNearby();
                if (this.landed) {
                    this.setAction(BROKEN, true);
                }
            }
            return;
        }
        if (this.kind < 1 || this.kind > 14) {
            return;
        }
        switch (this.state) {
            case IDLE:
            case WALK:
                this.approach(hero);
                break;
            case FLY:
            case THROWN:
                if (this.state == THROWN) {
                    this.engageNearby();
                }
                if (this.landed) {
                    if (this.state == THROWN) {
                        // Landing from a throw costs 20 hp, which can score the kill.
                        this.loseHp(20);
                    }
                    this.setAction(LIE, true);
                    this.setMode((byte) 2);
                }
                break;
            case LIE:
                // ticks restarts with LIE. A living unit rises after 20 ticks; a dead one lies
                // until 40 and then ends.
                if (this.ticks > 20) {
                    if (this.isAlive()) {
                        this.setAction(RISE, true);
                        this.setMode((byte) 0);
                    } else if (this.ticks > 40) {
                        this.dead = true;
                    }
                }
                break;
            case SEIZE:
                // Only a positive count runs down; when it reaches 0 the hero is let go and the
                // enemy stands.
                if (this.holdTicks > 0 && --this.holdTicks == 0) {
                    hero.handleEvent(15, this);
                    this.setAction(IDLE, true);
                }
                break;
            case DAZED:
                // The hero walking into a dazed enemy takes hold of it, unless the grab prompt
                // for it is up.
                if (Fighter.victim != this && hero.canTakeHoldOf(this)
                        && this.overlapsBox(this.contactBox, hero.x, hero.y, hero.contactBox, 0)) {
                    hero.handleEvent(0, this);
                    this.setAction(HELD, true);
                } else if (this.ticks > 50) {
                    this.setAction(IDLE, true);
                }
                break;
        }
    }

    /**
     * Walks up to the hero's lane and stands in front of him, then attacks, or now and then
     * seizes him.
     */
    private void approach(Fighter hero) {
        // A hero who is down or off his feet (mode not 0) is not chased.
        if (!hero.isAlive() || hero.mode != 0) {
            this.setAction(IDLE, false);
            return;
        }
        int dx = hero.x - this.x;
        int dy = hero.y - this.y;
        this.setFacingLeft(dx < 0);
        // Walking starts beyond 34 px or 3 rows off, but x speed applies only past 30 px. So at 31
        // to 34 px the enemy only closes the lane gap: dx 32 and dy 5 give vx 0 and vy 1.
        if (Math.abs(dx) > 34 || Math.abs(dy) > 3) {
            this.setAction(WALK, false);
            int speed = this.getStat(2);
            this.vx = Math.abs(dx) > 30 ? (dx < 0 ? -speed : speed) : 0;
            // Lane speed is at most 1 a frame, with 2 rows of slack.
            this.vy = dy > 2 ? 1 : dy < -2 ? -1 : 0;
            return;
        }
        this.setAction(IDLE, false);
        // ticks restarts only when the action changes, so an enemy must stand idle past 12 ticks.
        // After that it acts in 8% of frames and seizes in 15% of those, about 1.2% a frame.
        if (this.ticks > 12 && DeviceScreen.chance(8, 100)) {
            if (DeviceScreen.chance(15, 100) && hero.hasFreeHands() && !hero.isInvulnerable() && Fighter.captor == null) {
                this.setAction(SEIZE, true);
                // 0 sets no time limit here; doAction(5) later sets 20 ticks, which think counts
                // down.
                this.holdTicks = 0;
                hero.handleEvent(10, this);
                hero.handleEvent(12, this);
                GameScene.startQte();
            } else {
                this.setAction(ATTACK, true);
            }
        }
    }

    /**
     * After moving: the hero's attack lands on this unit, this unit's attack or shot lands on
     * the hero, or the hero touches it.
     */
    private void meetHero(Fighter hero) {
        // The hero's hit lands on the same unit again only when his timer is 0, so once per step
        // of his action.
        if (this.isMobile() && (this.attacker != hero || hero.timer == 0)
                && (hero.isShooting() ? hero.canHitTarget(this)
                : this.distanceY(hero) <= 6 && hero.overlapsBox(hero.attackBox, this.x, this.y, this.bodyBox, 0))) {
            this.attackUnit(hero, false);
            hero.markChaseTarget(this);
            hero.addComboHit();
            hero.countStyleUse();
            SceneManager.queueSpawn(hero.getHitEffect(), this.x, this.y + 1, hero.isFacingLeft(), hero.recordIndex);
        }
        // An enemy's attack box, or a shot not fired by the hero, hurts the hero; a shot is spent
        // on its hit.
        if ((this.isMobile() || this.kind == 24 && this.owner != hero.recordIndex) && this.distanceY(hero) <= 6
                && this.overlapsBox(this.attackBox, hero.x, hero.y, hero.bodyBox, 0)) {
            // Damage above 10 knocks the hero down.
            hero.attackUnit(this, this.damage > 10);
            if (this.kind == 24) {
                this.dead = true;
            }
        }
        boolean touching = this.distanceY(hero) <= 6 && this.overlapsBox(this.contactBox, hero.x, hero.y, hero.contactBox, 0);
        // A grab needs the enemy standing (mode 0) and idle or walking.
        if (this.isMobile() && this.mode == 0 && touching && (this.state == IDLE || this.state == WALK)) {
            hero.tryGrab(this);
        }
        // Items count whenever touched, crates only while idle. nearbyItem is cleared only by the
        // unit that set it.
        if (this.kind == 19 || (this.kind == 20 || this.kind == 25) && this.state == IDLE) {
            if (touching && Fighter.carriedItem != this) {
                Fighter.nearbyItem = this;
            } else if (Fighter.nearbyItem == this) {
                Fighter.nearbyItem = null;
            }
        }
    }

    public int readData(int pos, int size) {
        // The unit's own fields start 18 bytes into its record.
        return SceneManager.readSceneValue(this.recordIndex, 18 + pos, size);
    }

    /**
     * Sets the unit up from its scene record: kind, start action, facing and position. The hero
     * keeps his hit points and style and is prepared for the stage.
     */
    public void readState(byte[] data, int offset) {
        // Record bytes: 2 kind, 3 start action, 5 facing, 6 to 9 x and y as signed big-endian
        // shorts. recordIndex must be set before this, since owner copies it.
        this.kind = data[offset + 2];
        this.facingLeft = data[offset + 5] == 1;
        this.x = DeviceScreen.readSignedShort(data, offset + 6);
        this.y = DeviceScreen.readSignedShort(data, offset + 8);
        this.owner = this.recordIndex;
        this.enter(data[offset + 3]);
        if (this == SceneManager.hero) {
            SceneManager.hero.prepareForStage();
        }
    }

    public void save(byte[] data, int offset) {
        if (this.dead) {
            // A dead unit clears bit 0x10 of byte 4 in its record.
            data[offset + 4] &= ~0x10;
        }
        data[offset + 5] = (byte) (this.facingLeft ? 1 : 0);
        // x and y are written big-endian in the 16 bits readState reads back: x 300 becomes 0x01,
        // 0x2C.
        data[offset + 6] = (byte) (this.x >> 8);
        data[offset + 7] = (byte) this.x;
        data[offset + 8] = (byte) (this.y >> 8);
        data[offset + 9] = (byte) this.y;
    }

    /**
     * A unit with no scene record: an effect, a shot, a dropped item.
     */
    public void spawn(int kind, int variant, int x, int y, boolean facingLeft, int owner) {
        this.kind = kind;
        this.owner = owner;
        this.facingLeft = facingLeft;
        this.x = x;
        this.y = y;
        this.enter(variant);
    }

    private void enter(int action) {
        this.baseY = this.y;
        this.groundY = this.y;
        this.height = 0;
        this.vz = 0;
        this.dead = false;
        this.hidden = false;
        this.attacker = null;
        Animation anim = this.getSpriteData();
        // Layer visibility starts as the album's; paint skips a layer whose entry is negative.
        System.arraycopy(anim.layerFrames, 0, this.layerFrames, 0, anim.layerFrames.length);
        // Enemies start at their full stat hp and other kinds at 1; the hero keeps his hp.
        if (this.kind >= 1 && this.kind <= 14) {
            this.maxHp = this.getStat(1);
            this.hp = this.maxHp;
        } else if (this.kind != 0) {
            this.hp = 1;
        }
        this.shadowIcon = this.kind <= 14 || this.kind == 20 || this.kind == 25 ? SHADOW : -1;
        this.setMode((byte) 0);
        this.state = -1;
        this.setAction(action, true);
    }

    public void reset() {
        Fighter.clearReferences(this);
        this.dead = false;
        this.attacker = null;
        this.chased = false;
        this.throwOnRelease = false;
        this.paused = false;
        this.recordIndex = 9999;
    }

    public void paint(Graphics g, int viewX, int viewY) {
        // The hero flickers while blinkTicks runs, hidden on 2 of every 4 values.
        if (this == SceneManager.hero && GameScene.blinkTicks % 4 > 1) {
            return;
        }
        Animation anim = this.getSpriteData();
        int frame = anim.stepFrames[this.state][this.step];
        byte[] layers = anim.partLayers[frame];
        for (int i = 0; i < layers.length; ++i) {
            if (this.layerFrames[layers[i]] < 0) {
                continue;
            }
            int image = anim.partImages[frame][i] & 0xff;
            byte[] module = SceneManager.modules[image];
            // Each module is 4 bytes (source x, source y, width, height), so module 3 starts at
            // byte 12.
            int m = (anim.partModules[frame][i] & 0xff) << 2;
            int w = module[m + 2] & 0xff;
            int h = module[m + 3] & 0xff;
            int transform = anim.partTransforms[frame][i];
            int px = this.x - viewX + anim.partX[frame][i];
            if (this.facingLeft) {
                // Facing left mirrors the part about the unit's x. With offset 4, width 10 and
                // screen x 50, the part draws at 36 instead of 54.
                px = this.x - viewX - anim.partX[frame][i] - w;
                // XOR 2 toggles the mirror bit: TRANS_NONE becomes TRANS_MIRROR and back.
                transform ^= 2;
            }
            // height lifts the drawing above the floor line.
            int py = this.y - this.height - viewY + anim.partY[frame][i];
            ImageLoader.drawRegion(px, py, w, h, module[m] & 0xff, module[m + 1] & 0xff, this.world.getImage(image), g, transform);
        }
    }
}
