/*
 * Plays real rounds through key presses and checks the game's static state: loading, walking and
 * walls, the chasers' sight and pursuit, burning, stones and windows, hints, the pause menu, the
 * round's end and a clean second round. The later tests use stoppedRound, which sets up round
 * objects with resetGame and no game thread. They then call single steps such as moveAlong,
 * updateAi or collectSprites with a fixed now and frameDelta, so the results are exact numbers.
 */
package BelraLor;

import static BelraLor.Harness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class RoundTest {
   // Object 89 can be burnt (type 4609), 90 is a hidden clock (260), 93 a stone pile (259).
   private static final int BURNABLE = 89, CLOCK = 90;

   @Test
   public void loadingFillsTheBarShowsTheIntroAndStartsTheRound() {
      GameCanvas menu = toMenu();
      GameData.hintsEnabled = false;
      menu.keyPressed(FIRE);
      // PLAY, entry 0, opens state 0, the loading screen, while the map thread runs.
      assertEquals(0, GameCanvas.screenState);
      await("the map", () -> GameData.loadingComplete, 5000);
      // After the last of 172 columns, (171 + 1) * 100 / 172 is 100.
      assertEquals(100, GameData.loadingProgress);
      // Sampled cells: the border, the covered passage in columns 80-81, rows 60-67, which ends
      // before column 82, and the strip on row 69 from column 62 to 110.
      assertEquals((short) 0xE001, GameData.mapData[0][50]);
      assertEquals((short) 0xE001, GameData.mapData[171][119]);
      assertEquals((short) 0x5002, GameData.mapData[80][60]);
      assertEquals((short) 0x5002, GameData.mapData[81][67]);
      assertEquals(0, GameData.mapData[82][60]);
      assertEquals((short) 0x5002, GameData.mapData[62][69]);
      assertEquals((short) 0x5002, GameData.mapData[110][69]);
      assertEquals(0, GameData.mapData[111][69]);
      long shown = System.currentTimeMillis();
      assertSame("the intro lines stay", GameCanvas.instance, BelraLor.currentScreen);
      await("the round", () -> BelraLor.currentScreen == BelraLor.gameScreen && GameCanvas2.state == 0, 8000);
      // run sleeps 3000 ms after setting loadingComplete; the lower bound leaves room for the time
      // the await took to see the flag.
      assertTrue(System.currentTimeMillis() - shown >= 2000);
   }

   @Test
   public void arrowsMoveThePlayerWallsStopItAndTheCameraFollows() {
      GameCanvas2 game = startRound(false);
      assertTrue("the clock shows 3:00", GameCanvas2.timerCapped);
      int time = GameCanvas2.timeLeft;
      teleport(300, 60);
      int camera = GameCanvas2.cameraX;
      game.keyPressed(RIGHT);
      // 120 px to the right, enough to move the camera by at least 80.
      await("a walk right", () -> PlayerSprite.posX >= 420, 3000);
      game.keyReleased(RIGHT);
      await("the camera", () -> GameCanvas2.cameraX >= camera + 80, 2000);
      game.keyPressed(UP);
      // y 12 is as high as the wall lets the player go; holding UP for 300 ms more must not change
      // it.
      await("the top wall", () -> PlayerSprite.posY == 12, 3000);
      assertFalse(waitFor(() -> PlayerSprite.posY != 12, 300));
      game.keyReleased(UP);
      // 5 is the direction with no key held, the value the collect test also sets back.
      assertEquals(5, GameCanvas2.moveDirection);
      assertTrue(GameCanvas2.timeLeft < time);
   }

   @Test
   public void chasersWaitAtTheirCellsRunAtThePlayerInSightAndCatchIt() {
      startRound(false);
      // The strip on row 69 keeps the start (692, 548) out of the sight of chaser 0 (692, 564).
      assertFalse("no pursuit while the player waits at the start",
            waitFor(() -> GameCanvas2.enemies[0].pursuing || PlayerSprite.caught, 1500));
      for (int i = 0; i < 7; i++) {
         Chaser chaser = GameCanvas2.enemies[i];
         assertTrue(chaser.atHome);
         assertFalse(chaser.pursuing);
         assertEquals(chaser.homeX, chaser.pixelX);
         assertEquals(chaser.homeY, chaser.pixelY);
      }
      // 40 px below chaser 0 with nothing between, so it sees and runs at the player.
      teleport(692, 604);
      await("chaser 0 to see the player", () -> GameCanvas2.enemies[0].pursuing, 2000);
      await("the catch", () -> PlayerSprite.caught, 3000);
      // A catch ends the round as time running out does, with the chaser on the player's row.
      assertTrue(GameCanvas2.timeUp);
      assertEquals(PlayerSprite.posY, GameCanvas2.enemies[0].pixelY);
   }

   @Test
   public void holdingFireBurnsAnObjectAndAHiddenClockAddsTime() {
      GameCanvas2 game = startRound(false);
      // At (872, 290) object 89 lies under the player; holding fire starts its gauge, with a hold
      // time of 200 ms.
      teleport(872, 290);
      int score = GameCanvas2.score;
      game.keyPressed(FIRE);
      await("the gauge", () -> PlayerSprite.holdStart != 0L, 1000);
      assertEquals(BURNABLE, PlayerSprite.targetIndex);
      assertEquals(200, PlayerSprite.holdTime);
      await("the fire", () -> GameCanvas2.spriteUsed[BURNABLE], 2000);
      game.keyReleased(FIRE);
      assertEquals(score + 1000, GameCanvas2.score);

      // Walking right from x 975 reaches the clock's box; the 15 s it adds must show above the
      // time spent walking.
      teleport(975, 300);
      int time = GameCanvas2.timeLeft;
      game.keyPressed(RIGHT);
      await("the clock", () -> GameCanvas2.spriteUsed[CLOCK], 2000);
      game.keyReleased(RIGHT);
      assertTrue(GameCanvas2.timeLeft > time + 14000);
      assertTrue(GameCanvas2.bonusStart != 0L);
   }

   @Test
   public void aStonePileRefillsTheAmmoAndAStoneThrownUpBreaksAWindow() {
      GameCanvas2 game = startRound(false);
      // A pile fills the pockets from 0 to 5 stones.
      teleport(886, 330);
      assertEquals(0, PlayerSprite.ammo);
      game.keyPressed(FIRE);
      await("the refill", () -> PlayerSprite.ammo == 5, 2000);
      game.keyReleased(FIRE);

      // Window 0 (944, 208) lies straight above.
      teleport(948, 340);
      // The short step up makes the next throw go up, at window 0.
      game.keyPressed(UP);
      await("a step up", () -> PlayerSprite.posY < 338, 1000);
      game.keyReleased(UP);
      int score = GameCanvas2.score;
      game.keyPressed(FIRE);
      await("the throw", () -> PlayerSprite.ammo == 4, 1000);
      // The low two bits of a window's state count its hits, as the kinds are multiples of 4; a
      // hit here scores 750.
      await("the broken window", () -> (GameCanvas2.tileState[0] & 3) == 1, 3000);
      assertEquals(score + 750, GameCanvas2.score);
      // With fire still held, the next stone goes a second later.
      await("a stone a second", () -> PlayerSprite.ammo == 3, 2000);
      game.keyReleased(FIRE);
   }

   @Test
   public void hintBubblesShowWithHintsOnAndCloseByThemselves() {
      GameCanvas2 game = startRound(true);
      game.keyPressed(UP);
      // The arrows hint comes first, before the player has moved from 548.
      await("a hint", () -> GameCanvas2.state == 2, 2000);
      assertSame("the arrows first", GameData.hintTexts[8], GameCanvas2.hintLines);
      assertEquals("the player stands", 548, PlayerSprite.posY);
      await("the burning hint", () -> GameCanvas2.hintLines == GameData.hintTexts[2] && GameCanvas2.state == 2, 4000);
      await("the walk", () -> PlayerSprite.posY < 548, 4000);
      game.keyReleased(UP);
      // Below chaser 0 (692, 564), no strip between.
      PlayerSprite.posY = 604;
      // Written straight into posY, 40 px below chaser 0 with nothing between.
      await("the police hint", () -> GameCanvas2.hintLines == GameData.hintTexts[1] && GameCanvas2.state == 2, 2000);
      await("the hint to close", () -> GameCanvas2.state == 0, 4000);

      startRound(false);
      assertFalse("no hints when they are off", waitFor(() -> GameCanvas2.state == 2, 1500));
   }

   @Test
   public void pauseMenuContinuesRestartsAndSwitchesTheSound() {
      GameCanvas2 game = startRound(false);
      // SOFT_LEFT opens the pause menu, where the clock stands still; FIRE on CONTINUE plays on,
      // and SOFT_RIGHT opens the menu too.
      game.keyPressed(SOFT_LEFT);
      await("the pause menu", () -> GameCanvas2.state == 1, 2000);
      int time = GameCanvas2.timeLeft;
      assertFalse("the round stands still", waitFor(() -> GameCanvas2.timeLeft != time, 300));
      game.keyPressed(FIRE);
      await("play", () -> GameCanvas2.state == 0, 2000);
      game.keyPressed(SOFT_RIGHT);
      await("the pause menu", () -> GameCanvas2.state == 1, 2000);

      boolean sound = GameData.soundEnabled;
      // Two steps down reach entry 2, the sound line; each FIRE switches it.
      game.keyPressed(DOWN);
      game.keyPressed(DOWN);
      game.keyPressed(FIRE);
      assertEquals(!sound, GameData.soundEnabled);
      game.keyPressed(FIRE);
      assertEquals(sound, GameData.soundEnabled);

      // The lowered time makes the restart visible: UP reaches RESTART, and the new round has more
      // than 180000 ms with the player back at x 692.
      GameCanvas2.timeLeft = 100000;
      game.keyPressed(UP);
      game.keyPressed(FIRE);
      await("the restart", () -> GameCanvas2.state == 0 && GameCanvas2.timeLeft > 180000, 2000);
      assertEquals(692, PlayerSprite.posX);
   }

   @Test
   public void pauseMenuHelpAndAboutLeadBackToTheRound() {
      GameCanvas2 game = startRound(false);
      game.keyPressed(SOFT_LEFT);
      await("the pause menu", () -> GameCanvas2.state == 1, 2000);
      // Three steps down reach HELP; while a round is in progress, leaving help returns to its
      // pause menu.
      for (int i = 0; i < 3; i++) {
         game.keyPressed(DOWN);
      }
      game.keyPressed(FIRE);
      assertSame(GameCanvas.instance, BelraLor.currentScreen);
      assertEquals("help", 1, GameCanvas.screenState);
      GameCanvas.instance.keyPressed(SOFT_RIGHT);
      assertSame(game, BelraLor.currentScreen);
      assertEquals(1, GameCanvas2.state);

      // Down from HELP is ABOUT, which leads back the same way.
      game.keyPressed(DOWN);
      game.keyPressed(FIRE);
      assertEquals("about", 5, GameCanvas.screenState);
      GameCanvas.instance.keyPressed(SOFT_RIGHT);
      assertSame(game, BelraLor.currentScreen);
      assertEquals(1, GameCanvas2.state);
   }

   @Test
   public void pauseMenuQuestionsAskAndMainMenuEndsTheRoundWithoutAScore() {
      GameCanvas2 game = startRound(false);
      // A score big enough for the list, to show that leaving by the main menu records nothing.
      GameCanvas2.score = 999999;
      game.keyPressed(SOFT_LEFT);
      await("the pause menu", () -> GameCanvas2.state == 1, 2000);
      // UP wraps from CONTINUE to EXIT, state 4; SOFT_RIGHT answers no and returns to state 1 with
      // EXIT still selected.
      game.keyPressed(UP);
      game.keyPressed(FIRE);
      await("the exit question", () -> GameCanvas2.state == 4, 2000);
      game.keyPressed(SOFT_RIGHT);
      await("the pause menu", () -> GameCanvas2.state == 1, 2000);

      // UP from EXIT is MAIN MENU, state 3; after a no, FIRE asks again, and SOFT_LEFT, yes, ends
      // the round.
      game.keyPressed(UP);
      game.keyPressed(FIRE);
      await("the main menu question", () -> GameCanvas2.state == 3, 2000);
      game.keyPressed(SOFT_RIGHT);
      await("the pause menu", () -> GameCanvas2.state == 1, 2000);
      game.keyPressed(FIRE);
      await("the main menu question", () -> GameCanvas2.state == 3, 2000);
      game.keyPressed(SOFT_LEFT);
      await("the main menu", () -> BelraLor.currentScreen == GameCanvas.instance && GameCanvas.screenState == 9, 3000);
      assertFalse(GameCanvas2.running);
      assertFalse(GameData.highscoreValues.contains(new Integer(999999)));
   }

   @Test
   public void whenTimeRunsOutTheFrameClosesAndTheScoresOpenOnTheRoundsScore() {
      startRound(false);
      // 300 ms runs out within a few frames; the game screen is still shown at timeUp, and the
      // scores open later at the new entry.
      GameCanvas2.score = 4321;
      GameCanvas2.timeLeft = 300;
      await("the end", () -> GameCanvas2.timeUp, 2000);
      assertFalse("time ran out, nobody caught the player", PlayerSprite.caught);
      assertSame(BelraLor.gameScreen, BelraLor.currentScreen);
      await("the scores", () -> BelraLor.currentScreen == GameCanvas.instance && GameCanvas.screenState == 2, 8000);
      assertTrue(GameData.newScoreIndex >= 0);
      assertEquals(new Integer(4321), GameData.highscoreValues.elementAt(GameData.newScoreIndex));
      assertEquals(GameData.newScoreIndex, GameCanvas.listIndex);
   }

   @Test
   public void aSecondRoundFromTheMenuStartsClean() {
      startRound(false);
      short[][] map = GameData.mapData;
      // The first round is marked with a burnt object, a hit on window 0 and a wall bit in the
      // map, then a catch ends it.
      GameCanvas2.spriteUsed[BURNABLE] = true;
      GameCanvas2.tileState[0] |= 2;
      GameData.mapData[100][100] = 0x2000;
      teleport(692, 604);
      await("the catch", () -> PlayerSprite.caught, 3000);

      startRound(false);
      // The second round reuses the map array, also held by TileRenderer, and reads the file into
      // it again, clearing the written cell; window 0 is back to kind 12 with no hits.
      assertSame(map, GameData.mapData);
      assertSame(map, TileRenderer.tileMap);
      assertEquals(0, GameData.mapData[100][100]);
      assertFalse(GameCanvas2.spriteUsed[BURNABLE]);
      assertEquals(12, GameCanvas2.tileState[0]);
      assertFalse(PlayerSprite.caught);
      assertTrue(GameCanvas2.timeLeft > 180000);
      for (int i = 1; i < 7; i++) {
         assertEquals(GameCanvas2.enemies[i].homeX, GameCanvas2.enemies[i].pixelX);
      }
   }

   @Test
   public void aHostPauseStopsTheMusicAndResumesIntoThePauseMenu() throws Exception {
      GameCanvas2 game = startRound(false);
      GameData.setSoundEnabled(true);
      game.keyPressed(SOFT_LEFT);
      await("the pause menu", () -> GameCanvas2.state == 1, 2000);
      assertTrue(musicPlaying());
      MIDletBridge.getMIDletAccess().pauseApp();
      await("the music to stop", () -> !musicPlaying(), 2000);
      MIDletBridge.getMIDletAccess().startApp();
      game.keyPressed(FIRE);
      await("play", () -> GameCanvas2.state == 0, 2000);

      MIDletBridge.getMIDletAccess().pauseApp();
      await("the pause menu", () -> GameCanvas2.state == 1, 2000);
      MIDletBridge.getMIDletAccess().startApp();
      assertTrue(GameCanvas2.pauseRequested);
      assertFalse("the round does not run on", waitFor(() -> GameCanvas2.state != 1, 500));
   }

   @Test
   public void moveAlongStepsByTimeStopsAtWallsAndSlidesPastCorners() {
      // An empty map blocks nothing until cells are set; finally puts the real map back for later
      // tests.
      stoppedRound();
      short[][] saved = GameData.mapData;
      GameData.mapData = new short[172][120];
      try {
         // 84 px/s for 40 ms is 3440/1024 px: 3 whole pixels (3072) come off posY, since direction
         // 0 is up, and 368 stays in moveAccum.
         GameCanvas2.frameDelta = 40;
         move(84, 100, 0);
         assertEquals("84 px/s for 40 ms", 97, PlayerSprite.posY);
         assertEquals(3440 - 3072, PlayerSprite.moveAccum);

         // Tiles (10, 5) and (11, 5) cover x 80-95, y 40-47; a 3 px step up from 54 would reach
         // them, so the player stops at 52 and stays.
         GameData.mapData[10][5] = 0x2000;
         GameData.mapData[11][5] = 0x2000;
         move(84, 54, 0);
         assertEquals("snapped below the wall", 52, PlayerSprite.posY);
         move(84, 52, 0);
         assertEquals(52, PlayerSprite.posY);
         // With only (11, 5), x 88-95, left, the player at x 86 can't go up but slides left to 84.
         GameData.mapData[10][5] = 0;
         move(86, 54, 0);
         assertEquals(52, PlayerSprite.posY);
         assertEquals("slides past the corner", 84, PlayerSprite.posX);

         // Tile (20, 12) covers x 160-167, y 96-103; directions 1, 3 and 2 move right, left and
         // down, each stopping at the wall's edge.
         GameData.mapData[20][12] = 0x2000;
         move(153, 100, 1);
         assertEquals("touching the wall is allowed", 156, PlayerSprite.posX);
         move(156, 100, 1);
         assertEquals(156, PlayerSprite.posX);
         move(175, 100, 3);
         assertEquals(172, PlayerSprite.posX);
         move(172, 100, 3);
         assertEquals(172, PlayerSprite.posX);
         move(160, 90, 2);
         assertEquals(92, PlayerSprite.posY);
      } finally {
         GameData.mapData = saved;
      }
   }

   private static void move(int x, int y, int direction) {
      PlayerSprite.posX = x;
      PlayerSprite.posY = y;
      PlayerSprite.moveAccum = 0;
      PlayerSprite.moveAlong((byte) direction);
   }

   @Test
   public void chasersSeeThePlayerWithin200PixelsUnlessAWallOrPassageIsBetween() {
      stoppedRound();
      Chaser chaser = GameCanvas2.enemies[1];
      // From (620, 580) the player at x 700 is 80 px away and seen; at 821, 201 px away, it is
      // not.
      sight(chaser, 620, 580);
      PlayerSprite.posX = 700;
      assertTrue(chaser.hasClearPath());
      PlayerSprite.posX = 821;
      assertFalse("201 px is too far", chaser.hasClearPath());
      // The covered passage fills tile columns 80-81 (x 640-655), rows 60-67 (y 480-543).
      sight(chaser, 620, 510);
      // At y 510 the passage lies between x 620 and 680, but not between 620 and 560.
      PlayerSprite.posX = 680;
      assertFalse(chaser.hasClearPath());
      PlayerSprite.posX = 560;
      assertTrue(chaser.hasClearPath());
      // A vertical line through the passage is blocked too, while one at x 16 is clear.
      sight(chaser, 648, 460);
      PlayerSprite.posX = 648;
      PlayerSprite.posY = 570;
      assertFalse("seen from above", chaser.hasClearPath());
      sight(chaser, 16, 500);
      PlayerSprite.posX = 16;
      PlayerSprite.posY = 600;
      assertTrue(chaser.hasClearPath());
      // A chaser at x 4 stands in the border column and sees nothing across it.
      sight(chaser, 4, 500);
      PlayerSprite.posX = 100;
      assertFalse("the border wall", chaser.hasClearPath());
   }

   private static void sight(Chaser chaser, int x, int y) {
      chaser.pixelX = x;
      chaser.pixelY = y;
      PlayerSprite.posY = y;
   }

   @Test
   public void aChaserRunsAtThePlayerSearchesWhereItLostItAndReturnsHome() {
      stoppedRound();
      Chaser chaser = GameCanvas2.enemies[1];
      // A fixed frame length, clock and time left make every step exact; 180000 ms is the full
      // three minutes.
      PlayerSprite.drawn = true;
      GameCanvas2.frameDelta = 40;
      GameCanvas2.timeLeft = 180000;
      GameCanvas2.now = 1000000L;
      // Bit 0x2000 marks the home cell while the chaser sits in it.
      assertTrue((GameData.mapData[chaser.homeX >> 3][chaser.homeY >> 3] & 0x2000) != 0);
      PlayerSprite.posX = chaser.homeX;
      PlayerSprite.posY = chaser.homeY + 100;
      step(chaser, 1);
      assertTrue(chaser.pursuing);
      assertFalse(chaser.atHome);
      // 68 px/s for 40 ms is 2.72 px, so 2 whole pixels towards the player below.
      assertEquals("68 px/s for 40 ms", chaser.homeY + 2, chaser.pixelY);
      assertEquals("its cell is free once it moves", 0, GameData.mapData[chaser.homeX >> 3][chaser.homeY >> 3] & 0x2000);

      // Far out of sight, the chaser goes on to where it lost the player and starts a wait there.
      PlayerSprite.posX = 1300;
      PlayerSprite.posY = 900;
      assertTrue(steps(chaser, () -> chaser.waitTime != 0, 200));
      assertTrue("searches where it lost the player", chaser.retreating);
      assertEquals(chaser.homeY + 104, chaser.pixelY);
      // After the wait it heads for the waypoint (64, 272) and then walks home.
      assertTrue(steps(chaser, () -> !chaser.retreating, 200));
      assertEquals("the nearest waypoint off its row and column", 64, chaser.targetX);
      assertEquals(272, chaser.targetY);
      assertTrue("back home", steps(chaser, () -> chaser.atHome, 500));
      assertEquals(chaser.homeX, chaser.pixelX);
      assertEquals(chaser.homeY, chaser.pixelY);

      // With 20 s left the speed level climbs one step a frame: 72 after one frame, 80 after two
      // more.
      GameCanvas2.timeLeft = 20000;
      step(chaser, 1);
      assertEquals("one speed step at a time", 72, Chaser.speedLevel);
      step(chaser, 2);
      assertEquals(80, Chaser.speedLevel);

      // 8 px to the right on the same row is close enough for a catch, which sets endTime to that
      // frame's now.
      PlayerSprite.posX = chaser.pixelX + 8;
      PlayerSprite.posY = chaser.pixelY;
      long caught = GameCanvas2.now;
      step(chaser, 1);
      assertTrue("caught", PlayerSprite.caught);
      assertTrue(GameCanvas2.timeUp);
      assertEquals(caught, GameCanvas2.endTime);
   }

   private static void step(Chaser chaser, int frames) {
      for (int i = 0; i < frames; i++) {
         chaser.updateAi();
         GameCanvas2.now += 40;
      }
   }

   private static boolean steps(Chaser chaser, Condition condition, int frames) {
      for (int i = 0; i < frames && !condition.holds(); i++) {
         step(chaser, 1);
      }
      return condition.holds();
   }

   @Test
   public void collectSpriteScoresByFamilyAndTheHoldDelayFollowsTheNearestObject() {
      stoppedRound();
      int[][] objects = {{26, 1000}, {15, 1000}, {2, 7500}, {11, 5000}, {27, 9500}, {32, 17500}, {31, 22500},
            {50, 45000}, {75, 3250}, {58, 30500}, {77, 12500}};
      GameCanvas2.now = 5000L;
      for (int i = 0; i < objects.length; i++) {
         int score = GameCanvas2.score;
         GameCanvas2.collectSprite(objects[i][0]);
         assertEquals("object " + objects[i][0], objects[i][1], GameCanvas2.score - score);
         assertTrue(GameCanvas2.spriteUsed[objects[i][0]]);
      }
      assertEquals("the next shot waits", 5500L, PlayerSprite.lastShotTime);

      // Objects 56 (323, 195) and 57 (339, 195), both type 4611, lie under the player.
      GameCanvas2.cameraX = 250;
      GameCanvas2.cameraY = 120;
      PlayerSprite.posX = 336;
      PlayerSprite.hitLeft = 320;
      PlayerSprite.hitRight = 345;
      PlayerSprite.hitTop = 190;
      PlayerSprite.hitBottom = 210;
      GameCanvas2.collectSprites();
      // The player at x 336 is 13 px from object 56 at 323 and 3 px from 57 at 339, so 57 is the
      // target, with a hold time of 597 ms.
      assertEquals("the nearest in x", 57, PlayerSprite.targetIndex);
      assertEquals(597, PlayerSprite.holdTime);

      int score = GameCanvas2.score;
      // Direction 4 starts the hold at now, 5000; at 5597, 597 ms in, nothing burns, and at 5598
      // it does, so the hold must last longer than holdTime.
      GameCanvas2.moveDirection = 4;
      GameCanvas2.player.update();
      assertEquals(5000L, PlayerSprite.holdStart);
      GameCanvas2.now = 5597L;
      GameCanvas2.player.update();
      assertFalse(GameCanvas2.spriteUsed[57]);
      GameCanvas2.now = 5598L;
      GameCanvas2.player.update();
      assertTrue(GameCanvas2.spriteUsed[57]);
      assertEquals(score + 7500, GameCanvas2.score);
      GameCanvas2.moveDirection = 5;
   }

   @Test
   public void windowsTakeHitsUpToTheirKindsLimitFromStonesThrownUpOrDown() {
      stoppedRound();
      GameData.hintsEnabled = false;
      // {window, hits it takes, points a hit}: kinds 8, 12, 16 and 24.
      int[][] windows = {{5, 3, 750}, {0, 2, 750}, {26, 1, 2750}, {13, 3, 7500}};
      for (int w = 0; w < windows.length; w++) {
         int window = windows[w][0];
         // The camera sits 40 px above and left of the window, which puts the window in view.
         GameCanvas2.cameraX = GameCanvas2.tileX[window] - 40;
         GameCanvas2.cameraY = GameCanvas2.tileY[window] - 40;
         // A stone thrown right, direction 1, passes the window and stays in the list.
         Debris sideways = stone(window, 1);
         GameCanvas2.collectTiles();
         assertSame("a stone thrown sideways flies on", sideways, GameCanvas2.debris);
         GameCanvas2.debris = null;
         int kind = GameCanvas2.tileState[window];
         // One throw beyond the limit: window 0, kind 12, goes to 13, 14, 14 and scores 750, 750,
         // 0.
         for (int hit = 1; hit <= windows[w][1] + 1; hit++) {
            int score = GameCanvas2.score;
            stone(window, 0);
            GameCanvas2.collectTiles();
            assertNull("the stone is used up", GameCanvas2.debris);
            int hits = Math.min(hit, windows[w][1]);
            assertEquals("window " + window + " hit " + hit, kind + hits, GameCanvas2.tileState[window]);
            assertEquals(hit <= windows[w][1] ? windows[w][2] : 0, GameCanvas2.score - score);
         }
      }
   }

   private static Debris stone(int window, int direction) {
      // A new Debris goes to the head of the list and is moved to the middle of the window's 8 px
      // tile.
      Debris stone = new Debris(0, 0, direction);
      stone.x = GameCanvas2.tileX[window] + 4;
      stone.y = GameCanvas2.tileY[window] + 4;
      return stone;
   }

   @Test
   public void debrisFallsBouncesOffWallsAndLeavesTheList() {
      stoppedRound();
      // Frames of 35 ms; the stone thrown right keeps its starting speed of 205824 until it first
      // meets the ground.
      GameCanvas2.debris = null;
      GameCanvas2.frameDelta = 35;
      Debris stone = new Debris(400, 400, 1);
      while (stone.velX == 205824) {
         stone.update();
      }
      // 205824 * 307 >> 10 is 61707, which is 307/1024 of the speed.
      assertEquals("the ground keeps 30 percent", 205824 * 307 >> 10, stone.velX);
      assertTrue("and throws it up again", stone.velAltitude > 0);
      while (GameCanvas2.debris == stone) {
         stone.update();
      }
      assertTrue("removed once nearly still", Math.abs(stone.velX) < 10);

      // Thrown left from x 20, the stone bounces off the border column and stays at x 8 or more.
      Debris wall = new Debris(20, 400, 3);
      while (wall.velX < 0 && GameCanvas2.debris == wall) {
         wall.update();
      }
      assertTrue("bounced off the border", wall.velX > 0);
      assertTrue(wall.x >= 8);

      GameCanvas2.debris = null;
      // New debris goes in front, so the list runs third, second, first; unlinking the node behind
      // a new head joins that head to first.
      Debris first = new Debris(400, 400, 0);
      Debris second = new Debris(400, 400, 0);
      Debris third = new Debris(400, 400, 0);
      third.unlink();
      assertSame("the next one becomes the head", second, GameCanvas2.debris);
      assertNull(second.prev);
      assertSame(first, second.next);
      new Debris(400, 400, 0).next.unlink();
      assertSame(first, GameCanvas2.debris.next);
      assertSame(GameCanvas2.debris, first.prev);
      GameCanvas2.debris = null;
   }

   @Test
   public void theFirstFrameDrawsTheMapInACornerAndAnUpArrowLeavesTheHudIcon() {
      stoppedRound();
      // The blank tiles are grey 0x3C3C3C and the interface 0xF0F0F0; red shows what was not drawn.
      TileRenderer.bufferGraphics.setColor(0xFF0000);
      TileRenderer.bufferGraphics.fillRect(0, 0, TileRenderer.bufferWidth, TileRenderer.bufferHeight);
      // With the camera at the corner, buffer pixel (12, 12) is a blank tile.
      GameCanvas2.cameraX = 0;
      GameCanvas2.cameraY = 0;
      Image screen = Image.createImage(GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      Graphics g = screen.getGraphics();
      TileRenderer.drawMap(g);
      int[] pixel = new int[1];
      TileRenderer.buffer.getRGB(pixel, 0, 1, 12, 12, 1, 1);
      assertEquals(0x3C3C3C, pixel[0] & 0xFFFFFF);

      // A pursuing chaser 150 px above the player is out of view, so paintHud draws an up arrow on
      // row 12 at its x, which is 80 with this camera.
      Chaser above = GameCanvas2.enemies[1];
      above.pursuing = true;
      above.pixelX = PlayerSprite.posX;
      above.pixelY = PlayerSprite.posY - 150;
      GameCanvas2.cameraX = PlayerSprite.posX - 80;
      g.setColor(0xFF0000);
      g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      GameCanvas2.paintHud(g);
      above.pursuing = false;
      screen.getRGB(pixel, 0, 1, above.pixelX - GameCanvas2.cameraX, 12, 1, 1);
      assertEquals("the up arrow", 0xF0F0F0, pixel[0] & 0xFFFFFF);
      screen.getRGB(pixel, 0, 1, 3, GameCanvas2.screenHeight - 5, 1, 1);
      assertEquals("the icon", 0xF0F0F0, pixel[0] & 0xFFFFFF);
   }

   @Test
   public void aHiddenClockAddsFifteenSecondsOnce() {
      stoppedRound();
      // Clock 90 at (991, 290) has its 16 x 16 box 4 px up and left.
      GameCanvas2.cameraX = 900;
      GameCanvas2.cameraY = 200;
      // The clock's 16 px box starts at (987, 286); the player's box overlaps it, so 15000 ms are
      // added and bonusStart takes now.
      PlayerSprite.hitLeft = 980;
      PlayerSprite.hitRight = 990;
      PlayerSprite.hitTop = 280;
      PlayerSprite.hitBottom = 290;
      GameCanvas2.timeLeft = 100000;
      GameCanvas2.now = 7000L;
      GameCanvas2.collectSprites();
      assertEquals(115000, GameCanvas2.timeLeft);
      assertTrue(GameCanvas2.spriteUsed[CLOCK]);
      assertEquals(7000L, GameCanvas2.bonusStart);
      GameCanvas2.collectSprites();
      assertEquals(115000, GameCanvas2.timeLeft);
      // Boxes must overlap by a pixel: a right edge at 987 only touches, while 988 overlaps.
      GameCanvas2.spriteUsed[CLOCK] = false;
      PlayerSprite.hitLeft = 970;
      PlayerSprite.hitRight = 987;
      GameCanvas2.collectSprites();
      assertEquals("the box starts at x 987", 115000, GameCanvas2.timeLeft);
      PlayerSprite.hitRight = 988;
      GameCanvas2.collectSprites();
      assertEquals(130000, GameCanvas2.timeLeft);
   }
}
