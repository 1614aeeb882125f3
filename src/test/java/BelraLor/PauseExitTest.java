/*
 * Checks that a yes to the pause menu's exit question ends the MIDlet from inside a running round.
 */
package BelraLor;

import static BelraLor.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseExitTest {
   @Test
   public void yesToThePauseMenusExitQuestionEndsTheMidlet() {
      GameCanvas2 game = startRound(false);
      game.keyPressed(SOFT_LEFT);
      await("the pause menu", () -> GameCanvas2.state == 1, 2000);
      // UP from CONTINUE wraps to EXIT, the seventh entry.
      game.keyPressed(UP);
      game.keyPressed(FIRE);
      await("the exit question", () -> GameCanvas2.state == 4, 2000);
      assertFalse(midletDestroyed());
      game.keyPressed(SOFT_LEFT);
      await("the MIDlet to end", Harness::midletDestroyed, 5000);
      assertFalse(GameCanvas2.running);
      // Unloading has cleared the game images.
      assertNull(GameData.playerImage);
   }
}
