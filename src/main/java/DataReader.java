/*
 * Breaks a data stream into words, skipping blanks and '#' comments, and turns words into
 * integers. Callers read a file's fields strictly in order, and each call consumes the stream up
 * to and including the character that ends its word.
 */
import java.io.IOException;
import java.io.InputStream;

/** Reads the game's data files: words and whole numbers between white space, '#' to the line's end a comment. */
public final class DataReader {
   private final InputStream in;

   public DataReader(InputStream in) throws IOException {
      if (in == null) {
         throw new IOException("missing data file");
      }
      this.in = in;
   }

   public final String nextWord() throws IOException {
      StringBuffer b = new StringBuffer();
      int c = this.in.read();
      while (c == '#' || c == ' ' || c == '\n' || c == '\r' || c == '\t') {
         if (c == '#') {
            while (c != '\n' && c != -1) {
               c = this.in.read();
            }
         } else {
            c = this.in.read();
         }
      }
      while (c > ' ' && c != '#') {
         b.append((char) c);
         c = this.in.read();
      }
      // End of stream gives an empty word, so a short file fails here.
      if (b.length() == 0) {
         throw new IOException("data file ends early");
      }
      return b.toString();
   }

   public final int nextInt() throws IOException {
      // A word that is not a decimal integer throws NumberFormatException.
      return Integer.parseInt(this.nextWord());
   }
}
