/*
 * Places the player at pixel 40, 191 and plays taps and held keys, checking facing, wall blocking,
 * the double-tap dash, crouching and a jump after ninety idle frames.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MoveTest extends WorldCase {
   @Test
   public void theHeroTurnsDashesOnADoubleTapCrouchesAndIsStoppedByWalls() throws Exception {
      Player p = this.placePlayer(40, 191);
      this.press(4);
      assertEquals(-1, p.getFacing());
      this.frames(20);
      this.hold(4, 40);
      assertTrue(p.blockedLeft);
      assertEquals(22, p.posX >> 8);
      this.release(4);
      this.frames(10);
      this.press(8);
      // Two taps of key 8 only two frames apart count as the double tap that sets action 2.
      this.frames(2);
      this.press(8);
      assertEquals(2, p.action);
      this.frames(20);
      this.press(2);
      assertEquals(4, p.action);
      assertEquals(-16, p.box[1]);
   }

   @Test
   public void aTapOfUpJumpsAfterStandingStill() throws Exception {
      Player p = this.placePlayer(40, 191);
      this.frames(90);
      this.press(1);
      assertEquals(5, p.action);
   }
}
