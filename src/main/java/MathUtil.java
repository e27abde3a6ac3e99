import java.util.Random;

public final class MathUtil {
   private static final Random random = new Random();

   /** Whether boxes a and b (x0, y0, x1, y1) overlap. */
   public static boolean intersects(int[] a, int[] b) {
      return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
   }

   public static int distance(int dx, int dy) {
      // Squaring as doubles keeps large dx and dy from overflowing int; the cast drops the
      // fraction, so 3, 4 gives 5 and 1, 1 gives 1.
      return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
   }

   /** A random int from a up to but not including b. */
   public static int randomInt(int a, int b) {
      // b must be above a, or nextInt throws.
      return a + random.nextInt(b - a);
   }

   /** The x of a point len away at angle, where 256 is a full turn, 0 points right and 64 straight down. */
   public static int cos(int len, int angle) {
      // 128 is half a turn, so angle 64 gives PI/2 and an x of 0; the cast truncates toward zero.
      return (int) (len * Math.cos(angle * Math.PI / 128));
   }

   /** The y of that point. */
   public static int sin(int len, int angle) {
      return (int) (len * Math.sin(angle * Math.PI / 128));
   }
}
