/**
 * The player's animations: table[action][i] is the animation id (in the player's sprite) of the
 * i-th animation of that action. The ids 19, 32, 38-40 and 59-61 are named in Player and
 * MonsterBrain themselves; 32 is also action 16's, which Player.checkTransitions replaces with it.
 * A jump from [5][1] goes on to [5][2], the fall of [5][4], which Player.stateJump lands from.
 */
public final class ActionData {
   /**
    * Indexed by action number. A row may be empty, for an action with no animation of its own.
    * Reading [action][0] of an empty row throws ArrayIndexOutOfBoundsException, so check the row's
    * length first.
    */
   public static final int[][] table = {
      {0, 1},
      {2},
      {3},
      {4},
      {5, 6, 7, 8, 9},
      {10, 11, 14, 13, 14, 15, 16, 17, 18, 20, 21, 22},
      {23},
      {24, 25},
      {26, 27, 28, 29, 30, 31, 33, 34},
      {35},
      {36},
      {19, 37},
      {41, 42},
      {43, 44, 45, 46},
      {47, 48, 49},
      {50},
      {32},
      {},
      {52, 53},
      {54, 55, 56, 57},
      {58},
      {},
      {},
      {62, 63, 64, 65},
      {66, 67, 68, 69, 70},
      {},
      {71, 72, 73, 74},
      {75},
      {76, 77, 78, 79, 80, 81, 82},
      {},
      {83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93},
      {},
      {},
      {},
      {94, 95},
      {96},
      {97, 98, 99, 100},
      {}, {}, {}, {}, {}, {}, {}, {},
      {101, 102, 103},
      {104},
      {},
      {105, 106},
      {107}
   };
}
