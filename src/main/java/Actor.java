import javax.microedition.lcdui.Graphics;

/**
 * The base of every actor in a level: position and speed in fixed point (<< 8), the flag words,
 * the animation with its per-frame boxes, physics against the tile map, and the queries that
 * Player and MonsterBrain call on each other.
 */
public abstract class Actor {
   // A flag value names its word in the top two bits: 0x80000000 the status word, 0x40000000 the
   // state word, neither the physics word "flags" itself. The low 30 bits are the flag bits.
   public int flags;
   public int statusFlags;
   public int stateFlags;

   public GameWorld world;
   public int index;
   public int typeId;
   public int entityId = -1;
   public int spriteId = -1;
   public int posX;
   public int posY;
   public int vx;
   public int vy;
   public int savedX;
   public int savedY;
   public int targetOffset;
   public int targetY;
   public int action;
   public int prevAction;
   public int timer;
   public int current;
   public int animFrame;
   public int animTime;
   public int hitStop;
   public int hitMask;
   public int lockTimer;
   public int airJumps;
   public int ledgeX;
   public int ledgeY;
   public Actor counterPart;
   public Actor target;
   public short[] stats = new short[16];
   public int[] params = new int[20];
   public int[] vars = new int[4];
   /** This frame's boxes relative to the position, mirrored with the facing: 0-3 body, 4-7 attack, 8 the front edge. */
   public int[] box = new int[9];
   public int[] hitBox = new int[4];
   public int[] hitBox2 = new int[4];
   public static int[] rectA = new int[4];
   public static int[] rectB = new int[4];
   // Scratch boxes of the queries below, apart from rectA and rectB, which callers hold across them.
   private static final int[] boxA = new int[4];
   private static final int[] boxB = new int[4];

   // Physics results of the last move, and the places of the level the actor stands in.
   public boolean grounded;
   public boolean blockedLeft;
   public boolean blockedRight;
   public boolean stuck;
   public boolean pushBlocked;
   public boolean landed;
   public boolean fellOut;
   public boolean cornered;
   public boolean blocked;
   public boolean climbReady;
   public int climbX;
   public int climbY;
   public int climbDir;
   public boolean ledgeCaught;
   public int spotX;
   public int spotY;
   public boolean vineAtHands;
   public boolean vineBelow;
   public boolean runWallAhead;
   public int runWallX;
   public boolean inAlcove;
   public int alcoveX;
   public boolean inCrawlWay;
   public boolean inWater;
   public boolean headClear;
   public boolean inUpdraft;

   // What the player does this frame, as the monsters see it; set by the world before they think.
   public static boolean playerNearby;
   public static boolean hurt;
   public static boolean shielded;
   public static boolean wantsSpecial;
   /** The checkpoint: the player's slots, saved by GameWorld.finishTurn. */
   public static byte[] saveBytes = new byte[0];
   /** The camera lock point of the arena the player stands in, in pixels. */
   public static int anchorX;
   public static int anchorY;

   public abstract void think();

   public abstract void render(Graphics graphics);

   public abstract byte[][] getSaveData();

   /**
    * The type table overwrites the whole physics word here, so typeId must be set first. The
    * status word, holding the facing bit from setFacing, is left as it was. savedX and savedY
    * start out as the patrol origin.
    */
   public void init() {
      this.flags = GameWorld.typeFlags[this.typeId];
      // 0x40080000 marks the first tick, on which each behaviour reads its attributes.
      this.addFlag(0x40080000);
      // 0x40002000: gravity may pull. Player.setState takes it away while hanging or climbing.
      this.addFlag(0x40002000);
      this.savedX = this.posX;
      this.savedY = this.posY;
   }

   /**
    * The tag bits are masked off so that only flag bits count: checkFlag(0x80000001) tests bit 0
    * of statusFlags. A physics flag has no tag bits, so the mask leaves it whole.
    */
   public final boolean checkFlag(int f) {
      return (this.word(f) & f & 0x3fffffff) != 0;
   }

   /**
    * A negative f has the top bit set, so the status word wins when both tag bits are set:
    * 0xC0000001 goes to statusFlags. word and removeFlag route the same way and must stay in step.
    */
   public final void addFlag(int f) {
      if (f < 0) {
         this.statusFlags |= f & 0x3fffffff;
      } else if ((f & 0x40000000) != 0) {
         this.stateFlags |= f & 0x3fffffff;
      } else {
         this.flags |= f;
      }
   }

   public final void removeFlag(int f) {
      if (f < 0) {
         this.statusFlags &= ~(f & 0x3fffffff);
      } else if ((f & 0x40000000) != 0) {
         this.stateFlags &= ~(f & 0x3fffffff);
      } else {
         this.flags &= ~f;
      }
   }

   private int word(int f) {
      return f < 0 ? this.statusFlags : (f & 0x40000000) != 0 ? this.stateFlags : this.flags;
   }

   /** A property bit of the actor's type in the type table: 2 is "moves with physics". */
   public final boolean hasTypeFlag(int bit) {
      return (GameWorld.typeFlags[this.typeId] & bit) != 0;
   }

   public boolean setState(int act) {
      this.prevAction = this.action;
      this.action = act;
      this.timer = 0;
      return true;
   }

   /** Starts animation id from its first frame; false when the actor's sprite has no such animation. */
   public final boolean setAnim(int id) {
      // With no sprite (spriteId < 0) every id is taken and the boxes read as zero.
      SpriteAnimator s = this.spriteId < 0 ? null : GameWorld.sprites[this.spriteId];
      if (s != null && (id < 0 || id >= s.frames.length || s.frames[id] == 0)) {
         return false;
      }
      this.current = id;
      this.animFrame = 0;
      this.animTime = 0;
      // Clears the end-of-animation mark, so the new animation doesn't read as finished on its
      // first frame.
      this.removeFlag(0x44000000);
      if (s != null) {
         // The animation's speed starts the move: dx along the facing (unless 0x42000000 keeps the
         // speed), dy as an upward kick.
         if (!this.checkFlag(0x42000000)) {
            // The multiplication binds before the shift: dx 2 facing left gives -512, 2 pixels a
            // frame leftwards.
            this.vx = s.dx[id] * this.getFacing() << 8;
         }
         if (s.dy[id] != 0) {
            this.vy = s.dy[id] << 8;
         }
      }
      this.loadBox();
      return true;
   }

   /**
    * setAnim, keeping in place the box edge x (an index into box: 0 left, 2 right, 8 front) and the
    * box edge y (1 top, 3 feet) of the animation before; -1 keeps none.
    */
   public final boolean setAnim(int id, int x, int y) {
      // The old edges are read before setAnim reloads box. With the front edge at 10 before and 6
      // after, posX grows by 4 pixels (1024), so the edge stays where it was.
      int oldX = x < 0 ? 0 : this.box[x];
      int oldY = y < 0 ? 0 : this.box[y];
      if (!this.setAnim(id)) {
         return false;
      }
      if (x >= 0) {
         this.posX += oldX - this.box[x] << 8;
      }
      if (y >= 0) {
         this.posY += oldY - this.box[y] << 8;
      }
      return true;
   }

   /** Advances the animation one tick. Its last frame ending raises 0x44000000 for one frame. */
   public void tick() {
      // While the actor reels or pauses from a hit, its animation stands still, and an end mark
      // already raised stays raised.
      if (this.lockTimer > 0) {
         --this.lockTimer;
         return;
      }
      this.removeFlag(0x44000000);
      if (this.spriteId >= 0) {
         SpriteAnimator s = GameWorld.sprites[this.spriteId];
         // delay is ticks per frame: with delay 3 the frame advances on every third tick.
         if (++this.animTime >= s.delay[this.current]) {
            this.animTime = 0;
            if (++this.animFrame >= s.frames[this.current]) {
               this.animFrame = 0;
               this.addFlag(0x44000000);
            }
         }
      }
      this.loadBox();
   }

   /**
    * Mirroring swaps and negates the x edges: a body from 2 to 10 facing right spans -10 to -2
    * facing left. This must run again whenever current or the facing changes.
    */
   private void loadBox() {
      int[] b = this.spriteId < 0 ? null : GameWorld.sprites[this.spriteId].boxes[this.current];
      for (int i = 0; i < 8; ++i) {
         this.box[i] = b == null ? 0 : b[i];
      }
      if (this.getFacing() == -1) {
         for (int i = 0; i < 8; i += 4) {
            int x0 = this.box[i];
            this.box[i] = -this.box[i + 2];
            this.box[i + 2] = -x0;
         }
      }
      this.box[8] = this.getFacing() == 1 ? this.box[2] : this.box[0];
   }

   public final int getFacing() {
      return this.checkFlag(0x80000001) ? -1 : 1;
   }

   public final void setFacing(int dir) {
      if (dir == -1) {
         this.addFlag(0x80000001);
      } else {
         this.removeFlag(0x80000001);
      }
      this.loadBox();
   }

   public final void turnAround() {
      this.setFacing(-this.getFacing());
   }

   public final boolean timerExpired(int ticks) {
      return this.timer >= ticks;
   }

   public final int getDelta() {
      return 1;
   }

   public final boolean isBusy() {
      return this.lockTimer > 0;
   }

   public final void setHidden(boolean hidden) {
      if (hidden) {
         this.addFlag(0x80000020);
      } else {
         this.removeFlag(0x80000020);
      }
   }

   public final void clearMotion() {
      this.vx = 0;
      this.vy = 0;
   }

   public final void reset() {
      this.clearMotion();
      this.animFrame = 0;
      this.animTime = 0;
   }

   /** Lets go of whatever the actor was held by or holding. */
   public final void clearHold() {
      this.removeFlag(0x40000400);
   }

   public final void setSlot(short slot, int value) {
      GameWorld.setSlot(value, slot);
   }

   /** Box k (1 body, 2 attack) relative to the position, in pixels. */
   public final void fillRangeBox(int k, int[] r) {
      // Only k 1 and 2 fit: box has 9 entries, so k 3 would run past its end and throw.
      System.arraycopy(this.box, k * 4 - 4, r, 0, 4);
   }

   /** Box k (1 body, 2 attack) in level pixels. */
   public final void fillBox(int k, int[] r) {
      this.fillRangeBox(k, r);
      r[0] += this.posX >> 8;
      r[2] += this.posX >> 8;
      r[1] += this.posY >> 8;
      r[3] += this.posY >> 8;
   }

   /** The box that a placed entity covers in the level. */
   public static void fillBoxOf(int entityId, int[] r) {
      System.arraycopy(GameWorld.entBox[entityId], 0, r, 0, 4);
   }

   /** Whether the body meets box r (relative, in pixels) placed at fixed point x, y and widened by m. */
   public final boolean overlaps(int x, int y, int[] r, int m) {
      int[] a = boxA;
      this.fillBox(1, a);
      // The comparisons are strict, so bodies that only share an edge don't overlap.
      int x0 = (x >> 8) + r[0] - m;
      int y0 = (y >> 8) + r[1] - m;
      return a[0] < (x >> 8) + r[2] + m && x0 < a[2] && a[1] < (y >> 8) + r[3] + m && y0 < a[3];
   }

   public final boolean isTouching(Actor other) {
      int[] a = boxA;
      int[] b = boxB;
      this.fillBox(1, a);
      other.fillBox(1, b);
      return MathUtil.intersects(a, b);
   }

   /** Whether other's centre stands within this body's width, their bodies overlapping in height. */
   public final boolean isInFront(Actor other) {
      int[] a = boxA;
      int[] b = boxB;
      this.fillBox(1, a);
      other.fillBox(1, b);
      int x = other.posX >> 8;
      return x >= a[0] && x < a[2] && b[1] < a[3] && a[1] < b[3];
   }

   /** Whether other stands on the side this actor faces, within 48 pixels. */
   public final boolean isInRange(Actor other) {
      int dx = (other.posX - this.posX) * this.getFacing();
      // At the same x dx is 0, which doesn't count. 48 << 8 is 48 pixels in fixed point.
      return dx > 0 && dx <= 48 << 8;
   }

   /** Whether the player stands on the side this actor faces, at any distance. */
   public final boolean canCounter(Player player) {
      return (player.posX - this.posX) * this.getFacing() > 0;
   }

   public final boolean isNear(Actor other) {
      return MathUtil.distance(other.posX - this.posX >> 8, other.posY - this.posY >> 8) < 24;
   }

   /** Whether the player is ahead of this actor and within 32 pixels of its height. */
   public final boolean isAimedAt() {
      Player player = this.world.player;
      return this.canCounter(player) && Math.abs(player.posY - this.posY) < 32 << 8;
   }

   /** The x at which this actor's body would touch other's on the side it stands. */
   public final int offsetTo(Actor other) {
      // Returned in fixed point. With other at 100 pixels, its right edge at 8 and this actor's
      // left edge at -6, this actor stands to its right and gets 114 pixels.
      return other.posX < this.posX
            ? other.posX + (other.box[2] - this.box[0] << 8)
            : other.posX + (other.box[0] - this.box[2] << 8);
   }

   public final void lockOn(Actor other) {
      this.target = other;
   }

   public final void trackPlayer(Actor player) {
      this.target = player;
      this.updateFacing();
   }

   /** Drops the target and turns away from it. */
   public final void clearTarget() {
      this.target = null;
      this.turnAround();
   }

   public final void updateFacing() {
      // At the same x the facing is kept, so an actor standing on its target doesn't flip every
      // frame.
      if (this.target != null && this.target.posX != this.posX) {
         this.setFacing(this.target.posX < this.posX ? -1 : 1);
      }
   }

   /** Starts a behaviour: its patrol origin is where it stands now. */
   public final void beginSequence() {
      this.savedX = this.posX;
      this.savedY = this.posY;
      this.timer = 0;
   }

   /** An attribute of the placed entity (16399 on); below that, an offset of the body box. */
   public final short getAttr(int id) {
      // Only ids 0-8 index box; an id from 9 to 16398 throws. Id 16401 reads the entity's third
      // attribute. With no entity, or an id past its list, the result is 0.
      if (id < 16399) {
         return (short) this.box[id];
      }
      int[] a = this.entityId < 0 ? null : GameWorld.entAttr[this.entityId];
      return (short) (a == null || id - 16399 >= a.length ? 0 : a[id - 16399]);
   }

   /** The actor placed as entity entityId, or null once it is gone. */
   public final Actor findActor(int entityId, boolean placed) {
      // After release without keepSlot the slot is -1, and this returns null.
      int slot = entityId < 0 ? -1 : GameWorld.actorSlots[entityId];
      return slot < 0 ? null : GameWorld.actors[slot];
   }

   /** The nearest live actor on side dir of the level (its sign: -1 left, 1 right) within 32 pixels; type -1 takes any type. */
   public final Actor findActor(int dir, int type) {
      // findNearby measures along the facing.
      int ahead = dir * this.getFacing();
      return this.findNearby(ahead < 0 ? -1 : 0, ahead > 0 ? 1 : 0, 32, 0, type);
   }

   /**
    * The nearest hittable actor whose centre lies from minDir * range to maxDir * range pixels along
    * the facing and whose body meets this body moved dy pixels down; type -1 takes any type.
    */
   public final Actor findNearby(int minDir, int maxDir, int range, int dy, int type) {
      Actor best = null;
      int[] a = boxA;
      int[] b = boxB;
      this.fillBox(1, a);
      for (int p = GameWorld.firstActor; p != -1; p = GameWorld.nextActor[p]) {
         Actor o = GameWorld.actors[p];
         int dx = (o.posX - this.posX >> 8) * this.getFacing();
         o.fillBox(1, b);
         // 0x80000008 marks the hittable and stats[0] > 0 the living. Heights must overlap
         // strictly. On equal distance the actor earlier in the list wins.
         if (o != this && o.checkFlag(0x80000008) && o.stats[0] > 0 && (type == -1 || o.typeId == type)
               && dx >= minDir * range && dx <= maxDir * range && b[1] < a[3] + dy && a[1] + dy < b[3]
               && (best == null || Math.abs(dx) < Math.abs(best.posX - this.posX >> 8))) {
            best = o;
         }
      }
      return best;
   }

   /** Whether the attack box of this frame meets target's body. */
   public final boolean canHit(Actor target) {
      if (target == null || target == this) {
         return false;
      }
      int[] a = boxA;
      int[] b = boxB;
      this.fillBox(2, a);
      target.fillBox(1, b);
      // A frame without an attack has a zero-width attack box, which never hits, even lying inside
      // the target's body.
      return a[0] != a[2] && MathUtil.intersects(a, b);
   }

   /** One hit of the current swing: the target loses 10 health, is marked hurt and reels 4 frames. */
   public final void hitTarget(Actor target) {
      // Health can drop below 0; findNearby treats only stats[0] > 0 as alive.
      target.stats[0] -= 10;
      target.addFlag(0x40100000);
      // lockTimer freezes the target's tick for these 4 frames.
      target.lockTimer = 4;
   }

   /** The attacker pauses 2 frames on a hit. */
   public final void onHit() {
      this.lockTimer = 2;
   }

   /** A swing hits once: 0x40010000 marks that it landed. */
   public final boolean isReady() {
      // applyPhysics clears the mark when the animation ends, so the next loop of the swing can
      // hit again.
      return !this.checkFlag(0x40010000);
   }

   public final void release(boolean keepSlot) {
      this.world.remove(this);
      if (!keepSlot && this.entityId >= 0) {
         GameWorld.actorSlots[this.entityId] = -1;
      }
   }

   /** Places a new actor of type at fixed point x, y, moving from animation anim: a shot. */
   public static Actor spawnActor(int type, int anim, int x, int y, boolean mirror) {
      // Entity -1 means a shot has no slot in actorSlots. The flag changes come after spawn
      // because the init inside it reloads the physics word from the type table. Clearing
      // 0x1000000 keeps gravity off the shot.
      Actor a = GameWorld.instance.spawn(type, x, y, anim, mirror ? -1 : 1, -1);
      a.addFlag(0x80000008);
      a.flags &= ~0x1000000;
      return a;
   }

   /** Places a new actor of the first type with action code, at pixel x, y, playing anim. */
   public final Actor spawnChild(int code, int anim, boolean mirror, int x, int y) {
      int type = 0;
      // code must be in actionCodes. Otherwise type runs past the table's end and an
      // ArrayIndexOutOfBoundsException is thrown.
      while (GameWorld.actionCodes[type] != code) {
         ++type;
      }
      return this.world.spawn(type, x << 8, y << 8, anim, mirror ? -1 : 1, -1);
   }

   public static boolean hasLineOfSight(int x0, int y0, int x1, int y1) {
      // The points lie less than 8 pixels apart, both ends included: 40 pixels gives n 6 and 7
      // points. A solid start or end point also counts as blocked.
      int n = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 8 + 1;
      for (int i = 0; i <= n; ++i) {
         if (TileMap.isSolid(x0 + (x1 - x0) * i / n, y0 + (y1 - y0) * i / n)) {
            return false;
         }
      }
      return true;
   }

   /** This frame's speed: the animation drives it unless 0x42000000 keeps it, and gravity pulls where the animation falls. */
   public final void updatePhysics() {
      SpriteAnimator s = this.spriteId < 0 ? null : GameWorld.sprites[this.spriteId];
      boolean keep = this.checkFlag(0x42000000);
      // An animation with dx 0 leaves vx as it was.
      if (s != null && !keep && s.dx[this.current] != 0) {
         this.vx = s.dx[this.current] * this.getFacing() << 8;
      }
      // An animation that holds on (fall 0) sets the vertical speed outright, none when dy is 0.
      if (s != null && (s.fall[this.current] == 0 || !keep && s.dy[this.current] != 0)) {
         this.vy = s.dy[this.current] << 8;
      }
      // Gravity needs all three: the type's 0x1000000, the state flag 0x40002000 and an animation
      // with fall 1. It adds half a pixel a frame, up to 8 pixels a frame (2048).
      if ((this.flags & 0x1000000) != 0 && this.checkFlag(0x40002000) && s != null && s.fall[this.current] == 1) {
         this.vy = Math.min(this.vy + 128, 2048);
      }
   }

   /** The player's move: against tiles and blocks, then the places of the level it stands in. */
   public final void updateCollision() {
      // Everything below reads where move left the body, so it must come first.
      this.move();
      Actor held = this.counterPart;
      // This reads the held block's blocked flags from its own last move. In GameWorld.step the
      // monsters think before the player.
      this.pushBlocked = held != null && (this.getFacing() == 1 ? held.blockedRight : held.blockedLeft);
      this.fellOut = this.posY >> 8 > GameWorld.bounds[3];
      int px = this.posX >> 8;
      int py = this.posY >> 8;
      int top = py + this.box[1];
      int h = this.box[3] - this.box[1];
      int tx = px >> 4;
      int dir = this.getFacing();
      int aheadX = (px + this.box[8] + dir) >> 4;
      int middle = (py + top) / 2 >> 4;
      int here = TileMap.getTile(tx, py >> 4);
      // A ledge cell (2) is the air beside the top of a platform. In the air the hands catch it
      // within 8 pixels above to 6 below its top; on the platform's edge Down climbs over it. Both
      // hang with the body top at the ledge top.
      int hand = top + 8 >> 4;
      this.ledgeCaught = !this.grounded && TileMap.getTile(tx, hand) == 2 && (top + 8 & 15) < 14
            && TileMap.isSolid(tx + dir << 4, hand << 4);
      this.spotX = (tx << 4) + 8 << 8;
      this.spotY = (hand << 4) + h << 8;
      this.climbReady = false;
      for (int d = -1; d <= 1 && this.grounded; d += 2) {
         // (py + 1) >> 4 is the row just under the feet. If both sides have a ledge, the right one
         // wins.
         if (TileMap.getTile(tx + d, py + 1 >> 4) == 2) {
            this.climbReady = true;
            this.climbX = (tx + d << 4) + 8 << 8;
            this.climbY = py + 1 + h << 8;
            this.climbDir = -d;
         }
      }
      // Vine cells (3) are climbed: the hands in one, or standing on the top one to climb down.
      this.vineAtHands = TileMap.getTile(tx, top + 2 >> 4) == 3;
      this.vineBelow = this.grounded && TileMap.getTile(tx, py + 1 >> 4) == 3;
      if (!this.ledgeCaught && (this.vineAtHands || this.vineBelow)) {
         this.spotY = this.posY + (h << 8);
      }
      // Walls ahead at the body's middle: 4 is run up, 5 is climbed.
      int wall = TileMap.getTile(aheadX, middle);
      // This is the wall tile's near face: its left edge when facing right, its right edge when
      // facing left. aheadX 10 gives 160 or 176 pixels.
      int face = (dir == 1 ? aheadX << 4 : (aheadX << 4) + 16) << 8;
      this.runWallAhead = wall == 4;
      this.runWallX = face;
      if (wall == 5 && this instanceof Player) {
         Player p = (Player) this;
         int y0 = middle;
         int y1 = middle;
         // The wall spans every 5 cell straight up and down from the middle one. wallBottomY is
         // its last pixel, so y1 5 gives 95.
         while (TileMap.getTile(aheadX, y0 - 1) == 5) {
            --y0;
         }
         while (TileMap.getTile(aheadX, y1 + 1) == 5) {
            ++y1;
         }
         p.wallNearby = true;
         p.wallTopY = y0 << 4;
         p.wallBottomY = (y1 + 1 << 4) - 1;
         p.wallFacing = dir;
         // The posX that puts the front edge on the wall's face.
         p.wallOffsetX = face - (this.box[8] << 8);
      }
      // Cells the body stands in: 6 an alcove, 7 a crawl way, 8 water, 9 an updraft.
      this.inAlcove = here == 6;
      this.alcoveX = (tx << 4) + 8 << 8;
      this.inCrawlWay = here == 7;
      this.inWater = here == 8;
      this.inUpdraft = here == 9;
      this.headClear = !TileMap.isSolid(px, top - 1);
   }

   /** A monster's frame of physics: speed, move, the wall ahead and the floor ahead, contact hits. */
   public final void applyPhysics() {
      this.updatePhysics();
      this.move();
      // One pixel past the front edge. cornered means a wall 4 pixels above the feet there.
      // blocked means solid ground just under the feet there, so it is false at a drop.
      int front = (this.posX >> 8) + this.box[8] + this.getFacing();
      this.cornered = TileMap.isSolid(front, (this.posY >> 8) - 4);
      this.blocked = TileMap.isSolid(front, (this.posY >> 8) + 1);
      // An attack frame that meets the player's body hurts it once per animation.
      if (this.checkFlag(0x44000000)) {
         this.removeFlag(0x40010000);
      }
      Player player = this.world.player;
      // The mark is set only when takeDamage(2) returns true, so a refused hit can still land
      // later in the same loop.
      if (this.isReady() && this.canHit(player) && player.takeDamage(2)) {
         this.addFlag(0x40010000);
      }
   }

   /**
    * Moves at most one pixel (256) per step, all of x before y, so a diagonal slides along a wall:
    * vx 600 steps 256, 256, 88. With 0x20 in the physics word the actor doesn't move, but the
    * contact flags are still worked out.
    */
   private void move() {
      boolean was = this.grounded;
      this.blockedLeft = false;
      this.blockedRight = false;
      if ((this.flags & 0x20) == 0) {
         for (int left = Math.abs(this.vx); left > 0; left -= 256) {
            int d = Math.min(left, 256) * (this.vx > 0 ? 1 : -1);
            if (this.solidAt(this.posX + d, this.posY, false)) {
               this.blockedRight = d > 0;
               this.blockedLeft = d < 0;
               break;
            }
            this.posX += d;
         }
         for (int left = Math.abs(this.vy); left > 0; left -= 256) {
            int d = Math.min(left, 256) * (this.vy > 0 ? 1 : -1);
            if (this.solidAt(this.posX, this.posY + d, d > 0)) {
               // A vertical hit, landing or head bump, stops vy; a horizontal one leaves vx as it
               // was.
               this.vy = 0;
               break;
            }
            this.posY += d;
         }
      }
      // Ground is solid one pixel below. landed is true only on the first grounded frame.
      this.grounded = this.solidAt(this.posX, this.posY + 256, true);
      this.stuck = this.solidAt(this.posX, this.posY - 256, false);
      this.landed = this.grounded && !was;
   }

   /**
    * Whether the body at fixed point x, y meets a solid tile or, for the player, a block: the one it
    * holds only from above (down), so that it can be pushed and pulled, and stood on.
    */
   public final boolean solidAt(int x, int y, boolean down) {
      // The right edge is exclusive and the feet edge inclusive. Feet at pixel 15 over a tile
      // starting at 16 are clear; one pixel lower they meet it.
      int x0 = (x >> 8) + this.box[0];
      int x1 = (x >> 8) + this.box[2] - 1;
      int y0 = (y >> 8) + this.box[1];
      int y1 = (y >> 8) + this.box[3];
      for (int ty = y0 >> 4; ty <= y1 >> 4; ++ty) {
         for (int tx = x0 >> 4; tx <= x1 >> 4; ++tx) {
            if (TileMap.isSolid(tx << 4, ty << 4)) {
               return true;
            }
         }
      }
      // The top of a vine (3) bears whoever comes down onto it while gravity pulls.
      if (down && (y1 & 15) == 0 && this.checkFlag(0x40002000) && TileMap.getTile(x >> 12, y1 >> 4) == 3
            && TileMap.getTile(x >> 12, (y1 >> 4) - 1) != 3) {
         return true;
      }
      if (this == this.world.player) {
         int[] b = boxB;
         for (int p = GameWorld.firstActor; p != -1; p = GameWorld.nextActor[p]) {
            Actor o = GameWorld.actors[p];
            o.fillBox(1, b);
            if ((o != this.counterPart || down) && o.checkFlag(16) && b[0] <= x1 && x0 < b[2] && b[1] <= y1 && y0 < b[3]) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Sets the body r (level pixels) down: where its top is level with the top of a platform within
    * 8 pixels ahead (as when hanging from a ledge), the body climbs onto it; dy moves it further down. Then stuck tells whether
    * there is no room to stand.
    */
   public final void placeOnGround(int[] r, int dir, int dy) {
      int col = (dir == 1 ? r[2] + 8 : r[0] - 8) >> 4;
      int row = r[1] >> 4;
      // The climb needs three things: the body top exactly on a row boundary, the cell ahead solid
      // and the cell above it clear. That is a platform top level with the head.
      if ((r[1] & 15) == 0 && TileMap.isSolid(col << 4, row << 4) && !TileMap.isSolid(col << 4, row - 1 << 4)) {
         this.posX = (col << 4) + 8 << 8;
         // Centred on the platform's column with the feet one pixel above its top: row 5 gives
         // posY 79 pixels.
         this.posY = (row << 4) - 1 << 8;
      }
      this.posY += dy << 8;
      this.stuck = this.solidAt(this.posX, this.posY, false);
   }
}
