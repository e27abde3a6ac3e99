/**
 * The keys as bits: 1 up, 2 down, 4 left, 8 right, 16 burst, 32 and 64 the skills, 256 and 512 the
 * dodges left and right, 16384 attack. The canvas reports presses and releases; the world ends each
 * frame with endFrame.
 */
public final class Input {
   /** A second press of a key within this many frames of the first is a tap (the dash). */
   public static final int TAP_FRAMES = 8;
   private static int held;
   private static int pressed;
   private static int tapped;
   private static int released;
   private static int[] lastPress = new int[16];
   /**
    * Starting above TAP_FRAMES keeps a key's first press from being a tap: lastPress starts at 0,
    * and 9 - 0 is more than 8.
    */
   private static int frame = TAP_FRAMES + 1;

   /** A key with no bit (0) is ignored. */
   public static void keyDown(int bit) {
      // A repeated down for a key already held is ignored, so key repeat neither presses again nor
      // taps.
      if (bit == 0 || (held & bit) != 0) {
         return;
      }
      held |= bit;
      pressed |= bit;
      // The bit's position picks its slot, for example 16384 uses slot 14; lastPress has 16 slots,
      // so bits up to 32768 only.
      int i = Integer.numberOfTrailingZeros(bit);
      if (frame - lastPress[i] <= TAP_FRAMES) {
         tapped |= bit;
      }
      lastPress[i] = frame;
   }

   public static void keyUp(int bit) {
      // The release only takes effect in endFrame, so a key pressed and let go within one frame
      // still counts as held for that frame.
      released |= bit;
   }

   /** Pressed this frame. */
   public static boolean isPressed(int bits) {
      return (pressed & bits) != 0;
   }

   /** Down since an earlier frame. */
   public static boolean isHeld(int bits) {
      // This frame's press is left out, so a key is never pressed and held in the same frame.
      return (held & ~pressed & bits) != 0;
   }

   /** Pressed this frame, the second time within TAP_FRAMES. */
   public static boolean isTapped(int bits) {
      return (tapped & bits) != 0;
   }

   public static boolean anyPressed() {
      return pressed != 0;
   }

   /** Forgets this frame's presses, so that one press does one thing. */
   public static void reset() {
      pressed = 0;
      tapped = 0;
   }

   public static void endFrame() {
      reset();
      held &= ~released;
      released = 0;
      ++frame;
   }
}
