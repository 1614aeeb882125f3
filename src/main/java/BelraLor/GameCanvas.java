/*
 * Runs the game's front-end screens on one full-screen canvas: a loading view, the main menu, a
 * high-score list with a code box, a name-entry grid, options, two scrolling text pages and an
 * exit prompt. The static byte screenState chooses what paint draws and how keyPressed and
 * commandAction react. Those two methods change screenState, the selection indexes and the
 * soft-key captions, then repaint. A thread started by the constructor ticks every 80 ms to
 * animate the menu and to auto-scroll a held text page. All text goes through drawText, which
 * draws glyphs from one bitmap font image, or only measures them. All state lives in static fields
 * that are shared with GameData and BelraLor.
 */
package BelraLor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameCanvas extends Canvas implements Runnable {
   /**
    * The three colours used on every screen: the background fill, the highlight for selected rows
    * and boxes, and the borders. commandAction swaps all three at once when name entry ends, so
    * change them as a set.
    */
   public static int bgColor = 0x8CBA14;
   public static int highlightColor = 0x9ED017;
   public static int borderColor = 0x446706;
   /**
    * Current screen: 0 loading, 1 and 5 scrolling text pages, 2 high scores, 3 name entry, 4
    * options, 7 exit prompt and 9 main menu. Screens 6 and 8 paint only the background. The field
    * starts at 9.
    */
   public static byte screenState = 9;
   /**
    * When set, leaving screen 1 or 5 calls BelraLor.resumeGame instead of going back to the menu.
    */
   public static boolean roundInProgress = false;
   /**
    * Selected main-menu entry. It wraps over GameData.mainMenuTexts, and commandAction maps values
    * 0 to 6 to menu actions.
    */
   public static byte menuIndex = 0;
   /**
    * Selected high-score row. It also picks the entry whose code is encoded in the box below the
    * list.
    */
   public static byte listIndex = 0;
   /**
    * Name-entry cursor, with column 0-9 and row 0-4. Row 4 is the delete bar under the 10x4
    * character grid.
    */
   public static byte cursorCol = 0;
   public static byte cursorRow = 0;
   /**
    * Selected options row: 0 for sound and 2 for hints.
    */
   public static byte optionIndex = 0;
   /**
    * Write position in GameData.playerName, starting at the last slot. This static initialiser
    * needs GameData.playerName to exist when the class loads.
    */
   public static byte nameCursor = (byte)(GameData.playerName.length - 1);
   /**
    * Loop condition of run. It is cleared when the game starts loading and when the exit prompt is
    * confirmed.
    */
   public static boolean running = false;
   /**
    * Set while up or down is held on a text page. Once 200 ms have passed since keyPressTime, run
    * repeats the scroll.
    */
   public static boolean scrollingBack = false;
   public static boolean scrollingForward = false;
   public static long keyPressTime = 0L;
   /**
    * animFrame cycles 0-15 and picks the menu figure's pose. blinkFrame cycles 0-6 and drives the
    * selection marker and the flames.
    */
   public static byte animFrame = 0;
   public static byte blinkFrame = 0;
   /**
    * Holds back the menu animation for one tick. run clears it on a tick where it does not
    * animate, and animates only once it is false.
    */
   public static boolean idleStarted = true;
   /**
    * Time of the last finished paint. run and commandAction hold off new repaints until 80 ms
    * after it.
    */
   public static long lastPaintTime = 0L;
   /**
    * First visible line and total line count of each text page. The scroll values stay between 0
    * and the count minus visibleRows.
    */
   public static int aboutScroll = 0;
   public static int aboutLineCount = 0;
   public static int helpScroll = 0;
   public static int helpLineCount = 0;
   /**
    * Number of 10-pixel text lines a page shows. The scroll limits and the scroll bar are computed
    * from it.
    */
   public static int visibleRows = 0;
   public static GameCanvas instance = null;
   /**
    * Shared command objects, created once by the first constructor. Only their type and label
    * matter here: OK commands fill the left caption and CANCEL commands fill the right one.
    */
   public static Command cmdSelect = null;
   public static Command cmdBack = null;
   public static Command cmdDone = null;
   public static Command cmdEnter = null;
   public static Command cmdEdit = null;
   public static Command cmdYes = null;
   public static Command cmdNo = null;
   public static Command cmdBlank = null;
   /**
    * Soft-key captions, drawn at the bottom corners by every screen except loading. A null caption
    * is not drawn.
    */
   public static String leftLabel = null;
   public static String rightLabel = null;

   /**
    * Builds a canvas on the given screen. It sets full-screen mode, registers itself as the static
    * instance, resets the captions to that screen's commands and starts the tick thread.
    */
   public GameCanvas(byte screenState) {
      this.setFullScreenMode(true);
      instance = this;
      // Each command is created only while its field is null. Later canvases therefore reuse the
      // same objects, which keeps the identity checks in commandAction and keyPressed working.
      if(cmdSelect == null) {
         cmdSelect = new Command(GameData.commandLabels[0], Command.OK, 1);
      }

      if(cmdBack == null) {
         cmdBack = new Command(GameData.commandLabels[1], Command.CANCEL, 1);
      }

      if(cmdDone == null) {
         cmdDone = new Command(GameData.commandLabels[2], Command.CANCEL, 1);
      }

      if(cmdEnter == null) {
         // cmdEnter has the same label and type as cmdSelect. keyPressed sends it in place of
         // cmdSelect on name entry, and commandAction handles both the same way.
         cmdEnter = new Command(GameData.commandLabels[0], Command.OK, 1);
      }

      if(cmdEdit == null) {
         cmdEdit = new Command(GameData.commandLabels[3], Command.OK, 1);
      }

      if(cmdYes == null) {
         cmdYes = new Command(GameData.menuTexts[1][0], Command.OK, 1);
      }

      if(cmdNo == null) {
         cmdNo = new Command(GameData.menuTexts[2][0], Command.CANCEL, 1);
      }

      if(cmdBlank == null) {
         // A one-space caption, used while loading. The left label is then non-null but draws no
         // glyph.
         cmdBlank = new Command(" ", Command.OK, 1);
      }

      // removeCommand only clears a caption by command type, so these calls blank both captions
      // before the screen's own commands are added.
      this.removeCommand(cmdSelect);
      this.removeCommand(cmdBack);
      this.removeCommand(cmdDone);
      this.removeCommand(cmdEnter);
      this.removeCommand(cmdEdit);
      this.removeCommand(cmdYes);
      this.removeCommand(cmdNo);
      this.removeCommand(cmdBlank);
      // Only screens 1-5 and 9 get commands. Screen 9 also falls into the empty 6-8 cases and
      // re-arms the one-tick animation delay.
      GameCanvas.screenState = screenState;
      switch(screenState) {
      case 1:
         this.addCommand(cmdBack);
         break;
      case 2:
         this.addCommand(cmdBack);
         break;
      case 3:
         this.addCommand(cmdDone);
         this.addCommand(cmdEnter);
         break;
      case 4:
         this.addCommand(cmdBack);
         break;
      case 5:
         this.addCommand(cmdBack);
         break;
      case 9:
         this.addCommand(cmdSelect);
         idleStarted = true;
      case 6:
      case 7:
      case 8:
      }

      // Each construction starts its own thread running run. Because running is static, setting it
      // false stops every such loop.
      Thread thread = new Thread(this);
      running = true;
      thread.start();
   }

   /**
    * Draws the current screen over a full background fill and then stamps the paint time.
    */
   public final void paint(Graphics graphics) {
      // Clears the whole screen to bgColor, so the screen methods only draw their content on top.
      graphics.setColor(bgColor);
      graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
      switch(screenState) {
      case 0:
         paintLoadingScreen(graphics);
         break;
      case 1:
         drawTextList(graphics, GameData.helpLines, helpLineCount, helpScroll, 17);
         break;
      case 2:
         paintHighscores(graphics);
         break;
      case 3:
         paintNameEntry(graphics);
         break;
      case 4:
         paintOptions(graphics);
         break;
      case 5:
         drawTextList(graphics, GameData.aboutLines, aboutLineCount, aboutScroll, 17);
         break;
      case 6:
      default:
         break;
      case 7:
         paintExitPrompt(graphics);
         break;
      case 9:
         paintMainMenu(graphics);
      }

      // Stamped after drawing, so that run and commandAction can keep repaints at least 80 ms
      // apart.
      lastPaintTime = System.currentTimeMillis();
   }

   /**
    * Draws the logo, a small scene of sprites, the menu entries with a marker on the selected one,
    * and the captions.
    */
   public static final void paintMainMenu(Graphics graphics) {
      // Layout anchors: menu text at 15% of the width and 40% of the height, and the scene at two
      // thirds of the width. For a 176x208 screen this gives x = 26, y = 83 and x1 = 117.
      int x = 15 * GameData.screenWidth / 100;
      int y = 40 * GameData.screenHeight / 100;
      int x1 = 2 * GameData.screenWidth / 3;
      int y1 = y;
      // Until the menu image exists, nothing but the background is drawn.
      if(GameData.menuImage != null) {
         // Logo size follows the screen height. Above 240 it is a 109x56 region of introImage,
         // above 131 an 81x42 region of menuImage, and otherwise a 118x21 strip at y = 3. For
         // 176x208 the 81x42 logo lands at (47, 13).
         if(GameData.screenHeight > 240) {
            int logoX = (GameData.screenWidth - 109) / 2;
            int logoY = GameData.screenHeight / 16;
            graphics.drawRegion(GameData.introImage, 0, 18, 109, 56, 0, logoX, logoY, 0);
         } else if(GameData.screenHeight > 131) {
            int logoX = (GameData.screenWidth - 81) / 2;
            int logoY = GameData.screenHeight / 16;
            graphics.drawRegion(GameData.menuImage, 0, 0, 81, 42, 0, logoX, logoY, 0);
         } else {
            int logoX = (GameData.screenWidth - 118) / 2;
            graphics.drawRegion(GameData.menuImage, 0, 0, 118, 21, 0, logoX, 3, 0);
         }

         Image crowdImage;
         if(!GameData.swappedRoles) {
            crowdImage = GameData.policeImage;
         } else {
            crowdImage = GameData.playerImage;
         }

         // On narrow screens the five crowd sprites move 10 px right. The shift is undone before
         // the car, so only the crowd moves.
         if(GameData.screenWidth <= 130) {
            x1 += 10;
         }

         // Short screens lift the whole scene by 12 px. Unlike the x shift, this lift also applies
         // to the car and the figure.
         if(GameData.screenHeight <= 130) {
            y1 -= 12;
         }

         // Draws five 8x23 sprites from column 64 of the chosen sheet, taken from four source rows
         // and staggered so they overlap as a group.
         graphics.drawRegion(crowdImage, 64, 23, 8, 23, 0, x1 + 10, y1 + 2, 0);
         graphics.drawRegion(crowdImage, 64, 69, 8, 23, 0, x1, y1 + 6, 0);
         graphics.drawRegion(crowdImage, 64, 46, 8, 23, 0, x1 + 20, y1 + 8, 0);
         graphics.drawRegion(crowdImage, 64, 0, 8, 23, 0, x1 + 5, y1 + 12, 0);
         graphics.drawRegion(crowdImage, 64, 0, 8, 23, 0, x1 + 14, y1 + 13, 0);
         if(GameData.screenWidth <= 130) {
            x1 -= 10;
         }

         int carX = x1 + 2;
         int carY = y1 + 24;
         graphics.drawRegion(GameData.carsImage, 96, 42, 40, 30, 0, carX, carY, 0);
         if(GameData.carsBurnable) {
            // flames above the car
            // The flames take 5 of the marker's 7 frames; the shared counter is left as it is.
            int flameFrame = blinkFrame % 5;
            carX += 7;
            carY -= 23;
            graphics.drawRegion(GameData.burnImage, flameFrame * 30, 0, 30, 40, 0, carX, carY, 0);
         }

         int figureX = x1 + 20;
         int figureY = y1 + 42;
         if(!GameData.swappedRoles) {
            if(GameData.screenHeight > 130) {
               // animFrame runs from 0 to 15, so the first pose shows for 11 of every 16 ticks and
               // the second pose for the remaining 5.
               if(animFrame < 11) {
                  graphics.drawRegion(GameData.menuImage, 71, 64, 10, 23, 0, figureX, figureY, 0);
               } else {
                  graphics.drawRegion(GameData.menuImage, 71, 41, 10, 23, 0, figureX, figureY, 0);
               }
            } else if(animFrame < 11) {
               graphics.drawRegion(GameData.menuImage, 64, 42, 10, 23, 0, figureX, figureY, 0);
            } else {
               graphics.drawRegion(GameData.menuImage, 64, 19, 10, 23, 0, figureX, figureY, 0);
            }
         } else {
            graphics.drawRegion(GameData.policeImage, 48, 69, 8, 23, 0, figureX, figureY, 0);
         }

         // Menu text starts at 40% of the height, or at 26 on screens up to 131 px high, then
         // moves 6 px lower. Screens up to 128 px wide pin x to 13.
         int y2 = y;
         if(GameData.screenHeight <= 131) {
            y2 = 26;
         }

         if(GameData.screenWidth <= 128) {
            x = 13;
         }

         y2 += 6;

         for(int option = 0; option < GameData.mainMenuTexts.length; ++option) {
            if(option == menuIndex) {
               // The chosen entry is drawn in normal glyphs and the others are dimmed. The 8x13
               // marker sits 10 px to its left and takes one of seven frames from burnImage,
               // chosen by blinkFrame.
               drawText(graphics, GameData.mainMenuTexts[option], x, y2, false);
               graphics.drawRegion(GameData.burnImage, 80 + blinkFrame % 7 * 8, 80, 8, 13, 0, x - 10, y2 - 3, 0);
            } else {
               drawText(graphics, GameData.mainMenuTexts[option], x, y2, true);
            }

            // Rows are 11 px apart, or 15 px apart on screens taller than 240.
            y2 += 11;
            if(GameData.screenHeight > 240) {
               y2 += 4;
            }
         }

         if(leftLabel != null) {
            // Each caption sits 3 px in from its corner, with its 9-px glyph row ending 3 px above
            // the bottom. The right caption is first measured with a null Graphics, so that its
            // right edge lands 3 px from the screen edge.
            int labelY = GameData.screenHeight - 3 - 9;
            drawText(graphics, leftLabel, 3, labelY, false);
         }

         if(rightLabel != null) {
            int labelX = GameData.screenWidth - drawText(null, rightLabel, 0, 0, false) - 3;
            int labelY = GameData.screenHeight - 3 - 9;
            drawText(graphics, rightLabel, labelX, labelY, false);
         }
      }

   }

   /**
    * Shows a caption and a progress bar until loading completes, then shows the intro lines
    * instead.
    */
   public static final void paintLoadingScreen(Graphics graphics) {
      if(!GameData.loadingComplete) {
         int textWidth = drawText(null, GameData.loadingCaption, 0, 0, false);
         drawText(graphics, GameData.loadingCaption, GameData.screenWidth / 2 - textWidth / 2, GameData.screenHeight / 2, false);
         // The bar is two thirds of the screen width and sits 13 px below the caption. Example: a
         // width of 176 gives barWidth 117 at barX 29, and progress 50 fills (117 - 2) * 50 / 100
         // = 57 px.
         int barWidth = 2 * GameData.screenWidth / 3;
         int barX = (GameData.screenWidth - barWidth) / 2;
         int barY = GameData.screenHeight / 2 + 13;
         int fillWidth = (barWidth - 2) * GameData.loadingProgress / 100;
         graphics.setColor(0xFFFFFF);
         // Clips to the bar's rectangle. Nothing else is drawn after it in this paint.
         graphics.setClip(barX, barY, barWidth, 8);
         graphics.drawRect(barX, barY, barWidth - 1, 7);
         graphics.fillRect(barX + 1, barY + 1, fillWidth, 7);
         return;
      }

      // Once loading is done, introLines are stacked 10 px apart, each centred horizontally, with
      // the whole block centred vertically.
      int y = (GameData.screenHeight - GameData.introLines.length * 10) / 2;
      for(int line = 0; line < GameData.introLines.length; ++line) {
         int textWidth = drawText(null, GameData.introLines[line], 0, 0, false);
         drawText(graphics, GameData.introLines[line], (GameData.screenWidth - textWidth) / 2, y, false);
         y += 10;
      }

   }

   /**
    * Lists names and scores, highlights the selected row, and below the list shows a box with a
    * code built from that row.
    */
   public static final void paintHighscores(Graphics graphics) {
      // Names start at one eighth of the width and values end at seven eighths. y rises before
      // each row is drawn, so the first row sits at 10, or at width / 8 + 1 on screens taller than
      // 240.
      int x2 = GameData.screenWidth / 8;
      int x = 7 * GameData.screenWidth / 8;
      int y = 0;
      if(GameData.screenHeight > 240) {
         y = GameData.screenWidth / 8 - 9;
      }

      for(int entry = 0; entry < GameData.highscoreNames.size(); ++entry) {
         y += 10;
         // The value is measured first so it can be right-aligned against x.
         int valueWidth = drawText(null, String.valueOf(GameData.highscoreValues.elementAt(entry)), 0, 0, false);
         // The selected row gets an 11-px highlight bar with a one-pixel border, spanning both
         // columns plus margins.
         if(entry == listIndex) {
            graphics.setColor(highlightColor);
            graphics.fillRect(x2 - 2, y - 1, x - x2 + 3, 11);
            graphics.setColor(borderColor);
            graphics.drawRect(x2 - 2, y - 1, x - x2 + 2, 10);
         }

         // The entry at GameData.newScoreIndex is drawn in normal glyphs, and every other entry is
         // dimmed.
         if(entry != GameData.newScoreIndex) {
            drawText(graphics, (String)GameData.highscoreNames.elementAt(entry), x2, y, true);
            drawText(graphics, String.valueOf(GameData.highscoreValues.elementAt(entry)), x - valueWidth, y, true);
         } else {
            drawText(graphics, (String)GameData.highscoreNames.elementAt(entry), x2, y, false);
            drawText(graphics, String.valueOf(GameData.highscoreValues.elementAt(entry)), x - valueWidth, y, false);
         }
      }

      // The box is as wide as codeFooter plus 6 px and 47 px tall. It is centred in the space left
      // after a 9-px gap below the list and a 9-px caption row. Example: rows ending at y = 50 on
      // a 208-high screen give boxY = 59 + (208 - 59 - 56) / 2 = 105.
      int boxWidth = drawText(null, GameData.codeFooter, 0, 0, false) + 6;
      int boxX = (GameData.screenWidth - boxWidth) / 2;
      y += 9;
      int lineY;
      int boxY = lineY = y + (GameData.screenHeight - y - 47 - 9) / 2;
      // Box layout from the top: a 12-px header row, a divider, a 21-px highlighted band for the
      // code, another divider, then the footer row.
      graphics.setColor(borderColor);
      graphics.drawRect(boxX, lineY, boxWidth - 1, 46);
      lineY += 12;
      graphics.drawLine(boxX, lineY, boxX + boxWidth - 1, lineY);
      graphics.setColor(highlightColor);
      ++lineY;
      graphics.fillRect(boxX + 1, lineY, boxWidth - 2, 21);
      graphics.setColor(borderColor);
      lineY += 21;
      graphics.drawLine(boxX, lineY, boxX + boxWidth - 1, lineY);
      int y1 = boxY + 2;
      int headerWidth = drawText(null, GameData.codeHeader, 0, 0, false);
      drawText(graphics, GameData.codeHeader, boxX + (boxWidth - headerWidth) / 2, y1, true);
      // Code groups are centred on columns at three eighths and five eighths of the box width.
      int leftColumn = boxX + 3 * boxWidth / 8;
      int rightColumn = boxX + 5 * boxWidth / 8;
      y1 += 12;
      String code;
      int partWidth;
      // the 16-character code is shown as four groups of four in two columns
      if((code = GameData.encodeCode(String.valueOf(GameData.highscoreNames.elementAt(listIndex)), ((Integer)GameData.highscoreValues.elementAt(listIndex)).intValue())) != null) {
         partWidth = drawText(null, code.substring(0, 4), 0, 0, false);
         drawText(graphics, code.substring(0, 4), leftColumn - partWidth / 2, y1, true);
         partWidth = drawText(null, code.substring(4, 8), 0, 0, false);
         drawText(graphics, code.substring(4, 8), rightColumn - partWidth / 2, y1, true);
         y1 += 10;
         partWidth = drawText(null, code.substring(8, 12), 0, 0, false);
         drawText(graphics, code.substring(8, 12), leftColumn - partWidth / 2, y1, true);
         partWidth = drawText(null, code.substring(12, 16), 0, 0, false);
         drawText(graphics, code.substring(12, 16), rightColumn - partWidth / 2, y1, true);
      } else {
         y1 += 10;
      }

      y1 += 12;
      drawText(graphics, GameData.codeFooter, boxX + 3, y1, true);
      if(leftLabel != null) {
         int labelY = GameData.screenHeight - 3 - 9;
         drawText(graphics, leftLabel, 3, labelY, false);
      }

      if(rightLabel != null) {
         int labelX = GameData.screenWidth - drawText(null, rightLabel, 0, 0, false) - 3;
         int labelY = GameData.screenHeight - 3 - 9;
         drawText(graphics, rightLabel, labelX, labelY, false);
      }

   }

   /**
    * Draws the title, the name being typed, a 10x4 character grid and a delete bar, marking the
    * cursor in each.
    */
   public static final void paintNameEntry(Graphics graphics) {
      int x = GameData.screenWidth / 2;
      int y = 30;
      int x2 = 0;
      // The title goes at y = 30, or at 3 on screens up to 128 px high and at 12 up to 160. The
      // name row follows 14 px lower.
      if(GameData.screenHeight <= 128) {
         y = 3;
      } else if(GameData.screenHeight <= 160) {
         y = 12;
      }

      x2 = drawText(null, GameData.nameEntryTitle, 0, 0, false) / 2;
      drawText(graphics, GameData.nameEntryTitle, x - x2 - 1, y, false);
      y += 14;
      // The name row starts 36 px left of centre with 8 px per character. The frame drawn after it
      // is a fixed 73 px wide.
      x -= 36;

      for(x2 = 0; x2 < GameData.playerName.length; ++x2) {
         // The write position gets a highlight cell and an underline one pixel below the glyph
         // row.
         if(x2 == nameCursor) {
            graphics.setColor(highlightColor);
            graphics.fillRect(x + x2 * 8 - 1, y - 1, 8, 11);
            graphics.setColor(borderColor);
            graphics.drawLine(x + x2 * 8 - 1, y + 9 + 1, x + x2 * 8 - 1 + 8, y + 9 + 1);
         }

         drawText(graphics, String.valueOf(GameData.playerName[x2]), x + x2 * 8, y, false);
      }

      graphics.drawRect(x - 2, y - 2, 73, 13);
      // The grid panel is 103x43 and centred. Cells are 10 px with a 3-px inset, so the ten
      // columns take 100 px.
      x = (GameData.screenWidth - 103) / 2;
      y = (GameData.screenHeight - 43) / 2;
      graphics.setColor(highlightColor);
      graphics.fillRect(x, y, 103, 43);
      graphics.setColor(borderColor);
      graphics.drawRect(x, y, 102, 42);

      int x1;
      int textX;
      // 10x4 character grid
      for(x2 = 0; x2 < 4; ++x2) {
         for(x1 = 0; x1 < 10; ++x1) {
            // The cursor cell is filled with bgColor, framed in white and drawn undimmed. Every
            // other cell uses dim glyphs on the panel's highlight colour.
            if(x1 == cursorCol && x2 == cursorRow) {
               graphics.setColor(bgColor);
               graphics.fillRect(x + x1 * 10 + 3 - 2, y + x2 * 10 + 3 - 2, 10 + 1, 10 + 1);
               graphics.setColor(0xFFFFFF);
               graphics.drawRect(x + x1 * 10 + 3 - 2, y + x2 * 10 + 3 - 2, 10, 10);
               textX = x + x1 * 10;
               drawText(graphics, String.valueOf(gridChar(x1, x2)), textX + 3, y + x2 * 10 + 3 - 1, false);
            } else {
               textX = x + x1 * 10;
               drawText(graphics, String.valueOf(gridChar(x1, x2)), textX + 3, y + x2 * 10 + 3 - 1, true);
            }
         }
      }

      // x2 now holds the top of the delete bar, 42 px below the panel top, so the bar's top border
      // shares a row with the panel's bottom border.
      x2 = y + 42;
      graphics.setColor(highlightColor);
      graphics.fillRect(x, x2, 103, 15);
      graphics.setColor(borderColor);
      graphics.drawRect(x, x2, 102, 14);
      x1 = drawText(null, GameData.deleteText, 0, 0, false);
      // Row 4 is the delete bar's cursor position. When it is selected, the bar gets the same
      // inverted look as a grid cell.
      if(cursorRow != 4) {
         textX = (GameData.screenWidth - x1) / 2;
         y = x2 + 3;
         drawText(graphics, GameData.deleteText, textX, y, true);
      } else {
         graphics.setColor(bgColor);
         graphics.fillRect(x + 1, x2 + 1, 103 - 2, 15 - 2);
         graphics.setColor(0xFFFFFF);
         graphics.drawRect(x + 1, x2 + 1, 102 - 2, 14 - 2);
         textX = (GameData.screenWidth - x1) / 2;
         y = x2 + 3;
         drawText(graphics, GameData.deleteText, textX, y, false);
      }

      if(leftLabel != null) {
         x1 = GameData.screenHeight - 3 - 9;
         drawText(graphics, leftLabel, 3, x1, false);
      }

      if(rightLabel != null) {
         x1 = GameData.screenWidth - drawText(null, rightLabel, 0, 0, false) - 3;
         textX = GameData.screenHeight - 3 - 9;
         drawText(graphics, rightLabel, x1, textX, false);
      }

   }

   /**
    * Draws two checkboxes, sound and hints, vertically centred. They match optionIndex 0 and
    * 2. Index 1 has no row here.
    */
   public static final void paintOptions(Graphics graphics) {
      // x2 centres a 10-px box, a 3-px gap and the label width (optionsLabelWidth + 13). Example
      // for height 208: y2 = 3 + 96 - 27 + 16 = 88 for sound, and 104 for hints.
      int x2 = 3 + (GameData.screenWidth - 6 - (GameData.optionsLabelWidth + 13)) / 2;
      int y2 = 3 + (GameData.screenHeight - 6 - 9) / 2 - 27;
      y2 += 16;
      // A checked box is a highlight square with a 6x6 border-colour square inside, and an
      // unchecked box is plain background. The 9x9 frame is drawn over either.
      if(GameData.soundEnabled) {
         graphics.setColor(highlightColor);
         graphics.fillRect(x2, y2, 10, 10);
         graphics.setColor(borderColor);
         graphics.fillRect(x2 + 2, y2 + 2, 6, 6);
      } else {
         graphics.setColor(bgColor);
         graphics.fillRect(x2, y2, 10, 10);
      }

      graphics.setColor(borderColor);
      graphics.drawRect(x2, y2, 9, 9);
      // The label of the selected row is undimmed.
      if(optionIndex == 0) {
         drawText(graphics, GameData.settingTexts[0], x2 + 13, y2 + 1, false);
      } else {
         drawText(graphics, GameData.settingTexts[0], x2 + 13, y2 + 1, true);
      }

      y2 += 16;
      if(GameData.hintsEnabled) {
         graphics.setColor(highlightColor);
         graphics.fillRect(x2, y2, 10, 10);
         graphics.setColor(borderColor);
         graphics.fillRect(x2 + 2, y2 + 2, 6, 6);
      } else {
         graphics.setColor(bgColor);
         graphics.fillRect(x2, y2, 10, 10);
      }

      graphics.setColor(borderColor);
      graphics.drawRect(x2, y2, 9, 9);
      if(optionIndex == 2) {
         // The last settingTexts entry labels the hints row, whatever the array's length.
         drawText(graphics, GameData.settingTexts[GameData.settingTexts.length - 1], x2 + 13, y2 + 1, false);
      } else {
         drawText(graphics, GameData.settingTexts[GameData.settingTexts.length - 1], x2 + 13, y2 + 1, true);
      }

      if(leftLabel != null) {
         int labelY = GameData.screenHeight - 3 - 9;
         drawText(graphics, leftLabel, 3, labelY, false);
      }

      if(rightLabel != null) {
         int labelX = GameData.screenWidth - drawText(null, rightLabel, 0, 0, false) - 3;
         int labelY = GameData.screenHeight - 3 - 9;
         drawText(graphics, rightLabel, labelX, labelY, false);
      }

   }

   /**
    * Centres the lines of GameData.menuTexts[5] on screen and draws the captions.
    */
   public static final void paintExitPrompt(Graphics graphics) {
      // Lines are 10 px apart, and the block is raised by half the line count, rounded down, times
      // 10. Example: three lines on a 208-high screen start at 99 - 10 = 89.
      int y = (GameData.screenHeight - 9) / 2;
      if(GameData.menuTexts[5].length > 1) {
         y -= GameData.menuTexts[5].length / 2 * 10;
      }

      for(int line = 0; line < GameData.menuTexts[5].length; ++line) {
         int x1 = (GameData.screenWidth - drawText(null, GameData.menuTexts[5][line], 0, 0, false)) / 2;
         drawText(graphics, GameData.menuTexts[5][line], x1, y, false);
         y += 10;
      }

      if(leftLabel != null) {
         int labelY = GameData.screenHeight - 3 - 9;
         drawText(graphics, leftLabel, 3, labelY, false);
      }

      if(rightLabel != null) {
         int labelX = GameData.screenWidth - drawText(null, rightLabel, 0, 0, false) - 3;
         int labelY = GameData.screenHeight - 3 - 9;
         drawText(graphics, rightLabel, labelX, labelY, false);
      }

   }

   // flags: 1 = centered, 2 = vertical centre anchor, 8 = right aligned, 32 = bottom anchor
   public static final void drawTextList(Graphics graphics, String[] strings, int count, int first, int flags) {
      // paint passes 17. Bit 16 is not tested here, so 17 acts as flag 1 and centres each line on
      // (screenWidth - 13) / 2 + 3, which is 84 for a width of 176.
      int x1 = 3;
      if((flags & 1) != 0) {
         x1 = (GameData.screenWidth - 13) / 2 + 3;
      }

      int y1;
      // When there are fewer lines than fit, they are centred vertically. For example, 4 lines
      // with 15 visible rows start at 3 + 11 * 10 / 2 = 58.
      if(count < visibleRows) {
         y1 = 3 + (visibleRows - count) * 10 / 2;
      } else {
         y1 = 3;
      }

      // Lines are read from strings[first] onward. Callers keep first at most count - visibleRows,
      // so the index read stays below count.
      for(int line = 0; line < visibleRows && line < count; ++line) {
         int offsetX = 0;
         int offsetY = 0;
         if((flags & 32) != 0) {
            offsetY -= 9;
         } else if((flags & 2) != 0) {
            offsetY -= 4;
         }

         if((flags & 1) != 0) {
            // Centring subtracts half the measured width, and flag 8 subtracts all of it.
            offsetX = 0 - drawText(null, strings[line + first], 0, 0, true) / 2;
         } else if((flags & 8) != 0) {
            offsetX = 0 - drawText(null, strings[line + first], 0, 0, true);
         }

         drawText(graphics, strings[line + first], x1 + offsetX, y1 + offsetY, true);
         y1 += 10;
      }

      // scroll bar
      if(count > visibleRows) {
         // The bar appears only when the lines overflow. y1 has then moved 10 px per visible row,
         // so the track is visibleRows * 10 - 2 px tall. Example: 15 rows of 30 lines give a track
         // of 148 and a thumb of 15 * 148 / 30 - 1 = 73 px. With first = 15 the thumb starts at 74
         // + 4 = 78.
         int trackHeight = y1 - 3 - 2;
         int thumbHeight = visibleRows * trackHeight / count - 1;
         int thumbY = first * trackHeight / count + 3 + 1;
         graphics.setColor(0xFFFFFF);
         // The track is a 4-px-wide white frame placed 7 px from the right edge, and the thumb is
         // a 2-px frame inside it.
         graphics.drawRect(GameData.screenWidth - 7, 3, 3, trackHeight);
         graphics.drawRect(GameData.screenWidth - 7 + 1, thumbY, 1, thumbHeight);
      }

      if(leftLabel != null) {
         int labelY = GameData.screenHeight - 3 - 9;
         drawText(graphics, leftLabel, 3, labelY, false);
      }

      if(rightLabel != null) {
         int labelX = GameData.screenWidth - drawText(null, rightLabel, 0, 0, false) - 3;
         int labelY = GameData.screenHeight - 3 - 9;
         drawText(graphics, rightLabel, labelX, labelY, false);
      }

   }

   // Draws text with the 8x9 bitmap font and returns its width; '%' toggles the dim variant.
   // With a null Graphics only the width is measured.
   public static final int drawText(Graphics g, String s, int x, int y, boolean dim) {
      // xd is the pen position, and each character advances it by 8 - kerning - spacing px.
      // Example: "AB" from x = 0 draws A at 0 and B at 7 (kerning 1), and returns 15.
      int xd = x;
      // row is kept across characters, but every drawn glyph sets its own row. Values left over
      // from earlier characters therefore only reach characters that draw nothing.
      int row = -1;

      for(int i = 0; i < s.length(); ++i) {
         int column = -1;
         int kerning = 0;
         int spacing = 0;
         int yOffset = 0;
         char ch;
         // Atlas cells are 8x9 px. A-M use row 0 and N-Z row 1, with columns counted from 'A' and
         // from 'N'. Lower-case ASCII letters fall to the default case below and draw nothing.
         if((ch = s.charAt(i)) >= 'A' && ch <= 'Z') {
            switch(ch) {
               case 'A':
                  column = ch - 'A';
                  row = 0;
                  break;
               case 'B':
               case 'C':
               case 'D':
                  column = ch - 'A';
                  row = 0;
                  kerning = 1;
                  break;
               case 'E':
               case 'F':
                  column = ch - 'A';
                  row = 0;
                  kerning = 2;
                  break;
               case 'G':
               case 'H':
                  column = ch - 'A';
                  row = 0;
                  kerning = 1;
                  break;
               case 'I':
               case 'J':
                  column = ch - 'A';
                  row = 0;
                  kerning = 3;
                  break;
               case 'K':
                  column = ch - 'A';
                  row = 0;
                  kerning = 1;
                  break;
               case 'L':
                  column = ch - 'A';
                  row = 0;
                  kerning = 2;
                  break;
               case 'M':
                  column = ch - 'A';
                  row = 0;
                  break;
               case 'N':
               case 'O':
               case 'P':
               case 'Q':
               case 'R':
               case 'S':
               case 'T':
               case 'U':
               case 'V':
                  column = ch - 'N';
                  row = 1;
                  kerning = 1;
                  break;
               case 'W':
                  column = ch - 'N';
                  row = 1;
                  break;
               case 'X':
               case 'Y':
                  column = ch - 'N';
                  row = 1;
                  kerning = 1;
                  break;
               case 'Z':
                  column = ch - 'N';
                  row = 1;
                  kerning = 2;
            }
         } else if(ch >= '0' && ch <= '9') {
            column = ch - '0';
            row = 3;
            switch(ch) {
               case '0':
                  kerning = 2;
                  break;
               case '1':
                  kerning = 3;
                  break;
               case '2':
               case '3':
                  kerning = 2;
                  break;
               case '4':
                  kerning = 1;
                  break;
               case '5':
               case '6':
               case '7':
               case '8':
               case '9':
                  kerning = 2;
            }
         } else {
            switch(ch) {
               // A space draws nothing. Together with the 8-px advance below, it moves the pen 4
               // px.
               case ' ':
                  column = -1;
                  xd -= 4;
                  break;
               case '!':
                  row = 2;
                  column = 4;
                  kerning = 3;
                  spacing = 2;
                  break;
               case '#':
                  row = 2;
                  column = 8;
                  break;
               // '%' and any unlisted character draw nothing but still advance the pen 8 px, so
               // they count toward the returned width.
               case '%':
                  dim = !dim;
                  break;
               case '&':
                  row = 3;
                  column = 12;
                  break;
               // The three apostrophe-like characters reuse the comma glyph, raised by 5 px.
               case '\'':
                  row = 2;
                  column = 6;
                  kerning = 3;
                  spacing = 2;
                  yOffset = -5;
                  break;
               case '*':
                  row = 2;
                  column = 9;
                  kerning = 1;
                  spacing = 1;
                  break;
               case '+':
                  row = 2;
                  column = 10;
                  kerning = 1;
                  spacing = 1;
                  break;
               case ',':
                  row = 2;
                  column = 6;
                  kerning = 3;
                  spacing = 2;
                  break;
               case '-':
                  row = 2;
                  column = 11;
                  kerning = 1;
                  spacing = 2;
                  break;
               case '.':
                  row = 2;
                  column = 5;
                  kerning = 3;
                  spacing = 2;
                  break;
               case ':':
                  row = 2;
                  column = 7;
                  kerning = 3;
                  spacing = 2;
                  break;
               case '=':
                  row = 2;
                  column = 12;
                  kerning = 1;
                  spacing = 1;
                  break;
               case '?':
                  row = 2;
                  column = 3;
                  kerning = 2;
                  break;
               case '@':
                  row = 3;
                  column = 10;
                  spacing = -1;
                  break;
               case '`':
                  row = 2;
                  column = 6;
                  kerning = 3;
                  spacing = 2;
                  yOffset = -5;
                  break;
               case '\u00a9':
                  row = 3;
                  column = 11;
                  spacing = -1;
                  break;
               case '\u00b4':
                  row = 2;
                  column = 6;
                  kerning = 3;
                  spacing = 2;
                  yOffset = -5;
                  break;
               // Accented capitals and their lower-case forms share the same cells, mostly in
               // columns 13-15 of rows 0-3. Ç, ç, ì and í live in row 8.
               case '\u00c0':
                  row = 0;
                  column = 15;
                  break;
               case '\u00c1':
                  row = 0;
                  column = 13;
                  break;
               case '\u00c2':
                  row = 0;
                  column = 14;
                  break;
               case '\u00c4':
                  row = 2;
                  column = 0;
                  break;
               case '\u00c7':
                  row = 8;
                  column = 13;
                  kerning = 1;
                  break;
               case '\u00c8':
                  row = 1;
                  column = 15;
                  kerning = 2;
                  break;
               case '\u00c9':
                  row = 1;
                  column = 13;
                  kerning = 2;
                  break;
               case '\u00ca':
                  row = 1;
                  column = 14;
                  kerning = 2;
                  break;
               case '\u00d2':
                  row = 2;
                  column = 15;
                  break;
               case '\u00d3':
                  row = 2;
                  column = 13;
                  break;
               case '\u00d4':
                  row = 2;
                  column = 14;
                  break;
               case '\u00d6':
                  row = 2;
                  column = 1;
                  break;
               case '\u00d9':
                  row = 3;
                  column = 15;
                  kerning = 1;
                  break;
               case '\u00da':
                  row = 3;
                  column = 13;
                  kerning = 1;
                  break;
               case '\u00db':
                  row = 3;
                  column = 14;
                  kerning = 1;
                  break;
               case '\u00dc':
                  row = 2;
                  column = 2;
                  kerning = 1;
                  break;
               case '\u00e0':
                  row = 0;
                  column = 15;
                  break;
               case '\u00e1':
                  row = 0;
                  column = 13;
                  break;
               case '\u00e2':
                  row = 0;
                  column = 14;
                  break;
               case '\u00e7':
                  row = 8;
                  column = 13;
                  kerning = 1;
                  break;
               case '\u00e8':
                  row = 1;
                  column = 15;
                  kerning = 2;
                  break;
               case '\u00e9':
                  row = 1;
                  column = 13;
                  kerning = 2;
                  break;
               case '\u00ea':
                  row = 1;
                  column = 14;
                  kerning = 2;
                  break;
               case '\u00ec':
                  row = 8;
                  column = 14;
                  kerning = 3;
                  break;
               case '\u00ed':
                  row = 8;
                  column = 15;
                  kerning = 3;
                  break;
               case '\u00f2':
                  row = 2;
                  column = 15;
                  break;
               case '\u00f3':
                  row = 2;
                  column = 13;
                  break;
               case '\u00f4':
                  row = 2;
                  column = 14;
                  break;
               case '\u00f9':
                  row = 3;
                  column = 15;
                  kerning = 1;
                  break;
               case '\u00fa':
                  row = 3;
                  column = 13;
                  kerning = 1;
                  break;
               case '\u00fb':
                  row = 3;
                  column = 14;
                  kerning = 1;
                  break;
               default:
                  column = -1;
                  break;
            }
         }

         // Dim glyphs sit four rows below their normal ones. The exception is the row-8 glyphs,
         // whose dim form is in the next row.
         if(dim) {
            if(ch != '\u00c7' && ch != '\u00e7' && ch != '\u00ec' && ch != '\u00ed') {
               row += 4;
            } else {
               ++row;
            }
         }

         // Kerning moves the glyph itself left, so a first character with kerning draws left of x.
         // For example, 'I' at x = 0 draws at -3.
         int drawX = xd - kerning;
         // A glyph is drawn only when it has a cell and a Graphics is given. The advance below
         // runs either way, so measuring and drawing always agree.
         if(column >= 0 && g != null) {
            g.drawRegion(GameData.interfaceImage, column * 8, row * 9, 8, 9, 0, drawX, y + yOffset, 0);
         }

         xd = drawX - spacing;
         xd += 8;
      }

      // The result is the pen's travel from x, including any leading kerning.
      return xd - x;
   }

   /**
    * Maps a grid cell to its character. Rows 0-2 hold A-Z followed by *, #, @ and 0, and every
    * other row holds 1-9. A cell with no listed character, such as column 9 of row 3 or a column
    * outside 0-9, gives a space. Each character returned is either a space or has a glyph in
    * drawText.
    */
   public static final char gridChar(int x, int y) {
      char ch = ' ';
      switch(y) {
         case 0:
            switch(x) {
               case 0:
                  ch = 'A';
                  break;
               case 1:
                  ch = 'B';
                  break;
               case 2:
                  ch = 'C';
                  break;
               case 3:
                  ch = 'D';
                  break;
               case 4:
                  ch = 'E';
                  break;
               case 5:
                  ch = 'F';
                  break;
               case 6:
                  ch = 'G';
                  break;
               case 7:
                  ch = 'H';
                  break;
               case 8:
                  ch = 'I';
                  break;
               case 9:
                  ch = 'J';
            }
            break;
         case 1:
            switch(x) {
               case 0:
                  ch = 'K';
                  break;
               case 1:
                  ch = 'L';
                  break;
               case 2:
                  ch = 'M';
                  break;
               case 3:
                  ch = 'N';
                  break;
               case 4:
                  ch = 'O';
                  break;
               case 5:
                  ch = 'P';
                  break;
               case 6:
                  ch = 'Q';
                  break;
               case 7:
                  ch = 'R';
                  break;
               case 8:
                  ch = 'S';
                  break;
               case 9:
                  ch = 'T';
            }
            break;
         case 2:
            switch(x) {
               case 0:
                  ch = 'U';
                  break;
               case 1:
                  ch = 'V';
                  break;
               case 2:
                  ch = 'W';
                  break;
               case 3:
                  ch = 'X';
                  break;
               case 4:
                  ch = 'Y';
                  break;
               case 5:
                  ch = 'Z';
                  break;
               case 6:
                  ch = '*';
                  break;
               case 7:
                  ch = '#';
                  break;
               case 8:
                  ch = '@';
                  break;
               case 9:
                  ch = '0';
            }
            break;
         default:
            switch(x) {
               case 0:
                  ch = '1';
                  break;
               case 1:
                  ch = '2';
                  break;
               case 2:
                  ch = '3';
                  break;
               case 3:
                  ch = '4';
                  break;
               case 4:
                  ch = '5';
                  break;
               case 5:
                  ch = '6';
                  break;
               case 6:
                  ch = '7';
                  break;
               case 7:
                  ch = '8';
                  break;
               case 8:
                  ch = '9';
            }
      }

      return ch;
   }

   /**
    * Ticks every 80 ms, but does work only when the last paint is at least 80 ms old. Key-driven
    * repaints therefore push the next active tick back.
    */
   public final void run() {
      while(running) {
         if(System.currentTimeMillis() - lastPaintTime >= 80L) {
            // On the menu, blinkFrame and animFrame each advance once per active tick, and
            // serviceRepaints makes the repaint finish before the thread sleeps.
            if(screenState == 9 && !idleStarted) {
               blinkFrame = (byte)((blinkFrame + 1) % 7);
               animFrame = (byte)((animFrame + 1) % 16);
               this.repaint();
               this.serviceRepaints();
            } else if(screenState == 1) {
               // Auto-repeat starts 200 ms after the key press and moves two lines per tick, or
               // one line when only one is left before the limit. Example: helpScroll 1 goes to 0.
               // With 30 lines and 15 rows, 14 goes to 15 and stops.
               if(scrollingBack && System.currentTimeMillis() - keyPressTime > 200L) {
                  if(helpScroll > 0) {
                     if(helpScroll > 1) {
                        helpScroll -= 2;
                     } else {
                        --helpScroll;
                     }

                     this.repaint();
                     this.serviceRepaints();
                  }
               } else if(scrollingForward && System.currentTimeMillis() - keyPressTime > 200L && helpScroll < helpLineCount - visibleRows) {
                  if(helpScroll < helpLineCount - visibleRows - 1) {
                     helpScroll += 2;
                  } else {
                     ++helpScroll;
                  }

                  this.repaint();
                  this.serviceRepaints();
               }
            } else if(screenState == 5) {
               // The second text page uses the same auto-scroll and the same held-key flags.
               if(scrollingBack && System.currentTimeMillis() - keyPressTime > 200L) {
                  if(aboutScroll > 0) {
                     if(aboutScroll > 1) {
                        aboutScroll -= 2;
                     } else {
                        --aboutScroll;
                     }

                     this.repaint();
                     this.serviceRepaints();
                  }
               } else if(scrollingForward && System.currentTimeMillis() - keyPressTime > 200L && aboutScroll < aboutLineCount - visibleRows) {
                  if(aboutScroll < aboutLineCount - visibleRows - 1) {
                     aboutScroll += 2;
                  } else {
                     ++aboutScroll;
                  }

                  this.repaint();
                  this.serviceRepaints();
               }
            } else {
               // Any tick on another screen, or on the menu while idleStarted is set, clears the
               // flag. The menu therefore starts animating one tick after it is shown.
               idleStarted = false;
            }
         }

         // An interrupt is ignored, and the loop simply checks running again.
         try {
            Thread.sleep(80L);
         } catch (InterruptedException e) {
            ;
         }
      }

   }

   /**
    * Overrides Canvas.addCommand without calling super, so the platform never receives these
    * commands. Only the caption is recorded: OK types on the left and CANCEL types on the right,
    * while other types are ignored. A later command of the same type replaces the caption.
    */
   public final void addCommand(Command command) {
      if(command.getCommandType() == Command.OK) {
         leftLabel = command.getLabel();
      } else if(command.getCommandType() == Command.CANCEL) {
         rightLabel = command.getLabel();
      }

   }

   /**
    * Clears the caption for the command's type, no matter which command set it. Callers therefore
    * remove first and add afterwards, so the new caption survives.
    */
   public final void removeCommand(Command command) {
      if(command.getCommandType() == Command.OK) {
         leftLabel = null;
      } else if(command.getCommandType() == Command.CANCEL) {
         rightLabel = null;
      }

   }

   /**
    * Soft keys arrive here from keyPressed. The left commands select or confirm; the back, done
    * and no commands leave the current screen.
    */
   public final void commandAction(Command command, Displayable displayable) {
      // Set when the canvas is being left, so that no repaint follows.
      boolean skipRepaint = false;
      // Select, enter and yes act on the current screen, while back, done and no close it. Any
      // other command changes nothing but still repaints.
      if(command != cmdSelect && command != cmdEnter && command != cmdYes) {
         if(command == cmdBack || command == cmdDone || command == cmdNo) {
            switch(screenState) {
            case 1:
               // roundInProgress means the text screen was opened from a running game, so back
               // resumes that game. No repaint is done, because this canvas is being left.
               if(!roundInProgress) {
                  screenState = 9;
                  helpScroll = 0;
                  this.removeCommand(cmdBack);
                  this.addCommand(cmdSelect);
               } else {
                  skipRepaint = true;
                  BelraLor.resumeGame();
               }
               break;
            // Back from the high scores returns to the menu.
            case 2:
               screenState = 9;
               this.removeCommand(cmdBack);
               this.addCommand(cmdSelect);
               break;
            case 3:
               // cheat names switch the colour scheme
               if(String.valueOf(GameData.playerName).equals("**TOMKO**")) {
                  GameData.swappedRoles = true;
                  bgColor = 0x1DBA14;
                  highlightColor = 0x23D017;
                  borderColor = 0x066709;
               } else {
                  GameData.swappedRoles = false;
                  bgColor = 0x8CBA14;
                  highlightColor = 0x9ED017;
                  borderColor = 0x446706;
               }

               // The second name test runs whatever the first one found. Its else branch restores
               // the default colours only when swappedRoles is off, so a match on the first name
               // keeps its colours.
               if(String.valueOf(GameData.playerName).equals("*CAMPINO*")) {
                  GameData.carsBurnable = true;
                  bgColor = 0x1DBA14;
                  highlightColor = 0x23D017;
                  borderColor = 0x066709;
               } else {
                  GameData.carsBurnable = false;
                  if(!GameData.swappedRoles) {
                     bgColor = 0x8CBA14;
                     highlightColor = 0x9ED017;
                     borderColor = 0x446706;
                  }
               }

               // Leaving name entry removes cmdEnter, which clears the left caption, then
               // cmdSelect sets it again. GameData.saveHighscores runs afterwards.
               screenState = 9;
               this.removeCommand(cmdDone);
               this.removeCommand(cmdEnter);
               this.addCommand(cmdSelect);
               GameData.saveHighscores();
               break;
            case 4:
               // The options screen was opened without removing cmdSelect, so only the done
               // caption is cleared here before saving.
               screenState = 9;
               this.removeCommand(cmdDone);
               GameData.saveHighscores();
               break;
            case 5:
               if(!roundInProgress) {
                  screenState = 9;
                  aboutScroll = 0;
                  this.removeCommand(cmdBack);
                  this.addCommand(cmdSelect);
               } else {
                  skipRepaint = true;
                  BelraLor.resumeGame();
               }
               break;
            case 6:
            case 8:
            default:
               break;
            case 7:
               // No on the exit prompt returns to the menu. cmdYes and cmdNo have different types,
               // so both captions are cleared before select is added.
               screenState = 9;
               this.removeCommand(cmdYes);
               this.removeCommand(cmdNo);
               this.addCommand(cmdSelect);
            }
         }
      } else {
         switch(screenState) {
         case 3:
            // Selecting a grid cell writes its character at nameCursor and moves right. At the
            // last slot the cursor stays put, so later picks overwrite that slot.
            if(cursorRow != 4) {
               if(nameCursor < GameData.playerName.length) {
                  GameData.playerName[nameCursor] = gridChar(cursorCol, cursorRow);
                  if(nameCursor < GameData.playerName.length - 1) {
                     ++nameCursor;
                  }
               }
            } else if(nameCursor >= 0) {
               // delete
               if(nameCursor != GameData.playerName.length - 1) {
                  if(nameCursor > 0) {
                     --nameCursor;
                  }

                  GameData.playerName[nameCursor] = ' ';
               } else {
                  if(GameData.playerName[nameCursor] == ' ') {
                     --nameCursor;
                  }

                  GameData.playerName[nameCursor] = ' ';
               }
            }
            break;
         case 4:
            // Sound is toggled through GameData.setSoundEnabled, and music restarts only when
            // sound is switched on. Hints just flip their flag.
            if(optionIndex == 0) {
               GameData.setSoundEnabled(!GameData.soundEnabled);
               if(GameData.soundEnabled) {
                  GameData.updateMusic(true);
               }
            } else if(optionIndex == 1) {
               GameData.setSoundEnabled(GameData.soundEnabled);
            } else if(optionIndex == 2) {
               GameData.hintsEnabled = !GameData.hintsEnabled;
            }
            break;
         case 5:
         case 6:
         default:
            break;
         case 7:
            // Yes on the exit prompt stops the music and the tick loop, then destroys the MIDlet.
            // A MIDletStateChangeException is ignored.
            GameData.updateMusic(false);
            running = false;
            skipRepaint = true;

            try {
               BelraLor.midlet.destroyApp(false);
            } catch (MIDletStateChangeException e) {
               ;
            }
            break;
         case 9:
            // Menu entry 0 ends the tick loop, stops the music, calls GameData.startLoading and
            // switches to the loading screen with the blank left caption.
            if(menuIndex == 0) {
               running = false;
               GameData.updateMusic(false);
               GameData.startLoading();
               screenState = 0;
               this.removeCommand(cmdSelect);
               this.addCommand(cmdBlank);
            } else if(menuIndex == 1) {
               // The high-score list opens on the newly added score if there is one, otherwise on
               // the first row.
               if(GameData.newScoreIndex < 0) {
                  listIndex = 0;
               } else {
                  listIndex = GameData.newScoreIndex;
               }

               screenState = 2;
               this.removeCommand(cmdSelect);
               this.addCommand(cmdBack);
            } else if(menuIndex == 2) {
               screenState = 3;
               this.removeCommand(cmdSelect);
               this.addCommand(cmdDone);
               this.addCommand(cmdEnter);
            } else if(menuIndex == 3) {
               // Options keep the select caption on the left and add done on the right.
               optionIndex = 0;
               screenState = 4;
               this.addCommand(cmdDone);
            } else if(menuIndex == 4) {
               screenState = 1;
               this.removeCommand(cmdSelect);
               this.addCommand(cmdBack);
            } else if(menuIndex == 5) {
               screenState = 5;
               this.removeCommand(cmdSelect);
               this.addCommand(cmdBack);
            } else if(menuIndex == 6) {
               // The exit prompt shows yes on the left and no on the right.
               screenState = 7;
               this.removeCommand(cmdSelect);
               this.addCommand(cmdYes);
               this.addCommand(cmdNo);
            }
         }
      }

      if(!skipRepaint) {
         long elapsed;
         // Waits out the rest of the 80 ms since the last paint before repainting. Example: a
         // paint 30 ms ago means a 50 ms sleep.
         if((elapsed = System.currentTimeMillis() - lastPaintTime) < 80L) {
            try {
               Thread.sleep(80L - elapsed);
            } catch (InterruptedException e) {
               ;
            }
         }

         this.repaint();
         this.serviceRepaints();
      }

   }

   /**
    * -6 and -7 are the left and right soft keys. -5 is treated as FIRE. Number keys 2, 8, 4, 6
    * and 5 duplicate up, down, left, right and fire. On name entry the soft keys map to the
    * name-entry commands.
    */
   public final void keyPressed(int keyCode) {
      int gameAction = 0;
      // The soft-key and centre codes are matched directly instead of through getGameAction. For
      // the soft keys, gameAction stays 0.
      if(keyCode != -6 && keyCode != -7 && keyCode != -5) {
         gameAction = this.getGameAction(keyCode);
      } else if(keyCode == -5) {
         gameAction = FIRE;
      }

      if(keyCode == -6) {
         if(screenState != 3) {
            // Soft keys pass a null Displayable, which commandAction does not read.
            this.commandAction(cmdSelect, null);
         } else {
            this.commandAction(cmdEnter, null);
         }

      } else if(keyCode == -7) {
         if(screenState != 3) {
            this.commandAction(cmdBack, null);
         } else {
            this.commandAction(cmdDone, null);
         }

      } else if(gameAction == FIRE || keyCode == KEY_NUM5) {
         // Fire and 5 act like the left soft key. All three paths repaint inside commandAction
         // rather than at the end of this method.
         if(screenState != 3) {
            this.commandAction(cmdSelect, this);
         } else {
            this.commandAction(cmdEnter, this);
         }

      } else {
         switch(screenState) {
         case 1:
            // A press scrolls one line at once and records the time for run's auto-repeat.
            if(gameAction == UP || keyCode == KEY_NUM2) {
               if(helpScroll > 0) {
                  --helpScroll;
               }

               scrollingBack = true;
               scrollingForward = false;
               keyPressTime = System.currentTimeMillis();
            } else if(gameAction == DOWN || keyCode == KEY_NUM8) {
               if(helpScroll < helpLineCount - visibleRows) {
                  ++helpScroll;
               }

               scrollingBack = false;
               scrollingForward = true;
               keyPressTime = System.currentTimeMillis();
            }
            break;
         case 2:
            // The high-score selection wraps at both ends of the list.
            if(gameAction == UP || keyCode == KEY_NUM2) {
               --listIndex;
               if(listIndex < 0) {
                  listIndex = (byte)(GameData.highscoreNames.size() - 1);
               }
            } else if(gameAction == DOWN || keyCode == KEY_NUM8) {
               ++listIndex;
               if(listIndex >= GameData.highscoreNames.size()) {
                  listIndex = 0;
               }
            }
            break;
         case 3:
            // Rows 0-3 are the grid and row 4 is the delete bar. Up and down wrap through all
            // five.
            if(gameAction == UP || keyCode == KEY_NUM2) {
               if(cursorRow > 0) {
                  --cursorRow;
               } else {
                  cursorRow = 4;
               }
            } else if(gameAction == DOWN || keyCode == KEY_NUM8) {
               if(cursorRow < 4) {
                  ++cursorRow;
               } else {
                  cursorRow = 0;
               }
            }

            // Left and right walk the cells in reading order and wrap. Left from column 0 goes to
            // column 9 of the row above, and from row 0 column 0 to the delete bar. Left on the
            // delete bar always goes to row 3, column 9. Right past column 9 goes to the next
            // row's column 0, and right on the delete bar goes back to 0,0.
            if(gameAction == LEFT || keyCode == KEY_NUM4) {
               if(cursorCol > 0) {
                  if(cursorRow != 4) {
                     --cursorCol;
                  } else {
                     --cursorRow;
                     cursorCol = 9;
                  }
               } else if(cursorRow > 0) {
                  --cursorRow;
                  cursorCol = 9;
               } else {
                  cursorRow = 4;
               }
            } else if(gameAction == RIGHT || keyCode == KEY_NUM6) {
               if(cursorCol < 9 && cursorRow != 4) {
                  ++cursorCol;
               } else if(cursorRow < 4) {
                  ++cursorRow;
                  cursorCol = 0;
               } else {
                  cursorRow = 0;
                  cursorCol = 0;
               }
            }
            break;
         case 4:
            if(gameAction == UP || keyCode == KEY_NUM2) {
               // Up and down both toggle between sound (0) and hints (2).
               if(optionIndex == 0) {
                  optionIndex = 2;
               } else {
                  optionIndex = 0;
               }
            } else if(gameAction == DOWN || keyCode == KEY_NUM8) {
               if(optionIndex == 0) {
                  optionIndex = 2;
               } else {
                  optionIndex = 0;
               }
            }
            break;
         case 5:
            if(gameAction == UP || keyCode == KEY_NUM2) {
               if(aboutScroll > 0) {
                  --aboutScroll;
               }

               scrollingBack = true;
               scrollingForward = false;
               keyPressTime = System.currentTimeMillis();
            } else if(gameAction == DOWN || keyCode == KEY_NUM8) {
               if(aboutScroll < aboutLineCount - visibleRows) {
                  ++aboutScroll;
               }

               scrollingBack = false;
               scrollingForward = true;
               keyPressTime = System.currentTimeMillis();
            }
            break;
         case 6:
         case 7:
         case 8:
         default:
            break;
         case 9:
            // The menu selection wraps over mainMenuTexts.
            if(gameAction == UP || keyCode == KEY_NUM2) {
               --menuIndex;
               if(menuIndex < 0) {
                  menuIndex = (byte)(GameData.mainMenuTexts.length - 1);
               }
            } else if(gameAction == DOWN || keyCode == KEY_NUM8) {
               ++menuIndex;
               if(menuIndex >= GameData.mainMenuTexts.length) {
                  menuIndex = 0;
               }
            }
         }

         // Navigation repaints at once, without the 80 ms wait that commandAction applies.
         this.repaint();
         this.serviceRepaints();
      }
   }

   public final void keyReleased(int keyCode) {
      int gameAction = 0;
      if(keyCode != -6 && keyCode != -7 && keyCode != -5) {
         gameAction = this.getGameAction(keyCode);
      }
      // Releasing up or down ends auto-scroll in that direction. Other keys leave the flags alone.
      if(gameAction == UP || keyCode == KEY_NUM2) {
         scrollingBack = false;
         keyPressTime = 0L;
      } else if(gameAction == DOWN || keyCode == KEY_NUM8) {
         scrollingForward = false;
         keyPressTime = 0L;
      }

   }

   protected final void showNotify() {
      // Music restarts every time the canvas becomes visible.
      GameData.updateMusic(true);
   }

   protected final void hideNotify() {
      // BelraLor.transitioning is a one-shot flag. When it is set, hiding the canvas keeps the
      // music playing and the flag is cleared.
      if(!BelraLor.transitioning) {
         GameData.updateMusic(false);
      } else {
         BelraLor.transitioning = false;
      }

   }
}
