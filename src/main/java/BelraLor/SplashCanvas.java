package BelraLor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SplashCanvas extends Canvas implements Runnable {
   public static Thread thread = null;
   public static boolean running = false;
   public static boolean loaded = false;
   public static int startR = 0;
   public static int startG = 0;
   public static int startB = 0;
   public static int endR = 0;
   public static int endG = 0;
   public static int endB = 0;
   public static int fadeProgress = 0;
   public static byte phase = 1;
   // 0 = sound choice, wait for soft key
   // 1 = fade to white with intro image
   // 2 = hold and load assets
   // 3 = fade to black with intro image
   // 4 = fade to menu background
   // 5 = show prompt, wait for key
   public static boolean exitRequested = false;
   public static boolean soundChosen = false;
   public static long phaseStart = 0L;
   public static String leftLabel = null;
   public static String rightLabel = null;

   // Creates a new SplashCanvas instance and starts it
   public SplashCanvas() {
      setFullScreenMode(true);
      // Start from black
      startR = 0;
      startG = 0;
      startB = 0;
      // Fade to white
      endR = 255;
      endG = 255;
      endB = 255;
      fadeProgress = 0;
      phaseStart = System.currentTimeMillis();

      // With sound enabled the splash starts in phase 0 to ask for sound choice; otherwise it goes
      // straight to the fade.
      if (GameData.soundEnabled) {
         phase = 0;
         leftLabel = GameData.menuTexts[1][0];
         rightLabel = GameData.menuTexts[2][0];
      } else {
         phase = 1;
      }

      thread = new Thread(this);
      running = true;
      thread.start();
   }

   // Paints the canvas
   public final void paint(Graphics g) {
      // Draw the current frame of fade
      g.setColor(
         startR + fadeProgress * (endR - startR) / 100,
         startG + fadeProgress * (endG - startG) / 100,
         startB + fadeProgress * (endB - startB) / 100
      );
      g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);

      if (phase == 0) {
         // Sound choice - draw centered title
         int titleX = (GameData.screenWidth - GameCanvas.drawText(null, GameData.menuTexts[0][0], 0, 0, false)) / 2;
         int titleY = (GameData.screenHeight - 9) / 2;
         GameCanvas.drawText(g, GameData.menuTexts[0][0], titleX, titleY, false);

         // Draw soft key labels at bottom left and right
         if (leftLabel != null) {
            int leftX = 3;
            // Labels sit 3 pixels from the edges; 9 is the text height also used to centre the
            // title.
            int bottomY = GameData.screenHeight - 3 - 9;
            GameCanvas.drawText(g, leftLabel, leftX, bottomY, false);
         }
         if (rightLabel != null) {
            int rightX = GameData.screenWidth - GameCanvas.drawText(null, rightLabel, 0, 0, false) - 3;
            int bottomY = GameData.screenHeight - 3 - 9;
            GameCanvas.drawText(g, rightLabel, rightX, bottomY, false);
         }
      } else if (phase == 1 || phase == 3) {
         // Fade phases - draw intro image region centered
         int imgX = (GameData.screenWidth - 93) / 2;
         int imgY = (GameData.screenHeight - 33) / 2;
         g.drawRegion(GameData.introImage, 0, 96, 93, 33, 0, imgX, imgY, 0);
      } else if (phase == 4 || phase == 5) {
         // Title screen - layout depends on screen height
         int originX = (GameData.screenWidth - 61) / 2;
         int originY = GameData.screenHeight / 42;
         if (GameData.introImage != null) {
            // Draw top region
            g.drawRegion(GameData.introImage, 0, 0, 61, 18, 0, originX, originY, 0);

            // Draw middle region centered
            int iconX = (GameData.screenWidth - 109) / 2;
            int iconY = (GameData.screenHeight - 56) / 2;
            // Shift up slightly on very small screens
            if (GameData.screenHeight <= 130) { iconY -= 5; }
            g.drawRegion(GameData.introImage, 0, 18, 109, 56, 0, iconX, iconY, 0);

            // Draw lower region
            int bottomX = (GameData.screenWidth - 100) / 2;
            int bottomY = 11 * GameData.screenHeight / 16;
            g.drawRegion(GameData.introImage, 0, 74, 100, 22, 0, bottomX, bottomY, 0);

            // Draw prompt text in phase 5
            if (phase == 5) {
               int promptX = GameData.screenWidth / 2 -
                  GameCanvas.drawText(null, GameData.menuTexts[3][0], 0, 0, false) / 2;
               int promptY = GameData.screenHeight - 12;
               GameCanvas.drawText(g, GameData.menuTexts[3][0], promptX, promptY, false);
            }
         }
      }
   }

   // Main loop - drives phase transitions
   public final void run() {
      while (running) {
         long now = System.currentTimeMillis();

         switch (phase) {
            case 0:
               // Wait for input in keyPressed
               break;

            case 1:
               // Phase 1: fade to white over 1 second
               fadeProgress = (int) (100L * (now - phaseStart) / 1000L);
               if (fadeProgress >= 100) {
                  fadeProgress = 100;
                  phaseStart = now;
                  phase = 2; // advance to loading
               } else if (!BelraLor.ready) {
                  repaint();
               }
               break;

            case 2:
               // Phase 2: hold white screen while loading assets
               if (now - phaseStart > 1500L) {
                  // Hold done - start fade to black
                  fadeProgress = 0;
                  startR = 255; startG = 255; startB = 255;
                  endR = 0;    endG = 0;    endB = 0;
                  phaseStart = now;
                  phase = 3;
               } else if (!loaded) {
                  // Free memory then load all game assets
                  GameData.layoutTexts();
                  System.gc();
                  GameData.loadGameImages();
                  loaded = true;
               }
               break;

            case 3:
               // Phase 3: fade to black over 1 second
               fadeProgress = (int) (100L * (now - phaseStart) / 1000L);
               if (fadeProgress >= 100) {
                  fadeProgress = 0;
                  // Set up fade from black to menu background color
                  startR = 0; startG = 0; startB = 0;
                  // Splits the packed 0xRRGGBB menu background colour into channels for the last
                  // fade.
                  endR = (GameCanvas.bgColor & 0xFF0000) >> 16;
                  endG = (GameCanvas.bgColor & 0x00FF00) >> 8;
                  endB = (GameCanvas.bgColor & 0x0000FF);
                  phaseStart = now;
                  phase = 4;
                  // Start music if canvas is visible
                  if (this.isShown()) {
                     GameData.updateMusic(true);
                  }
               } else if (!BelraLor.ready) {
                  repaint();
               }
               break;

            case 4:
               // Phase 4: fade to menu background over 1 second
               fadeProgress = (int) (100L * (now - phaseStart) / 1000L);
               if (fadeProgress >= 100) {
                  fadeProgress = 100;
                  phaseStart = now;
                  phase = 5; // show prompt and wait for key
               } else if (!BelraLor.ready) {
                  repaint();
               }
               break;

            case 5:
               // Phase 5: waiting for player input
               if (!BelraLor.ready) {
                  repaint();
               }
               break;
         }

         // Player pressed a key - exit splash
         if (exitRequested) {
            // Key presses before phase 4 are dropped; the flag is cleared either way.
            if (phase == 4 || phase == 5) {
               running = false;
               // If the splash is left before loading finished, the assets are loaded here before
               // the menu starts.
               if (!loaded) {
                  GameData.loadGameImages();
                  GameData.layoutTexts();
                  loaded = true;
               }
               // Advance to main menu
               BelraLor.startStage((byte) 9);
            }
            exitRequested = false;
         }

         // Sound option chosen - start the fade sequence
         if (soundChosen) {
            leftLabel = null;
            rightLabel = null;
            phaseStart = System.currentTimeMillis();
            phase = 1;
            soundChosen = false;
         }

         try {
            Thread.sleep(50L);
         } catch (InterruptedException e) { }
      }
   }

   // Handles key presses
   public final void keyPressed(int keyCode) {
      if (phase == 0) {
         // Sound choice - left soft key enables sound, right soft key disables
         if (keyCode == -6) {
            GameData.setSoundEnabled(true);
            soundChosen = true;
         } else if (keyCode == -7) {
            GameData.setSoundEnabled(false);
            soundChosen = true;
         }
      } else {
         // Any other key requests leaving the splash
         exitRequested = true;
      }
   }

   // Called when canvas becomes visible - restart music if in menu phase
   protected final void showNotify() {
      if (phase == 4 || phase == 5) {
         GameData.updateMusic(true);
      }
   }

   // Called when canvas is hidden - stop music unless transitioning
   protected final void hideNotify() {
      // A hide caused by a stage change leaves music playing and consumes the flag once.
      if (!BelraLor.transitioning) {
         GameData.updateMusic(false);
      } else {
         BelraLor.transitioning = false;
      }
   }
}
