import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/** Starts the game: the world from the first scene, on a canvas that runs a frame every 33 ms. */
public final class GameMIDlet extends MIDlet implements Runnable {
   private GameCanvas canvas;
   private volatile boolean running;

   protected void startApp() {
      // startApp also runs after every pauseApp, so the world loads only once.
      if (this.canvas == null) {
         try {
            this.canvas = new GameCanvas(new GameWorld("/scene.txt"));
         } catch (Exception e) {
            Log.write(true, "cannot load the scene: " + e);
            this.notifyDestroyed();
            return;
         }
         Display.getDisplay(this).setCurrent(this.canvas);
      }
      GameWorld.setPaused(false);
      this.running = true;
      new Thread(this).start();
   }

   protected void pauseApp() {
      this.running = false;
      GameWorld.setPaused(true);
   }

   protected void destroyApp(boolean unconditional) {
      this.running = false;
   }

   public void run() {
      while (this.running) {
         long start = System.currentTimeMillis();
         // A frame that throws is logged, and the loop goes on to the next frame.
         try {
            this.canvas.world.step();
         } catch (Exception e) {
            Log.write(true, "frame failed: " + e);
            e.printStackTrace();
         }
         this.canvas.repaint();
         // Waits for paint, so drawing counts against the 33 ms frame.
         this.canvas.serviceRepaints();
         long wait = 33 - (System.currentTimeMillis() - start);
         try {
            // Sleeps at least 1 ms even when the frame ran late, so other threads get to run.
            Thread.sleep(wait > 0 ? wait : 1);
         } catch (InterruptedException e) {
            return;
         }
      }
   }

   /** The phone screen: draws the world and turns keys into Input bits. */
   static final class GameCanvas extends Canvas {
      final GameWorld world;

      GameCanvas(GameWorld world) {
         this.world = world;
      }

      protected void paint(Graphics g) {
         // The screen's size is known once it is shown; the bottom 12 pixels hold the HUD.
         GameWorld.viewWidth = this.getWidth();
         GameWorld.viewHeight = this.getHeight() - 12;
         this.world.paint(g);
      }

      protected void keyPressed(int keyCode) {
         Input.keyDown(this.bitOf(keyCode));
      }

      protected void keyReleased(int keyCode) {
         Input.keyUp(this.bitOf(keyCode));
      }

      /** The arrows and fire by their game action; 0 burst, 1 and 3 the skills, 7 and 9 the dodges. */
      private int bitOf(int keyCode) {
         switch (keyCode) {
            case KEY_NUM0:
               return 16;
            case KEY_NUM1:
               return 32;
            case KEY_NUM3:
               return 64;
            case KEY_NUM7:
               return 256;
            case KEY_NUM9:
               return 512;
         }
         switch (this.getGameAction(keyCode)) {
            case UP:
               return 1;
            case DOWN:
               return 2;
            case LEFT:
               return 4;
            case RIGHT:
               return 8;
            case FIRE:
               return 16384;
         }
         return 0;
      }
   }
}
