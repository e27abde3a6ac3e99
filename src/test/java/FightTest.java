/*
 * Drives fights through the Input key bits (16384 attack, 16 burst, 64 a skill) and checks the
 * results in the world's state: health in stats[0], the gauge in stats[13], the player's action,
 * kills[3] and the actor slots. Positions are fixed point with 8 fraction bits, so x << 8 is pixel
 * x.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FightTest extends WorldCase {
   @Test
   public void fireCombosHitAMonsterUntilItDiesAndIsCounted() throws Exception {
      Actor enemy = this.entity(2);
      Player p = GameWorld.player;
      int kills = GameWorld.kills[3];
      this.frames(2);
      // At most 200 rounds; each round restores the player's health and puts it 18 pixels left of
      // the enemy, facing it, before one attack and three frames.
      for (int i = 0; i < 200 && enemy.stats[0] > 0; ++i) {
         p.stats[0] = 100;
         p.posX = enemy.posX - (18 << 8);
         p.setFacing(1);
         this.press(16384);
         this.frames(3);
      }
      assertTrue(enemy.stats[0] <= 0);
      assertEquals(kills + 1, GameWorld.kills[3]);
      this.frames(40);
      // Forty frames after the kill, the enemy's slot 2 must read -1.
      assertEquals(-1, GameWorld.actorSlots[2]);
   }

   @Test
   public void aSwingCutShortByAHurtLeavesTheNextSwingFreeToHit() throws Exception {
      Actor enemy = this.entity(2);
      Player p = this.placePlayer((enemy.posX >> 8) - 18, 191);
      // The monster stands still, so only the player's swings and the hurt below play.
      GameWorld.freezeTimer = 200;
      this.press(16384);
      this.frames(2);
      // The first swing leaves 20. The swing after the hurt must take it to 10, so the interrupted
      // swing did not use up the next one's hit.
      assertEquals(20, enemy.stats[0]);
      assertTrue(p.takeDamage(2));
      assertTrue(this.until(0, 60));
      this.press(16384);
      this.frames(2);
      assertEquals(10, enemy.stats[0]);
   }

   @Test
   public void anAttackToTheLeftStopsAtAMonsterInFrontAndNotAtOneBehind() throws Exception {
      Actor enemy = this.entity(2);
      Player p = this.placePlayer((enemy.posX >> 8) + 20, 191);
      p.setFacing(-1);
      // In state 8, moving left at -256, aimAtTarget stops vx when the enemy is 20 pixels ahead on
      // the left, and leaves it when the enemy is 20 pixels behind.
      p.setState(8);
      p.vx = -256;
      p.aimAtTarget();
      assertEquals(0, p.vx);
      p.posX = enemy.posX - (20 << 8);
      p.vx = -256;
      p.aimAtTarget();
      assertEquals(-256, p.vx);
   }

   @Test
   public void theBurstEmptiesAFullGaugeShakesTheScreenAndFellsTheMonstersNearIt() throws Exception {
      Actor enemy = this.entity(2);
      Player p = this.placePlayer((enemy.posX >> 8) - 60, 191);
      // A gauge of 90 is full: the burst sets action 8, empties the gauge, shakes the screen
      // within 18 frames and leaves the enemy in action 6.
      p.stats[13] = 90;
      this.press(16);
      assertEquals(8, p.action);
      assertEquals(0, p.stats[13]);
      boolean shook = false;
      for (int i = 0; i < 18; ++i) {
         this.frames(1);
         shook |= GameWorld.shaking;
      }
      assertTrue(shook);
      assertEquals(6, enemy.action);
   }

   @Test
   public void aLaterComboStepNeedsTheLastHitToLand() {
      Player p = GameWorld.player;
      p.startCombo(1);
      Input.keyDown(16384);
      p.advanceCombo();
      assertTrue(p.tryComboStep());
      assertEquals(38, p.current);
      // The two endFrame calls around keyUp clear the held bit, so the next keyDown counts as a
      // fresh press; a step then needs the landed-hit flag 0x40010000.
      Input.endFrame();
      Input.keyUp(16384);
      Input.endFrame();
      Input.keyDown(16384);
      p.advanceCombo();
      assertFalse(p.tryComboStep());
      p.addFlag(0x40010000);
      assertTrue(p.tryComboStep());
      assertEquals(39, p.current);
   }

   @Test
   public void theGaugeSkillNeedsMoreThanItsCostAndTheBurstAFullGauge() throws Exception {
      Player p = GameWorld.player;
      // Skill 64 costs 16: with 16 it does nothing, with 17 it starts action 48 and leaves 1. Then
      // a gauge of 89 is one short of the burst.
      p.stats[13] = 16;
      this.press(64);
      assertEquals(0, p.action);
      p.stats[13] = 17;
      this.press(64);
      assertEquals(48, p.action);
      assertEquals(1, p.stats[13]);
      this.frames(30);
      p.stats[13] = 89;
      this.press(16);
      assertNotEquals(8, p.action);
   }
}
