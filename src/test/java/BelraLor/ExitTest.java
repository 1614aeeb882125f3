/*
 * Walks both answers to the main menu's exit question: no returns to the menu, and yes ends the
 * MIDlet and frees its images and music player.
 */
package BelraLor;

import static BelraLor.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
   @Test
   public void exitAsksNoReturnsToTheMenuAndYesEndsTheMidlet() {
      GameCanvas menu = toMenu();
      menu.keyPressed(UP);
      menu.keyPressed(FIRE);
      assertEquals("entry 6 asks", 7, GameCanvas.screenState);
      menu.keyPressed(SOFT_RIGHT);
      assertEquals(9, GameCanvas.screenState);
      assertFalse(midletDestroyed());
      // The menu stays on entry 6, so FIRE asks again.
      menu.keyPressed(FIRE);
      assertEquals(7, GameCanvas.screenState);
      menu.keyPressed(SOFT_LEFT);
      await("the MIDlet to end", Harness::midletDestroyed, 5000);
      assertFalse(GameCanvas.running);
      assertNull(GameData.interfaceImage);
      assertNull(MidiPlayer.player);
   }
}
