import static org.junit.Assert.*;

import org.junit.Before;

/** Loads the shipped scene afresh before each test, and plays keys into it frame by frame. */
public abstract class WorldCase {
   protected GameWorld world;

   @Before
   public void load() throws Exception {
      // GameWorld, Player, Actor and Input keep static state, and it is reset before the scene is
      // rebuilt.
      Actor.saveBytes = new byte[0];
      Player.maxHealth = 100;
      GameWorld.freezeTimer = 0;
      // Keys are single bits (1, 2, 4, 8, 16384), and -1 has all of them set.
      this.release(-1);
      Input.endFrame();
      this.world = new GameWorld("/scene.txt");
   }

   protected void frames(int n) throws Exception {
      for (int i = 0; i < n; ++i) {
         this.world.step();
      }
   }

   /** Presses key for one frame and lets go. */
   protected void press(int key) throws Exception {
      // Down and up both happen before the step, so the frame sees a tap and not a held key.
      Input.keyDown(key);
      Input.keyUp(key);
      this.world.step();
   }

   /** Holds key down for n frames (it stays down until release). */
   protected void hold(int key, int n) throws Exception {
      // The key stays down afterwards until release is called.
      Input.keyDown(key);
      this.frames(n);
   }

   protected void release(int key) {
      Input.keyUp(key);
   }

   /** Puts the player at pixel x, y, standing. */
   protected Player placePlayer(int x, int y) throws Exception {
      Player p = GameWorld.player;
      // 8.8 fixed point, so pixel 40 is stored as 10240.
      p.posX = x << 8;
      p.posY = y << 8;
      p.vx = 0;
      p.vy = 0;
      // Two frames let the player settle before the test checks anything.
      this.frames(2);
      return p;
   }

   /** Plays frames until the player is in action, at most max; whether it got there. */
   protected boolean until(int action, int max) throws Exception {
      // Stops on the first frame the action is reached, so on true the player is still in it.
      for (int i = 0; i < max && GameWorld.player.action != action; ++i) {
         this.world.step();
      }
      return GameWorld.player.action == action;
   }

   /** Plays until the player stands again, at most max frames, then fire attacks and Up jumps from there. */
   protected void assertStandsAndActs(int max) throws Exception {
      assertTrue(this.until(0, max));
      this.press(16384);
      assertNotEquals(0, GameWorld.player.action);
      assertTrue(this.until(0, 60));
      this.press(1);
      assertEquals(5, GameWorld.player.action);
   }

   protected Actor entity(int id) {
      return GameWorld.actors[GameWorld.actorSlots[id]];
   }
}
