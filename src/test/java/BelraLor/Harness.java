package BelraLor;

import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per JVM in MicroEmulator's headless host (on the system class
 * loader, so tests see the game's static state) and waits on that state by polling.
 */
final class Harness {
   /**
    * Negative key codes as the canvases receive them for the arrows, fire and both soft keys.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   interface Condition {
      boolean holds();
   }

   static synchronized void start() {
      // The emulator is started once per JVM; later calls only wait for a screen.
      if (BelraLor.midlet == null) {
         Headless.main(new String[] {"--usesystemclassloader", "BelraLor.BelraLor"});
      }
      await("the splash screen", () -> BelraLor.currentScreen != null, 10000);
   }

   // Polls the condition every 10 ms; false after the time-out.
   static boolean waitFor(Condition condition, long timeout) {
      long end = System.currentTimeMillis() + timeout;
      while (!condition.holds()) {
         // The check comes before the sleep, so a condition that already holds returns at once.
         if (System.currentTimeMillis() > end) {
            return false;
         }
         try {
            Thread.sleep(10L);
         } catch (InterruptedException e) {
            // An interrupt counts as a time-out.
            return false;
         }
      }
      return true;
   }

   static void await(String what, Condition condition, long timeout) {
      assertTrue("timed out waiting for " + what, waitFor(condition, timeout));
   }

   static boolean midletDestroyed() {
      // After notifyDestroyed the bridge no longer reports this MIDlet as current.
      return MIDletBridge.getCurrentMIDlet() != BelraLor.midlet;
   }

   /** A fresh main menu: through the splash (sound yes) on first use, else opened as the game does. */
   static GameCanvas toMenu() {
      start();
      if (BelraLor.currentScreen instanceof SplashCanvas) {
         SplashCanvas splash = (SplashCanvas) BelraLor.currentScreen;
         // Phase 0 asks about sound, and the left soft key answers yes.
         if (SplashCanvas.phase == 0) {
            splash.keyPressed(SOFT_LEFT);
         }
         await("the title", () -> SplashCanvas.phase == 5, 10000);
         splash.keyPressed(FIRE);
         await("the menu", () -> GameCanvas.instance != null && BelraLor.currentScreen == GameCanvas.instance, 5000);
      } else {
         // As when a round goes back to the menu: text screens no longer lead back into it.
         GameCanvas.roundInProgress = false;
         // Stage 9 also clears GameCanvas2.running, which ends a round left over from another
         // test.
         BelraLor.startStage((byte) 9);
      }
      await("the menu on screen", () -> GameCanvas.instance.isShown(), 3000);
      if (GameCanvas2.gameThread != null) {
         try {
            // Waits for the game thread to finish, so no round runs on behind the menu.
            GameCanvas2.gameThread.join(5000L);
         } catch (InterruptedException e) { }
      }
      return GameCanvas.instance;
   }

   /** A new round from the menu's first entry, with the hints on or off; returns when play runs. */
   static GameCanvas2 startRound(boolean hints) {
      GameCanvas menu = toMenu();
      GameData.hintsEnabled = hints;
      GameCanvas.menuIndex = 0;
      menu.keyPressed(FIRE);
      await("the round", () -> BelraLor.currentScreen == BelraLor.gameScreen && GameCanvas2.state == 0
            && GameCanvas2.running, 15000);
      return BelraLor.gameScreen;
   }

   /** Round objects made by the game's own resetGame, with no game thread running. */
   static GameCanvas2 stoppedRound() {
      if (BelraLor.gameScreen == null) {
         startRound(false);
      }
      toMenu();
      // Run while no game thread is running, so nothing changes the fresh round objects under the
      // test.
      BelraLor.gameScreen.resetGame();
      return BelraLor.gameScreen;
   }

   /**
    * Puts the player at a map position and the camera around it; in a running round, waits until
    * the game has moved the player's hit box there.
    */
   static void teleport(int x, int y) {
      PlayerSprite.posX = x;
      PlayerSprite.posY = y;
      // Clamped at 0, so a position near the map's left or top edge keeps the camera inside the
      // map.
      GameCanvas2.cameraX = Math.max(0, x - GameCanvas2.viewWidth / 2);
      GameCanvas2.cameraY = Math.max(0, y - GameCanvas2.viewHeight / 2);
      if (GameCanvas2.running) {
         // The hit box starts 9 px left of and above the position.
         await("the player's hit box", () -> PlayerSprite.hitLeft == x - 9 && PlayerSprite.hitTop == y - 9, 2000);
      }
   }

   static boolean musicPlaying() {
      return MidiPlayer.player != null && MidiPlayer.player.getState() == Player.STARTED;
   }
}
