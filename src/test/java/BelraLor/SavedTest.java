/*
 * Drives the menu to change the name, sound and hints settings and to add a 2500 score, then quits
 * the MIDlet. It then resets each saved static to its default and starts a new MIDlet through the
 * emulator. Finally it checks that the saved values came back and that the splash passed its sound
 * question.
 */
package BelraLor;

import static BelraLor.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class SavedTest {
   @Test
   public void scoresNameAndOptionsAreThereAfterARestartAndTheSplashSkipsTheQuestion() {
      GameCanvas menu = toMenu();
      GameCanvas.menuIndex = 2;
      menu.keyPressed(FIRE);
      GameCanvas.cursorRow = 4;
      menu.keyPressed(FIRE);
      menu.keyPressed(SOFT_RIGHT);
      GameCanvas.menuIndex = 3;
      menu.keyPressed(FIRE);
      menu.keyPressed(FIRE);
      menu.keyPressed(DOWN);
      menu.keyPressed(FIRE);
      menu.keyPressed(SOFT_RIGHT);
      GameData.addHighscore(2500);
      GameCanvas.menuIndex = 6;
      menu.keyPressed(FIRE);
      menu.keyPressed(SOFT_LEFT);
      // The restart below must wait, up to five seconds, until the old MIDlet has been destroyed.
      await("the MIDlet to end", Harness::midletDestroyed, 5000);

      // A new start begins from the class defaults, as a fresh host would.
      GameData.playerName = "ANONYMOUS".toCharArray();
      GameData.soundEnabled = true;
      GameData.hintsEnabled = true;
      GameData.highscoreNames.removeAllElements();
      GameData.highscoreValues.removeAllElements();
      BelraLor.currentScreen = null;
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
      await("the new MIDlet", () -> !midletDestroyed() && BelraLor.currentScreen instanceof SplashCanvas, 5000);
      assertEquals("ANONYMOU ", String.valueOf(GameData.playerName));
      assertFalse(GameData.soundEnabled);
      assertFalse(GameData.hintsEnabled);
      // Stored names drop the trailing pad, so the nine-character "ANONYMOU " becomes "ANONYMOU".
      assertEquals("ANONYMOU", GameData.highscoreNames.elementAt(0));
      assertEquals(new Integer(2500), GameData.highscoreValues.elementAt(0));
      // Phase 0 is the sound question, as SplashTest shows; a later phase means the saved
      // sound-off setting skipped it.
      assertTrue("sound was saved off: no question", SplashCanvas.phase >= 1);
   }
}
