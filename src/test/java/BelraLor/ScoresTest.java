/*
 * Checks GameData's five-slot high score table: its order and tie rule, where the scores screen
 * opens, key movement, the sixteen-character codes, and reading back from the record store. Tests
 * share GameData's static state, so most first clear the table with emptyList and set names
 * through add.
 */
package BelraLor;

import static BelraLor.Harness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class ScoresTest {
   /**
    * Overwrites all five slots with the empty marker "-" and 0 and clears the new-entry mark;
    * setElementAt needs the vectors to already hold five elements.
    */
   private static void emptyList() {
      for (int i = 0; i < 5; i++) {
         GameData.highscoreNames.setElementAt("-", i);
         GameData.highscoreValues.setElementAt(new Integer(0), i);
      }
      GameData.newScoreIndex = -1;
   }

   private static void add(String name, int score) {
      // Pads or cuts the name to nine characters, so "ANN" becomes "ANN" plus six spaces.
      GameData.playerName = (name + "         ").substring(0, 9).toCharArray();
      GameData.addHighscore(score);
   }

   private static int value(int place) {
      return ((Integer) GameData.highscoreValues.elementAt(place)).intValue();
   }

   @Test
   public void theListMovesWithWrapAroundShowsTheCodesAndGoesBack() {
      GameCanvas menu = toMenu();
      emptyList();
      add("ANN", 3000);
      add("BOB", 2000);
      GameCanvas.menuIndex = 1;
      menu.keyPressed(FIRE);
      assertEquals(2, GameCanvas.screenState);
      // BOB's 2000 sorts below ANN's 3000, so the newest entry sits at index 1.
      assertEquals("opens on the newest entry", 1, GameCanvas.listIndex);
      Image image = Image.createImage(GameData.screenWidth, GameData.screenHeight);
      menu.keyPressed(UP);
      menu.keyPressed(UP);
      // From 1, the first UP reaches 0 and the second wraps to 4.
      assertEquals("wraps to the last slot", 4, GameCanvas.listIndex);
      assertNull("an empty slot has no code", GameData.encodeCode("-", value(4)));
      // Painting with the empty slot selected covers the no-code case; the next paint covers a
      // slot with a code.
      GameCanvas.instance.paint(image.getGraphics());
      menu.keyPressed(DOWN);
      assertEquals(0, GameCanvas.listIndex);
      // The stored name is "ANN" without the padding add gave it, so its code matches one made
      // from the bare name.
      assertEquals(GameData.encodeCode("ANN", 3000), GameData.encodeCode(String.valueOf(GameData.highscoreNames.elementAt(0)), value(0)));
      GameCanvas.instance.paint(image.getGraphics());
      menu.keyPressed(SOFT_RIGHT);
      assertEquals(9, GameCanvas.screenState);
   }

   @Test
   public void afterARoundTheListOpensOnTheNewEntryOrAtTheTop() {
      toMenu();
      emptyList();
      for (int i = 1; i <= 4; i++) {
         add("P" + i, i * 10000);
      }
      // The list is 40000, 30000, 20000, 10000, 0; 25000 lands in slot 2 and pushes the lower
      // entries down.
      endRoundWith(25000);
      assertEquals(2, GameData.newScoreIndex);
      assertEquals(2, GameCanvas.listIndex);
      assertEquals(25000, value(2));
      // The fifth score is now 10000, so 5 misses and the list opens at the top.
      endRoundWith(5);
      assertEquals("too low for the list", -1, GameData.newScoreIndex);
      assertEquals(0, GameCanvas.listIndex);
   }

   private static void endRoundWith(int score) {
      startRound(false);
      GameCanvas2.score = score;
      GameCanvas2.timeLeft = 100;
      // Passes only once the round has handed the screen back to GameCanvas showing the scores
      // (state 2).
      await("the scores", () -> BelraLor.currentScreen == GameCanvas.instance && GameCanvas.screenState == 2, 10000);
   }

   @Test
   public void addHighscoreKeepsFiveBestFirstWithTiesBehind() {
      toMenu();
      emptyList();
      add("A", 500);
      assertEquals(0, GameData.newScoreIndex);
      add("B", 700);
      assertEquals(0, GameData.newScoreIndex);
      add("C", 500);
      // Order is B700, A500, C500: an equal score goes after those already there.
      assertEquals("behind the earlier equal score", 2, GameData.newScoreIndex);
      assertEquals("A", GameData.highscoreNames.elementAt(1));
      add("D", 100);
      add("E", 50);
      assertEquals(4, GameData.newScoreIndex);
      add("F", 50);
      assertEquals("a tie with the fifth misses", -1, GameData.newScoreIndex);
      add("G", 600);
      // G600 lands between B700 and A500, and E50 falls off the end, leaving B, G, A, C, D.
      assertEquals(1, GameData.newScoreIndex);
      assertEquals(5, GameData.highscoreNames.size());
      assertEquals(5, GameData.highscoreValues.size());
      assertEquals("the fifth dropped out", 100, value(4));
      assertEquals("G", GameData.highscoreNames.elementAt(1));
      // playerName is static and would carry into later tests.
      GameData.playerName = "ANONYMOUS".toCharArray();
   }

   @Test
   public void encodeCodeIsSixteenLettersOrDigitsFixedForAnEntry() {
      toMenu();
      String code = GameData.encodeCode("ANN", 3000);
      assertEquals(16, code.length());
      for (int i = 0; i < 16; i++) {
         char c = code.charAt(i);
         assertTrue(code, c >= '0' && c <= '9' || c >= 'A' && c <= 'Z');
      }
      assertEquals(code, GameData.encodeCode("ANN", 3000));
      assertFalse(code.equals(GameData.encodeCode("ANN", 3001)));
      assertFalse(code.equals(GameData.encodeCode("ANM", 3000)));
      assertFalse(code.equals(GameData.encodeCode("NNA", 3000)));
      assertNull(GameData.encodeCode("ANN", 0));
   }

   @Test
   public void theConstructorReadsBackWhatWasSavedOrKeepsTheDefaults() throws Exception {
      toMenu();
      emptyList();
      add("ZOE", 1234);
      GameData.soundEnabled = false;
      GameData.hintsEnabled = false;
      // Writes the table, name and both settings to the record store before the statics are reset
      // below.
      GameData.saveHighscores();
      GameData.playerName = "ANONYMOUS".toCharArray();
      GameData.soundEnabled = true;
      GameData.hintsEnabled = true;
      emptyList();
      // The constructor reads the store back, restoring the name with its nine-character padding.
      new GameData();
      assertEquals("ZOE      ", String.valueOf(GameData.playerName));
      assertEquals("ZOE", GameData.highscoreNames.elementAt(0));
      assertEquals(1234, value(0));
      assertEquals("-", GameData.highscoreNames.elementAt(1));
      assertEquals(5, GameData.highscoreValues.size());
      assertFalse(GameData.soundEnabled);
      assertFalse(GameData.hintsEnabled);

      RecordStore.deleteRecordStore("belralor");
      // With the "belralor" store deleted, the constructor resets the table to five empty slots.
      new GameData();
      assertEquals("-", GameData.highscoreNames.elementAt(0));
      assertEquals(0, value(0));
      assertEquals(5, GameData.highscoreNames.size());
   }
}
