import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * The level's 16-pixel tiles. Kinds (letters in the scene): 0 air (.), 1 ground (=), 10 (X), ground that no ledge grab reaches across,
 * 4 a wall to run up, 5 a wall to climb, and the places the player reacts to: 2 a ledge (the air
 * beside a platform's top), 3 vine, 6 alcove, 7 crawl way, 8 water, 9 updraft.
 */
public final class TileMap {
   /** The scene's floor row; a ledge is caught while falling slower than floorY << 9. */
   public static int floorY;
   public static int width;
   public static int height;
   public static byte[] tiles = new byte[0];
   /**
    * A letter's position here is its kind number, so its order must match the kinds and COLORS.
    */
   private static final String KINDS = ".=23456789X";
   private static final int[] COLORS = {0, 0x806040, 0x405060, 0x30a030, 0x907050, 0xa08050, 0x302838, 0x504030,
         0x2050c0, 0x80c0e0, 0x604020};

   /** Reads width, height and one word of kind letters (see KINDS) per row. */
   public static void load(DataReader in) throws IOException {
      width = in.nextInt();
      height = in.nextInt();
      // Row-major: the tile at x, y is at y * width + x.
      tiles = new byte[width * height];
      for (int y = 0; y < height; ++y) {
         String row = in.nextWord();
         // Each row word needs at least width letters.
         for (int x = 0; x < width; ++x) {
            tiles[y * width + x] = (byte) KINDS.indexOf(row.charAt(x));
         }
      }
   }

   /** The kind at tile column tx, row ty. Beyond the sides is ground, above and below is air. */
   public static int getTile(int tx, int ty) {
      // Ground past both sides keeps bodies from leaving the level sideways.
      if (tx < 0 || tx >= width) {
         return 1;
      }
      return ty < 0 || ty >= height ? 0 : tiles[ty * width + tx];
   }

   /** Whether the pixel x, y is in ground or a wall. */
   public static boolean isSolid(int x, int y) {
      // Shifting by 4 turns pixels into tiles; negative pixels shift to negative tiles, so -1
      // becomes -1, which counts as outside.
      int k = getTile(x >> 4, y >> 4);
      return k == 1 || k == 4 || k == 5 || k == 10;
   }

   public static void paint(Graphics g) {
      // + binds before >>, so this is (cameraY + viewHeight) >> 4; the bound is inclusive to cover
      // a part tile at the edge.
      for (int ty = GameWorld.cameraY >> 4; ty <= GameWorld.cameraY + GameWorld.viewHeight >> 4; ++ty) {
         for (int tx = GameWorld.cameraX >> 4; tx <= GameWorld.cameraX + GameWorld.viewWidth >> 4; ++tx) {
            int k = getTile(tx, ty);
            // Beyond the sides getTile gives ground on every row, and ty < height keeps that from
            // being painted below the map.
            if (k != 0 && ty < height) {
               g.setColor(COLORS[k]);
               g.fillRect((tx << 4) - GameWorld.cameraX, (ty << 4) - GameWorld.cameraY, 16, 16);
            }
         }
      }
   }
}
