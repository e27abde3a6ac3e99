/** The script variables, numbered from 16399 like the entity attributes. */
public final class Scripts {
   public int[] vars = new int[16];

   public final int getVar(int id) {
      // Id 16399 reads vars[0]; only ids 16399 to 16414 are in range.
      return this.vars[id - 16399];
   }
}
