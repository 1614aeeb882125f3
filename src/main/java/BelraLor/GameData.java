package BelraLor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Texts, images, the map, the high score list and the settings shared by all screens. The
 * font draws A-Z, 0-9 and a few signs only, so every text is upper case.
 */
public final class GameData implements Runnable {
   public static String[][] menuTexts = {
      {"SOUND ON?"},
      {"YES"},
      {"NO"},
      {"PRESS ANY KEY"},
      {"QUIT TO THE", "MAIN MENU?"},
      {"EXIT THE GAME?"}
   };
   public static String[] commandLabels = {"SELECT", "BACK", "DONE", "EDIT"};
   public static String[] labelTexts = {"SELECT", "BACK", "NEXT", "MENU"};
   public static String[] mainMenuTexts = {"PLAY", "HIGH SCORES", "NAME", "OPTIONS", "HELP", "ABOUT", "EXIT"};
   // Entry 2 is followed by settingTexts[0] or [1].
   public static String[] pauseMenuTexts = {"CONTINUE", "RESTART", "", "HELP", "ABOUT", "MAIN MENU", "EXIT"};
   public static String[] settingTexts = {"SOUND ON", "SOUND OFF", "HINTS"};
   // Help and about paragraphs; layoutTexts breaks them into lines that fit the screen.
   public static String[] helpLines = {
      "HOW TO PLAY", "",
      "THE NIGHT IS YOURS FOR THREE MINUTES. BURN WHAT YOU CAN AND BREAK WINDOWS BEFORE THE POLICE CATCH YOU.", "",
      "ARROWS OR 2, 4, 6, 8 MOVE. WALLS STOP YOU.", "",
      "HOLD FIRE OR 5 ON A CAR, A BIN OR A BOX UNTIL THE GAUGE IS FULL TO SET IT ON FIRE.", "",
      "HOLD FIRE ON A PILE OF STONES TO FILL YOUR POCKETS WITH FIVE STONES.", "",
      "HOLD FIRE ANYWHERE ELSE TO THROW A STONE EACH SECOND. A STONE THROWN UP OR DOWN BREAKS THE WINDOW IT LANDS ON.", "",
      "HIDDEN CLOCKS ADD 15 SECONDS.", "",
      "THE POLICE SEE YOU FROM FAR, BUT NOT THROUGH WALLS OR COVERED PASSAGES. THEY GET FASTER AS TIME RUNS OUT.", "",
      "THE LEFT SOFT KEY OPENS THE MENU."
   };
   public static String[] aboutLines = {
      "ABOUT", "",
      "A GAME FOR MIDP 2.0 PHONES.", "",
      "WRITE DOWN THE CODE OF YOUR HIGH SCORE TO SHOW IT TO YOUR FRIENDS.", "",
      "THANKS FOR PLAYING!"
   };
   public static String[] introLines = {"NIGHT FALLS ON", "THE TOWN.", "", "BURN WHAT YOU CAN", "BEFORE THE POLICE", "CATCH YOU!"};
   public static String loadingCaption = "LOADING";
   public static String nameEntryTitle = "YOUR NAME";
   public static String deleteText = "DELETE";
   public static String codeHeader = "CODE";
   public static String codeFooter = "SHOW IT TO FRIENDS";
   public static String gameOverText = "GAME OVER";
   public static String timeUpText = "TIME IS UP";
   // Hint bubbles; entry 6 has no moment of its own.
   public static String[][] hintTexts = {
      {"A BROKEN WINDOW", "SCORES. KEEP", "THROWING!"},
      {"THE POLICE HAVE", "SEEN YOU. RUN!"},
      {"HOLD FIRE ON A", "CAR TO BURN IT."},
      {"HOLD FIRE HERE", "TO PICK UP", "STONES."},
      {"THROW STONES UP", "AT THE WINDOWS."},
      {"THE TOWN ENDS", "HERE. GO BACK!"},
      {"WATCH THE CLOCK!"},
      {"THE POLICE CAN'T", "SEE YOU IN HERE."},
      {"USE THE ARROWS", "TO WALK AROUND."}
   };

   public static GameData instance = null;
   public static int screenWidth = 0;
   public static int screenHeight = 0;
   public static int loadingProgress = 0;
   public static boolean loadingComplete = false;
   public static int pauseMenuWidth = 0;
   public static int optionsLabelWidth = 0;
   /**
    * Nine characters. The record holds exactly playerName.length chars and the constructor reads
    * back that many, so a different length would misread the settings stored after the name.
    */
   public static char[] playerName = "ANONYMOUS".toCharArray();
   public static Vector highscoreNames = new Vector();
   public static Vector highscoreValues = new Vector();
   public static byte newScoreIndex = -1;
   public static boolean soundEnabled = true;
   public static boolean hintsEnabled = true;
   public static boolean swappedRoles = false;
   public static boolean carsBurnable = false;
   // 172 x 120 tiles of 8 x 8 pixels, indexed [x][y].
   public static short[][] mapData = null;
   public static Image introImage = null;
   public static Image interfaceImage = null;
   public static Image menuImage = null;
   public static Image burnImage = null;
   public static Image carsImage = null;
   public static Image itemsImage = null;
   public static Image playerImage = null;
   public static Image policeImage = null;
   public static Image tilesetImage = null;
   public static Image windowImage = null;

   private static final String STORE_NAME = "belralor";
   private static final String CODE_CHARS = "0123456789ABCDEF";

   public GameData() {
      instance = this;
      // This off-screen canvas is never shown. In full-screen mode its size is the area the game
      // canvases draw on.
      Canvas screen = new Canvas() {
         protected void paint(Graphics g) { }
      };
      screen.setFullScreenMode(true);
      screenWidth = screen.getWidth();
      screenHeight = screen.getHeight();
      highscoreNames.removeAllElements();
      highscoreValues.removeAllElements();
      // Five slots of "-" and 0. encodeCode gives no code for score 0, so these empty slots have
      // none.
      for (int i = 0; i < 5; i++) {
         highscoreNames.addElement("-");
         highscoreValues.addElement(new Integer(0));
      }
      // The saved list, name and settings replace the defaults when the store exists.
      try {
         // With createIfNecessary false this throws on the first run, and the catch keeps the
         // defaults. A read that fails part way keeps the values read so far and the defaults for
         // the rest.
         RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
         // The record is already copied into memory, so the store is closed before parsing.
         store.closeRecordStore();
         for (int i = 0; i < 5; i++) {
            highscoreNames.setElementAt(in.readUTF(), i);
            highscoreValues.setElementAt(new Integer(in.readInt()), i);
         }
         for (int i = 0; i < playerName.length; i++) {
            playerName[i] = in.readChar();
         }
         soundEnabled = in.readBoolean();
         hintsEnabled = in.readBoolean();
      } catch (Exception e) { }
   }

   // The splash screen draws these before anything else is loaded.
   public final void loadIntroImages() {
      introImage = loadImage(introImage, "/intro.png");
      interfaceImage = loadImage(interfaceImage, "/interface.png");
   }

   public static final void loadGameImages() {
      menuImage = loadImage(menuImage, "/menu.png");
      burnImage = loadImage(burnImage, "/burn.png");
      carsImage = loadImage(carsImage, "/cars.png");
      itemsImage = loadImage(itemsImage, "/items.png");
      playerImage = loadImage(playerImage, "/player.png");
      policeImage = loadImage(policeImage, "/police.png");
      tilesetImage = loadImage(tilesetImage, "/tileset.png");
      windowImage = loadImage(windowImage, "/window.png");
   }

   // An image already loaded is kept; a failed load leaves it null.
   private static Image loadImage(Image image, String name) {
      if (image == null) {
         try {
            image = Image.createImage(name);
         } catch (Exception e) { }
      }
      return image;
   }

   public static final void unloadImages() {
      // Nulled images are loaded again by the next loadImage call for them.
      introImage = interfaceImage = menuImage = burnImage = carsImage = null;
      itemsImage = playerImage = policeImage = tilesetImage = windowImage = null;
      MidiPlayer.close();
   }

   /**
    * Breaks the help and about texts into lines that fit between the left edge and the scroll
    * bar, and measures the rows of the screen and the widths of the pause menu and options.
    */
   public static final void layoutTexts() {
      int width = screenWidth - 16;
      // The arrays are replaced by their wrapped lines. A later call wraps lines that already fit,
      // which leaves them as they are.
      helpLines = wrapLines(helpLines, width);
      aboutLines = wrapLines(aboutLines, width);
      GameCanvas.helpLineCount = helpLines.length;
      GameCanvas.aboutLineCount = aboutLines.length;
      // Rows are 10 px apart from y 3 and end above the soft key labels.
      GameCanvas.visibleRows = (screenHeight - 15) / 10;
      int soundWidth = Math.max(textWidth(settingTexts[0]), textWidth(settingTexts[1]));
      pauseMenuWidth = 0;
      for (int i = 0; i < pauseMenuTexts.length; i++) {
         int lineWidth = textWidth(pauseMenuTexts[i]);
         // Entry 2 is empty and is followed by either sound status, so it is measured with the
         // wider one.
         if (i == 2) {
            lineWidth += soundWidth;
         }
         pauseMenuWidth = Math.max(pauseMenuWidth, lineWidth);
      }
      optionsLabelWidth = Math.max(textWidth(settingTexts[0]), textWidth(settingTexts[settingTexts.length - 1]));
   }

   private static int textWidth(String text) {
      // With no Graphics, drawText only measures and returns the width.
      return GameCanvas.drawText(null, text, 0, 0, false);
   }

   // Each paragraph is broken at spaces; a line that already fits stays as it is.
   private static String[] wrapLines(String[] paragraphs, int width) {
      Vector lines = new Vector();
      for (int p = 0; p < paragraphs.length; p++) {
         String text = paragraphs[p];
         String line = null;
         int start = 0;
         // The <= lets a text ending in a space, or an empty text, yield a final empty word. An
         // empty paragraph becomes one empty line, which keeps the blank line between paragraphs.
         while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
               end = text.length();
            }
            String word = text.substring(start, end);
            if (line == null) {
               line = word;
            } else if (textWidth(line + " " + word) <= width) {
               line = line + " " + word;
            } else {
               lines.addElement(line);
               line = word;
            }
            start = end + 1;
         }
         // The last line of each paragraph is always added, so each paragraph gives at least one
         // line.
         lines.addElement(line);
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   // Returns at once; the loading screen follows the thread through loadingProgress.
   public static final void startLoading() {
      // Each call starts a new thread on the same GameData.instance, and each thread ends by
      // starting the game.
      new Thread(instance).start();
   }

   /**
    * Reads the map into mapData, the same array from the second round on, shows the intro lines
    * for a few seconds and starts the round.
    */
   public final void run() {
      loadingComplete = false;
      loadingProgress = 0;
      // Later rounds overwrite the same array in place.
      if (mapData == null) {
         mapData = new short[172][120];
      }
      try {
         DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/map.dat"));
         for (int x = 0; x < 172; x++) {
            for (int y = 0; y < 120; y++) {
               mapData[x][y] = in.readShort();
            }
            // Percent of columns read: after column 85, (85 + 1) * 100 / 172 = 50. After the last
            // column it is 100.
            loadingProgress = (x + 1) * 100 / 172;
            repaintLoading();
         }
         in.close();
      } catch (Exception e) { }
      loadingComplete = true;
      repaintLoading();
      try {
         Thread.sleep(3000L);
      } catch (InterruptedException e) { }
      // startGame runs on this loading thread, not on the UI thread.
      BelraLor.startGame();
   }

   private static void repaintLoading() {
      if (GameCanvas.instance != null) {
         GameCanvas.instance.repaint();
         // serviceRepaints paints at once, so the progress shows while this loop still runs.
         GameCanvas.instance.serviceRepaints();
      }
   }

   public static final void updateMusic(boolean play) {
      if (!play) {
         MidiPlayer.stop();
      } else if (soundEnabled) {
         MidiPlayer.play();
      }
   }

   public static final void setSoundEnabled(boolean enabled) {
      soundEnabled = enabled;
      // Turning sound on does not start the music; the next updateMusic(true) does.
      if (!enabled) {
         MidiPlayer.stop();
      }
   }

   /**
    * Puts the player's name with the score in its place, behind equal scores, keeps 5 entries
    * and saves. newScoreIndex is -1 when the score did not make the list.
    */
   public static final void addHighscore(int score) {
      int place = 0;
      // Equal scores keep their places. With 500, 300, 300, 0, 0 a new 300 goes to place 3. With
      // 500, 0, 0, 0, 0 a new 0 reaches place 5 and is not listed.
      while (place < highscoreValues.size() && ((Integer) highscoreValues.elementAt(place)).intValue() >= score) {
         place++;
      }
      if (place < 5) {
         // trim drops the padding spaces of the fixed-length name, so an all-space name is stored
         // as "".
         highscoreNames.insertElementAt(String.valueOf(playerName).trim(), place);
         highscoreValues.insertElementAt(new Integer(score), place);
         // setSize drops the sixth entry pushed out by the insert.
         highscoreNames.setSize(5);
         highscoreValues.setSize(5);
         newScoreIndex = (byte) place;
      } else {
         newScoreIndex = -1;
      }
      saveHighscores();
   }

   // Writes the list, the name and both settings as the store's single record.
   public static final void saveHighscores() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         for (int i = 0; i < 5; i++) {
            out.writeUTF((String) highscoreNames.elementAt(i));
            out.writeInt(((Integer) highscoreValues.elementAt(i)).intValue());
         }
         for (int i = 0; i < playerName.length; i++) {
            out.writeChar(playerName[i]);
         }
         out.writeBoolean(soundEnabled);
         out.writeBoolean(hintsEnabled);
         byte[] data = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
         // The first save adds the record. Every later save overwrites record 1, the one the
         // constructor reads.
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
         store.closeRecordStore();
      } catch (Exception e) { }
   }

   /**
    * The 16-character code of one list entry: a hash of the name plus the score, mixed by a
    * one-to-one 64-bit function and written as 16 hex digits. null for an empty slot.
    */
   public static final String encodeCode(String name, int score) {
      // Score 0 marks an empty slot.
      if (score == 0) {
         return null;
      }
      long value = 0xCBF29CE484222325L;
      // The name is folded in char by char. An empty name leaves the starting constant unchanged.
      for (int i = 0; i < name.length(); i++) {
         value = (value ^ name.charAt(i)) * 0x100000001B3L;
      }
      // The score is added after the name, so one name with two different scores gives two
      // different values.
      value += score;
      // Both multipliers are odd, and each xor with a right shift of the value can be undone. That
      // makes every step one-to-one on 64 bits.
      value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
      value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
      value ^= value >>> 31;
      StringBuffer code = new StringBuffer(16);
      for (int i = 0; i < 16; i++) {
         // Most significant digit first: i = 0 takes bits 63 to 60, and i = 15 takes bits 3 to 0.
         code.append(CODE_CHARS.charAt((int) (value >>> (60 - 4 * i)) & 15));
      }
      return code.toString();
   }
}
