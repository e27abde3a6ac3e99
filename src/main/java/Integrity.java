/** The check values the game's methods compare with their own before they run. */
public final class Integrity {
   /**
    * One check value per position; entries keep their places.
    */
   public static final int[] keys = {0, 0, 0, 0, 0, 0, 0, 0, 53984, 2604, 57643, 11740, 45433, 29872};
}
