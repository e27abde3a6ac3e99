import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * The world: the type table, the sprites, the loaded scene with its actors in a linked list, the
 * camera, the HUD and the events. One frame is step(); paint() draws it.
 */
public final class GameWorld {
   /**
    * link looks for a free index with no bound, so a 65th live actor throws
    * ArrayIndexOutOfBoundsException.
    */
   public static final int MAX_ACTORS = 64;
   public static GameWorld instance;

   // The type table: per type its action code, sprite and property bits.
   public static short[] actionCodes;
   public static int[] typeSprites;
   public static int[] typeFlags;
   public static SpriteAnimator[] sprites;

   // The scene: placed entities with their boxes and attributes 16399 on.
   public static String scenePath;
   public static int sceneId;
   public static int levelId;
   public static int[] bounds = new int[4];
   public static int[] entType;
   public static int[] entX;
   public static int[] entY;
   public static int[] entAnim;
   public static int[] entFacing;
   public static int[] entFlags;
   public static int[][] entBox;
   public static int[][] entAttr;

   // The actors: a list through nextActor from firstActor, and per entity its actor's index.
   public static Actor[] actors = new Actor[MAX_ACTORS];
   public static int[] nextActor = new int[MAX_ACTORS];
   /** Per actor index: bit 1 while it is near the screen, so that it acts and can be hit. */
   public static int[] actorFlags = new int[MAX_ACTORS];
   public static int[] actorSlots;
   public static int firstActor = -1;
   public static Player player;

   public static int gameState;
   public static boolean ended;
   public static int displayMode = 1;
   public static int cameraX;
   public static int cameraY;
   public static int viewWidth = 176;
   public static int viewHeight = 208;
   public static int shakeTimer;
   public static int shakeAmount;
   public static boolean shaking;
   public static int freezeTimer;
   public static int lockCount = -1;
   public static Scripts scripts = new Scripts();
   /** kills[3] counts the monsters the player has killed. */
   public static int[] kills = new int[4];
   public static int[] slots = new int[16];
   public static boolean triggerFlag;
   public static int popupFrames;
   public static boolean popupVisible;
   public static String popupLabel;
   public static int popupValue;
   public static int restartEvent;
   /** Splashes from spawnShot: per shot its 13 arguments and its age. */
   public static int[][] shots = new int[8][];

   /** Reads the type table and the animation data, then loads the scene at path. */
   public GameWorld(String path) throws IOException {
      // Set first, because spawnActor goes through instance.
      instance = this;
      DataReader in = new DataReader(GameWorld.class.getResourceAsStream("/types.txt"));
      int n = in.nextInt();
      actionCodes = new short[n];
      typeSprites = new int[n];
      typeFlags = new int[n];
      for (int i = 0; i < n; ++i) {
         actionCodes[i] = (short) in.nextInt();
         typeSprites[i] = in.nextInt();
         typeFlags[i] = in.nextInt();
      }
      in = new DataReader(GameWorld.class.getResourceAsStream("/anims.txt"));
      sprites = new SpriteAnimator[in.nextInt()];
      for (int i = 0; i < sprites.length; ++i) {
         sprites[i] = new SpriteAnimator(i);
      }
      // The list ends at a negative sprite index. Sprites not listed stay as constructed.
      for (int s = in.nextInt(); s >= 0; s = in.nextInt()) {
         sprites[s].read(in);
      }
      scenePath = path;
      this.loadScene();
   }

   /** (Re)loads the scene: tiles, entities and actors; the player starts at the checkpoint if one was saved. */
   public final void loadScene() throws IOException {
      DataReader in = new DataReader(GameWorld.class.getResourceAsStream(scenePath));
      levelId = sceneId = in.nextInt();
      TileMap.floorY = in.nextInt();
      for (int i = 0; i < 4; ++i) {
         bounds[i] = in.nextInt();
      }
      TileMap.load(in);
      int px = in.nextInt();
      int py = in.nextInt();
      int n = in.nextInt();
      entType = new int[n];
      entX = new int[n];
      entY = new int[n];
      entAnim = new int[n];
      entFacing = new int[n];
      entFlags = new int[n];
      entBox = new int[n][4];
      entAttr = new int[n][];
      actorSlots = new int[n];
      for (int e = 0; e < n; ++e) {
         entType[e] = in.nextInt();
         entX[e] = in.nextInt();
         entY[e] = in.nextInt();
         entAnim[e] = in.nextInt();
         entFacing[e] = in.nextInt();
         entFlags[e] = in.nextInt();
         for (int i = 0; i < 4; ++i) {
            entBox[e][i] = in.nextInt();
         }
         entAttr[e] = new int[in.nextInt()];
         for (int i = 0; i < entAttr[e].length; ++i) {
            entAttr[e][i] = in.nextInt();
         }
      }
      // The old actors are dropped before the scene's are spawned. nextActor needs no clearing,
      // since link sets each entry it uses.
      firstActor = -1;
      for (int i = 0; i < MAX_ACTORS; ++i) {
         actors[i] = null;
      }
      for (int e = 0; e < n; ++e) {
         Actor a = this.spawn(entType[e], entX[e] << 8, entY[e] << 8, entAnim[e], entFacing[e], e);
         // Added after spawn, whose setFacing and init have already run, so the placed flags add
         // to the facing bit.
         a.statusFlags |= entFlags[e];
      }
      // The player is linked last, so it ends the list and ticks after the monsters. Type 0 is its
      // type.
      player = new Player();
      player.world = this;
      player.typeId = 0;
      player.spriteId = typeSprites[0];
      // Slots 8 and 9 hold the position and slot 2 the status bits. With no checkpoint the scene's
      // own start is used.
      if (Actor.saveBytes.length > 0) {
         px = savedSlot(8);
         py = savedSlot(9);
         player.statusBits = savedSlot(2);
      }
      player.posX = px << 8;
      player.posY = py << 8;
      player.index = this.link(player);
      player.init();
      gameState = 4;
      ended = false;
      displayMode = 1;
      this.moveCamera();
   }

   /** Creates and links a monster of type at fixed point x, y, as entity (or -1). */
   public final Actor spawn(int type, int x, int y, int anim, int facing, int entity) {
      MonsterBrain m = new MonsterBrain();
      m.world = this;
      m.typeId = type;
      m.spriteId = typeSprites[type];
      m.entityId = entity;
      m.posX = x;
      m.posY = y;
      m.setFacing(facing);
      m.index = this.link(m);
      if (entity >= 0) {
         actorSlots[entity] = m.index;
      }
      // After setFacing, so that setAnim's starting speed and boxes follow the facing.
      m.init();
      m.setAnim(anim);
      return m;
   }

   /**
    * Appends at the list's end in the first free index, so list order is spawn order, not index
    * order.
    */
   private int link(Actor a) {
      int i = 0;
      while (actors[i] != null) {
         ++i;
      }
      actors[i] = a;
      nextActor[i] = -1;
      if (firstActor == -1) {
         firstActor = i;
      } else {
         int last = firstActor;
         while (nextActor[last] != -1) {
            last = nextActor[last];
         }
         nextActor[last] = i;
      }
      return i;
   }

   public final void remove(Actor a) {
      // An actor already removed is ignored, so a second call changes nothing.
      if (actors[a.index] != a) {
         return;
      }
      if (firstActor == a.index) {
         firstActor = nextActor[a.index];
      } else {
         int p = firstActor;
         while (nextActor[p] != a.index) {
            p = nextActor[p];
         }
         nextActor[p] = nextActor[a.index];
      }
      actors[a.index] = null;
   }

   /** One frame: the monsters near the screen act, then the player; animations advance; the camera follows. */
   public final void step() throws IOException {
      Actor.hurt = player.action == 10;
      Actor.shielded = player.hitStop > 0;
      Actor.wantsSpecial = player.action == 8 || player.action == 9;
      for (int p = firstActor; p != -1; p = nextActor[p]) {
         Actor a = actors[p];
         // There are 48 pixels of margin on each side and above, and 80 below.
         boolean near = a.posX >> 8 > cameraX - 48 && a.posX >> 8 < cameraX + viewWidth + 48
               && a.posY >> 8 > cameraY - 48 && a.posY >> 8 < cameraY + viewHeight + 80;
         actorFlags[p] = near ? actorFlags[p] | 1 : actorFlags[p] & ~1;
      }
      for (int p = firstActor; p != -1; p = nextActor[p]) {
         // While frozen, the monsters skip thinking but still tick their animations below.
         if (actors[p] != player && (actorFlags[p] & 1) != 0 && freezeTimer == 0) {
            actors[p].think();
         }
      }
      if (freezeTimer > 0) {
         --freezeTimer;
      }
      // Cleared after the monsters think, so event 18 raised during the player's think is seen by
      // them on the next frame.
      Actor.playerNearby = false;
      player.think();
      for (int p = firstActor; p != -1; p = nextActor[p]) {
         if (actors[p] != null) {
            actors[p].tick();
         }
      }
      for (int i = 0; i < shots.length; ++i) {
         // With count 3 and delay 4, the splash is dropped when its age reaches 21.
         if (shots[i] != null && ++shots[i][13] > 8 + shots[i][12] * shots[i][11]) {
            shots[i] = null;
         }
      }
      if (ended) {
         // The passage between two doors is over: the level plays on.
         ended = false;
         sceneId = levelId;
         gameState = 4;
      }
      // The reload happens after every actor has thought and ticked this frame.
      if (restartEvent == 8) {
         restartEvent = 0;
         this.loadScene();
      }
      this.moveCamera();
      if (popupFrames > 0 && --popupFrames == 0) {
         popupVisible = false;
      }
      Input.endFrame();
   }

   /**
    * Centres the player on screen within the bounds. An arena's linkFlags hold the camera: 0x1000000
    * its x at anchorX, 0x8000000 its y at anchorY, 0x2000000 both; with neither, bits 8-11 and 0-3
    * shift the view by that many 8-pixel steps.
    */
   public final void moveCamera() {
      int link = player.linkFlags;
      int x = (player.posX >> 8) - viewWidth / 2;
      // The player sits two-thirds of the way down the view.
      int y = (player.posY >> 8) - viewHeight * 2 / 3;
      if ((link & 0x3000000) != 0) {
         x = Actor.anchorX - viewWidth / 2;
      }
      if ((link & 0xa000000) != 0) {
         y = Actor.anchorY - viewHeight * 2 / 3;
      }
      // The shift binds before the mask: bits 8-11 holding 2 move the view 16 pixels right.
      x += (link >> 8 & 15) * 8;
      y += (link & 15) * 8;
      // In a level narrower than the view the max is applied last, so the left bound wins.
      cameraX = Math.max(bounds[0], Math.min(x, bounds[2] - viewWidth));
      cameraY = Math.max(bounds[1], Math.min(y, bounds[3] - viewHeight));
      if (shaking) {
         // The shake alternates down and up each frame.
         cameraY += shakeTimer % 2 == 0 ? shakeAmount : -shakeAmount;
         if (--shakeTimer <= 0) {
            shaking = false;
         }
      }
   }

   public final void paint(Graphics g) {
      g.setColor(0x203040);
      g.fillRect(0, 0, viewWidth, viewHeight + 12);
      // Mode 2 leaves only the background, with no level, actors or HUD.
      if (displayMode == 2) {
         return;
      }
      TileMap.paint(g);
      for (int p = firstActor; p != -1; p = nextActor[p]) {
         if (!actors[p].checkFlag(0x80000020)) {
            g.setColor(0xffffff);
            actors[p].render(g);
         }
      }
      for (int i = 0; i < shots.length; ++i) {
         int[] s = shots[i];
         for (int r = 0; s != null && r < s[11]; ++r) {
            // Ring r starts r * delay frames late at w x h (w0 x h0, then w1 x h1) and widens by grow.
            int age = s[13] - r * s[12];
            int w = (r == 0 ? s[5] : s[7]) + age * s[10];
            int h = r == 0 ? s[6] : s[8];
            // When mirrored, the ring's box starts w to the left, so the ring widens leftwards.
            int x = s[1] + s[3] * s[13] - cameraX - (s[0] == 1 ? w : 0);
            g.setColor(s[9]);
            if (age >= 0) {
               // The upper half of an ellipse w wide and 2h high, with its base at the splash's y.
               g.drawArc(x, s[2] + s[4] * s[13] - cameraY - h, w, h * 2, 0, 180);
            }
         }
      }
      // The HUD: health against its maximum, the gauge, kills, the goal item and the popup.
      g.setClip(0, 0, viewWidth, viewHeight + 12);
      g.setColor(0x000000);
      g.fillRect(0, viewHeight, viewWidth, 12);
      g.setColor(0xe03030);
      // Full health is 60 pixels, and negative health draws nothing. The gauge is stats[13] out of
      // 90.
      g.fillRect(2, viewHeight + 2, Math.max(0, player.stats[0]) * 60 / Player.maxHealth, 3);
      g.setColor(0x30a0e0);
      g.fillRect(2, viewHeight + 7, player.stats[13] * 60 / 90, 3);
      g.setColor(0xffffff);
      g.drawString("K " + kills[3] + (triggerFlag ? " *" : ""), 70, viewHeight, Graphics.TOP | Graphics.LEFT);
      if (popupVisible) {
         g.drawString(popupLabel + " +" + popupValue, viewWidth / 2, 20, Graphics.TOP | Graphics.HCENTER);
      }
   }

   /** Event 8 starts the level again (from the checkpoint); event 18, the burst, fells the monsters near the screen. */
   public static void triggerEvent(int event) {
      if (event == 8) {
         restartEvent = 8;
      } else if (event == 18) {
         Actor.playerNearby = true;
      }
   }

   public static void setSlot(int value, int slot) {
      slots[slot] = value;
   }

   /** Saves the checkpoint: the slots as they are now, which the next start of the level reads. */
   public final void finishTurn() {
      byte[] data = new byte[slots.length * 4];
      for (int i = 0; i < data.length; ++i) {
         // Four bytes per slot, low byte first: 16 slots give 64 bytes.
         data[i] = (byte) (slots[i / 4] >> (i % 4) * 8);
      }
      Actor.saveBytes = data;
   }

   private static int savedSlot(int slot) {
      byte[] d = Actor.saveBytes;
      // The lower three bytes are masked to undo sign extension. The top one is not, so it carries
      // the sign: bytes FF FF FF FF read back as -1.
      return d[slot * 4] & 255 | (d[slot * 4 + 1] & 255) << 8 | (d[slot * 4 + 2] & 255) << 16 | d[slot * 4 + 3] << 24;
   }

   /** 1 draws the level; 2 darkens the screen while the player passes between doors. */
   public static void setDisplayMode(int mode) {
      displayMode = mode;
   }

   public static void setPaused(boolean paused) {
      Player.paused = paused;
   }

   /** The monsters stand still for 8 frames. */
   public static void freezeActors() {
      freezeTimer = 8;
   }

   /** Whether every splash has played out. */
   public static boolean isSceneDone() {
      for (int i = 0; i < shots.length; ++i) {
         if (shots[i] != null) {
            return false;
         }
      }
      return true;
   }

   /**
    * A splash at pixel x, y (left of x when mirror, else right of it), moving dx, dy a frame: count rings
    * (the first w0 x h0, the others w1 x h1) in color, each delay frames after the last, widening by
    * grow a frame; it lasts 8 frames after its last ring starts.
    */
   public static void spawnShot(boolean mirror, int x, int y, int dx, int dy, int w0, int h0, int w1, int h1,
         int color, int grow, int count, int delay) {
      for (int i = 0; i < shots.length; ++i) {
         if (shots[i] == null) {
            // When all 8 are in use the splash is dropped. The last entry, the age, starts at 0.
            shots[i] = new int[] {mirror ? 1 : 0, x, y, dx, dy, w0, h0, w1, h1, color, grow, count, delay, 0};
            return;
         }
      }
   }

   /** Scene 11 is the passage between two doors; Player.stateDoor moves the player while it lasts. */
   public final void changeScene(int mode) {
      // step sets sceneId back to levelId once ended is raised.
      sceneId = 11;
      setDisplayMode(mode);
   }

   /** Ends the play phase: state 13 (14 when the level is done) stops the monsters, the player goes on. */
   public final void endPhase(boolean levelDone) {
      gameState = levelDone ? 14 : 13;
   }
}
