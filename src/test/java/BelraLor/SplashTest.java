/*
 * Walks the splash screen from its sound question through the fade to the title prompt and into
 * the main menu, checking the phase, labels and settings at each step.
 */
package BelraLor;

import static BelraLor.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class SplashTest {
   @Test
   public void asksForSoundFadesToTheTitleAndAnyKeyOpensTheMenu() {
      start();
      SplashCanvas splash = (SplashCanvas) BelraLor.currentScreen;
      assertEquals("sound is on, so the splash asks", 0, SplashCanvas.phase);
      assertEquals(GameData.menuTexts[1][0], SplashCanvas.leftLabel);
      assertEquals(GameData.menuTexts[2][0], SplashCanvas.rightLabel);
      splash.keyPressed(FIRE);
      assertEquals("only the soft keys answer", 0, SplashCanvas.phase);

      // The right soft key answers no: sound is turned off, the fade begins and the labels are
      // cleared.
      splash.keyPressed(SOFT_RIGHT);
      await("the fade", () -> SplashCanvas.phase >= 1, 2000);
      assertFalse(GameData.soundEnabled);
      assertNull(SplashCanvas.leftLabel);
      // A key before the title is dropped.
      splash.keyPressed(FIRE);
      await("the title and prompt", () -> SplashCanvas.phase == 5, 10000);
      assertTrue(SplashCanvas.loaded);
      assertNotNull(GameData.menuImage);
      // The dropped key left the splash on screen.
      assertSame(splash, BelraLor.currentScreen);

      splash.keyPressed(UP);
      await("the main menu", () -> GameCanvas.instance != null && BelraLor.currentScreen == GameCanvas.instance, 5000);
      // Any key at phase 5 opens the menu, state 9, and clears the splash's running flag.
      assertEquals(9, GameCanvas.screenState);
      assertFalse(SplashCanvas.running);
   }
}
