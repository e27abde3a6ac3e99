/*
 * Runs the scene as loaded, without placing the player, and checks the starting pose, full health,
 * one monster per entity type, and that walking and jumping still work after a key with no bits.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends WorldCase {
   @Test
   public void theShippedSceneStartsWithThePlayerStandingAmongItsActors() throws Exception {
      this.frames(30);
      Player p = GameWorld.player;
      assertTrue(p.grounded);
      assertEquals(0, p.action);
      assertEquals(191, p.posY >> 8);
      assertEquals(100, p.stats[0]);
      int monsters = 0;
      // Actors form a linked list from firstActor through nextActor, ending at -1.
      for (int a = GameWorld.firstActor; a != -1; a = GameWorld.nextActor[a]) {
         monsters += GameWorld.actors[a] instanceof MonsterBrain ? 1 : 0;
      }
      assertEquals(GameWorld.entType.length, monsters);
   }

   @Test
   public void rightWalksAndUpJumpsAfterAKeyWithNoBit() throws Exception {
      Player p = GameWorld.player;
      this.frames(5);
      // Key 0 sets no bit, yet the later Right and Up presses must still work.
      this.press(0);
      this.hold(8, 10);
      assertEquals(1, p.action);
      assertTrue(p.posX >> 8 > 50);
      this.release(8);
      this.frames(10);
      this.press(1);
      this.frames(6);
      assertEquals(5, p.action);
      assertTrue(p.posY >> 8 < 180);
      this.frames(40);
      assertTrue(p.grounded);
   }
}
