/*
 * Checks each traversal move from a freshly reloaded scene: ladder zones, rope, block, ledge, wall
 * and vine moves. Stages place the player with at(), tap or hold keys, then wait with until() for
 * an action number, so a false result means the move was never entered within the frame limit; one
 * test calls updateSwing directly instead of stepping the world.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TraverseTest extends WorldCase {
   /**
    * Calls load itself so a later stage in the same test does not inherit the previous stage's
    * position, input or freeze timer.
    */
   private Player at(int x, int y, int facing) throws Exception {
      this.load();
      Player p = this.placePlayer(x, y);
      p.setFacing(facing);
      return p;
   }

   @Test
   public void ladderZonesTakeThePlayerOnABarAHookAndIntoThePoolWithASplash() throws Exception {
      Player p = this.at(1030, 191, 1);
      this.press(1);
      assertTrue(this.until(19, 8));
      assertEquals(170, p.posY >> 8);
      this.hold(8, 20);
      assertTrue(p.posX >> 8 > 1040);
      this.release(8);
      this.at(1128, 191, 1);
      this.press(1);
      assertTrue(this.until(20, 8));
      this.press(1);
      this.assertStandsAndActs(60);
      p = this.at(1192, 191, 1);
      this.press(1);
      assertTrue(this.until(20, 8));
      assertTrue(this.until(6, 3));
      p = this.at(1272, 150, 1);
      boolean splashed = false;
      for (int i = 0; i < 15 && !splashed; ++i) {
         this.frames(1);
         // The splash shows as isSceneDone returning false, and the loop stops on the first such
         // frame, within 15.
         splashed = !GameWorld.isSceneDone();
      }
      assertTrue(splashed);
      assertEquals(30, p.action);
      assertEquals(ActionData.table[30][4], p.current);
   }

   @Test
   public void theRopeIsGrabbedSwungClimbedAndLetGo() throws Exception {
      Player p = this.at(1440, 191, 1);
      this.press(1);
      assertTrue(this.until(24, 8));
      this.hold(1, 10);
      this.release(1);
      assertEquals(5, p.ropeLength);
      this.hold(4, 3);
      this.release(4);
      // Angle 64 is taken as the hanging middle, so a swing must pass it on both sides within 40
      // frames.
      int min = 64;
      int max = 64;
      for (int i = 0; i < 40; ++i) {
         this.frames(1);
         min = Math.min(min, p.swingAngle);
         max = Math.max(max, p.swingAngle);
      }
      assertTrue(max > 64 && min < 64);
      this.press(16384);
      assertEquals(5, p.action);
      assertTrue((p.flags & 0x1000000) != 0);
      // Let go at the far end of a swing, the hero falls clear of the rope and stands again.
      this.at(1400, 191, 1);
      this.press(1);
      assertTrue(this.until(24, 8));
      this.hold(4, 3);
      this.release(4);
      this.frames(20);
      this.press(16384);
      this.assertStandsAndActs(60);
   }

   @Test
   public void aBlockIsPushedPulledClimbedAndCrushesWhatItFallsOn() throws Exception {
      Player p = this.at(200, 191, 1);
      this.entity(2).release(false);
      Actor block = this.entity(3);
      this.hold(8, 30);
      assertEquals(26, p.action);
      assertTrue(block.posX >> 8 > 232);
      this.release(8);
      this.hold(4, 10);
      this.release(4);
      int pulled = block.posX;
      assertTrue(pulled < 248 << 8);
      this.hold(1, 15);
      this.release(1);
      // After climbing, the player's position sits exactly 17 pixels, 17 << 8 in position units,
      // above the block's.
      assertEquals(block.posY - (17 << 8), p.posY);
      p = this.at(290, 143, 1);
      Actor enemy = this.entity(4);
      this.hold(8, 60);
      this.release(8);
      this.frames(20);
      assertEquals(0, enemy.stats[0]);
      // Letting go of a block steps 4 pixels back from it, on either side.
      int[] sides = {1, -1};
      for (int i = 0; i < sides.length; ++i) {
         // Side 1 starts at pixel 216 facing right, side -1 at 248 facing left, each 16 pixels
         // from 232.
         p = this.at(232 - sides[i] * 16, 191, sides[i]);
         this.entity(2).release(false);
         this.press(16384);
         assertEquals(26, p.action);
         int x = p.posX;
         this.press(16384);
         assertEquals(0, p.action);
         // Positions keep 8 fraction bits, so 4 pixels is 1024 units: from 216 the player's x
         // drops by 1024, from 248 it rises by 1024.
         assertEquals(x - sides[i] * (4 << 8), p.posX);
      }
   }

   @Test
   public void ledgesAreCaughtClimbedAndClimbedDown() throws Exception {
      Player p = this.at(248, 191, 1);
      this.press(1);
      assertTrue(this.until(13, 8));
      this.hold(1, 14);
      this.release(1);
      assertEquals(0, p.action);
      assertEquals(143, p.posY >> 8);
      p = this.at(262, 143, -1);
      this.press(2);
      this.frames(12);
      assertEquals(13, p.action);
      assertEquals(174, p.posY >> 8);
   }

   @Test
   public void wallsAreRunUpAndClimbedAndVinesClimbed() throws Exception {
      Player p = this.at(480, 191, 1);
      this.press(8);
      this.frames(1);
      this.press(8);
      // The second tap makes the double-tap dash and keyDown keeps Right held, so the dash carries
      // into action 14 within 20 frames.
      Input.keyDown(8);
      assertTrue(this.until(14, 20));
      this.frames(3);
      assertTrue(p.posY >> 8 < 185);
      this.release(8);
      p = this.at(600, 191, 1);
      this.hold(8, 10);
      this.press(1);
      this.release(8);
      assertTrue(this.until(23, 8));
      this.frames(15);
      this.hold(1, 90);
      this.release(1);
      assertEquals(0, p.action);
      assertEquals(95, p.posY >> 8);
      p = this.at(440, 95, 1);
      this.press(2);
      this.hold(2, 20);
      this.release(2);
      assertEquals(28, p.action);
      this.hold(1, 40);
      this.release(1);
      this.frames(15);
      assertEquals(0, p.action);
      assertEquals(95, p.posY >> 8);
   }

   @Test
   public void theSwingTurnsWhereItsSpeedCrossesZeroAndStopsSlowAtTheBottom() {
      Player p = GameWorld.player;
      p.firstSwing = false;
      p.swingDirection = false;
      p.swingVelocity = 1;
      p.updateSwing();
      assertTrue(p.swingDirection);
      assertTrue(p.canSwingLeft && p.canSwingRight);
      p.swingAngle = 70;
      p.swingVelocity = 2;
      p.swingFlip = true;
      p.updateSwing();
      assertTrue(p.firstSwing);
      assertEquals(0, p.swingVelocity);
      p.firstSwing = false;
      p.swingDirection = true;
      p.swingAngle = 120;
      p.swingVelocity = 14;
      p.swingStep = 2;
      p.swingFlip = false;
      p.updateSwing();
      assertEquals(15, p.swingVelocity);
      assertEquals(128, p.swingAngle);
   }

   @Test
   public void aPoolRefusesAPlayerFallingFromHighAboveAndABlockUnderGroundTenCannotBeClimbed() throws Exception {
      Player p = this.at(1272, 100, 1);
      // State 6 set at pixel 100 stands for the fall from high above, and the pool must not switch
      // it to action 30.
      p.setState(6);
      this.frames(1);
      assertFalse(p.action == 30);
      p = this.at(200, 191, 1);
      this.entity(2).release(false);
      this.hold(8, 30);
      this.release(8);
      assertEquals(26, p.action);
      // canLedgeGrab looks one column short of 15 pixels past the front edge, over the body's rows.
      int column = ((p.posX >> 8) + p.box[2] + 15) / 16 - 1;
      // Tile value 10 in row 9 of that column must keep the player in action 26 despite holding
      // Up.
      TileMap.tiles[9 * TileMap.width + column] = 10;
      this.hold(1, 15);
      this.release(1);
      assertEquals(26, p.action);
   }
}
