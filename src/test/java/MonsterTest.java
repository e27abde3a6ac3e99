/*
 * Exercises the level's monsters and objects with a freshly loaded world per case: doors and
 * exits, wave doors, shooters, guards, hazards, pickups, switches, breakables and arenas, plus
 * MonsterBrain's sight and patrol checks. at(x) restarts the world with the player at pixel x on
 * row 191, facing right, and countType walks the live-actor list.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MonsterTest extends WorldCase {
   private Player at(int x) throws Exception {
      this.load();
      Player p = this.placePlayer(x, 191);
      p.setFacing(1);
      return p;
   }

   private int countType(int type) {
      int n = 0;
      // The live actors form a chain from firstActor through nextActor, ending at -1.
      for (int a = GameWorld.firstActor; a != -1; a = GameWorld.nextActor[a]) {
         n += GameWorld.actors[a].typeId == type ? 1 : 0;
      }
      return n;
   }

   @Test
   public void upThroughADoorComesOutOfItsLinkedDoorAndAnExitStartsTheLevelAgain() throws Exception {
      // Holding Up three frames at x 1500 enters the door (action 45) and moves the player to the
      // linked door at 1560; at 2200 Up is an exit, which replaces the player with a new one at x
      // 40.
      Player p = this.at(1500);
      this.hold(1, 3);
      this.release(1);
      assertEquals(45, p.action);
      assertEquals(1560, p.posX >> 8);
      assertTrue(this.until(0, 30));
      assertEquals(1, GameWorld.sceneId);
      p = this.at(2200);
      this.hold(1, 3);
      this.release(1);
      this.frames(2);
      assertNotSame(p, GameWorld.player);
      assertEquals(40, GameWorld.player.posX >> 8);
      // With door B gone, Up at door A is a plain jump.
      p = this.at(1500);
      this.entity(16).release(false);
      this.hold(1, 3);
      this.release(1);
      assertNotEquals(45, p.action);
      this.assertStandsAndActs(60);
   }

   @Test
   public void aWaveDoorReleasesItsChildrenOneAtATime() throws Exception {
      // The wave door wakes its first child (flag 0x80000008) between frames 20 and 35 and the
      // second only later, by frame 65.
      this.at(1780);
      Actor first = this.entity(21);
      Actor second = this.entity(22);
      this.frames(20);
      assertFalse(first.checkFlag(0x80000008));
      this.frames(15);
      assertTrue(first.checkFlag(0x80000008));
      assertFalse(second.checkFlag(0x80000008));
      this.frames(30);
      assertTrue(second.checkFlag(0x80000008));
   }

   @Test
   public void enemiesShootChaseAndKill() throws Exception {
      Player p = this.at(1660);
      int shots = 0;
      // Up to 300 frames with health kept full, recording the most type-21 actors alive at once;
      // two must coexist.
      for (int i = 0; i < 300 && shots < 2; ++i) {
         p.stats[0] = 100;
         this.frames(1);
         shots = Math.max(shots, this.countType(21));
      }
      assertTrue(shots >= 2);
      p = this.at(1760);
      Actor guard = this.entity(19);
      this.frames(30);
      // Within 30 frames the guard must be past x 1720, chasing the player.
      assertTrue(guard.posX >> 8 > 1720);
      p = this.at(1880);
      this.frames(30);
      // Left alone at 1880, the player is killed within 30 frames: action 11 and health 0.
      assertEquals(11, p.action);
      assertEquals(0, p.stats[0]);
      // Trigger 1 wakes the enemy after its wait of 20 frames.
      this.load();
      // Attribute 15 of entity 2, the wait, is set to 20 before the entity is made, so it is awake
      // at frame 21 and not at frame 20.
      GameWorld.entAttr[2][15] = 20;
      Actor enemy = this.entity(2);
      this.frames(20);
      assertFalse(enemy.checkFlag(0x80000008));
      this.frames(1);
      assertTrue(enemy.checkFlag(0x80000008));
      // An enemy placed awake on row 3 stands in state 18 and strikes a player within its reach.
      this.load();
      // Attribute 11 of entity 2 set to 3 before it is made puts it on row 3, standing in action
      // 18.
      GameWorld.entAttr[2][11] = 3;
      enemy = this.entity(2);
      enemy.addFlag(0x80000008);
      p = this.placePlayer(40, 191);
      assertEquals(18, enemy.action);
      p.posX = enemy.posX - (20 << 8);
      this.frames(30);
      assertTrue(p.stats[0] < 100);
   }

   @Test
   public void hazardsHurtOnTimeOnTheMoveAndStandingStill() throws Exception {
      // Each hazard in turn: the player is pinned on it with full health for up to 60 frames,
      // stopping at the first loss; each must hurt at least once.
      int[] hazards = {25, 28, 26};
      for (int i = 0; i < hazards.length; ++i) {
         Player p = this.at(this.entity(hazards[i]).posX >> 8);
         Actor h = this.entity(hazards[i]);
         for (int f = 0; f < 60; ++f) {
            p.posX = h.posX;
            p.stats[0] = 100;
            this.frames(1);
            if (p.stats[0] < 100) {
               break;
            }
         }
         assertTrue("hazard " + hazards[i], p.stats[0] < 100);
      }
   }

   @Test
   public void pickupsHealFillTheGaugeRaiseMaxLifeAndCollect() throws Exception {
      Player p = this.at(440);
      Actor chest = this.entity(6);
      // The chest is struck at x 444 up to 10 times until its slot 6 is -1; afterwards exactly
      // three type-13 actors are alive.
      for (int i = 0; i < 10 && GameWorld.actorSlots[6] >= 0; ++i) {
         p.posX = 444 << 8;
         this.press(16384);
         this.frames(6);
      }
      assertEquals(-1, GameWorld.actorSlots[6]);
      assertEquals(1, this.countType(13) - 2);
      p = this.at(2100);
      p.stats[13] = 0;
      this.frames(3);
      // At x 2100 the gauge refills from 0 to 90 within three frames.
      assertEquals(90, p.stats[13]);
      p = this.at(2060);
      // Striking at x 2064 until a popup shows raises maxHealth by lifeBonus and fills health to
      // it.
      for (int i = 0; i < 40 && !GameWorld.popupVisible; ++i) {
         p.posX = 2064 << 8;
         p.setFacing(1);
         this.press(16384);
         this.frames(5);
      }
      assertTrue(GameWorld.popupVisible);
      assertEquals(100 + Player.lifeBonus, Player.maxHealth);
      assertEquals(Player.maxHealth, p.stats[0]);
      p = this.at(2130);
      assertTrue(GameWorld.triggerFlag);
      p = this.at(2160);
      // At x 2160 slot 33 is already empty; a death there starts the new player back at x 2160
      // instead of 40.
      assertEquals(-1, GameWorld.actorSlots[33]);
      p.stats[0] = 0;
      p.addFlag(0x40100000);
      this.frames(80);
      assertEquals(2160, GameWorld.player.posX >> 8);
   }

   @Test
   public void healingStopsAtTheMaximum() throws Exception {
      // From 80, healing at x 96 reaches 100 and goes no higher.
      Player p = this.at(60);
      p.stats[0] = 80;
      p.posX = 96 << 8;
      this.frames(2);
      assertEquals(100, p.stats[0]);
   }

   @Test
   public void switchesDriveWhatTheyAreLinkedToBreakablesBreakAndArenasHoldTheCamera() throws Exception {
      // Standing at x 60 switches hazard 29 from state 1 to 0.
      Player p = this.at(120);
      Actor hazard = this.entity(29);
      assertEquals(1, hazard.current);
      p.posX = 60 << 8;
      this.frames(2);
      assertEquals(0, hazard.current);
      p = this.at(2016);
      Actor held = this.entity(28);
      int x = held.posX;
      this.frames(60);
      // Entity 28 keeps its x over 60 frames with a non-empty attack box (box[4] differs from
      // box[6]); pressing, holding four frames and releasing attack starts action 49 and sets it
      // to state 2, after which its attack box is empty.
      assertEquals(x, held.posX);
      assertNotEquals(held.box[4], held.box[6]);
      this.press(16384);
      this.hold(16384, 4);
      this.release(16384);
      assertEquals(49, p.action);
      assertEquals(2, held.current);
      this.frames(60);
      assertEquals(x, held.posX);
      assertEquals(held.box[4], held.box[6]);
      p = this.at(496);
      // The breakable in slot 7 is struck at x 496 every four frames, up to 60 times, until the
      // slot is -1.
      for (int i = 0; i < 60 && GameWorld.actorSlots[7] >= 0; ++i) {
         p.posX = 496 << 8;
         this.press(16384);
         this.frames(4);
      }
      assertEquals(-1, GameWorld.actorSlots[7]);
      p = this.at(1600);
      p.posX = 1700 << 8;
      this.frames(3);
      // Inside the arena the camera is held centred on x 1664. Releasing its three children clears
      // the player's linkFlags and removes the arena from slot 20.
      assertEquals(1664 - GameWorld.viewWidth / 2, GameWorld.cameraX);
      int[] children = {17, 18, 19};
      for (int i = 0; i < children.length; ++i) {
         this.entity(children[i]).release(false);
      }
      this.frames(2);
      assertEquals(0, p.linkFlags);
      assertEquals(-1, GameWorld.actorSlots[20]);
   }

   @Test
   public void anArenaHoldsWhileOneChildLives() throws Exception {
      // The arena stays while child 19 lives; its zero health is enough to free the arena within
      // two frames.
      Player p = this.at(1600);
      this.entity(17).release(false);
      this.entity(18).release(false);
      this.frames(2);
      assertTrue(GameWorld.actorSlots[20] >= 0);
      this.entity(19).stats[0] = 0;
      this.frames(2);
      assertEquals(-1, GameWorld.actorSlots[20]);
   }

   @Test
   public void aMonsterSeesOnlyAPlayerItFacesWithinItsBandAndLineOfSight() throws Exception {
      Player p = this.at(1640);
      MonsterBrain shooter = (MonsterBrain) this.entity(18);
      shooter.posX = 1740 << 8;
      shooter.posY = 191 << 8;
      p.posX = 1640 << 8;
      shooter.setFacing(-1);
      // The player is 100 pixels to the shooter's left: seen at range 110, not at 90 or 0, and not
      // when the shooter faces right.
      assertTrue(shooter.isPlayerInRange(110));
      assertFalse(shooter.isPlayerInRange(90));
      assertFalse(shooter.isPlayerInRange(0));
      shooter.setFacing(1);
      assertFalse(shooter.isPlayerInRange(110));
      shooter.setFacing(-1);
      // With the shooter at y 191, the player is seen at y 99 but not at 98, 93 pixels above.
      p.posY = 99 << 8;
      assertTrue(shooter.isPlayerInRange(110));
      p.posY = 98 << 8;
      assertFalse(shooter.isPlayerInRange(110));
      p.posY = 191 << 8;
      // Ground in column 106, rows 9 to 11 (pixels 1696 to 1711, y 144 to 191), stands between the
      // two and blocks sight.
      TileMap.tiles[11 * TileMap.width + 106] = 1;
      TileMap.tiles[10 * TileMap.width + 106] = 1;
      TileMap.tiles[9 * TileMap.width + 106] = 1;
      assertFalse(shooter.isPlayerInRange(110));
   }

   @Test
   public void patrolsEndPastTheirDistanceAndShotsLeaveTheBounds() throws Exception {
      this.at(40);
      MonsterBrain m = (MonsterBrain) this.entity(2);
      // With savedX 20, vx 256 and distance 30, x 49 counts as past and 50 does not; with vx 0, x
      // 50 does not either. isInBounds(10) accepts x -10 and rejects -11.
      m.savedX = 20 << 8;
      m.vx = 256;
      m.posX = 49 << 8;
      assertTrue(m.isPastTarget(30));
      m.posX = 50 << 8;
      assertFalse(m.isPastTarget(30));
      m.vx = 0;
      assertFalse(m.isPastTarget(30));
      m.posX = -10 << 8;
      assertTrue(m.isInBounds(10));
      m.posX = -11 << 8;
      assertFalse(m.isInBounds(10));
   }
}
