/*
 * Checks that a hazard drains the player's health, that zero health plays the death and starts the
 * level again, and that takeDamage is refused while hitStop is set.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HurtTest extends WorldCase {
   @Test
   public void aHazardHurtsAndAtZeroTheDeathPlaysAndTheLevelStartsAgain() throws Exception {
      Actor hazard = this.entity(26);
      Player p = this.placePlayer(hazard.posX >> 8, 191);
      p.stats[0] = 10;
      this.frames(12);
      assertTrue(p.stats[0] < 10);
      p.stats[0] = 3;
      // The player is held on the hazard for up to 40 frames, until the death action 11 (animation
      // 19) starts.
      for (int i = 0; i < 40 && p.action != 11; ++i) {
         this.frames(1);
         p.posX = hazard.posX;
      }
      assertEquals(11, p.action);
      assertEquals(19, p.current);
      // Up to 200 frames pass until GameWorld.player is a new Player, which starts at x 40 with
      // health 100.
      for (int i = 0; i < 200 && GameWorld.player == p; ++i) {
         this.frames(1);
      }
      assertNotSame(p, GameWorld.player);
      assertEquals(40, GameWorld.player.posX >> 8);
      assertEquals(100, GameWorld.player.stats[0]);
   }

   @Test
   public void noDamageIsTakenWhileHitStopHolds() {
      Player p = GameWorld.player;
      // While hitStop is 1, takeDamage returns false and health stays at 100; at 0 it takes 10,
      // leaving 90, and sets flag 0x40100000.
      p.hitStop = 1;
      assertFalse(p.takeDamage(10));
      assertEquals(100, p.stats[0]);
      p.hitStop = 0;
      assertTrue(p.takeDamage(10));
      assertEquals(90, p.stats[0]);
      assertTrue(p.checkFlag(0x40100000));
   }
}
