/*
 * Drives the main menu canvas with real key presses and checks its static state. It covers
 * wrapping over the seven entries, help and about scrolling, the option switches with the music,
 * the name grid and the names that switch game flags, text layout and glyph widths. Each test
 * opens a fresh menu with toMenu in the one MIDlet that all tests share, so a test sets any value
 * it relies on at its start or puts it back at its end.
 */
package BelraLor;

import static BelraLor.Harness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
   // The colour the menu canvas paints at one point of the screen.
   private static int pixel(int x, int y) {
      Image image = Image.createImage(GameData.screenWidth, GameData.screenHeight);
      GameCanvas.instance.paint(image.getGraphics());
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      // getRGB gives ARGB; the mask drops the alpha byte so the value compares with plain RGB
      // constants.
      return rgb[0] & 0xFFFFFF;
   }

   @Test
   public void mainMenuMovesOverItsSevenEntriesAndSelects() {
      GameCanvas menu = toMenu();
      assertEquals(0, GameCanvas.menuIndex);
      menu.keyPressed(UP);
      assertEquals("up wraps to the last entry", 6, GameCanvas.menuIndex);
      menu.keyPressed(DOWN);
      assertEquals(0, GameCanvas.menuIndex);
      // Four steps down from entry 0 reach entry 4; screen state 1 is help and 9 is the main menu.
      for (int i = 0; i < 4; i++) {
         menu.keyPressed(DOWN);
      }
      menu.keyPressed(FIRE);
      assertEquals("entry 4 is help", 1, GameCanvas.screenState);
      menu.keyPressed(SOFT_RIGHT);
      assertEquals(9, GameCanvas.screenState);
      // The left soft key selects as FIRE does: DOWN moves to entry 5, about, which is state 5.
      menu.keyPressed(DOWN);
      menu.keyPressed(SOFT_LEFT);
      assertEquals("entry 5 is about", 5, GameCanvas.screenState);
      menu.keyPressed(SOFT_RIGHT);
      assertEquals(9, GameCanvas.screenState);
   }

   @Test
   public void helpScrollsWithABarAndHeldKeysAndAboutFitsTheScreen() {
      GameCanvas menu = toMenu();
      GameCanvas.menuIndex = 4;
      menu.keyPressed(FIRE);
      // The bar column lies in the 16 px strip on the right that layoutTexts keeps free of text.
      int barX = GameData.screenWidth - 7;
      // Help has to be longer than the rows on screen for a bar and scrolling to appear.
      assertTrue(GameCanvas.helpLineCount > GameCanvas.visibleRows);
      assertEquals("scroll bar", 0xFFFFFF, pixel(barX, 10));
      menu.keyPressed(DOWN);
      assertEquals(1, GameCanvas.helpScroll);
      menu.keyPressed(UP);
      menu.keyReleased(UP);
      assertEquals(0, GameCanvas.helpScroll);
      // Held, the key scrolls on after 200 ms, up to the last screenful.
      menu.keyPressed(DOWN);
      // Scrolling stops when the last line reaches the bottom row: on a 320 px screen visibleRows
      // is (320 - 15) / 10 = 30, so 45 lines stop at 15.
      await("the end of the text", () -> GameCanvas.helpScroll == GameCanvas.helpLineCount - GameCanvas.visibleRows, 5000);
      menu.keyReleased(DOWN);
      // A fresh press at the limit leaves the scroll where it is.
      menu.keyPressed(DOWN);
      assertEquals(GameCanvas.helpLineCount - GameCanvas.visibleRows, GameCanvas.helpScroll);
      menu.keyReleased(DOWN);
      menu.keyPressed(SOFT_RIGHT);
      assertEquals(9, GameCanvas.screenState);
      assertEquals(0, GameCanvas.helpScroll);

      GameCanvas.menuIndex = 5;
      menu.keyPressed(FIRE);
      assertEquals(5, GameCanvas.screenState);
      assertTrue(GameCanvas.aboutLineCount <= GameCanvas.visibleRows);
      menu.keyPressed(DOWN);
      menu.keyReleased(DOWN);
      assertEquals("text that fits does not scroll", 0, GameCanvas.aboutScroll);
      // Where help drew its bar, the background colour now shows.
      assertEquals("no scroll bar", GameCanvas.bgColor, pixel(barX, 10));
      menu.keyPressed(SOFT_RIGHT);
      assertEquals(9, GameCanvas.screenState);
   }

   @Test
   public void optionsToggleTheMusicAndTheHints() {
      GameCanvas menu = toMenu();
      // Sound and music are switched on first, since an earlier test may have left either off.
      GameData.setSoundEnabled(true);
      GameData.hintsEnabled = true;
      GameData.updateMusic(true);
      GameCanvas.menuIndex = 3;
      menu.keyPressed(FIRE);
      assertEquals(4, GameCanvas.screenState);
      assertEquals(0, GameCanvas.optionIndex);
      assertTrue(musicPlaying());
      // FIRE on row 0 turns sound off and stops the player; the left soft key turns it on and,
      // unlike setSoundEnabled alone, also restarts the music.
      menu.keyPressed(FIRE);
      assertFalse(GameData.soundEnabled);
      assertFalse("the music stops", musicPlaying());
      menu.keyPressed(SOFT_LEFT);
      assertTrue(GameData.soundEnabled);
      assertTrue("the music starts", musicPlaying());
      // Rows 0 and 2 follow settingTexts, whose index 1 is the sound row's other label, so DOWN
      // goes from 0 to 2 and UP back.
      menu.keyPressed(DOWN);
      assertEquals(2, GameCanvas.optionIndex);
      menu.keyPressed(FIRE);
      assertFalse(GameData.hintsEnabled);
      assertTrue(GameData.soundEnabled);
      menu.keyPressed(UP);
      assertEquals(0, GameCanvas.optionIndex);
      menu.keyPressed(SOFT_RIGHT);
      assertEquals(9, GameCanvas.screenState);
      GameData.hintsEnabled = true;
   }

   @Test
   public void nameEntryWritesAndDeletesAndTheCheatNamesSwitchTheColours() {
      GameCanvas menu = toMenu();
      GameCanvas.menuIndex = 2;
      menu.keyPressed(FIRE);
      assertEquals(3, GameCanvas.screenState);
      // Known name, with the cursor on slot 8, the last of nine.
      GameData.playerName = "ANONYMOUS".toCharArray();
      GameCanvas.nameCursor = 8;
      menu.keyPressed(UP);
      assertEquals("up from the grid's top is the delete button", 4, GameCanvas.cursorRow);
      // The first delete clears the filled last slot in place; the second steps back to slot 7 and
      // clears it.
      menu.keyPressed(FIRE);
      menu.keyPressed(FIRE);
      assertEquals("ANONYMO  ", String.valueOf(GameData.playerName));
      // Down leaves the button for the grid, right moves one cell, and the left soft key types
      // that cell's letter at slot 7.
      menu.keyPressed(DOWN);
      menu.keyPressed(RIGHT);
      menu.keyPressed(SOFT_LEFT);
      assertEquals("ANONYMOB ", String.valueOf(GameData.playerName));
      menu.keyPressed(SOFT_RIGHT);
      assertEquals(9, GameCanvas.screenState);
      assertEquals(9222676, GameCanvas.bgColor);

      // Each cheat name sets its own flag and clears the other, both with the same second
      // background value; an ordinary name clears both.
      leaveNameEntryWith(menu, "**TOMKO**");
      assertTrue(GameData.swappedRoles);
      assertEquals(1948180, GameCanvas.bgColor);
      leaveNameEntryWith(menu, "*CAMPINO*");
      assertFalse(GameData.swappedRoles);
      assertTrue(GameData.carsBurnable);
      assertEquals(1948180, GameCanvas.bgColor);
      leaveNameEntryWith(menu, "ANONYMOUS");
      assertFalse(GameData.carsBurnable);
      assertEquals(9222676, GameCanvas.bgColor);
   }

   // Opens the name entry from the menu with this name in it and leaves it again.
   private static void leaveNameEntryWith(GameCanvas menu, String name) {
      // The name goes straight into playerName once the screen is open; leaving with SOFT_RIGHT is
      // what changes the flags.
      GameCanvas.menuIndex = 2;
      menu.keyPressed(FIRE);
      GameData.playerName = name.toCharArray();
      menu.keyPressed(SOFT_RIGHT);
   }

   @Test
   public void musicPlaysOnTheMenuAndStopsOnHidingAndPause() throws Exception {
      // Sound must be on, as the menu plays music only then.
      GameData.setSoundEnabled(true);
      toMenu();
      await("the music", Harness::musicPlaying, 3000);
      Display display = Display.getDisplay(BelraLor.midlet);
      display.setCurrent(new Form("call"));
      await("the music to stop when hidden", () -> !musicPlaying(), 3000);
      display.setCurrent(GameCanvas.instance);
      await("the music again", Harness::musicPlaying, 3000);
      // pauseApp through the emulator's MIDlet access pauses the MIDlet as the phone would.
      MIDletBridge.getMIDletAccess().pauseApp();
      await("the music to stop on pause", () -> !musicPlaying(), 3000);
   }

   @Test
   public void layoutTextsFitsEveryLineAndCountsTheRows() {
      toMenu();
      int width = GameData.screenWidth - 16;
      String[] help = GameData.helpLines;
      for (int i = 0; i < help.length; i++) {
         // With a null Graphics drawText only measures.
         assertTrue(help[i], GameCanvas.drawText(null, help[i], 0, 0, true) <= width);
         // Greedy: the next line's first word would not have fitted.
         if (i + 1 < help.length && help[i].length() > 0 && help[i + 1].length() > 0) {
            // Pairs that include a blank line are skipped, since blank lines end paragraphs.
            String next = help[i + 1].split(" ")[0];
            assertTrue(GameCanvas.drawText(null, help[i] + " " + next, 0, 0, true) > width);
         }
      }
      assertEquals(help.length, GameCanvas.helpLineCount);
      assertEquals(GameData.aboutLines.length, GameCanvas.aboutLineCount);
      assertEquals((GameData.screenHeight - 15) / 10, GameCanvas.visibleRows);
      // Laid out again, the lines stay as they are.
      GameData.layoutTexts();
      // layoutTexts replaces helpLines with its own result, so a second run must find every line
      // fitting and keep it.
      assertArrayEquals(help, GameData.helpLines);
      // The pause menu is as wide as its widest line, the sound line with the wider status.
      boolean widest = false;
      // Entry 2 is measured with each sound status; widest shows the width is reached, not only
      // bounded.
      for (int i = 0; i < GameData.pauseMenuTexts.length; i++) {
         for (int status = 0; status < 2; status++) {
            String line = GameData.pauseMenuTexts[i] + (i == 2 ? GameData.settingTexts[status] : "");
            int lineWidth = GameCanvas.drawText(null, line, 0, 0, false);
            assertTrue(line, lineWidth <= GameData.pauseMenuWidth);
            widest |= lineWidth == GameData.pauseMenuWidth;
         }
      }
      assertTrue(widest);
      int sound = GameCanvas.drawText(null, GameData.settingTexts[0], 0, 0, false);
      int hints = GameCanvas.drawText(null, GameData.settingTexts[GameData.settingTexts.length - 1], 0, 0, false);
      assertEquals(Math.max(sound, hints), GameData.optionsLabelWidth);
   }

   @Test
   public void drawTextMeasuresEachGlyphAsItDrawsIt() {
      toMenu();
      assertEquals(8, GameCanvas.drawText(null, "A", 0, 0, false));
      assertEquals(5, GameCanvas.drawText(null, "I", 0, 0, false));
      assertEquals(13, GameCanvas.drawText(null, "AI", 0, 0, true));
      assertEquals(4, GameCanvas.drawText(null, " ", 0, 0, false));
      assertEquals(3, GameCanvas.drawText(null, "!", 0, 0, false));
      assertEquals("an unknown sign still advances", 8, GameCanvas.drawText(null, "~", 0, 0, false));
      assertEquals("% switches the dim glyphs", 16, GameCanvas.drawText(null, "%A", 0, 0, false));
      // Drawn into an image at (3, 3), the text returns the same advance as when measured.
      Image image = Image.createImage(64, 16);
      assertEquals(GameCanvas.drawText(null, "GAME 1!", 0, 0, false),
            GameCanvas.drawText(image.getGraphics(), "GAME 1!", 3, 3, true));
   }

   @Test
   public void nameEntryCursorMovesAndDeleteStepsBack() {
      GameCanvas menu = toMenu();
      GameCanvas.menuIndex = 2;
      menu.keyPressed(FIRE);
      // The grid has columns 0-9 and rows 0-3, with row 4 as the delete button; left from the
      // first cell reaches the button, and left again reaches the last cell, (9, 3), a space.
      GameCanvas.cursorCol = 0;
      GameCanvas.cursorRow = 0;
      menu.keyPressed(LEFT);
      assertEquals("left from the first cell is the button", 4, GameCanvas.cursorRow);
      menu.keyPressed(LEFT);
      assertEquals(3, GameCanvas.cursorRow);
      assertEquals(9, GameCanvas.cursorCol);
      assertEquals(' ', GameCanvas.gridChar(9, 3));
      menu.keyPressed(RIGHT);
      assertEquals(4, GameCanvas.cursorRow);
      menu.keyPressed(RIGHT);
      assertEquals(0, GameCanvas.cursorRow);
      assertEquals(0, GameCanvas.cursorCol);
      // Right from column 9 wraps to column 0 of the next row, which holds K.
      GameCanvas.cursorCol = 9;
      menu.keyPressed(RIGHT);
      assertEquals(1, GameCanvas.cursorRow);
      assertEquals(0, GameCanvas.cursorCol);
      assertEquals('K', GameCanvas.gridChar(0, 1));
      assertEquals('*', GameCanvas.gridChar(6, 2));

      // The last slot is overwritten, not passed.
      GameData.playerName = "ABCDEFGHI".toCharArray();
      // Typing on the last slot writes the cursor cell's letter, K from (0, 1), and leaves the
      // cursor at 8.
      GameCanvas.nameCursor = 8;
      menu.keyPressed(FIRE);
      assertEquals("ABCDEFGHK", String.valueOf(GameData.playerName));
      assertEquals(8, GameCanvas.nameCursor);
      GameCanvas.cursorRow = 4;
      menu.keyPressed(FIRE);
      assertEquals("a filled last slot is cleared in place", 8, GameCanvas.nameCursor);
      // With the last slot now empty, delete steps back to 7 and clears H.
      menu.keyPressed(FIRE);
      assertEquals(7, GameCanvas.nameCursor);
      assertEquals("ABCDEFG  ", String.valueOf(GameData.playerName));
      // From slot 1, delete steps back to 0 and clears A; at 0, a further press changes nothing,
      // so B stays.
      GameCanvas.nameCursor = 1;
      menu.keyPressed(FIRE);
      menu.keyPressed(FIRE);
      assertEquals(0, GameCanvas.nameCursor);
      assertEquals(" BCDEFG  ", String.valueOf(GameData.playerName));
      menu.keyPressed(SOFT_RIGHT);
      GameData.playerName = "ANONYMOUS".toCharArray();
   }

   @Test
   public void soundSwitchStopsTheMusicAndOnlyPlaysWhenOn() {
      toMenu();
      GameData.setSoundEnabled(true);
      // setSoundEnabled(false) stops the player, updateMusic(true) plays only while sound is on,
      // and turning sound on waits for the next updateMusic.
      GameData.updateMusic(true);
      assertTrue(musicPlaying());
      GameData.setSoundEnabled(false);
      assertFalse(musicPlaying());
      GameData.updateMusic(true);
      assertFalse("no music while sound is off", musicPlaying());
      GameData.setSoundEnabled(true);
      assertFalse("turning sound on does not start it by itself", musicPlaying());
      GameData.updateMusic(true);
      assertTrue(musicPlaying());
      GameData.updateMusic(false);
      assertFalse(musicPlaying());
   }
}
