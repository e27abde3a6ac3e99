public final class Log {
   /** Writes message to the console; error marks it as a fault. */
   public static void write(boolean error, String message) {
      // Both kinds go to standard output; only the prefix tells an error apart.
      System.out.println((error ? "error: " : "") + message);
   }
}
