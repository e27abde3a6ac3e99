import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite's animations, from the animation data: per animation its frame count, ticks per frame,
 * speed (dx along the facing, dy up as a kick), whether gravity pulls, and the body box 1 and attack
 * box 2 of its frames.
 * It draws the sprite's image (a blank placeholder) cut to the body box, and the attack box.
 */
public final class SpriteAnimator {
   /**
    * Animation numbers run from 0 to 109 and index every array below.
    */
   public static final int ANIMS = 110;
   public final int id;
   public int[] frames = new int[ANIMS];
   public int[] delay = new int[ANIMS];
   public int[] dx = new int[ANIMS];
   public int[] dy = new int[ANIMS];
   /** 1 where gravity pulls during the animation, 0 where the body holds on (hanging, climbing, swimming). */
   public int[] fall = new int[ANIMS];
   public int[][] boxes = new int[ANIMS][];
   private Image image;

   public SpriteAnimator(int id) {
      this.id = id;
   }

   /** Reads one line after its sprite number: the animations from, to, then frames, delay, dx, dy, fall, body box, attack box. */
   public final void read(DataReader in) throws IOException {
      int from = in.nextInt();
      int to = in.nextInt();
      // Five numbers for frames, delay, dx, dy and fall, then eight box numbers: body x0, y0, x1,
      // y1, then attack x0, y0, x1, y1.
      int[] v = new int[13];
      for (int i = 0; i < 13; ++i) {
         v[i] = in.nextInt();
      }
      // Every animation from from to to inclusive gets the same values.
      for (int a = from; a <= to; ++a) {
         this.frames[a] = v[0];
         this.delay[a] = v[1];
         this.dx[a] = v[2];
         this.dy[a] = v[3];
         this.fall[a] = v[4];
         // Each animation gets its own box array, so changing one leaves the others alone.
         this.boxes[a] = new int[8];
         System.arraycopy(v, 5, this.boxes[a], 0, 8);
      }
   }

   public final void draw(Graphics g, int anim, int frame, int x, int y, boolean mirror) {
      this.draw(g, anim, frame, x, y, mirror, 0);
   }

   /** Draws frame of anim with its feet at screen x, y; physics flag 0x20 (on a rope) draws the body half as wide. */
   public final void draw(Graphics g, int anim, int frame, int x, int y, boolean mirror, int flags) {
      // The image loads on first draw. If it fails, nothing is drawn, and since image stays null
      // every later draw tries and logs again.
      if (this.image == null) {
         try {
            this.image = Image.createImage("/sprite" + this.id + ".png");
         } catch (IOException e) {
            Log.write(true, "no image for sprite " + this.id);
            return;
         }
      }
      // Anim must have been given a line by read, or its box is null.
      int[] b = this.boxes[anim];
      // Mirroring flips the box about x, so x0 becomes -x1 and the width stays positive.
      int x0 = mirror ? -b[2] : b[0];
      int x1 = mirror ? -b[0] : b[2];
      if ((flags & 0x20) != 0) {
         x0 /= 2;
         x1 /= 2;
      }
      int color = g.getColor();
      // The clip cuts the image to the body box, and the next line restores it to the whole view.
      g.setClip(x + x0, y + b[1], x1 - x0, b[3] - b[1]);
      g.drawImage(this.image, x + x0, y + b[1], Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, GameWorld.viewWidth, GameWorld.viewHeight);
      // The body's outline steps with the frame, so that the animation shows on the blank image.
      g.setColor(color);
      // On odd frames the outline's top drops by one pixel.
      g.drawRect(x + x0, y + b[1] + frame % 2, x1 - x0 - 1, b[3] - b[1] - 1 - frame % 2);
      // Equal attack x0 and x1 means the frame has no attack box.
      if (b[4] != b[6]) {
         g.setColor(0xffff00);
         g.drawRect(x + (mirror ? -b[6] : b[4]), y + b[5], b[6] - b[4] - 1, b[7] - b[5] - 1);
      }
   }
}
