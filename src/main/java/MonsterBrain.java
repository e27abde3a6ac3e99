/*
 * Runs the per-tick logic of the game's non-player objects and enemies. think picks one update
 * method from world.actionCodes[typeId], and that method moves the actor through its states
 * (action) and animation phases (current), usually reacting to the player's boxes and position.
 * Most update methods treat flag 0x40080000 as a one-time setup pass: they copy editor attributes
 * from getAttr into params and stats, then clear the flag so later ticks run the state logic. Many
 * states wait for flag 0x44000000 before moving on. Overlap tests share the scratch rectangles
 * rectA and rectB, which each caller fills right before use. Positions hold 8 fractional bits, so
 * >> 8 gives the pixel units used by boxes, bounds and the camera.
 */
import javax.microedition.lcdui.Graphics;

public final class MonsterBrain extends Actor {
   /**
    * Ticks spent waiting for activation in updateBehavior. It is reset to 0 in the setup pass and
    * compared with params[9] or params[10], depending on the trigger mode.
    */
   public int counter = 0;
   /**
    * Set when updateBehavior enters attack state 2 from a range check or from the entry states,
    * and cleared when state 2 loses the player. It gates the lock-on to state 15 and decides
    * whether state 15 goes on to state 2 or state 0.
    */
   private boolean hasAttacked = false;
   /**
    * Set once state 2 loses the player. After that, a blocked walk in state 1 has a 20 percent
    * chance to turn into state 15.
    */
   private boolean retreating = false;
   /**
    * Used only by the params[7] row 0 branch of state 3. It stays true after a finished animation
    * only when a charge step was played, so the next finished animation ends in state 4.
    */
   private boolean waiting = false;
   /**
    * Set in state 3, row 0, whenever isNear reports the player. It is consumed on the next
    * finished animation to play animation stage + 1 before the follow-up.
    */
   private boolean pendingCharge = false;
   /**
    * Animation index for the state 3 and state 21 sequences, passed straight to setAnim. It is set
    * by trySpecialAttack and by states 11, 17 and 18 to 20, and row 1 of state 3 steps it from 7
    * up to 9.
    */
   public int stage;
   /**
    * Set when state 3 is entered from states 11 or 17, and when state 21 is entered from states 18
    * to 20. It is cleared only in state 3; while it is true, state 3 skips its per-row logic and
    * moves to state 4 once 0x44000000 is set.
    */
   private boolean inSpecialMode = false;
   /**
    * Maps an action index to an animation index for each behavior row chosen by params[7].
    * Example: action 6, the dying state, gives animation 16 in row 0 when grounded and 17, the
    * next index, when airborne.
    */
   public static final int[][] actionTable = new int[][]{
           {3, 4, 3, 7, 9, 0, 16, 18, 6, 14, 3, 15, 4, 3, 3, 5, 3},
           {3, 4, 3, 8, 9, 0, 14, 20, 6, 12, 19, 13, 4, 17, 18, 5, 16},
           {3, 4, 3, 8, 3, 0, 15, 25, 7, 13, 20, 14, 4, 18, 19, 3, 17, 5, 21, 22, 23, 24}
   };

   /**
    * After the base setup, an actor whose type has flag 2 is reset and gets flag 0x1000000. Type
    * flag 2 is also what makes updateBlock apply physics.
    */
   public final void init() {
      super.init();
      if (this.hasTypeFlag(2)) {
         this.reset();
         this.flags |= 0x1000000;
      }
   }

   public final void think() {
      // Objects update only while world.gameState is 4.
      if (this.world.gameState != 4) {
         return;
      }

      // With gameState known to be 4, this step returns whenever isBusy reports true.
      if (this.world.gameState != 13 && this.world.gameState != 14 && this.isBusy()) {
         return;
      }

      if (this.checkFlag(0x80000020)) {
         return;
      }

      // The behavior code comes from a per-type table. Codes without a case, such as 3, 18 and 27
      // to 36, leave the actor idle.
      short code = this.world.actionCodes[this.typeId];
      switch (code) {
         case 1:
            this.updateFloorSwitch();
            return;
         case 2:
            this.updateBlock();
            return;
         case 4:
            this.updateLadderZone();
            return;
         case 5:
         case 6:
            this.updateDoor();
            return;
         case 7:
         case 8:
            this.updateLever();
            return;
         case 9:
         case 10:
            this.updateBreakable();
            return;
         case 11:
            this.updateArena();
            return;
         case 12:
            this.updateCollect();
            return;
         case 13:
            this.updateHeal();
            return;
         case 14:
         case 15:
         case 16:
         case 17:
            this.updateBehavior();
            return;
         case 19:
         case 20:
         case 21:
            // For codes 19 to 21, a dying actor (action 6) with 0x44000000 set raises
            // world.triggerFlag before updateBehavior runs, because updateBehavior releases the
            // actor on that same condition.
            if (this.action == 6 && this.checkFlag(0x44000000)) {
               this.world.triggerFlag = true;
            }
            this.updateBehavior();
            return;
         case 22:
            this.updateRope();
            return;
         case 23:
            this.updateTimedHazard();
            return;
         case 24:
            this.updatePatrol();
            return;
         case 25:
            this.updateStandingHazard();
            return;
         case 26:
            this.updateChest();
            break;
         case 37:
            this.updateGuard();
            return;
         case 41:
            this.updateKiller();
            return;
         case 43:
            this.updateLifeUp();
            return;
      }
   }

   public final void updateFloorSwitch() {
      // On the setup pass, the linked actor's id comes from attribute 16399.
      if (this.checkFlag(0x40080000)) {
         this.removeFlag(0x40080000);
         this.params[0] = this.getAttr(16399);
      } else {
         // A floor switch is down (phase 1) while the player stands on it and up (phase 0) once the
         // player steps off. The linked actor in params[0] follows the switch's phase.
         int pressed = this.isTouching(this.world.player) && this.world.player.grounded ? 1 : 0;
         // setAnim is called only when the phase changes, so neither animation restarts while the
         // player keeps standing on the switch or stays away.
         if (this.current != pressed) {
            this.setAnim(pressed);
            this.findActor(this.params[0], true).setAnim(pressed);
         }
      }
   }

   public final void updateLifeUp() {
      // Setup gives the object 15 points in stats[0]. Phase 0 waits for the player's box 2 to
      // overlap this object's box 1. Phase 1, once 0x44000000 is set, goes to phase 2 if stats[0]
      // is 0 or below, and back to phase 0 otherwise.
      if (this.checkFlag(0x40080000)) {
         this.removeFlag(0x40080000);
         this.stats[0] = 15;
         return;
      }

      Actor player = this.world.player;
      this.updateFacing();
      switch (this.current) {
         case 0:
            player.fillBox(2, rectA);
            this.fillBox(1, rectB);
            if (MathUtil.intersects(rectA, rectB)) {
               this.setAnim(1);
               return;
            }
            break;
         case 1:
            if (this.checkFlag(0x44000000)) {
               if (this.stats[0] <= 0) {
                  this.setAnim(2);
               } else {
                  this.setAnim(0);
               }
               return;
            }
            break;
         case 2:
            if (this.checkFlag(0x44000000)) {
               this.release(false);
               // The random bonus is stored in Player.lifeBonus and also shown in the popup. Max
               // health grows by it and the player is healed to the new maximum. Example: 7 on a
               // maximum of 100 gives 107.
               Player.lifeBonus = MathUtil.randomInt(5, 15);
               Player.maxHealth += Player.lifeBonus;
               player.stats[0] = Player.maxHealth;
               // The popup runs for 16 frames, with a fixed label and the bonus as its value.
               this.world.popupFrames = 16;
               this.world.popupVisible = true;
               this.world.popupLabel = "\u751f\u547d\u4e0a\u9650";
               this.world.popupValue = Player.lifeBonus;
               break;
            }
      }
   }

   public final void updateRope() {
      if (this.checkFlag(0x40080000)) {
         this.fillBox(1, rectA);
         // params[3] is this actor's own box height and serves as the segment length. params[1] is
         // how many segments fit in the entity box. The value 64 is the starting rope angle, the
         // same value renderRope resets to.
         this.params[3] = rectA[3] - rectA[1];
         Actor.fillBoxOf(this.entityId, rectA);
         int height = rectA[3] - rectA[1];
         this.params[1] = height / this.params[3];
         this.params[0] = 64;
         this.removeFlag(0x40080000);
      }

      Player player;
      if ((player = this.world.player).action != 24 && player.firstSwing) {
         // Flag 0x80000100 stays set while the player is on the rope (action 24) or has not yet
         // taken its first swing.
         this.removeFlag(0x80000100);
      } else {
         this.addFlag(0x80000100);
      }

      // The player latches onto this rope only while player.ropeNearby is still false, the boxes
      // touch and the player is in action 5 or 6.
      if (!player.ropeNearby && this.isTouching(player) && (player.action == 5 || player.action == 6)) {
         player.ropeNearby = true;
         player.anchorId = this.entityId;
         player.ropeClimbable = this.getAttr(16399) == 1;
         // Maximum length counts whole segments only. With an entity box 110 px tall and a 20 px
         // segment, params[1] is 5 and the maximum is 100.
         player.maxRopeLength = this.params[1] * this.params[3];
         player.pivotX = this.posX;
         player.pivotY = this.posY;
         // The length is set only when the player is not already on a rope and either did not just
         // leave one or has a player.timer of at least 15. Otherwise the previous length stands.
         if (player.action != 24 && (player.prevAction != 24 || player.timer >= 15)) {
            // Attribute 16399 of 0 hangs the player at the full length; otherwise the grab point
            // is rounded down to a segment boundary. Example: a player box top 47 px below the
            // anchor with 20 px segments gives params[2] 2 and a length of 40.
            if (this.getAttr(16399) == 0) {
               player.ropeLength = player.maxRopeLength;
            } else {
               player.fillBox(1, rectA);
               int offset = rectA[1] - (this.posY >> 8);
               this.params[2] = offset / this.params[3];
               player.ropeLength = this.params[2] * this.params[3];
            }
         }
      }
   }

   public final void updateLadderZone() {
      if (this.checkFlag(0x40080000)) {
         // During setup, a phase 3 zone moves its anchor one pixel above the entity box. The
         // subtraction binds before the shift, so a box top of 100 gives posY = 99 << 8 = 25344.
         if (this.current == 3) {
            Actor.fillBoxOf(this.entityId, rectA);
            this.posY = rectA[1] - 1 << 8;
         }
         this.removeFlag(0x40080000);
      }

      Player player = this.world.player;
      Actor.fillBoxOf(this.entityId, rectA);
      // Phase 3 zones reach 2 px higher than the entity box, which widens the catch area at the
      // top.
      if (this.current == 3) {
         rectA[1] -= 2;
      }

      player.fillBox(1, rectB);
      // A zone attaches the player when the player is not on a ladder and the zone is not phase 4,
      // or when the zone is phase 4 and the player is in action 20. In both cases the boxes must
      // overlap.
      if ((!player.onLadder && this.current != 4
              || this.current == 4 && player.action == 20) && MathUtil.intersects(rectA, rectB)) {
         // A phase 3 zone ignores a player in action 5 or 6 whose box top is more than 50 px from
         // the zone's top.
         if (this.current == 3 && (player.action == 5 || player.action == 6) && Math.abs(rectA[1] - rectB[1]) > 50) {
            return;
         }

         player.onLadder = true;
         player.ladderType = this.current;
         player.ladderFacing = this.getFacing();
         player.ladderX = this.posX;
         player.ladderY = this.posY;
         // The bounds are stored in fixed point. Only left, top and right are copied here.
         player.minX = rectA[0] << 8;
         player.minY = rectA[1] << 8;
         player.maxX = rectA[2] << 8;
      }

   }

   public final void updateArena() {
      // Setup reads nine attributes. params[0] and params[1] select anchoring on x and y, and
      // params[2] and params[3] are packed into linkFlags when neither is set. params[5] turns on
      // the kill check, and params[6] to params[9] name up to four linked actors, with a negative
      // value meaning none.
      if (this.checkFlag(0x40080000)) {
         this.params[0] = this.getAttr(16399);
         this.params[1] = this.getAttr(16400);
         this.params[2] = this.getAttr(16401);
         this.params[3] = this.getAttr(16402);
         this.params[5] = this.getAttr(16403);
         this.params[6] = this.getAttr(16404);
         this.params[7] = this.getAttr(16405);
         this.params[8] = this.getAttr(16406);
         this.params[9] = this.getAttr(16407);

         // Each linked actor loses flag 0x80000002 and gains 0x40000400. updateBehavior calls
         // clearHold on actors that carry 0x40000400.
         for (int idx = 0; idx < 4; ++idx) {
            Actor other;
            if (this.params[6 + idx] >= 0) {
               (other = this.findActor(this.params[6 + idx], true)).removeFlag(0x80000002);
               other.addFlag(0x40000400);
            }
         }

         this.removeFlag(0x40080000);
      } else if (this.params[5] != 0) {
         boolean allDead = true;

         // A linked actor counts as alive only if its id maps to a slot of 0 or more, that slot
         // holds an actor, and its stats[0] is above 0. The first live actor found ends the
         // search.
         for (int idx = 0; idx < 4; ++idx) {
            Actor other;
            if (this.params[6 + idx] >= 0
                    && this.world.actorSlots[this.params[6 + idx]] >= 0
                    && (other = this.world.actors[this.world.actorSlots[this.params[6 + idx]]]) != null
                    && other.stats[0] > 0) {
               allDead = false;
               break;
            }
         }

         // With every linked actor dead or gone, the arena releases itself, clears the player's
         // linkFlags and turns off both axis anchors, so the later checks fall into the
         // packed-value case.
         if (allDead) {
            this.release(false);
            this.world.player.linkFlags = 0;
            this.params[0] = 0;
            this.params[1] = 0;
         }
      }

      Actor.fillBoxOf(this.entityId, rectA);
      this.world.player.fillBox(1, rectB);
      if (!MathUtil.intersects(rectA, rectB)) {
         // Away from the arena, an arena without the kill check and with an axis anchor clears the
         // player's linkFlags. Otherwise they are left as they are.
         if (this.params[5] == 0 && (this.params[0] != 0 || this.params[1] != 0)) {
            this.world.player.linkFlags = 0;
         }
         return;
      } else if (this.params[0] == 0 && this.params[1] == 0) {
         // With no anchor, the low 4 bits of params[2] go to bits 8 to 11 and those of params[3]
         // to bits 0 to 3. Example: params[2] 18 and params[3] 5 add 0x205.
         this.world.player.linkFlags |= (this.params[2] & 15) << 8;
         this.world.player.linkFlags |= this.params[3] & 15;
      } else if (this.params[0] != 0 && this.params[1] != 0) {
         anchorX = this.posX >> 8;
         anchorY = this.posY >> 8;
         this.world.player.linkFlags |= 0x2000000;
      } else if (this.params[0] != 0) {
         this.world.player.linkFlags |= 0x1000000;
         anchorX = this.posX >> 8;
      } else if (this.params[1] != 0) {
         this.world.player.linkFlags |= 0x8000000;
         anchorY = this.posY >> 8;
      }

      // The phase is ORed in starting at bit 24 on every overlapping tick. Here linkFlags bits
      // only accumulate; they are cleared by the paths above.
      this.world.player.linkFlags |= this.current << 24;
   }

   public final void updateCollect() {
      boolean touching = this.isTouching(this.world.player);
      // Phase 10 is picked up on touch and raises world.triggerFlag.
      if (this.current == 10) {
         if (touching) {
            this.release(false);
            this.world.triggerFlag = true;
         }

      } else if (touching && this.current == 9) {
         // Phase 9 records this object's pixel position in the player's slots 8 and 9 and a masked
         // copy of statusBits in slot 2. It then releases itself and ends the turn through
         // world.finishTurn.
         if (touching) {
            this.world.player.setSlot((short) 8, this.posX >> 8);
            this.world.player.setSlot((short) 9, this.posY >> 8);
            this.world.player.setSlot((short) 2, this.world.player.statusBits & 0x300000ff);
            this.release(false);
            this.world.finishTurn();
         }
      } else {
         // Other phases use 0x80000008 as the previous tick's touch state, because that flag is
         // updated only after this check. The timer advances by getDelta only when the previous
         // tick was touching and 0x44000000 is set; clearing 0x44000000 makes each setting count
         // once.
         if (this.checkFlag(0x44000000) && this.checkFlag(0x80000008)) {
            this.timer += this.getDelta();
            this.removeFlag(0x44000000);
         }

         if (touching) {
            this.addFlag(0x80000008);
         } else {
            this.removeFlag(0x80000008);
         }
      }
   }

   /**
    * Offers this actor as the player's nearest target on its side. The side compares box centers:
    * box[2] + box[0] shifted left by 7 is the box midpoint in fixed point. For example, a box from
    * 10 to 30 adds 40 << 7 = 5120, which is 20 px.
    */
   public final void registerNearest() {
      Player player = this.world.player;
      Actor nearest;
      boolean isLeft;
      if (isLeft = this.posX + (box[2] + box[0] << 7)
              < player.posX + (player.box[2] + player.box[0] << 7)) {
         nearest = player.leftTarget;
      } else {
         nearest = player.rightTarget;
      }

      // The slot takes this actor when it is empty or when its current target is farther from the
      // player. Distances are measured between positions, not centers, and a tie keeps the
      // existing target.
      if (nearest == null || MathUtil.distance(player.posX - nearest.posX,
              player.posY - nearest.posY)
              > MathUtil.distance(player.posX - this.posX, player.posY - this.posY)) {
         if (isLeft) {
            player.leftTarget = this;
         } else {
            player.rightTarget = this;
         }

      }
   }

   public final void updateBlock() {
      // Setup reads two linked actor ids: params[0] for the actor that reacts while the block
      // rests on it, and params[1] for the actor a falling block hits. The block then starts in
      // state 0.
      if (this.checkFlag(0x40080000)) {
         this.removeFlag(0x40080000);
         this.params[0] = this.getAttr(16399);
         this.params[1] = this.getAttr(16400);
         this.beginSequence();
         this.setState(0);
      } else {
         // Only blocks whose type has flag 2 run applyPhysics here.
         if (this.hasTypeFlag(2)) {
            this.applyPhysics();
         }

         Actor other;
         switch (this.action) {
            case 0:
               // The player gets event 1 while it overlaps the block's range box with margin 16,
               // and event 2 otherwise, including on the tick the block starts falling.
               this.fillRangeBox(1, rectB);
               // A block that loses the ground drops into state 2 and animation 2, but the rest
               // of this case still runs in the same frame.
               if (!grounded) {
                  this.setState(2);
                  this.setAnim(2);
                  this.world.player.handleEvent(2, this);
               } else if (this.world.player.overlaps(this.posX, this.posY, rectB, 16)) {
                  this.world.player.handleEvent(1, this);
               } else {
                  this.world.player.handleEvent(2, this);
               }

               // While the block's box 1 overlaps the linked actor, that actor moves to phase 1 if
               // it is in phase 0. Without an overlap, it is set to phase 0 on every tick.
               if (this.params[0] > 0) {
                  other = findActor(this.params[0], true);
                  this.fillBox(1, rectA);
                  other.fillBox(1, rectB);
                  if (MathUtil.intersects(rectA, rectB)) {
                     if (other.current == 0) {
                        other.setAnim(1);
                     }
                  } else {
                     other.setAnim(0);
                  }
               }
               break;
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
               break;
            case 2:
               // A falling block sets the overlapped linked actor's stats[0] to 0 and adds
               // 0x40100000, the hit flag that updateGuard and updateBehavior read. Landing
               // returns the block to state 0.
               if (this.params[1] > 0) {
                  other = findActor(this.params[1], true);
                  this.fillBox(1, rectA);
                  other.fillBox(1, rectB);
                  if (MathUtil.intersects(rectA, rectB)) {
                     other.stats[0] = 0;
                     other.addFlag(0x40100000);
                  }
               }

               if (grounded) {
                  this.setState(0);
                  this.setAnim(0);
               }
               break;
            case 3:
               if (this.checkFlag(0x44000000)) {
                  this.release(false);
               }
         }

      }
   }

   public final void updateTimedHazard() {
      // params[0] is the idle interval in ticks and params[1] is the damage per hit.
      if (this.checkFlag(0x40080000)) {
         this.removeFlag(0x40080000);
         this.params[0] = this.getAttr(16399);
         this.params[1] = this.getAttr(16400);
      } else {
         // Phase 0 turns active on the first tick where the timer exceeds params[0]. With
         // params[0] 30, that is when the timer is 31, counting from 1 because the timer is reset
         // to 0 and then incremented in the same tick.
         if (this.current == 0 && this.timer > this.params[0]) {
            this.setAnim(1);
            this.timer = 0;
         }

         if (this.current == 1) {
            if (this.checkFlag(0x44000000)) {
               this.setAnim(0);
               this.timer = 0;
            }

            Player player = this.world.player;
            this.fillBox(2, rectA);
            player.fillBox(1, rectB);
            // The active phase tests for overlap on every tick, without the 10-tick spacing of the
            // other hazards. Damage sends the player to state 10 only when takeDamage returns
            // true.
            if (MathUtil.intersects(rectA, rectB) && player.takeDamage(this.params[1])) {
               player.setState(10);
               player.setAnim(ActionData.table[10][0]);
            }
         }

         ++this.timer;
      }
   }

   public final void updatePatrol() {
      if (this.checkFlag(0x40080000)) {
         this.removeFlag(0x40080000);
         this.params[0] = this.getAttr(16399);
         this.params[1] = this.getAttr(16400);
      } else {
         // The four checks pair phases 0 and 1 and phases 2 and 3, toggling each pair every
         // params[0] ticks. Resetting the timer to 0 also makes the damage check below fire on the
         // toggle tick.
         if (this.current == 0 && this.timer > this.params[0]) {
            this.setAnim(1);
            this.timer = 0;
         }

         if (this.current == 1 && this.timer > this.params[0]) {
            this.setAnim(0);
            this.timer = 0;
         }

         if (this.current == 2 && this.timer > this.params[0]) {
            this.setAnim(3);
            this.timer = 0;
         }

         if (this.current == 3 && this.timer > this.params[0]) {
            this.setAnim(2);
            this.timer = 0;
         }

         Player player = this.world.player;
         this.fillBox(2, rectA);
         player.fillBox(1, rectB);
         // Damage is tried on ticks where the timer is a multiple of 10. The knock-back depends on
         // the player's previous action; from any action other than 0 or 19, the player only takes
         // damage.
         if (MathUtil.intersects(rectA, rectB) && (this.timer % 10 == 0 || this.timer == 0) && player.takeDamage(this.params[1])) {
            if (player.prevAction == 0) {
               player.setState(10);
               player.setAnim(ActionData.table[10][0]);
            } else if (player.prevAction == 19) {
               player.setState(10);
               player.setAnim(ActionData.table[19][2]);
            }
         }

         // The hazard moves by vx and vy in fixed point after the damage test. Nothing in this
         // method changes those velocities.
         this.posX += this.vx;
         this.posY += this.vy;
         ++this.timer;
      }
   }

   public final void updateStandingHazard() {
      if (this.checkFlag(0x40080000)) {
         this.removeFlag(0x40080000);
         this.params[0] = this.getAttr(16399);
         this.params[1] = this.getAttr(16400);
      } else {
         Player player = this.world.player;
         this.fillBox(2, rectA);
         player.fillBox(1, rectB);
         // While overlapping, damage lands when the timer is 0, 10, 20 and so on. The timer is
         // never reset in this method, so the spacing keeps running while the player is away.
         if (MathUtil.intersects(rectA, rectB) && (this.timer % 10 == 0 || this.timer == 0) && player.takeDamage(this.params[1])) {
            player.setState(10);
            player.setAnim(ActionData.table[10][0]);
         }

         ++this.timer;
      }
   }

   public final void updateLever() {
      if (this.checkFlag(0x40080000)) {
         this.removeFlag(0x40080000);
         // params[0] is the linked actor that follows the lever's phase.
         this.params[0] = this.getAttr(16399);
      } else {
         Player player = this.world.player;
         if (this.current == 0) {
            // Only a lever of typeId 8 is pulled here. Touching it while input bit 16384 is held
            // puts the player in state 49 and moves the lever to phase 1; otherwise the linked
            // actor is held at phase 0.
            if (this.typeId == 8
                    && this.isTouching(player)
                    && Input.isHeld(16384)) {
               player.setState(49);
               player.setAnim(ActionData.table[49][0]);
               this.findActor(this.params[0], true).setAnim(0);
               this.setAnim(1);
            } else {
               this.findActor(this.params[0], true).setAnim(0);
            }

         }

         // Phase 1 sets the linked actor to phase 1 and the lever to phase 2. Phase 2 keeps the
         // linked actor at phase 2 on every tick.
         if (this.current == 1) {
            this.findActor(this.params[0], true).setAnim(1);
            this.setAnim(2);
         }

         if (this.current == 2) {
            this.findActor(this.params[0], true).setAnim(2);
         }

      }
   }

   public final void updateGuard() {
      if (this.checkFlag(0x40080000)) {
         this.removeFlag(0x40080000);
         // Setup gives the guard 1 point of health.
         this.stats[0] = 1;
         this.beginSequence();
      } else {
         this.registerNearest();
         this.updateFacing();
         this.applyPhysics();
         // The hit flag is consumed on each tick it is set. Once health is 0 or less, and unless
         // the guard is already in action 6, it moves to state 1 with animation 2 and is released
         // when 0x44000000 is set.
         if (this.checkFlag(0x40100000)) {
            this.removeFlag(0x40100000);
            if (this.stats[0] <= 0 && this.action != 6) {
               this.setState(1);
               this.setAnim(2);
            }
         }

         switch (this.action) {
            case 0:
               this.trackPlayer(this.world.player);
               // In state 0 the guard follows the player. When trackPlayer leaves it cornered or
               // not blocked, it drops the target and resets to animation 0.
               if (cornered || !blocked) {
                  this.clearTarget();
                  this.setAnim(0);
                  return;
               }
               break;
            case 1:
               if (this.checkFlag(0x44000000)) {
                  this.release(false);
               }
            default:
         }
      }
   }

   public final void updateKiller() {
      if (this.checkFlag(0x40080000)) {
         this.removeFlag(0x40080000);
         this.stats[0] = 1;
         this.setState(0);
      } else {
         this.applyPhysics();
         switch (this.action) {
            case 0:
               // The killer chases the player. When cornered, it drops the target and resets its
               // animation.
               this.trackPlayer(this.world.player);
               Actor.fillBoxOf(this.entityId, rectA);
               this.fillBox(1, rectB);
               if (cornered) {
                  this.clearTarget();
                  this.setAnim(0);
               }

               // If its box 1 no longer overlaps its entity box, it is put back at savedX and
               // savedY, which keeps it inside that area.
               if (!MathUtil.intersects(rectA, rectB)) {
                  this.posX = savedX;
                  this.posY = savedY;
               }

               // rectA is reused for the player's box. Touching a player not in action 11 sets the
               // player's health to 0 and its state to 11 with animation 19; the action 11 check
               // keeps this from repeating.
               this.world.player.fillBox(1, rectA);
               if (MathUtil.intersects(rectA, rectB) && this.world.player.action != 11) {
                  this.world.player.stats[0] = 0;
                  this.world.player.setState(11);
                  this.world.player.setAnim(19);
               }
               break;
            case 1:
               if (this.checkFlag(0x44000000)) {
                  this.release(false);
               }
            default:
         }
      }
   }

   public final void updateBehavior() {
      if (this.checkFlag(0x40080000)) {
         this.removeFlag(0x40080000);

         this.counter = 0;
         // Setup maps attributes to params. params[1] enables ranged attacks, params[2] is the
         // walk distance for isPastTarget and params[3] the melee range. params[4] and params[14]
         // are the special ranges, params[6] the wait mode for state 15 and params[7] the behavior
         // row. params[15] is the range used in state 4, params[16] the range used in state 11,
         // and stats[0] is health.
         this.stats[0] = this.getAttr(16401);
         this.params[0] = this.getAttr(16399);
         this.params[2] = this.getAttr(16402);
         this.params[3] = this.getAttr(16403);
         this.params[4] = this.getAttr(16405);
         this.params[1] = this.getAttr(16400);
         this.params[6] = this.getAttr(16409);
         this.params[5] = this.getAttr(16408);
         this.params[14] = this.getAttr(16406);
         this.params[7] = this.getAttr(16410);
         this.params[16] = this.getAttr(16407);
         this.params[15] = this.getAttr(16404);
         // Trigger settings are read only the first time, before the activation flag 0x80000008
         // is set.
         if (!this.checkFlag(0x80000008)) {
            this.params[8] = this.getAttr(16412);
            this.params[9] = this.getAttr(16413);
            this.params[10] = this.getAttr(16414);
            this.params[11] = this.getAttr(16415);
            this.params[12] = this.getAttr(16416);
            this.params[13] = this.getAttr(16411);
         }

         // Phase 21 starts the shot state 24, which is handled at the end of the state switch.
         if (this.current == 21) {
            this.setState(24);
            this.setAnim(21);
         } else if (this.checkFlag(0x80000008)) {
            if (this.params[7] == 3) {
               this.setState(18);
               this.setAnim(this.getActionIndex(18));
            } else {
               this.setState(0);
            }

            // This phase change also runs after setAnim(18), so the phase ends up at action 0's
            // entry even for row 3.
            this.setAnim(this.getActionIndex(0));
            this.beginSequence();
         }
      }

      if (!this.checkFlag(0x80000008)) {
         // params[8] picks the trigger. 0 waits params[9] ticks and then plays the entry state 22.
         // 1 waits params[10] ticks and activates quietly.
         switch (this.params[8]) {
            case 0:
               if (this.counter >= this.params[9]) {
                  this.addFlag(0x80000008);
                  this.setState(22);
                  this.setAnim(this.params[11]);
                  // params[13] picks the entry style. Mode 0 marks the actor airborne with
                  // 0x42000000, so state 22 waits for landing; mode 1 begins a sequence, and state
                  // 22 waits for 0x44000000. params[11] is the entry animation.
                  switch (this.params[13]) {
                     case 0:
                        this.addFlag(0x42000000);
                        break;
                     case 1:
                        this.beginSequence();
                  }
               }

               // The counter counts every waiting tick, so params[9] 20 activates on the 21st
               // tick, when the counter is 20.
               ++this.counter;
               break;
            case 1:
               if (this.counter >= this.params[10]) {
                  this.addFlag(0x80000008);
               }

               ++this.counter;
         }
      } else {
         if (this.checkFlag(0x80000008)) {
            Player player;
            // updateArena sets 0x40000400 on the actors it links.
            if (this.checkFlag(0x40000400))
               this.clearHold();

            this.registerNearest();
            this.updateFacing();
            this.applyPhysics();
            // Actor.playerNearby forces the dying state 6 with its airborne animation, unless the
            // actor is already in state 6.
            if (Actor.playerNearby && this.action != 6) {
               this.setState(6);
               this.hasAttacked = false;
               this.setAnim(this.getActionIndex(6) + 1);
            } else if (this.checkFlag(0x40100000)) {
               this.removeFlag(0x40100000);
               if (this.stats[0] <= 0) {
                  this.setState(6);
                  this.addFlag(0x40200000);
                  this.hasAttacked = false;
                  if (grounded) {
                     this.setAnim(this.getActionIndex(6));
                  } else {
                     this.setAnim(this.getActionIndex(6) + 1);
                  }
               } else {
                  this.setState(5);
               }
            }

            player = this.world.player;
            // A counter-lock to state 15 needs a previous attack, a finished animation and the
            // ground under the actor.
            if (this.hasAttacked
                    && this.checkFlag(0x44000000)
                    && grounded
                    && this.action != 24
                    && this.action != 6
                    && !this.canCounter(player)) {
               this.lockOn(player);
               this.setState(15);
               if (this.params[6] == 1) {
                  this.setAnim(this.getActionIndex(15));
               }
            }

            switch (this.action) {
               case 0:
                  // State 0: a player in melee range starts attack state 2. Otherwise a roll below
                  // 60 starts walking state 1, and the rest keep state 0 for another tick.
                  if (this.isPlayerInRange(this.params[3])) {
                     this.hasAttacked = true;
                     this.setState(2);
                     this.setAnim(this.getActionIndex(2));
                     return;
                  }

                  if (MathUtil.randomInt(0, 100) < 60) {
                     this.setState(1);
                     this.setAnim(this.getActionIndex(1));
                     return;
                  }
                  break;
               case 1:
                  // State 1 walks until isPastTarget fails. A player in melee range sets state 2
                  // without returning, so the blocked check below can still replace it with state
                  // 15 in the same tick.
                  if (this.isPastTarget(this.params[2])) {
                     if (this.isPlayerInRange(this.params[3])) {
                        this.hasAttacked = true;
                        this.setState(2);
                        this.setAnim(this.getActionIndex(2));
                     }

                     // A blocked actor that is not cornered keeps walking, except for a 20 percent
                     // chance once retreating is set. A cornered or unblocked actor ends the walk
                     // in state 15.
                     if (!cornered && blocked) {
                        if (this.retreating && MathUtil.randomInt(0, 100) < 20) {
                           this.clearTarget();
                           this.setState(15);
                           this.setAnim(this.getActionIndex(15));
                           return;
                        }
                     } else {
                        this.setAnim(this.getActionIndex(15));
                        this.clearTarget();
                        this.setState(15);
                     }
                  } else {
                     this.clearTarget();
                     this.setState(15);
                     this.setAnim(this.getActionIndex(15));
                  }
                  break;
               case 2:
                  // Losing the player returns the actor to state 0 and marks it as retreating.
                  // While the player stays in range, chooseAction picks the next attack.
                  if (!this.isPlayerInRange(this.params[3])) {
                     this.hasAttacked = false;
                     this.retreating = true;
                     this.setState(0);
                     this.setAnim(this.getActionIndex(0));
                     break;
                  }

                  this.chooseAction();
                  break;
               case 3:
                  this.trackPlayer(player);
                  // States 11 and 17 enter state 3 with inSpecialMode set, so their sequence is
                  // one animation long and goes straight to state 4.
                  if (this.inSpecialMode) {
                     if (this.checkFlag(0x44000000)) {
                        this.inSpecialMode = false;
                        this.setState(4);
                        this.setAnim(this.getActionIndex(4));
                     }
                     break;
                  }

                  switch (this.params[7]) {
                     case 0:
                        // Row 0: if the player came near, the first finished animation plays stage
                        // + 1, and the next one plays stage + 2 in state 4. Without a near player
                        // it goes to stage + 2 at once. Example with stage 7: animations 8 then 9.
                        if (this.isNear(player)) {
                           this.pendingCharge = true;
                        }

                        if (!this.waiting) {
                           if (this.checkFlag(0x44000000)) {
                              this.waiting = true;
                              if (this.pendingCharge) {
                                 this.pendingCharge = false;
                                 this.setAnim(this.stage + 1);
                              } else {
                                 this.waiting = false;
                                 this.setState(4);
                                 this.setAnim(this.stage + 2);
                              }
                           }
                        } else if (this.checkFlag(0x44000000)) {
                           this.waiting = false;
                           this.setState(4);
                           this.setAnim(this.stage + 2);
                        }
                        break;
                     case 1:
                        // Row 1 steps stage 7 to 8 to 9, one step per finished animation, and
                        // spawns an effect whenever isAimedAt holds during stage 8. Stages 9 and
                        // 10 end in state 4.
                        switch (this.stage) {
                           case 7:
                              if (this.checkFlag(0x44000000)) {
                                 ++this.stage;
                                 this.setAnim(this.stage);
                              }
                              break;
                           case 8:
                              if (this.isAimedAt()) {
                                 this.spawnEffect();
                              }

                              if (this.checkFlag(0x44000000)) {
                                 ++this.stage;
                                 this.setAnim(this.stage);
                              }
                              break;
                           case 9:
                              if (this.checkFlag(0x44000000)) {
                                 this.setState(4);
                                 this.setAnim(this.getActionIndex(4));
                              }
                              break;
                           case 10:
                              if (this.checkFlag(0x44000000)) {
                                 this.waiting = false;
                                 this.setState(4);
                                 this.setAnim(this.getActionIndex(4));
                              }
                        }
                        break;
                     case 2:
                        if (this.checkFlag(0x44000000)) {
                           this.setState(4);
                           this.setAnim(this.getActionIndex(4));
                        }
                  }
                  break;
               case 4:
                  // State 4 picks the next move after an attack. Leaving the ground switches to
                  // falling state 7 first.
                  if (!grounded) {
                     this.addFlag(0x42000000);
                     this.setState(7);
                     this.setAnim(this.getActionIndex(7));
                     return;
                  }

                  // With params[15] above 0, a player outside that range leads to state 2 on a 60
                  // percent roll and a special attack otherwise; inside it, 80 percent go to state
                  // 8. A failed special attack leaves the actor in state 4 to roll again next
                  // tick.
                  if (this.params[15] > 0) {
                     if (this.isOutOfRange(this.params[15])) {
                        if (MathUtil.randomInt(0, 100) < 60) {
                           this.setState(2);
                           this.setAnim(this.getActionIndex(2));
                           return;
                        }

                        this.trySpecialAttack();
                        return;
                     }

                     if (MathUtil.randomInt(0, 100) < 80) {
                        this.setState(8);
                        this.setAnim(this.getActionIndex(8));
                        return;
                     }

                     this.trySpecialAttack();
                     return;
                  }

                  // Without params[15], about 40 percent go to state 8. Then 20 percent of the
                  // rest try a special attack that falls back to state 2, giving roughly 12
                  // percent special and 48 percent plain state 2.
                  if (MathUtil.randomInt(0, 100) < 40) {
                     this.setState(8);
                     this.setAnim(this.getActionIndex(8));
                     return;
                  }

                  if (MathUtil.randomInt(0, 100) < 20) {
                     if (!this.trySpecialAttack()) {
                        this.setState(2);
                        this.setAnim(this.getActionIndex(2));
                     }

                     return;
                  }

                  this.setState(2);
                  this.setAnim(this.getActionIndex(2));
                  break;
               case 5:
                  // After a hurt animation, an airborne actor goes to falling state 7 and phase 2
                  // goes to state 9. Otherwise about 40 percent go to state 8, 42 percent (0.6
                  // times 0.7) make a special attempt and 18 percent go to state 2.
                  if (this.checkFlag(0x44000000)) {
                     if (!grounded) {
                        this.addFlag(0x42000000);
                        this.setState(7);
                        this.setAnim(this.getActionIndex(7));
                     } else if (this.current == 2) {
                        this.addFlag(0x40000200);
                        this.setState(9);
                        this.setAnim(this.getActionIndex(9));
                     } else if (MathUtil.randomInt(0, 100) < 40) {
                        this.setState(8);
                        this.setAnim(this.getActionIndex(8));
                     } else if (MathUtil.randomInt(0, 100) < 70) {
                        if (!this.trySpecialAttack()) {
                           this.setState(2);
                           this.setAnim(this.getActionIndex(2));
                        }

                        return;
                     } else {
                        this.setState(2);
                        this.setAnim(this.getActionIndex(2));
                     }
                  }
                  break;
               case 6:
                  if (this.checkFlag(0x44000000)) {
                     this.release(false);
                  }
                  break;
               case 7:
                  // Landing records savedX and savedY, so the next isPastTarget distance is
                  // measured from the landing point.
                  if (grounded) {
                     this.addFlag(0x40000200);
                     this.setState(9);
                     this.removeFlag(0x42000000);
                     this.savedX = this.posX;
                     this.savedY = this.posY;
                     this.setAnim(this.getActionIndex(9));
                  }
                  break;
               case 8:
                  // State 8 holds while Actor.hurt is set, Actor.shielded is clear and the walk is
                  // not past its distance; it leaves for state 2 on a 60 percent roll once
                  // 0x44000000 is set. Otherwise it tries a special attack, then a ranged one, and
                  // falls back to state 12.
                  if (Actor.hurt && !Actor.shielded && this.isPastTarget(this.params[2])) {
                     if (this.checkFlag(0x44000000) && MathUtil.randomInt(0, 100) < 60) {
                        this.setState(2);
                        this.setAnim(this.getActionIndex(2));
                        return;
                     }
                  } else {
                     if (this.trySpecialAttack()) {
                        return;
                     }

                     if (this.tryRangedAttack()) {
                        return;
                     }

                     this.setState(12);
                     this.setAnim(this.getActionIndex(12));
                     return;
                  }
                  break;
               case 9:
                  if (this.checkFlag(0x44000000)) {
                     this.setState(11);
                     this.setAnim(this.getActionIndex(11));
                     return;
                  }
                  break;
               case 10:
                  if (this.checkFlag(0x44000000)) {
                     this.setState(2);
                     this.setAnim(this.getActionIndex(2));
                     return;
                  }
                  break;
               case 11:
                  // On finish, a player within params[16] starts state 3 in special mode with
                  // stage 13, 11 or 12 for rows 0 to 2; row 3 keeps the previous stage. Otherwise
                  // the actor goes to state 2.
                  if (this.checkFlag(0x44000000)) {
                     this.addFlag(0x40000200);
                     if (this.isPlayerInRange(this.params[16])) {
                        this.setState(3);
                        switch (this.params[7]) {
                           case 0:
                              this.stage = 13;
                              break;
                           case 1:
                              this.stage = 11;
                              break;
                           case 2:
                              this.stage = 12;
                        }

                        this.inSpecialMode = true;
                        this.setAnim(this.stage);
                        return;
                     }

                     this.setState(2);
                     this.setAnim(this.getActionIndex(2));
                     return;
                  }
                  break;
               case 12:
                  // State 12 retries the special and ranged attacks on every tick. If both fail,
                  // an unblocked or cornered actor has a 20 percent chance to return to state 2.
                  if (!this.trySpecialAttack() && !this.tryRangedAttack()) {
                     if ((!blocked || cornered) && MathUtil.randomInt(0, 100) < 20) {
                        this.setState(2);
                        this.setAnim(this.getActionIndex(2));
                     }
                     return;
                  }

                  return;
               case 13:
                  // State 13 leaves for the airborne state 14 when its animation finishes or
                  // Actor.wantsSpecial is set. Landing in state 14 leads to state 10 and then
                  // state 2, which completes the ranged chain 16, 13, 14, 10.
                  if (!this.checkFlag(0x44000000) && !Actor.wantsSpecial) {
                     break;
                  }

                  this.setState(14);
                  this.addFlag(0x42000000);
                  this.setAnim(this.getActionIndex(14));
                  return;
               case 14:
                  if (grounded) {
                     this.removeFlag(0x42000000);
                     this.setState(10);
                     this.setAnim(this.getActionIndex(10));
                     return;
                  }
                  break;
               case 15:
                  // With params[6] 1, state 15 plays its animation to the end before choosing;
                  // otherwise it chooses at once. It goes to state 2 after an attack and to state
                  // 0 otherwise.
                  if (this.params[6] == 1) {
                     if (this.checkFlag(0x44000000)) {
                        if (this.hasAttacked) {
                           this.setState(2);
                           this.setAnim(this.getActionIndex(2));
                        } else {
                           this.setState(0);
                           this.setAnim(this.getActionIndex(0));
                        }
                     }
                     break;
                  }

                  if (this.hasAttacked) {
                     this.setState(2);
                     this.setAnim(this.getActionIndex(2));
                     return;
                  }

                  this.setState(0);
                  this.setAnim(this.getActionIndex(0));
                  return;
               case 16:
                  if (this.checkFlag(0x44000000)) {
                     this.setState(13);
                     this.setAnim(this.getActionIndex(13));
                     return;
                  }
                  break;
               case 17:
                  // State 17 enters the special sequence with stage 11 when the player is within
                  // params[4]. Otherwise an unblocked or cornered actor returns to state 2.
                  if (this.isPlayerInRange(this.params[4])) {
                     this.setState(3);
                     this.stage = 11;
                     this.inSpecialMode = true;
                     this.setAnim(this.stage);
                     return;
                  }

                  if (!blocked || cornered) {
                     this.setState(2);
                     this.setAnim(this.getActionIndex(2));
                     return;
                  }
                  break;
               case 18:
               case 19:
                  // States 18 and 19 prefer the state 21 sequence with stage 24, which is
                  // actionTable[2][21], when the player is within params[4]. Otherwise they attack
                  // in state 19 when the player is within params[3].
                  if (this.isPlayerInRange(this.params[4])) {
                     this.setState(21);
                     this.stage = 24;
                     this.inSpecialMode = true;
                     this.setAnim(this.stage);
                     return;
                  }

                  if (this.isPlayerInRange(this.params[3])) {
                     this.hasAttacked = true;
                     this.setState(19);
                     this.setAnim(this.getActionIndex(19));
                     return;
                  }
                  break;
               case 20:
                  if (this.checkFlag(0x44000000)) {
                     this.setState(21);
                     this.stage = 24;
                     this.inSpecialMode = true;
                     this.setAnim(this.stage);
                     return;
                  }
                  break;
               case 21:
                  // State 21 returns to state 18 on finish, so row 3 cycles through states 18, 19
                  // and 21.
                  if (this.checkFlag(0x44000000)) {
                     this.setState(18);
                     this.setAnim(this.getActionIndex(18));
                     return;
                  }
                  break;
               case 22:
                  // In entry state 22, mode 0 waits for landing and then plays params[12] in state
                  // 23, while mode 1 waits for the entry animation. Either way, the first attack
                  // records savedX and savedY as the walk origin.
                  switch (this.params[13]) {
                     case 0:
                        if (grounded) {
                           this.removeFlag(0x42000000);
                           this.setState(23);
                           this.setAnim(this.params[12]);
                        }
                        break;
                     case 1:
                        if (this.checkFlag(0x44000000)) {
                           this.hasAttacked = true;
                           this.savedX = this.posX;
                           this.savedY = this.posY;
                           this.setState(2);
                           this.setAnim(this.getActionIndex(2));
                        }
                  }
                  break;
               case 23:
                  switch (this.params[13]) {
                     case 0:
                        if (this.checkFlag(0x44000000)) {
                           this.hasAttacked = true;
                           this.savedX = this.posX;
                           this.savedY = this.posY;
                           this.setState(2);
                           this.setAnim(this.getActionIndex(2));
                        }
                  }
                  break;
               case 24:
                  // The shot has moved in applyPhysics, which stops it at a wall.
                  this.trackPlayer(player);
                  // The shot is released when it reaches the player, leaves the world bounds by
                  // more than 10 px, or is cornered.
                  if (this.isNear(player) || !this.isInBounds(10) || cornered) {
                     this.release(false);
                  }
            }
         }
      }
   }

   /**
    * Tests the position against world.bounds widened by margin pixels. Each bound plus or minus
    * margin is computed first and then shifted into fixed point. Example: bounds[0] 0 and margin
    * 10 give a minimum posX of -2560.
    */
   public final boolean isInBounds(int margin) {
      return this.posX >= this.world.bounds[0] - margin << 8
              && this.posX <= this.world.bounds[2] + margin << 8
              && this.posY >= this.world.bounds[1] - margin << 8
              && this.posY <= this.world.bounds[3] + margin << 8;
   }

   /**
    * Example: row 3 with index 18 reads actionTable[2][18], which is 21.
    */
   private int getActionIndex(int index) {
      // params[7] picks the row, 0 to 3. Rows 0 and 1 have 17 entries and row 2 has 22, so
      // indexes 17 to 21 are valid only in row 2; row 3, which starts in state 18, uses row 2.
      return actionTable[Math.min(this.params[7], 2)][index];
   }

   /**
    * Only actors with params[1] equal to 1 can fire, and then only on a roll below 30. A true
    * result means state 16 was entered.
    */
   private boolean tryRangedAttack() {
      if (this.params[1] == 1 && MathUtil.randomInt(0, 100) < 30) {
         this.setState(16);
         this.setAnim(this.getActionIndex(16));
         return true;
      } else {
         return false;
      }
   }

   /**
    * A roll below 20 fails at once. Otherwise params[4] is tried before params[14], and each range
    * picks a stage per row. Ranges of 0 or less never match, because isPlayerInRange rejects them.
    */
   private boolean trySpecialAttack() {
      if (MathUtil.randomInt(0, 100) < 20) {
         return false;
      } else {
         // Row 3 has no case here, so stage keeps its previous value.
         if (this.isPlayerInRange(this.params[4])) {
            this.setState(3);
            switch (this.params[7]) {
               case 0:
                  this.stage = 7;
                  break;
               case 1:
                  this.stage = 10;
                  break;
               case 2:
                  // For row 2 the stage depends on whether the player faces the same way as this
                  // actor.
                  if (this.world.player.getFacing() == this.getFacing() && this.world.player instanceof Player) {
                     this.stage = 10;
                  } else {
                     this.stage = 8;
                  }
            }

            this.setAnim(this.stage);
            return true;
         } else if (this.isPlayerInRange(this.params[14])) {
            this.setState(3);
            switch (this.params[7]) {
               case 0:
                  this.stage = 10;
                  break;
               case 1:
                  this.stage = 7;
                  break;
               case 2:
                  this.stage = 9;
            }

            this.setAnim(this.stage);
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Tries a special attack, then a ranged one. If both fail, row 2 takes state 17 on a 60 percent
    * roll, and every other case falls back to state 12.
    */
   private void chooseAction() {
      if (!this.trySpecialAttack()) {
         if (!this.tryRangedAttack()) {
            if (this.params[7] == 2 && MathUtil.randomInt(0, 100) < 60) {
               this.setState(17);
               this.setAnim(this.getActionIndex(17));
            } else {
               this.setState(12);
               this.setAnim(this.getActionIndex(12));
            }

         }
      }
   }

   /**
    * Spawns a new actor of the same type with the value 21 at the bottom-left corner of this
    * actor's box 2, converted to fixed point. The last argument is true when facing is -1.
    */
   private void spawnEffect() {
      this.fillBox(2, rectA);
      if (rectA != null) {
         Actor.spawnActor(this.typeId, 21, rectA[0] << 8, rectA[3] << 8, this.getFacing() == -1);
      }

   }

   /**
    * A range of 0 or less counts as out of range, because isPlayerInRange rejects it.
    */
   private boolean isOutOfRange(int range) {
      return !this.isPlayerInRange(range);
   }

   public final void updateDoor() {
      if (this.checkFlag(0x40080000)) {
         // Setup reads eight attributes. params[0] marks an enterable door, params[1] enables
         // spawning and params[2] is the spawn delay. params[3] to params[5] are child ids,
         // params[6] is the linked door, and params[7] decides player.doorRestartsLevel.
         this.params[0] = this.getAttr(16399);
         this.params[1] = this.getAttr(16400);
         this.params[2] = this.getAttr(16401);
         this.params[3] = this.getAttr(16402);
         this.params[4] = this.getAttr(16403);
         this.params[5] = this.getAttr(16404);
         this.params[6] = this.getAttr(16405);
         this.params[7] = this.getAttr(16406);
         if (this.typeId == 5) {
            this.stats[0] = 1;
         }

         // count the configured child slots
         for (int index = 0; index < 3; ++index) {
            // Each child id of 0 or more adds one to params[9], so params[9] holds how many
            // children can be woken.
            if (this.params[3 + index] >= 0) {
               ++this.params[9];
            }
         }

         this.removeFlag(0x40080000);
      } else {
         Player player = this.world.player;
         // The timer runs in getDelta units on every tick, in every phase.
         this.timer += this.getDelta();
         // Phase 6 opens to phase 5 when an enterable door is touched, and does nothing else.
         if (this.current == 6) {
            if (this.params[0] != 0 && this.isTouching(player)) {
               this.setAnim(5);
            }

            return;
         }

         if (this.current == 2) {
            if (this.params[0] != 0) {
               // Entering needs the player in front of the door and input bit 1 held. The door's x
               // is kept in player.savedX for the snap below.
               if (this.isInFront(player) && Input.isHeld(1)) {
                  if (this.params[7] > 0) {
                     player.doorRestartsLevel = true;
                  } else {
                     player.doorRestartsLevel = false;
                  }

                  player.savedX = this.posX;
                  if (this.params[6] < 0) {
                     return;
                  }

                  Actor target;
                  // params[6] is the linked door's entity. A negative value already returned
                  // above; once that door is gone, the player stays.
                  if ((target = this.findActor(this.params[6], true)) != null) {
                     player.returnX = target.posX;
                     player.returnY = target.posY;
                     // The transition starts only if the player is not already in action 45. The
                     // player snaps to the door's x and enters state 45 airborne, the scene
                     // changes to 2, and the player ticks once before the phase ends.
                     if (player.action != 45) {
                        player.posX = player.savedX;
                        player.setState(45);
                        player.setAnim(ActionData.table[45][0]);
                        player.addFlag(0x42000000);
                        this.world.changeScene(2);
                        player.tick();
                        this.world.endPhase(false);
                     }
                  } else {
                     player.returnX = this.posX;
                     player.returnY = this.posY;
                  }

                  return;
               }

            } else {
               // A spawner wakes one child every params[2] * 3 timer units; params[2] 10 means 30.
               // params[8] counts the woken children and is also the slot index the search starts
               // from.
               if (this.params[1] != 0) {
                  if (this.params[8] < this.params[9]) {
                     if (this.timer >= this.params[2] * 3) {
                        for (int index = this.params[8]; index < this.params[9]; ++index) {
                           if (this.params[3 + index] >= 0) {
                              Actor child = this.findActor(this.params[3 + index], true);
                              if (child != null) {
                                 // Waking locks the child onto the player and sets its activation
                                 // flag 0x80000008, the flag updateBehavior waits for. The timer
                                 // restarts only when a child was found.
                                 child.lockOn(player);
                                 child.addFlag(0x80000008);
                                 child.setAnim(child.current);
                                 this.timer = 0;
                                 ++this.params[8];
                                 break;
                              }
                           }
                        }
                     }
                  }
               }

            }
         }
      }
   }

   public final void updateHeal() {
      if (this.checkFlag(0x40080000)) {
         this.removeFlag(0x40080000);
      } else {
         Player player = this.world.player;
         // Even phases are offers: a player in front takes the effect, and the object moves to the
         // next odd phase. Phase 0 heals 50 and phase 2 heals 10, both capped at Player.maxHealth.
         // With a maximum of 100, health 80 plus 50 gives 100 and 40 plus 50 gives 90.
         if (this.current % 2 == 0) {
            if (this.isInFront(player)) {
               if (this.current == 0) {
                  player.stats[0] =
                          player.stats[0] + 50 > Player.maxHealth
                                  ? Player.maxHealth
                                  : (short) (player.stats[0] + 50);
               }

               if (this.current == 2) {
                  player.stats[0] =
                          player.stats[0] + 10 > Player.maxHealth
                                  ? Player.maxHealth
                                  : (short) (player.stats[0] + 10);
               }

               if (this.current == 4) {
                  player.stats[0] = Player.maxHealth;
               }

               // Phase 4 refills health fully and phase 12 sets stats[13] to 90. Other even phases
               // only advance.
               if (this.current == 12) {
                  player.stats[13] = 90;
               }

               this.setAnim(this.current + 1);
            }
         } else if (this.checkFlag(0x44000000)) {
            this.release(false);
            this.addFlag(0x80000080);
         }
      }
   }

   public final void updateChest() {
      if (this.checkFlag(0x40080000)) {
         this.removeFlag(0x40080000);
         this.beginSequence();
         // params[1] is the id spawned as a child; a negative value means no drop.
         this.params[1] = this.getAttr(16399);
         this.stats[0] = 1;
      } else {
         this.applyPhysics();
         Actor player = this.world.player;
         // An even phase opens when the player's box 2 overlaps this box 1. When the following odd
         // phase finishes, the child is dropped 20 px above this position (only below phase 8),
         // and then the chest releases itself.
         if (this.current % 2 == 0) {
            player.fillBox(2, rectA);
            this.fillBox(1, rectB);
            if (MathUtil.intersects(rectA, rectB)) {
               this.setAnim(this.current + 1);
               return;
            }
         } else if (this.checkFlag(0x44000000)) {
            if (this.current < 8 && this.params[1] >= 0) {
               this.spawnChild(13, this.params[1], false, this.posX >> 8, (this.posY >> 8) - 20);
            }

            this.release(false);
            this.addFlag(0x80000080);
         }

      }
   }

   public final void updateBreakable() {
      if (this.checkFlag(0x40080000)) {
         // Durability comes from attribute 16400, and the facing at setup is kept in params[0], so
         // phase 0 always restores it.
         this.stats[0] = this.getAttr(16400);
         this.params[0] = this.getFacing();
         this.removeFlag(0x40080000);
      } else {
         Player player = this.world.player;
         if (this.current == 0) {
            this.setFacing(this.params[0]);
            // Touching sets player.canDodge. An overlap of this box 1 with the player's box 2
            // starts the hit phase 5.
            if (this.isTouching(player)) {
               player.canDodge = true;
               this.fillBox(1, rectA);
               player.fillBox(2, rectB);
               if (MathUtil.intersects(rectA, rectB)) {
                  this.setAnim(5);
               }
            }
         }

         // Each finished hit costs 10 durability; at 0 or below the object breaks into phase 1.
         // Example: 25 breaks on the third hit, at -5.
         if (this.current == 5 && this.checkFlag(0x44000000)) {
            this.setAnim(0);
            this.stats[0] -= 10;
            if (this.stats[0] <= 0) {
               this.setAnim(1);
               this.setFacing(this.params[0]);
            }
         }

         if (this.current == 1 && this.checkFlag(0x44000000)) {
            this.setAnim(2);
         }

         // Phase 2 releases the object once the timer exceeds 10. The timer is not reset on
         // entering phase 2, so the release can come on the first tick there.
         if (this.current == 2 && this.timer > 10) {
            this.release(false);
            this.addFlag(0x80000080);
         }

         ++this.timer;
      }
   }

   public final void render(Graphics graphics) {
      // A negative spriteId draws nothing. Rope objects (typeId 22) draw their segments through
      // renderRope.
      if (this.spriteId >= 0) {
         if (this.typeId == 22) {
            this.renderRope(graphics);
         } else {
            SpriteAnimator animator = this.world.sprites[this.spriteId];
            // Screen coordinates are the pixel position minus the camera. Flag 0x80000001, the
            // same side flag isPlayerInRange reads, is passed to draw as its last argument.
            int screenX = (this.posX >> 8) - this.world.cameraX;
            int screenY = (this.posY >> 8) - this.world.cameraY;
            animator.draw(
                    graphics,
                    this.current,
                    this.animFrame,
                    screenX,
                    screenY,
                    this.checkFlag(0x80000001)
            );
         }
      }
   }

   public final void renderRope(Graphics graphics) {
      // Picks the rope angle. While the player swings on this rope (action 24), it copies the
      // swing angle and the number of angled segments. After a first swing, off the rope and still
      // anchored here, it advances the swing through player.updateSwing, so drawing also moves
      // that state; in the other cases it resets the angle to 64.
      if (this.world.player.action == 24
              && this.world.player.anchorId == this.entityId) {
         this.params[0] = this.world.player.swingAngle;
         this.params[2] = this.world.player.ropeLength / this.params[3];
      } else if (!this.world.player.firstSwing && this.world.player.action != 24) {
         if (this.world.player.anchorId == this.entityId) {
            this.world.player.updateSwing();
            this.params[0] = this.world.player.swingAngle;
         }
      } else {
         this.params[0] = 64;
      }

      SpriteAnimator animator = this.world.sprites[this.spriteId];
      graphics.setColor(0x00ff00);
      int prevX = this.posX;
      int prevY = this.posY;

      // draw the rope segment by segment: angled up to params[2], then straight down
      for (int segment = 0; segment <= this.params[1]; ++segment) {
         int nextX;
         int nextY;
         if (segment == 0) {
            nextX = prevX;
            nextY = prevY;
         } else if (segment <= this.params[2]) {
            // Angled segments step by the segment length at angle params[0] through MathUtil.cos
            // and sin; later segments hang straight down. Example: params[1] 5 and params[2] 2
            // draw the anchor, 2 angled segments and 3 vertical ones.
            nextX = prevX + MathUtil.cos(this.params[3] << 8, this.params[0]);
            nextY = prevY + MathUtil.sin(this.params[3] << 8, this.params[0]);
         } else {
            nextX = prevX;
            nextY = prevY + (this.params[3] << 8);
         }

         animator.draw(
                 graphics,
                 segment == 0 ? 1 : 0,
                 0,
                 (nextX >> 8) - this.world.cameraX,
                 (nextY >> 8) - this.world.cameraY,
                 this.checkFlag(0x80000001)
         );
         prevX = nextX;
         prevY = nextY;
      }

   }

   /**
    * Returns the shared Actor.saveBytes and an empty second entry; no per-actor state is added.
    */
   public final byte[][] getSaveData() {
      return new byte[][]{Actor.saveBytes, new byte[0]};
   }

   public final boolean isPlayerInRange(int range) {
      if (range <= 0) {
         return false;
      }

      Actor player = this.world.player;
      int selfX = this.posX >> 8;
      int selfY = this.posY >> 8;
      int playerX = player.posX >> 8;
      int playerY = player.posY >> 8;
      // The check measures from 30 px above this actor's position.
      selfY -= 30;
      // Only a player on the facing side counts: with flag 0x80000001 clear the player must not
      // be left of this actor, with it set the player must not be right of it. A player at exactly
      // the same x passes only when that flag is clear.
      if (selfX > playerX != this.checkFlag(0x80000001)) {
         return false;
      }

      if (Math.abs(playerY - selfY) >= 63) {
         return false;
      }

      // Line of sight to either of two points on the player, offset by its attributes 3 and 1, is
      // enough.
      if (!Actor.hasLineOfSight(selfX, selfY, playerX, playerY + player.getAttr(3))
              && !Actor.hasLineOfSight(selfX, selfY, playerX, playerY + player.getAttr(1))) {
         return false;
      }

      // The horizontal test is inclusive. Example: this actor at (100, 200) and the player at
      // (130, 180) with range 30 pass the distance checks. The player is 10 px below the raised
      // point at y 170 and 30 px away horizontally.
      if (Math.abs(selfX - playerX) <= range) {
         return true;
      }

      return false;
   }

   public final boolean isPastTarget(int distance) {
      // Moving right (vx > 0), true while still short of savedX plus the distance; moving left,
      // true while still short of savedX minus it. With vx of zero it is always false. Example:
      // savedX 5120 (20 px), distance 30, moving right: true while posX < 12800 (50 px).
      return (this.vx > 0 && this.posX < this.savedX + (distance << 8 )) || (this.vx < 0 && this.posX > this.savedX - (distance << 8));
   }

}
