/*
 * Runs one round of a top-down game on a full-screen MIDP canvas. A background thread in run
 * advances the round and repaints about every 40 ms, and paint draws whichever screen the static
 * state byte selects. All game data sits in static fields shared with PlayerSprite, Chaser,
 * TileRenderer and Debris, so resetGame has to run before the first play frame. Input callbacks,
 * commandAction and even paint only set request flags, and run applies them in a fixed order after
 * each pass, so the state changes on the game thread. Each play frame moves the camera, scans
 * placed objects and breakable tiles near the view, updates the actors and counts down the round
 * clock.
 */
package BelraLor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameCanvas2 extends Canvas implements Runnable {

    /**
     * Set by keyPressed and cleared by keyReleased, which reads them to pick the next
     * moveDirection. Pressing a direction clears its opposite, so at most one of up and down and
     * one of left and right is held at a time.
     */
    public static boolean keyUpHeld = false;
    public static boolean keyRightHeld = false;
    public static boolean keyDownHeld = false;
    public static boolean keyLeftHeld = false;
    public static boolean fireHeld = false;
    /**
     * Current input as written by the key handlers: 0 up, 1 right, 2 down, 3 left, 4 fire and 5
     * none. keyReleased falls back to a still-held direction, or to 5 when none is held.
     */
    public static byte moveDirection = 5;

    /**
     * Map x of each placed object. xPositions, yPositions, spriteTypes and spriteUsed share one
     * index, and the scans run over indexes 0 to 231.
     */
    private static final short[] xPositions = {
        279, 657, 1163, 1179, 1195, 335, 45, 244, 677, 1076, 455, 1273, 1289, 1257, 887,
        288, 496, 1120, 34, 242, 450, 658, 1074, 80, 704, 912, 866, 112, 368, 808, 1304, 752, 321, 15, 80, 242, 450,
        866, 1074, 1282, 34, 288, 496, 704, 912, 1120, 658, 466, 866, 1306, 1216, 575, 1216, 783, 1217, 119, 323,
        339, 896, 290, 40, 704, 242, 658, 866, 80, 288, 496, 912, 1120, 450, 1074, 1282, 712, 984, 120, 920, 752,
        169, 682, 288, 496, 1120, 242, 450, 1074, 1282, 80, 912, 866, 991, 74, 249, 882, 1239, 1320, 87, 1120, 450,
        1282, 392, 1193, 523, 539, 496, 1058, 385, 1031, 1025, 249, 1120, 1282, 103, 801, 753, 649, 705, 601, 553,
        849, 505, 529, 577, 625, 729, 777, 825, 1146, 249, 378, 80, 288, 242, 136, 320, 176, 1199, 80, 288, 242,
        378, 250, 529, 577, 625, 729, 777, 825, 535, 951, 505, 553, 601, 649, 705, 753, 801, 849, 921, 953, 1033,
        937, 679, 1043, 1059, 1120, 1282, 1256, 792, 936, 1001, 386, 728, 1343, 1282, 496, 704, 912, 658, 450, 866,
        1231, 872, 666, 1199, 250, 1185, 1169, 50, 874, 665, 921, 299, 496, 912, 34, 450, 866, 80, 288, 704, 242,
        658, 1282, 552, 568, 1088, 120, 960, 392, 1152, 993, 769, 153, 1201, -21, -21, 474, 1335, 80, 704, 34, 658,
        866, 1282, 912, 1284, 877, 660, 53, 695, 39
    };

    /**
     * collectSprites ends its scan at the first entry more than 30 pixels below the view, so an
     * entry placed out of y order by more than that can be missed.
     */
    private static final short[] yPositions = {
        -39, -25, 3, 3, 3, 26, 4, 4, 4, 4, -9, 22, 22, 22, 1, 24, 24, 24, 25, 25, 25, 25,
        25, 25, 25, 25, 25, 35, 35, 35, 35, 35, 35, 41, 64, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 80, 88,
        88, 131, 162, 155, 170, 171, 194, 195, 195, 203, 232, 211, 232, 233, 233, 233, 233, 233, 233, 233, 233, 233,
        233, 233, 243, 243, 241, 241, 243, 243, 272, 272, 272, 272, 273, 273, 273, 273, 273, 273, 273, 290, 304,
        302, 318, 354, 403, 434, 441, 441, 441, 451, 451, 443, 443, 465, 465, 470, 482, 452, 478, 480, 481, 498,
        476, 476, 476, 476, 476, 476, 476, 476, 484, 484, 484, 484, 484, 484, 520, 526, 545, 545, 545, 545, 553,
        555, 555, 570, 584, 584, 585, 585, 608, 580, 580, 580, 580, 580, 580, 618, 618, 588, 588, 588, 588, 588,
        588, 588, 588, 588, 588, 588, 596, 647, 627, 627, 649, 649, 657, 659, 659, 659, 696, 683, 665, 689, 689,
        689, 689, 689, 689, 689, 722, 763, 800, 802, 808, 798, 798, 824, 824, 830, 835, 835, 856, 856, 857, 857,
        857, 857, 857, 857, 857, 857, 857, 867, 867, 867, 865, 865, 867, 867, 867, 867, 867, 867, 860, 874, 904,
        906, 896, 896, 897, 897, 897, 897, 897, 924, 924, 924, 924, 953, 953
    };

    /**
     * Bit 0x1000 marks the types the player can collect. Bits 0x200, 0x100, 0x400, 0x80, 0x20,
     * 0x08, 0x40 and 0x10 choose the hit box, hold time, points and artwork group, and the low
     * bits choose a frame within that group. Types 1026 and 1027 are collectable only while
     * GameData.carsBurnable is set.
     */
    public static final short[] spriteTypes = {
        1027, 1027, 4611, 4611, 4611, 260, 1026, 1026, 1026, 1026, 1027, 4225, 4225, 4227,
        1027, 4610, 4610, 4610, 513, 513, 513, 513, 513, 514, 514, 514, 4609, 4354, 4354, 4354, 4354, 4107, 4130,
        1027, 4610, 513, 513, 513, 513, 513, 513, 514, 514, 514, 514, 514, 4609, 259, 259, 259, 4105, 260, 4106,
        260, 4130, 260, 4611, 4611, 4162, 259, 4162, 4610, 513, 513, 513, 514, 514, 514, 514, 514, 4609, 4609, 4609,
        4354, 4354, 4353, 4353, 4114, 4129, 259, 4610, 4610, 4610, 513, 513, 513, 513, 514, 514, 4609, 260, 259,
        4227, 259, 260, 4161, 260, 514, 4609, 4609, 4354, 4132, 4611, 4611, 514, 4609, 4228, 260, 1025, 4227, 4610,
        513, 260, 1025, 1025, 1025, 1025, 1025, 1025, 1025, 1025, 1025, 1025, 1025, 1025, 1025, 1025, 259, 4225,
        513, 514, 514, 4609, 4353, 4105, 4107, 260, 4610, 4610, 513, 513, 259, 1025, 1025, 1025, 1025, 1025, 1025,
        260, 260, 1025, 1025, 1025, 1025, 1025, 1025, 1025, 1025, 1025, 1025, 1025, 1025, 259, 4611, 4611, 514,
        4609, 4353, 4106, 4113, 4130, 259, 4114, 1027, 513, 514, 514, 514, 4609, 4609, 4609, 260, 4162, 259, 260,
        259, 4225, 4226, 259, 259, 4226, 4611, 4611, 4610, 4610, 513, 513, 513, 514, 514, 514, 4609, 4609, 4609,
        4354, 4354, 4354, 4353, 4353, 4105, 4107, 4129, 4130, 4131, 4131, 1026, 1026, 259, 260, 4610, 4610, 513,
        513, 513, 513, 514, 1026, 1026, 1026, 1026, 1027, 1027
    };

    /**
     * True once an object has been collected, or once a type 260 object has given its time bonus.
     * The first resetGame allocates it and later calls clear it in place.
     */
    public static boolean[] spriteUsed = null;

    /**
     * Top-left map corner of each breakable tile. tileX, tileY and tileState share one index, and
     * the loops run over indexes 0 to 65.
     */
    public static final short[] tileX = {
        944, 960, 976, 992, 1008, 152, 168, 200, 216, 376, 392, 424, 736, 768, 816, 1032,
        1048, 1152, 520, 544, 600, 624, 1144, 1176, 1192, 392, 1256, 320, 112, 128, 144, 160, 200, 216, 200, 216,
        336, 384, 1216, 1248, 1264, 736, 768, 784, 824, 840, 528, 552, 568, 584, 112, 128, 144, 176, 944, 968, 984,
        1000, 1008, 1032, 1056, 1064, 1080, 1104, 1120, 1144
    };

    /**
     * Non-decreasing from start to end, which is what lets collectTiles stop at the first tile
     * below the view.
     */
    public static final short[] tileY = {
        208, 208, 208, 208, 208, 216, 216, 216, 216, 216, 216, 216, 216, 216, 216, 216,
        216, 216, 216, 216, 216, 216, 416, 416, 416, 424, 432, 528, 528, 528, 528, 528, 528, 528, 784, 784, 840,
        840, 840, 840, 840, 840, 840, 840, 840, 840, 840, 840, 840, 840, 840, 840, 840, 840, 848, 848, 848, 848,
        848, 848, 848, 848, 848, 848, 848, 848
    };

    /**
     * The low two bits count the hits a tile has taken, and the remaining bits give its kind:
     * below 12, 12 to 15, 16 to 23, or 24 and up. resetGame clears only the low bits, so kinds
     * survive a restart. Hits stop at 3, 2, 1 and 3 for the four ranges. For example 12 becomes
     * 13, then 14, and then stays.
     */
    public static byte[] tileState = {
        12, 12, 12, 12, 12, 8, 8, 8, 8, 8, 8, 8, 40, 24, 32, 8, 8, 12, 40, 40, 40, 40, 8, 8, 8,
        32, 16, 24, 8, 8, 8, 8, 8, 8, 8, 8, 40, 40, 8, 8, 8, 8, 8, 8, 8, 8, 12, 12, 12, 32, 8, 8, 8, 8, 16, 16, 16,
        16, 16, 16, 16, 16, 16, 16, 16, 16
    };

    /**
     * Animated strips cut from GameData.burnImage and built only once by resetGame. The play loop
     * steps the first four every frame, and paintSprites moves each shared strip onto every
     * collected object of its size in turn.
     */
    public static Sprite largeSprite = null;
    public static Sprite mediumSprite = null;
    public static Sprite smallSprite = null;
    public static Sprite tinySprite = null;
    public static Sprite caughtSprite = null;
    /**
     * Built once with the view size of the first resetGame and then reused; its own state is reset
     * through the static TileRenderer.reset.
     */
    public static TileRenderer backdrop = null;
    /**
     * Recreated by every resetGame; most of the player's state is read through static PlayerSprite
     * fields such as posX, caught and targetIndex.
     */
    public static PlayerSprite player = null;
    /**
     * Seven chasers rebuilt by each resetGame at fixed start points. paintSprites and paintHud
     * loop over all seven on every frame.
     */
    public static Chaser[] enemies = null;
    /**
     * Head of a list of thrown pieces linked through next. null means the list is empty, and
     * resetGame drops the whole list.
     */
    public static Debris debris = null;
    /**
     * Count of valid entries at the front of visibleSprites and visibleTiles. collectSprites and
     * collectTiles rebuild them each play frame, and the paint methods read them. Both arrays are
     * allocated with 30 slots.
     */
    public static int visibleSpriteCount = 0;
    public static int visibleTileCount = 0;
    public static int[] visibleSprites = null;
    public static int[] visibleTiles = null;
    /**
     * Top-left map corner of the view. run eases it toward the player and clamps it inside the
     * 1376 by 960 map.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * viewHeight is the screen height less the 11-pixel HUD strip at the top. run sets both view
     * sizes again on every play frame.
     */
    public static int viewWidth = 0;
    public static int viewHeight = 0;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Award shown by the points popup. paintHud zeroes it once the popup has run its 1.5 s.
     */
    public static int pointsGained = 0;
    /**
     * Single digit shown by the stones popup, drawn from the digit row as stonesPicked * 5.
     * paintHud resets it when that popup ends.
     */
    public static int stonesPicked = 0;
    /**
     * Running total. paintHud shows its lowest seven digits.
     */
    public static int score = 0;
    /**
     * Timer digits last drawn, as minutes, tens of seconds and seconds. -1 forces a redraw, and
     * otherwise a digit is drawn again only when its value changes.
     */
    public static int lastSeconds = -1;
    public static int lastTenSeconds = -1;
    public static int lastMinute = -1;
    /**
     * Start times of the three popups over the player: time bonus, stones and points. 0 means
     * idle. paintHud shows only the first active one in that order and zeroes each one when it
     * ends.
     */
    public static long bonusStart = 0L;
    public static long pointsStart = 0L;
    public static long stonesStart = 0L;
    /**
     * Each HUD part is drawn only while its flag is set, and paintHud then clears it. hudDirty
     * redraws the whole bar and sets the other flags again.
     */
    public static boolean timerDirty = true;
    public static boolean ammoDirty = true;
    public static boolean speedDirty = true;
    public static boolean scoreDirty = true;
    public static boolean hudDirty = true;
    /**
     * Set once the caught animation has been drawn in a paint pass. run clears it on every play
     * frame after time is up, so the animation is drawn once per pass.
     */
    public static boolean endDrawn = false;
    /**
     * Set by run when timeLeft reaches 0. From then on run stops updating the world, and paint
     * shows the closing frame instead of the play view.
     */
    public static boolean timeUp = false;
    /**
     * Time at which timeUp was set. paint measures the closing animation from it.
     */
    public static long endTime = 0L;
    /**
     * A hint whose flag has been cleared is not raised again until resetGame sets the flag back.
     */
    public static boolean showSightHint = true;
    public static boolean showWindowHint = true;
    public static boolean showStonesHint = true;
    public static boolean showThrowHint = true;
    public static boolean showCoverHint = true;
    public static boolean showEdgeHint = true;
    public static boolean showBurnHint = true;
    public static boolean showWalkHint = true;
    /**
     * Lines of the pending hint bubble. run sums their lengths to time the bubble, and paintHint
     * draws them.
     */
    public static String[] hintLines = null;
    /**
     * Chooses which of the two portrait cells from GameData.menuImage paintHint draws beside the
     * bubble.
     */
    public static boolean showPortrait = true;
    /**
     * stateStart and stateDuration time the hint bubble in state 2. Clearing stateStart to 0 marks
     * the bubble as ended.
     */
    public static long stateStart = 0L;
    public static int stateDuration = 0;
    /**
     * Round clock in milliseconds, 183000 after a reset. run subtracts frameDelta on each play
     * frame, and each type 260 pickup adds 15000.
     */
    public static int timeLeft = 183000;
    /**
     * While set, the timer shows at most 180 seconds. paintHud clears it the first time the clock
     * is read at 180 s or less, and it stays cleared for the rest of the round.
     */
    public static boolean timerCapped = true;
    /**
     * now is the time taken at the start of the current pass. frameDelta is the elapsed time that
     * pass moves the world by.
     */
    public static long now = 0L;
    public static int frameDelta = 0;
    /**
     * The loop in run continues while running is true. Menu and exit requests clear it.
     */
    public static boolean running = false;
    public static Thread gameThread = null;
    /**
     * Selected pause-menu entry. keyPressed wraps it at both ends, and commandAction acts on it.
     */
    public static byte menuIndex = 0;
    /**
     * Soft-key captions painted by the text screens. addCommand and removeCommand set them instead
     * of registering commands.
     */
    public static String leftLabel = null;
    public static String rightLabel = null;
    public static Command cmdYes = null;
    public static Command cmdNo = null;
    public static Command cmdSelect = null;
    public static Command cmdMenu = null;
    /**
     * While set, run repaints the pause screen on each 200 ms pass. commandAction clears it before
     * leaving for another stage.
     */
    public static boolean pauseRequested = false;
    /**
     * After redrawPending is set, paintPauseMenu redraws the frozen scene behind the panel on two
     * passes, counted in redrawCount, and after that draws only the panel.
     */
    public static boolean redrawPending = true;
    public static int redrawCount = 0;
    /**
     * Screen shown: -1 blank, 0 play, 1 pause menu, 2 hint bubble, and 3 and 4 the text pages from
     * GameData.menuTexts[4] and [5]. Only run assigns it, acting on the request flags below.
     */
    public static byte state = -1;
    /**
     * Set by input, paint and lifecycle callbacks and consumed by run after its current pass, in
     * the order rebuild, hint, resume, play, help, options, menu and exit. A later flag handled in
     * the same pass decides the final state.
     */
    public static boolean rebuildRequested = false;
    public static boolean exitRequested = false;
    public static boolean resumeRequested = false;
    public static boolean hintRequested = false;
    public static boolean playRequested = false;
    public static boolean helpRequested = false;
    public static boolean optionsRequested = false;
    public static boolean menuRequested = false;
    /**
     * Handshakes between run and paint. run clears frameDone and yields until paint sets it again.
     * After asking for a blank screen, run sleeps until paint clears paintPending.
     */
    public static boolean paintPending = false;
    public static boolean frameDone = false;
    /**
     * One-second window. Each time more than 1000 ms have passed, run resets frameCount and sets
     * timerDirty, so the timer is redrawn at least once a second. paint counts play frames in
     * frameCount.
     */
    public static long fpsWindowStart = 0L;
    public static int frameCount = 0;

    /**
     * Switches to full-screen mode and creates the four commands only if they do not exist yet.
     * They are static, so later canvases reuse the first ones. Their labels come from GameData's
     * text tables, which must be loaded before the first canvas is built.
     */
    public GameCanvas2() {
        setFullScreenMode(true);

        if (cmdYes == null) {
            cmdYes = new Command(GameData.menuTexts[1][0], Command.OK, 1);
        }
        if (cmdNo == null) {
            cmdNo = new Command(GameData.menuTexts[2][0], Command.CANCEL, 1);
        }
        if (cmdSelect == null) {
            cmdSelect = new Command(GameData.labelTexts[0], Command.OK, 1);
        }
        if (cmdMenu == null) {
            cmdMenu = new Command(GameData.labelTexts[3], Command.OK, 1);
        }
    }

    /**
     * Starts a fresh round. It rebuilds the player and chasers, clears pickups, tile damage,
     * score, timers and hints, and queues a switch to play. run calls it when rebuildRequested is
     * set, and it must run before the first play frame because run and paint use the actors it
     * creates.
     */
    public final void resetGame() {
        screenWidth = GameData.screenWidth;
        screenHeight = GameData.screenHeight;
        // The effect sprites survive between rounds. caughtSprite gets an anchor of (12, 20) and
        // is later moved to the player's position.
        if (largeSprite == null) {
            largeSprite = new Sprite(GameData.burnImage, 30, 40, 0, 0, 5);
        }
        if (mediumSprite == null) {
            mediumSprite = new Sprite(GameData.burnImage, 16, 40, 0, 64, 5);
        }
        if (smallSprite == null) {
            smallSprite = new Sprite(GameData.burnImage, 12, 16, 80, 64, 6);
        }
        if (tinySprite == null) {
            tinySprite = new Sprite(GameData.burnImage, 8, 13, 80, 80, 7);
        }
        if (caughtSprite == null) {
            caughtSprite = new Sprite(GameData.burnImage, 24, 24, 0, 40, 5);
            caughtSprite.setAnchor(12, 20);
        }
        // When GameData.swappedRoles is set, the player and chaser images trade places. The seven
        // start points and the last Chaser argument stay the same.
        if (!GameData.swappedRoles) {
            player = new PlayerSprite(GameData.playerImage);
            enemies = new Chaser[7];
            enemies[0] = new Chaser(GameData.policeImage, 692, 564, (byte) 2);
            enemies[1] = new Chaser(GameData.policeImage, 40, 272, (byte) 1);
            enemies[2] = new Chaser(GameData.policeImage, 40, 584, (byte) 1);
            enemies[3] = new Chaser(GameData.policeImage, 1272, 648, (byte) 3);
            enemies[4] = new Chaser(GameData.policeImage, 1267, 108, (byte) 2);
            enemies[5] = new Chaser(GameData.policeImage, 691, 60, (byte) 2);
            enemies[6] = new Chaser(GameData.policeImage, 905, 904, (byte) 0);
        } else {
            player = new PlayerSprite(GameData.policeImage);
            enemies = new Chaser[7];
            enemies[0] = new Chaser(GameData.playerImage, 692, 564, (byte) 2);
            enemies[1] = new Chaser(GameData.playerImage, 40, 272, (byte) 1);
            enemies[2] = new Chaser(GameData.playerImage, 40, 584, (byte) 1);
            enemies[3] = new Chaser(GameData.playerImage, 1272, 648, (byte) 3);
            enemies[4] = new Chaser(GameData.playerImage, 1267, 108, (byte) 2);
            enemies[5] = new Chaser(GameData.playerImage, 691, 60, (byte) 2);
            enemies[6] = new Chaser(GameData.playerImage, 905, 904, (byte) 0);
        }
        // The resets run after all actors are built, so the PlayerSprite.posX and posY read for
        // the camera below are the fresh start values.
        PlayerSprite.reset();
        enemies[0].reset();
        enemies[1].reset();
        enemies[2].reset();
        enemies[3].reset();
        enemies[4].reset();
        enemies[5].reset();
        enemies[6].reset();
        debris = null;
        // Starts the camera up and to the left of the player, and run's first play frame clamps it
        // and eases it in. For example, posX 200 with width 176 gives 200 - 88 - 176 = -64, which
        // that frame clamps to 0.
        cameraX = PlayerSprite.posX - screenWidth / 2 - screenWidth;
        cameraY = PlayerSprite.posY - screenHeight / 2 - screenHeight;
        viewWidth = screenWidth;
        viewHeight = screenHeight - 11;
        // The renderer is sized by the first view only. A later change in screen size changes
        // viewWidth but not the backdrop.
        if (backdrop == null) {
            backdrop = new TileRenderer(viewWidth, viewHeight);
        }
        TileRenderer.reset();
        if (spriteUsed == null) {
            spriteUsed = new boolean[232];
        } else {
            for (int i = 0; i < 232; i++) {
                spriteUsed[i] = false;
            }
        }
        // Masking with 0xFC keeps the kind and drops the hit count, so 11 becomes 8 and 26 becomes
        // 24.
        for (int i = 0; i < 66; i++) {
            tileState[i] = (byte) (tileState[i] & 0xFC);
        }
        visibleSpriteCount = 0;
        visibleTileCount = 0;
        // These lists are allocated once and only overwritten after that; the counts set to 0
        // above mark them empty.
        if (visibleSprites == null) {
            visibleSprites = new int[30];
        }
        if (visibleTiles == null) {
            visibleTiles = new int[30];
        }
        pointsGained = 0;
        stonesPicked = 0;
        score = 0;
        lastSeconds = -1;
        lastTenSeconds = -1;
        lastMinute = -1;
        bonusStart = 0L;
        pointsStart = 0L;
        stonesStart = 0L;
        timerDirty = true;
        ammoDirty = true;
        speedDirty = true;
        scoreDirty = true;
        hudDirty = true;
        timeUp = false;
        endTime = 0L;
        endDrawn = false;
        showSightHint = true;
        showWindowHint = true;
        showStonesHint = true;
        showThrowHint = true;
        showCoverHint = true;
        showEdgeHint = true;
        showBurnHint = true;
        showWalkHint = true;
        rebuildRequested = false;
        exitRequested = false;
        resumeRequested = false;
        hintRequested = false;
        playRequested = false;
        helpRequested = false;
        optionsRequested = false;
        menuRequested = false;
        frameDone = false;
        timerCapped = true;
        // Removing all four first clears any caption left from the pause menu or the text pages.
        removeCommand(cmdYes);
        removeCommand(cmdNo);
        removeCommand(cmdSelect);
        removeCommand(cmdMenu);
        // After the four removes, only the menu label is shown, in the left soft key slot.
        addCommand(cmdMenu);
        // Asks for a collection now that the previous round's actors are no longer referenced.
        System.gc();
        fpsWindowStart = 0L;
        frameCount = 0;
        timeLeft = 183000;
        // now and fpsWindowStart are taken last, so the first frameDelta measures from the end of
        // the reset rather than from before it.
        now = System.currentTimeMillis();
        fpsWindowStart = now;
        GameData.updateMusic(false);
        // run applies this near the end of the pass that called resetGame, so the next pass plays.
        playRequested = true;
    }

    /**
     * Each call starts a new thread running run. The loop ends when a menu or exit request clears
     * running.
     */
    public final void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Marks object idx as collected and adds its award to score. The first matching test sets
     * pointsGained, in this order: 4609 and 4610 give 1000, 4611 gives 7500, bit 0x80 gives 5000,
     * 4354 gives 9500, bit 0x20 gives 17500, bit 0x08 gives 22500, 4353 gives 3250, bit 0x40 gives
     * 30500, bit 0x10 gives 12500, and 1026 or 1027 give 50500 while GameData.carsBurnable is set.
     * pointsStart starts the points popup.
     */
    public static final void collectSprite(int idx) {
        short type = spriteTypes[idx];

        spriteUsed[idx] = true;
        PlayerSprite.lastShotTime = now + 500;
        if (type == 4609) {
            pointsGained = 1000;
        } else if (type == 4610) {
            pointsGained = 1000;
        } else if (type == 4611) {
            pointsGained = 7500;
        } else if ((type & 0x80) != 0) {
            pointsGained = 5000;
        } else if (type == 4354) {
            pointsGained = 9500;
        } else if ((type & 0x20) != 0) {
            pointsGained = 17500;
        } else if ((type & 0x08) != 0) {
            pointsGained = 22500;
        } else if ((type & 0x1101) == 4353) {
            pointsGained = 3250;
        } else if ((type & 0x40) != 0) {
            pointsGained = 30500;
        } else if ((type & 0x10) != 0) {
            pointsGained = 12500;
        } else if (GameData.carsBurnable) {
            if (type == 1026) {
                pointsGained = 50500;
            } else if (type == 1027) {
                pointsGained = 50500;
            }
        }
        // These three objects score double. Object 50 has type 4105, so its 22500 becomes 45000.
        if (idx == 50 || idx == 52 || idx == 54) {
            pointsGained *= 2;
        }
        score += pointsGained;
        pointsStart = now;
        scoreDirty = true;
    }

    /**
     * Each pass of the game loop measures the time since the last pass, runs the branch for the
     * current state, sleeps out the rest of its slot, and then applies any request flags. The loop
     * ends when running is cleared, leaving state at -1.
     */
    public final void run() {
        long tick = 0L;

        running = true;
        while (running) {
            tick = System.currentTimeMillis();
            // Elapsed milliseconds plus one, capped at 125 so that a stall, for example after a
            // pause, moves the world by at most 125 ms. A negative gap caused by a clock change
            // also becomes 125. For example, a 43 ms gap gives 44.
            frameDelta = (int) (tick - now + 1L);
            if (frameDelta > 125 || frameDelta < 0) {
                frameDelta = 125;
            }
            now = tick;
            if (state == 0) {
                if (tick - fpsWindowStart > 1000L) {
                    frameCount = 0;
                    fpsWindowStart = tick;
                    timerDirty = true;
                }
                if (!timeUp) {
                    viewWidth = screenWidth;
                    viewHeight = screenHeight - 11;
                    // Eases the camera one sixth of the way each frame toward a point 30 pixels
                    // ahead of the player's facing: 0 up, 1 right, 2 down, 3 left. For example,
                    // facing 1 with drawX 200, viewWidth 176 and cameraX 0 gives a target of 142
                    // and a step of 23. Integer division stops the easing within 5 pixels of the
                    // target.
                    switch (PlayerSprite.facing) {
                        case 0:
                            cameraX += (player.drawX - viewWidth / 2 - cameraX) / 6;
                            cameraY += (player.drawY - 30 - viewHeight / 2 - cameraY) / 6;
                            break;
                        case 1:
                            cameraX += (player.drawX - viewWidth / 2 + 30 - cameraX) / 6;
                            cameraY += (player.drawY - viewHeight / 2 - cameraY) / 6;
                            break;
                        case 2:
                            cameraX += (player.drawX - viewWidth / 2 - cameraX) / 6;
                            cameraY += (player.drawY + 30 - viewHeight / 2 - cameraY) / 6;
                            break;
                        case 3:
                            cameraX += (player.drawX - viewWidth / 2 - 30 - cameraX) / 6;
                            cameraY += (player.drawY - viewHeight / 2 - cameraY) / 6;
                    }
                    // Keeps the view inside the 1376 by 960 map. The far-edge clamps run last, so
                    // they win if the view is larger than the map.
                    if (cameraX < 0) {
                        cameraX = 0;
                    }
                    if (cameraY < 0) {
                        cameraY = 0;
                    }
                    if (cameraX + viewWidth >= 1376) {
                        cameraX = 1376 - viewWidth;
                    }
                    if (cameraY + viewHeight >= 960) {
                        cameraY = 960 - viewHeight;
                    }
                    // Pickups are tested against the player's hit box before the player and
                    // chasers move. Chasers are marked in view afterwards, so paintHud uses this
                    // frame's positions when it skips their edge arrows.
                    collectSprites();
                    player.update();
                    enemies[0].updateAi();
                    enemies[1].updateAi();
                    enemies[2].updateAi();
                    enemies[3].updateAi();
                    enemies[4].updateAi();
                    enemies[5].updateAi();
                    enemies[6].updateAi();
                    markChasersInView();
                    // Updates the head and then each later node reached through next.
                    if (debris != null) {
                        debris.update();
                        Debris node = debris;
                        while (node != null && (node = node.next) != null) {
                            node.update();
                        }
                    }
                    // Tiles are checked after the debris has moved, so debris hits use this
                    // frame's positions.
                    collectTiles();
                    // The clock runs only while play continues. endTime starts the closing
                    // animation in paint.
                    timeLeft -= frameDelta;
                    if (timeLeft <= 0) {
                        timeUp = true;
                        endTime = tick;
                    }
                } else {
                    // Once time is up, the world stays frozen, and clearing endDrawn lets
                    // paintSprites draw the caught animation again on the next pass.
                    endDrawn = false;
                }
                // These four effect animations keep stepping even after time is up.
                largeSprite.nextFrame();
                mediumSprite.nextFrame();
                smallSprite.nextFrame();
                tinySprite.nextFrame();
                // Unless BelraLor.ready is set, the loop asks for a paint and yields until paint
                // sets frameDone, so the next update never starts while this frame is still being
                // drawn.
                if (!BelraLor.ready) {
                    frameDone = false;
                    repaint();
                    serviceRepaints();
                    while (!frameDone) {
                        Thread.yield();
                    }
                }
                // tick now holds how long this pass took. The sleep tops each pass up to 40 ms,
                // for at most 25 passes a second; a 15 ms pass sleeps 25 ms.
                tick = System.currentTimeMillis() - tick;
                if (tick < 40L) {
                    try {
                        Thread.sleep(40L - tick);
                    } catch (InterruptedException e) {
                    }
                }
            } else if (state == 1) {
                // The pause screen is repainted only while pauseRequested is set. Either way the
                // loop idles in 200 ms steps.
                if (pauseRequested && !BelraLor.ready) {
                    repaint();
                    serviceRepaints();
                }
                tick = System.currentTimeMillis() - tick;
                if (tick < 200L) {
                    try {
                        Thread.sleep(200L - tick);
                    } catch (InterruptedException e) {
                    }
                }
            } else if (state == 2) {
                // The bubble stays up for stateDuration milliseconds and then play resumes. A FIRE
                // press in keyPressed can end it sooner.
                if (tick - stateStart > stateDuration) {
                    playRequested = true;
                    stateStart = 0L;
                } else {
                    repaint();
                    serviceRepaints();
                    tick = System.currentTimeMillis() - tick;
                    if (tick < 200L) {
                        try {
                            Thread.sleep(200L - tick);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            } else if (state != 3 && state != 4) {
                // State -1 repaints the blank screen every 200 ms.
                if (state == -1) {
                    repaint();
                    serviceRepaints();
                    tick = System.currentTimeMillis() - tick;
                    if (tick < 200L) {
                        try {
                            Thread.sleep(200L - tick);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            } else {
                // States 3 and 4 repaint their text page every 200 ms.
                repaint();
                serviceRepaints();
                tick = System.currentTimeMillis() - tick;
                if (tick < 200L) {
                    try {
                        Thread.sleep(200L - tick);
                    } catch (InterruptedException e) {
                    }
                }
            }
            // resetGame sets playRequested, and the play check below applies it in this same pass.
            if (rebuildRequested) {
                resetGame();
                rebuildRequested = false;
            }
            // The bubble lasts 60 ms per character over all lines; lines of 20 and 15 characters
            // give 2100 ms. With swappedRoles set, the request is dropped, and the hint flag that
            // raised it stays cleared.
            if (hintRequested) {
                if (!GameData.swappedRoles) {
                    state = 2;
                    stateStart = now;
                    stateDuration = 0;
                    for (int i = 0; i < hintLines.length; i++) {
                        stateDuration += hintLines[i].length() * 60;
                    }
                }
                hintRequested = false;
            }
            // Moves to the pause menu and sets redrawPending so the scene behind the panel is
            // drawn again.
            if (resumeRequested) {
                state = 1;
                redrawPending = true;
                resumeRequested = false;
            }
            if (playRequested) {
                state = 0;
                playRequested = false;
            }
            if (helpRequested) {
                state = 3;
                helpRequested = false;
            }
            if (optionsRequested) {
                state = 4;
                optionsRequested = false;
            }
            // Leaves the round. It stops the loop, paints a blank screen, and sleeps in 200 ms
            // steps until paint clears paintPending, so the screen is blank before another stage
            // starts. If time ran out, the score is added to the high scores and stage 2 starts;
            // otherwise stage 9 starts.
            if (menuRequested) {
                GameCanvas.roundInProgress = false;
                running = false;
                menuRequested = false;
                state = -1;
                paintPending = true;
                repaint();
                serviceRepaints();
                while (paintPending) {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                    }
                }
                if (timeUp) {
                    GameData.addHighscore(score);
                    BelraLor.startStage((byte) 2);
                } else {
                    BelraLor.startStage((byte) 9);
                }
            }
            // Stops the loop without a blank paint. commandAction has already called destroyApp
            // before setting this flag.
            if (exitRequested) {
                state = -1;
                running = false;
                exitRequested = false;
            }
        }
    }

    /**
     * Builds visibleSprites from the objects that overlap the view. For those that also overlap
     * the player's hit box, it picks a pickup target, flags a stone pile or applies a time bonus.
     * Each type sets a box right and bottom edge in objRight and objBottom and, for collectable
     * types, a hold time that is copied into PlayerSprite.holdTime when the object becomes the
     * target.
     */
    public static final void collectSprites() {
        int objRight = 0;
        int objBottom = 0;
        int holdTime = 0;
        int bounds = cameraX + viewWidth;
        int idx = 0;
        boolean accepted = false;
        int maxBottom = cameraY + viewHeight;
        visibleSpriteCount = 0;

        // entries are ordered by y, so start roughly at the camera's top
        idx = (22 * cameraY - 300) / 100;
        // For example, cameraY 500 starts at index 107, while cameraY 0 gives -3, which is raised
        // to 0.
        if (idx < 0) {
            idx = 0;
        }
        for (int i = idx; i < 232; i++) {
            int px = xPositions[i];
            int py = yPositions[i];
            accepted = false;
            // The break allows 30 pixels of slack: an object whose top lies up to 30 pixels below
            // the view is skipped but does not end the scan.
            if (py - 30 > maxBottom) {
                break;
            }
            if (px < bounds && py < maxBottom) {
                short type = spriteTypes[i];
                if ((type & 0x200) != 0) {
                    // Among the listed 0x200 types, only 4611 matches this mask. It gets a taller
                    // box and a 597 ms hold, while 513, 514, 4609 and 4610 get 14 by 22 and 200
                    // ms.
                    if ((type & 0x1203) == 4611) {
                        objRight = px + 12;
                        objBottom = py + 29;
                        holdTime = 597;
                    } else {
                        objRight = px + 14;
                        objBottom = py + 22;
                        holdTime = 200;
                    }
                } else if ((type & 0x1000) != 0) {
                    if ((type & 0x100) != 0) {
                        if (type == 4354) {
                            objRight = px + 15;
                            objBottom = py + 12;
                            holdTime = 746;
                        } else if (type == 4353) {
                            objRight = px + 14;
                            objBottom = py + 15;
                            holdTime = 398;
                        }
                    } else if ((type & 0x80) != 0) {
                        objRight = px + 14;
                        objBottom = py + 18;
                        holdTime = 299;
                    } else if ((type & 0x20) != 0) {
                        objRight = px + 38;
                        objBottom = py + 21;
                        holdTime = 1493;
                    } else if ((type & 0x08) != 0) {
                        objRight = px + 40;
                        objBottom = py + 21;
                        holdTime = 1493;
                    } else if ((type & 0x40) != 0) {
                        objRight = px + 16;
                        objBottom = py + 29;
                        holdTime = 1493;
                    } else if ((type & 0x10) != 0) {
                        objRight = px + 32;
                        objBottom = py + 21;
                        holdTime = 1493;
                    }
                } else if ((type & 0x400) != 0) {
                    if (type == 1025) {
                        objRight = px + 34;
                        objBottom = py + 43;
                    } else if (type == 1026) {
                        objRight = px + 39;
                        objBottom = py + 30;
                        // Types 1026 and 1027 can only be collected while GameData.carsBurnable is
                        // set. accepted records that.
                        if (GameData.carsBurnable) {
                            holdTime = 2000;
                            accepted = true;
                        }
                    } else if (type == 1027) {
                        objRight = px + 18;
                        objBottom = py + 39;
                        if (GameData.carsBurnable) {
                            holdTime = 2000;
                            accepted = true;
                        }
                    }
                } else if ((type & 0x100) != 0) {
                    // For 259 and 260 the box starts 4 pixels up and to the left of the listed
                    // point, and this shifted px and py is also used in the player test below.
                    if (type == 259) {
                        px -= 4;
                        py -= 4;
                        objRight = px + 17;
                        objBottom = py + 11;
                    } else if (type == 260) {
                        px -= 4;
                        py -= 4;
                        objRight = px + 16;
                        objBottom = py + 16;
                    }
                }
                // An object whose box ends at or before the view's left or top edge is neither
                // listed nor tested against the player.
                if (objRight <= cameraX || objBottom <= cameraY) {
                    continue;
                }
                visibleSprites[visibleSpriteCount] = i;
                visibleSpriteCount++;
                // The overlap test uses strict inequalities, so boxes that only touch do not
                // count.
                if (px < PlayerSprite.hitRight && objRight > PlayerSprite.hitLeft
                        && py < PlayerSprite.hitBottom && objBottom > PlayerSprite.hitTop) {
                    // A collectable object not yet used becomes the target if there is none, or if
                    // it is nearer the player in x than the current target, with y deciding an x
                    // tie. Taking it copies its hold time and sets lastShotTime to now. With the
                    // player at x 300, a target at 320 gives way to one at 290.
                    if (!spriteUsed[i] && ((type & 0x1000) != 0 || accepted)) {
                        // A targetIndex of 0 or less counts as no target, so object 0 is never
                        // compared as the current target.
                        if (PlayerSprite.targetIndex > 0) {
                            if (Math.abs(px - PlayerSprite.posX) < Math.abs(xPositions[PlayerSprite.targetIndex] - PlayerSprite.posX)) {
                                PlayerSprite.holdTime = holdTime;
                                PlayerSprite.targetIndex = i;
                                PlayerSprite.lastShotTime = now;
                            } else if (Math.abs(px - PlayerSprite.posX) == Math.abs(xPositions[PlayerSprite.targetIndex] - PlayerSprite.posX)
                                    && Math.abs(py - PlayerSprite.posY) < Math.abs(yPositions[PlayerSprite.targetIndex] - PlayerSprite.posY)) {
                                PlayerSprite.holdTime = holdTime;
                                PlayerSprite.targetIndex = i;
                                PlayerSprite.lastShotTime = now;
                            }
                        } else {
                            PlayerSprite.holdTime = holdTime;
                            PlayerSprite.targetIndex = i;
                            PlayerSprite.lastShotTime = now;
                        }
                    } else if (type == 259) {
                        if (showStonesHint && GameData.hintsEnabled) {
                            hintLines = GameData.hintTexts[3];
                            showPortrait = false;
                            hintRequested = true;
                            showStonesHint = false;
                        }
                        PlayerSprite.onStonePile = true;
                    } else if (type == 260 && !spriteUsed[i]) {
                        timeLeft += 15000;
                        spriteUsed[i] = true;
                        bonusStart = now;
                    }
                }
            }
        }
    }

    /**
     * Lists the breakable tiles that overlap the view in visibleTiles and lets resting debris
     * damage them. Each hit raises the tile's hit count up to its kind's limit and adds that
     * kind's points. The first debris node found inside a tile is unlinked even if the tile is
     * already at its limit, so each node damages at most one tile.
     */
    public static final void collectTiles() {
        int tileLeft = 0;
        int bounds = cameraX + viewWidth;
        int tileTop = 0;
        int tileRight = 0;
        int first = 0;
        int tileBottom = 0;

        visibleTileCount = 0;
        int maxBottom = cameraY + viewHeight;

        // With the view's bottom above y 216, no scan runs and visibleTileCount stays 0.
        if (maxBottom < 216) {
            return;
        }
        // Starting points by camera height: index 22 is the first tile at y 416, index 27 the
        // first at 528, and index 34 the first at 784. For example, cameraY 300 starts at 22.
        if (cameraY < 230) {
            first = 0;
        } else if (cameraY < 445) {
            first = 22;
        } else if (cameraY < 545) {
            first = 27;
        } else {
            first = 34;
        }
        for (int i = first; i < 66; i++) {
            tileLeft = tileX[i];
            tileTop = tileY[i];
            // tileY never decreases along the list, so the first tile below the view ends the
            // scan.
            if (tileTop > maxBottom) {
                break;
            }
            if (tileLeft >= bounds || tileTop >= maxBottom) {
                continue;
            }
            // Kinds below 16 are 8 by 16, kinds 16 to 23 are 8 by 8, and kinds 24 and up are 24 by
            // 16. The whole byte is compared, which works because the hit count never carries a
            // value into the next range.
            if (tileState[i] < 24) {
                if (tileState[i] < 16) {
                    tileRight = tileLeft + 8;
                    tileBottom = tileTop + 16;
                } else {
                    tileRight = tileLeft + 8;
                    tileBottom = tileTop + 8;
                }
            } else {
                tileRight = tileLeft + 24;
                tileBottom = tileTop + 16;
            }
            if (tileRight <= cameraX || tileBottom <= cameraY) {
                continue;
            }
            visibleTiles[visibleTileCount] = i;
            visibleTileCount++;
            // Hit count read before any hit this frame. The per-kind limits below are compared
            // against it.
            int tileStep = tileState[i] & 0x3;
            if (debris != null) {
                Debris node = debris;
                while (node != null) {
                    // The test box is widened around the tile before each node is checked. Only a
                    // node with velX 0 that lies strictly inside the box counts as a hit.
                    tileTop -= 2;
                    tileLeft -= 2;
                    tileBottom += 4;
                    tileRight += 4;
                    if (node.velX != 0 || node.x <= tileLeft || node.x >= tileRight
                            || node.y <= tileTop || node.y >= tileBottom) {
                        node = node.next;
                        continue;
                    }
                    node.unlink();
                    node = null;
                    // The window hint is raised on the first hit to any tile whose kind is not
                    // exactly 16.
                    if (showWindowHint && GameData.hintsEnabled && (tileState[i] & 0xFC) != 16) {
                        hintLines = GameData.hintTexts[0];
                        showPortrait = false;
                        hintRequested = true;
                        showWindowHint = false;
                    }
                    boolean scored = false;
                    // Each hit scores 750 for kinds below 16, 2750 for kinds 16 to 23 and 7500 for
                    // kinds 24 and up. For example, state 16 takes one hit, becoming 17 and
                    // scoring 2750; a second hit finds count 1 and scores nothing.
                    if (tileState[i] < 12) {
                        if (tileStep < 3) {
                            pointsGained = 750;
                            tileState[i] = (byte) (tileState[i] + 1);
                            scored = true;
                        }
                    } else if (tileState[i] < 16) {
                        if (tileStep < 2) {
                            pointsGained = 750;
                            tileState[i] = (byte) (tileState[i] + 1);
                            scored = true;
                        }
                    } else if (tileState[i] < 24) {
                        if (tileStep < 1) {
                            pointsGained = 2750;
                            tileState[i] = (byte) (tileState[i] + 1);
                            scored = true;
                        }
                    } else if (tileStep < 3) {
                        pointsGained = 7500;
                        tileState[i] = (byte) (tileState[i] + 1);
                        scored = true;
                    }
                    if (scored) {
                        score += pointsGained;
                        pointsStart = now;
                        scoreDirty = true;
                    }
                }
            }
        }
    }

    /**
     * Any chaser whose frame overlaps the current view is marked in view and not yet drawn.
     */
    public static final void markChasersInView() {
        // Chasers outside the view keep whatever inView and drawn values they already had.
        for (int idx = 0; idx < 7; idx++) {
            if (cameraX < enemies[idx].drawX + enemies[idx].frameWidth && cameraX + viewWidth > enemies[idx].drawX
                    && cameraY < enemies[idx].drawY + enemies[idx].frameHeight && cameraY + viewHeight > enemies[idx].drawY) {
                enemies[idx].inView = true;
                enemies[idx].drawn = false;
            }
        }
    }

    /**
     * Draws the screen for the current state and always ends by setting frameDone, which run waits
     * on.
     */
    public final void paint(Graphics g) {
        if (state == 0) {
            if (timeUp) {
                int elapsed = (int) (now - endTime);

                // The closing animation lasts 4.5 s. For the first 1.5 s the four insets grow
                // linearly toward the edges of a 30 by 30 opening around the player, then hold
                // until 3 s, then close a further 30 pixels on every side by 4.5 s. With a maxTop
                // of 60, elapsed 750 gives a top inset of 30.
                if (4500 > elapsed) {
                    int topInset;
                    int bottomInset;
                    int leftInset;
                    int rightInset;

                    // a white frame closes in around the player, holds, then closes further
                    if (1500 > elapsed) {
                        int maxTop = PlayerSprite.posY - cameraY - 15 - 8;
                        int maxBottom = screenHeight - (maxTop + 30);
                        int maxLeft = PlayerSprite.posX - cameraX - 15;
                        int maxRight = screenWidth - (maxLeft + 30);

                        topInset = elapsed * maxTop / 1500;
                        bottomInset = elapsed * maxBottom / 1500;
                        leftInset = elapsed * maxLeft / 1500;
                        rightInset = elapsed * maxRight / 1500;
                    } else if (3000 > elapsed) {
                        topInset = PlayerSprite.posY - cameraY - 15 - 8;
                        bottomInset = screenHeight - (topInset + 30);
                        leftInset = PlayerSprite.posX - cameraX - 15;
                        rightInset = screenWidth - (leftInset + 30);
                    } else {
                        int maxTop = PlayerSprite.posY - cameraY - 15 - 8;
                        int maxBottom = screenHeight - (maxTop + 30);
                        int maxLeft = PlayerSprite.posX - cameraX - 15;
                        int maxRight = screenWidth - (maxLeft + 30);

                        topInset = maxTop + (elapsed - 3000) * 30 / 1500;
                        bottomInset = maxBottom + (elapsed - 3000) * 30 / 1500;
                        leftInset = maxLeft + (elapsed - 3000) * 30 / 1500;
                        rightInset = maxRight + (elapsed - 3000) * 30 / 1500;
                    }
                    // Here the world is drawn without the 11-pixel HUD offset used during play, so
                    // it sits flush with the top of the screen.
                    g.translate(-cameraX, -cameraY);
                    g.setClip(cameraX, cameraY, viewWidth, viewHeight);
                    TileRenderer.drawMap(g);
                    paintSprites(g);
                    TileRenderer.drawForeground(g);
                    g.translate(cameraX, cameraY);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, screenWidth, topInset);
                    g.fillRect(0, screenHeight - bottomInset, screenWidth, bottomInset);
                    g.fillRect(0, topInset, leftInset, screenHeight - (topInset + bottomInset));
                    g.fillRect(screenWidth - rightInset, topInset, rightInset, screenHeight - (topInset + bottomInset));
                    int rightX = 0;
                    // Calls with a null Graphics are used only for their return value, the text
                    // width, to center the line.
                    int leftX = (screenWidth - GameCanvas.drawText(null, GameData.gameOverText, 0, 0, false)) / 2;
                    int topY = (screenHeight - 9) / 2 - 20;

                    // The text is drawn first with flag true at its one-pixel neighbours and then
                    // with flag false at its own position.
                    GameCanvas.drawText(g, GameData.gameOverText, leftX - 1, topY, true);
                    GameCanvas.drawText(g, GameData.gameOverText, leftX + 1, topY, true);
                    GameCanvas.drawText(g, GameData.gameOverText, leftX, topY - 1, true);
                    GameCanvas.drawText(g, GameData.gameOverText, leftX, topY + 1, true);
                    GameCanvas.drawText(g, GameData.gameOverText, leftX, topY + 1, true);
                    GameCanvas.drawText(g, GameData.gameOverText, leftX, topY, false);
                    // The time-up line is drawn only when the player was not caught.
                    if (!PlayerSprite.caught) {
                        rightX = (screenWidth - GameCanvas.drawText(null, GameData.timeUpText, 0, 0, false)) / 2;
                        topY += 10;

                        GameCanvas.drawText(g, GameData.timeUpText, rightX - 1, topY, true);
                        GameCanvas.drawText(g, GameData.timeUpText, rightX + 1, topY, true);
                        GameCanvas.drawText(g, GameData.timeUpText, rightX, topY - 1, true);
                        GameCanvas.drawText(g, GameData.timeUpText, rightX, topY + 1, true);
                        GameCanvas.drawText(g, GameData.timeUpText, rightX, topY + 1, true);
                        GameCanvas.drawText(g, GameData.timeUpText, rightX, topY, false);
                    }
                } else {
                    // After 4.5 s the screen is cleared and menuRequested is set from inside
                    // paint. run then leaves the round, and because timeUp is set, it records the
                    // score.
                    g.setColor(GameCanvas.bgColor);
                    g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                    g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                    menuRequested = true;
                }
            } else {
                // During play the world is shifted down 11 pixels to leave room for the HUD strip.
                // The clip, given in map coordinates after the translate, keeps the world out of
                // that strip.
                g.translate(-cameraX, -cameraY + 11);
                g.setClip(cameraX, cameraY, viewWidth, viewHeight);
                TileRenderer.drawMap(g);
                paintTiles(g);
                paintSprites(g);
                TileRenderer.drawOverlays(g);
                g.translate(cameraX, cameraY - 11);
                g.setClip(0, 0, screenWidth, screenHeight);
                // The translate is undone first, so paintHud draws in screen coordinates.
                paintHud(g);
            }
            // Counted by paint but reset by run once a second.
            frameCount++;
        } else if (state == 1) {
            paintPauseMenu(g);
        } else if (state == 2) {
            paintHint(g);
        } else if (state == 3) {
            // Centers the lines of GameData.menuTexts[4] vertically, 10 pixels apart; 5 lines move
            // the start up by 20 pixels. The soft-key captions go 3 pixels in from the bottom
            // corners.
            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.setColor(GameCanvas.bgColor);
            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);

            int yPos = 0;
            int textX = 0;

            yPos = (GameData.screenHeight - 9) / 2;
            if (GameData.menuTexts[4].length > 1) {
                yPos -= GameData.menuTexts[4].length / 2 * 10;
            }
            for (int i = 0; i < GameData.menuTexts[4].length; i++) {
                textX = (GameData.screenWidth - GameCanvas.drawText(null, GameData.menuTexts[4][i], 0, 0, false)) / 2;
                GameCanvas.drawText(g, GameData.menuTexts[4][i], textX, yPos, false);
                yPos += 10;
            }
            if (leftLabel != null) {
                yPos = GameData.screenHeight - 3 - 9;
                GameCanvas.drawText(g, leftLabel, 3, yPos, false);
            }
            if (rightLabel != null) {
                textX = GameData.screenWidth - GameCanvas.drawText(null, rightLabel, 0, 0, false) - 3;
                yPos = GameData.screenHeight - 3 - 9;
                GameCanvas.drawText(g, rightLabel, textX, yPos, false);
            }
        } else if (state == 4) {
            // Same layout as state 3, using GameData.menuTexts[5].
            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.setColor(GameCanvas.bgColor);
            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);

            int yPos2 = 0;
            int textX2 = 0;

            yPos2 = (GameData.screenHeight - 9) / 2;
            if (GameData.menuTexts[5].length > 1) {
                yPos2 -= GameData.menuTexts[5].length / 2 * 10;
            }
            for (int i = 0; i < GameData.menuTexts[5].length; i++) {
                textX2 = (GameData.screenWidth - GameCanvas.drawText(null, GameData.menuTexts[5][i], 0, 0, false)) / 2;
                GameCanvas.drawText(g, GameData.menuTexts[5][i], textX2, yPos2, false);
                yPos2 += 10;
            }
            if (leftLabel != null) {
                yPos2 = GameData.screenHeight - 3 - 9;
                GameCanvas.drawText(g, leftLabel, 3, yPos2, false);
            }
            if (rightLabel != null) {
                textX2 = GameData.screenWidth - GameCanvas.drawText(null, rightLabel, 0, 0, false) - 3;
                yPos2 = GameData.screenHeight - 3 - 9;
                GameCanvas.drawText(g, rightLabel, textX2, yPos2, false);
            }
        } else if (state == -1) {
            // Clearing paintPending releases run, which is waiting to start another stage.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(GameCanvas.bgColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            paintPending = false;
        }
        frameDone = true;
    }

    /**
     * Draws the damaged look of each visible tile from GameData.windowImage. Frames are read row
     * by row in cells of the tile's width by 16, and the frame number is the hit count plus an
     * offset for the kind. For example, state 9 uses frame 27 in 8-wide cells, state 25 uses frame
     * 0, state 33 frame 3 and state 41 frame 6 in 24-wide cells.
     */
    public static final void paintTiles(Graphics g) {
        short tx = 0;
        int ty = 0;
        int cols = 0;
        short tw = 16;
        short th = 16;
        Image img = GameData.windowImage;
        byte st = 0;
        int idx = 0;
        int frame = 0;

        for (int i = 0; i < visibleTileCount; i++) {
            idx = visibleTiles[i];
            st = tileState[idx];
            frame = st & 0x3;
            // undamaged tiles are part of the map itself
            if (frame != 0) {
                if (st < 24) {
                    tw = 8;
                    if (st < 12) {
                        frame += 26;
                    } else if (st < 16) {
                        frame += 29;
                    } else {
                        frame += 31;
                    }
                } else {
                    tw = 24;
                    if (st < 32) {
                        frame--;
                    } else if (st < 40) {
                        frame += 2;
                    } else {
                        frame += 5;
                    }
                }
                tx = tileX[idx];
                ty = tileY[idx];
                cols = img.getWidth() / tw;
                // A tile that starts above cameraY is cut by hand: its top rows are skipped in the
                // source and the rest is drawn from cameraY. With ty 100 and cameraY 105, 5 rows
                // are skipped and 11 are drawn.
                if (ty > cameraY) {
                    g.drawRegion(img, frame % cols * tw, frame / cols * th, tw, th, 0, tx, ty, 0);
                } else if (ty + th > cameraY) {
                    g.drawRegion(img, frame % cols * tw, frame / cols * th + (cameraY - ty), tw, th - (cameraY - ty), 0, tx, ty + (cameraY - ty), 0);
                }
            }
        }
    }

    /**
     * Draws the visible objects in index order and slots the player and chasers between them by
     * bottom edge. It then draws any actors not yet placed, the debris and the hold meter. Each
     * type picks an image, cell size, source offset, column count and, for collectable types, an
     * effect sprite with offsets from the object's corner.
     */
    public static final void paintSprites(Graphics g) {

        int idx = 0;
        short type = 0;
        short objX = 0;
        int objY = 0;
        int width = 0;
        int height = 0;
        int cols = 2;
        int offsetX = 0;
        int offsetY = 0;
        Image img = null;
        int frame = 0;
        int sx = 0;
        int sy = 0;
        Sprite effect = null;

        // PlayerSprite.drawn and each chaser's drawn flag are set once it is drawn this frame.
        PlayerSprite.drawn = false;
        // sx and sy are reset for each object, but offsetX, offsetY, cols and effect carry over
        // unless the type's branch sets them.
        for (int i = 0; i < visibleSpriteCount; i++) {
            sx = 0;
            sy = 0;
            idx = visibleSprites[i];
            type = spriteTypes[idx];
            objX = xPositions[idx];
            objY = yPositions[idx];
            // 513 and 514 use frames 0 and 1, and 4609 and 4610 use frames 2 and 3, in a
            // two-column grid of 14 by 22 cells starting 34 pixels down. 4611 uses a single 12 by
            // 29 cell at (56, 0).
            if ((type & 0x200) != 0) {
                img = GameData.itemsImage;
                width = 14;
                height = 22;
                sy = 34;
                cols = 2;
                effect = tinySprite;
                if (type == 513) {
                    frame = 0;
                } else if (type == 514) {
                    frame = 1;
                } else if (type == 4609) {
                    offsetX = 6;
                    offsetY = 0;
                    frame = 2;
                } else if (type == 4610) {
                    offsetX = 0;
                    offsetY = 0;
                    frame = 3;
                } else {
                    width = 12;
                    height = 29;
                    offsetX = 2;
                    offsetY = 8;
                    frame = 0;
                    sx = 56;
                    sy = 0;
                    cols = 1;
                }
            } else if ((type & 0x100) != 0) {
                img = GameData.itemsImage;
                cols = 1;
                frame = 0;
                effect = smallSprite;
                if (type == 4353) {
                    width = 15;
                    height = 15;
                    offsetX = 2;
                    offsetY = -11;
                    sx = 28;
                    sy = 34;
                } else if (type == 4354) {
                    width = 15;
                    height = 12;
                    offsetX = 3;
                    offsetY = -11;
                    sx = 28;
                    sy = 52;
                } else if (type == 259) {
                    width = 14;
                    height = 7;
                    sx = 28;
                    sy = 71;
                } else {
                    width = 1;
                    height = 1;
                    sx = 0;
                    sy = 0;
                }
            } else if ((type & 0x400) != 0) {
                frame = 0;
                if (type == 1025) {
                    img = GameData.itemsImage;
                    width = 34;
                    height = 43;
                    sx = 43;
                    sy = 35;
                } else if (type == 1026) {
                    img = GameData.carsImage;
                    width = 40;
                    height = 30;
                    sx = 96;
                    sy = 42;
                    if (GameData.carsBurnable) {
                        effect = largeSprite;
                        offsetX = 6;
                        offsetY = -21;
                    }
                } else if (type == 1027) {
                    img = GameData.carsImage;
                    width = 18;
                    height = 39;
                    sx = 136;
                    sy = 22;
                    if (GameData.carsBurnable) {
                        effect = mediumSprite;
                        offsetX = 1;
                        offsetY = -14;
                    }
                }
            } else if ((type & 0x80) != 0) {
                img = GameData.itemsImage;
                width = 14;
                cols = 4;
                if (spriteUsed[idx]) {
                    frame = type - 128 - 4096 + 3;
                    sy = -2;
                    objY -= 2;
                    height = 18;
                } else {
                    frame = type - 128 - 4096 - 1;
                    height = 16;
                }
                effect = smallSprite;
                offsetX = 1;
                offsetY = -6;
            } else if ((type & 0x20) != 0) {
                img = GameData.carsImage;
                width = 38;
                height = 21;
                frame = type - 32 - 4096 - 1;
                cols = 4;
                effect = largeSprite;
                offsetX = 2;
                offsetY = -27;
            } else if ((type & 0x08) != 0) {
                img = GameData.carsImage;
                width = 40;
                height = 21;
                frame = type - 8 - 4096 - 1;
                sy = 21;
                cols = 3;
                effect = largeSprite;
                offsetX = 9;
                offsetY = -26;
            } else if ((type & 0x40) != 0) {
                img = GameData.carsImage;
                width = 16;
                height = 29;
                frame = type - 64 - 4096 - 1;
                sx = 64;
                sy = 42;
                cols = 2;
                effect = mediumSprite;
                offsetX = 0;
                offsetY = -23;
            } else if ((type & 0x10) != 0) {
                img = GameData.carsImage;
                width = 32;
                height = 21;
                frame = type - 16 - 4096 - 1;
                sy = 42;
                cols = 2;
                effect = largeSprite;
                offsetX = 1;
                offsetY = -25;
            }
            // actors are drawn between map objects in order of their bottom edge
            if (timeUp && PlayerSprite.caught) {
                // Once time is up with the player caught, the caught animation takes the place of
                // the player and chasers. It is drawn once per pass, just before the first object
                // whose bottom lies below its own.
                if (!endDrawn && PlayerSprite.caught) {
                    caughtSprite.moveTo(PlayerSprite.posX, PlayerSprite.posY);
                    if (objY + height > caughtSprite.drawY + caughtSprite.frameHeight && !PlayerSprite.drawn) {
                        caughtSprite.nextFrame();
                        caughtSprite.paint(g);
                        endDrawn = true;
                    }
                }
            } else {
                // Each chaser not yet drawn whose bottom is above this object's bottom is drawn
                // now, with the player first if the player is above both. For example, an object
                // with bottom 300, a chaser with 280 and the player with 260 are drawn as player,
                // chaser, then object.
                for (int j = 0; j < 7; j++) {
                    if (objY + height > enemies[j].drawY + enemies[j].frameHeight && !enemies[j].drawn) {
                        if (objY + height > player.drawY + player.frameHeight
                                && enemies[j].drawY + enemies[j].frameHeight > player.drawY + player.frameHeight && !PlayerSprite.drawn) {
                            player.paint(g);
                            PlayerSprite.drawn = true;
                        }
                        enemies[j].paint(g);
                        enemies[j].drawn = true;
                    }
                }
                if (objY + height > player.drawY + player.frameHeight && !PlayerSprite.drawn) {
                    player.paint(g);
                    PlayerSprite.drawn = true;
                }
            }
            // paintSprites never draws the image of a type 260 object. Objects starting above
            // cameraY are cut by hand as in paintTiles, which keeps them out of the HUD strip in
            // paintPauseMenu, where no clip is set before drawing.
            if (type != 260) {
                if (objY > cameraY) {
                    g.drawRegion(img, frame % cols * width + sx, frame / cols * height + sy, width, height, 0, objX, objY, Graphics.TOP | Graphics.LEFT);
                } else if (objY + height > cameraY) {
                    g.drawRegion(img, frame % cols * width + sx, frame / cols * height + sy + (cameraY - objY), width, height - (cameraY - objY), 0, objX, objY + (cameraY - objY), Graphics.TOP | Graphics.LEFT);
                }
            }
            // A collected object shows its effect sprite at its corner plus the type's offsets and
            // steps it with advanceStep, while a used 1026 or 1027 steps with nextFrame.
            if ((type & 0x1000) != 0 && spriteUsed[idx]) {
                offsetX += objX;
                offsetY += objY;
                effect.moveTo(offsetX, offsetY);
                effect.paint(g);
                effect.advanceStep();
                continue;
            }
            // Cars of type 1026 and 1027 show their effect only when used and only while
            // GameData.carsBurnable is set.
            if (!GameData.carsBurnable || !spriteUsed[idx] || type != 1026 && type != 1027) {
                continue;
            }
            offsetX += objX;
            offsetY += objY;
            effect.moveTo(offsetX, offsetY);
            effect.paint(g);
            effect.nextFrame();
        }
        // Actors still undrawn, because no listed object lay below them, are drawn here with the
        // player placed before the first chaser lower than it. After that come all debris nodes.
        if (timeUp && PlayerSprite.caught) {
            if (!endDrawn && PlayerSprite.caught) {
                caughtSprite.moveTo(PlayerSprite.posX, PlayerSprite.posY);
                caughtSprite.nextFrame();
                caughtSprite.paint(g);
                endDrawn = true;
            }
        } else {
            for (int j = 0; j < 7; j++) {
                if (enemies[j].drawY + enemies[j].frameHeight > player.drawY + player.frameHeight && !PlayerSprite.drawn) {
                    player.paint(g);
                    PlayerSprite.drawn = true;
                }
                if (enemies[j].drawn) {
                    continue;
                }
                enemies[j].paint(g);
                enemies[j].drawn = true;
            }
            if (!PlayerSprite.drawn) {
                player.paint(g);
                PlayerSprite.drawn = true;
            }
            if (debris != null) {
                debris.paint(g);
                Debris node = debris;
                while ((node = node.next) != null) {
                    node.paint(g);
                }
            }
            // While a target is held, a 16 by 3 white bar above the player shows the elapsed share
            // of the hold as a black line up to 13 pixels long; halfway through gives 6. A meterY
            // below 11 is raised to 12.
            if (PlayerSprite.targetIndex != -1 && PlayerSprite.holdStart != 0L && PlayerSprite.holdDeadline != 0L) {
                int meterX = player.drawX - 4;
                int meterY = player.drawY - 6;
                int gaugeWidth = (int) (13 * (now - PlayerSprite.holdStart) / (PlayerSprite.holdDeadline - PlayerSprite.holdStart));

                if (meterY < 11) {
                    meterY = 12;
                }
                g.setColor(0xFFFFFF);
                g.fillRect(meterX, meterY, 16, 3);
                g.setColor(0);
                g.drawLine(meterX + 1, meterY + 1, meterX + 1 + gaugeWidth, meterY + 1);
            }
        }
    }

    /**
     * Draws the popup over the player, then the HUD parts whose flags are set, the edge arrows for
     * chasers off screen, and a fixed icon at the bottom left. Each HUD slot is covered with the
     * cell at (24, 81) before a new glyph is drawn over it, so only changed parts need drawing.
     * objHeight and px are reused scratch values; in the popups, objHeight is the x and px the y.
     */
    public static final void paintHud(Graphics g) {
        int objHeight = 0;
        int px = 0;
        int timerBright = 1;
        int temp = 0;
        int width = 0;

        // For 2.5 s after a time bonus, the label shows during even 500 ms halves, and in odd
        // halves the timer icon is drawn from (24, 81) instead of (67, 72). That second icon stays
        // until 3 s, and then bonusStart is cleared. timerDirty is set throughout so the icon
        // keeps being redrawn.
        if (bonusStart != 0L) {
            if ((temp = (int) (now - bonusStart)) < 2500) {
                timerDirty = true;
                if (temp / 500 % 2 == 0) {
                    objHeight = PlayerSprite.posX - cameraX - 12;
                    px = PlayerSprite.posY - cameraY - 24;
                    // A y of 11 or less is raised to 12, keeping the popup below the HUD strip.
                    if (px <= 11) {
                        px = 12;
                    }
                    g.drawRegion(GameData.interfaceImage, 74, 72, 25, 7, 0, objHeight, px, 0);
                    px += 8;
                    g.drawRegion(GameData.interfaceImage, 99, 72, 5, 6, 0, objHeight, px, 0);
                    objHeight += 5;
                    g.drawRegion(GameData.interfaceImage, 0, 72, 5, 7, 0, objHeight, px, 0);
                    objHeight += 4;
                    g.drawRegion(GameData.interfaceImage, 50, 72, 5, 7, 0, objHeight, px, 0);
                    objHeight += 3;
                    g.drawRegion(GameData.interfaceImage, 5, 72, 5, 7, 0, objHeight, px, 0);
                    objHeight += 5;
                    g.drawRegion(GameData.interfaceImage, 25, 72, 5, 7, 0, objHeight, px, 0);
                } else {
                    timerBright = 0;
                }
            } else if (temp < 3000) {
                timerDirty = true;
                timerBright = 0;
            } else {
                timerDirty = true;
                bonusStart = 0L;
            }
        } else if (stonesStart != 0L) {
            // The bonus, stones and points labels share one slot, and the first active one wins.
            if ((temp = (int) (now - stonesStart)) < 1500) {
                // Shows the stones digit for 1.5 s in 500 ms blinks, then resets the popup.
                if (temp / 500 % 2 == 0) {
                    objHeight = PlayerSprite.posX - cameraX - 5;
                    px = PlayerSprite.posY - cameraY - 24;
                    if (px <= 11) {
                        px = 12;
                    }
                    g.drawRegion(GameData.interfaceImage, 99, 72, 5, 6, 0, objHeight, px, 0);
                    objHeight += 5;
                    g.drawRegion(GameData.interfaceImage, stonesPicked * 5, 72, 5, 7, 0, objHeight, px, 0);
                }
            } else {
                stonesStart = 0L;
                stonesPicked = 0;
            }
        } else if (pointsStart != 0L) {
            // Shows the last award for 1.5 s in 500 ms blinks, then clears it.
            if ((temp = (int) (now - pointsStart)) < 1500) {
                if (temp / 500 % 2 == 0) {
                    temp = pointsGained;
                    int digits = 7;
                    int divisor = 1000000;
                    // Counts the award's digits by lowering the divisor from 1000000; 7500 stops
                    // at 1000 with 4 digits. An award of 0 gives no digits, and only the glyph at
                    // (99, 72) is drawn.
                    while (digits > 0 && temp / divisor <= 0) {
                        divisor /= 10;
                        digits--;
                    }
                    // Digits go right to left, starting half the number's width to the right of
                    // the player. After a 1 the pen moves 4 pixels instead of 5, and the glyph at
                    // (99, 72) is drawn last at the left end.
                    objHeight = PlayerSprite.posX - cameraX - 5 + digits * 5 / 2;
                    px = PlayerSprite.posY - cameraY - 24;
                    if (px <= 11) {
                        px = 12;
                    }
                    for (int i = 0; i < digits; i++) {
                        int digit = temp % 10;
                        g.drawRegion(GameData.interfaceImage, digit * 5, 72, 5, 7, 0, objHeight, px, 0);
                        if (digit != 1) {
                            objHeight -= 5;
                        } else {
                            objHeight -= 4;
                        }
                        temp /= 10;
                    }
                    g.drawRegion(GameData.interfaceImage, 99, 72, 5, 6, 0, objHeight, px, 0);
                }
            } else {
                pointsStart = 0L;
                pointsGained = 0;
            }
        }
        if (hudDirty) {
            // Tiles the 76-pixel bar across the top, rounding the count up: width 176 needs 3.
            // Redrawing the bar covers every part, so their flags and cached digits are reset.
            for (objHeight = screenWidth / 76 + ((screenWidth / 76 * 76 < screenWidth) ? 1 : 0), px = 0; px < objHeight; px++) {
                g.drawRegion(GameData.interfaceImage, 24, 79, 76, 11, 0, px * 76, 0, 0);
            }
            timerDirty = true;
            lastSeconds = lastTenSeconds = lastMinute = -1;
            scoreDirty = true;
            ammoDirty = true;
            hudDirty = false;
        }
        if (timerDirty) {
            if (timerBright != 0) {
                g.drawRegion(GameData.interfaceImage, 67, 72, 7, 7, 0, 2, 2, 0);
            } else {
                g.drawRegion(GameData.interfaceImage, 24, 81, 7, 7, 0, 2, 2, 0);
            }
            // While timerCapped is set and more than 180 s remain, the display shows 180. For
            // example, 183000 shows 3:00, and 179500 shows 2:59.
            if (timeLeft > 180000 && timerCapped) {
                temp = 180;
            } else {
                temp = timeLeft / 1000;
                timerCapped = false;
            }
            // Minutes go at x 10 followed by the cell at (50, 72) at x 15, tens of seconds at 20
            // and seconds at 25, each drawn over a cover cell.
            px = temp / 60;
            if (px != lastMinute) {
                lastMinute = px;
                g.drawRegion(GameData.interfaceImage, 24, 81, 5, 7, 0, 10, 2, 0);
                g.drawRegion(GameData.interfaceImage, px * 5, 72, 5, 7, 0, 10, 2, 0);
                g.drawRegion(GameData.interfaceImage, 50, 72, 5, 7, 0, 15, 2, 0);
            }
            px = temp % 60 / 10;
            if (lastTenSeconds != px) {
                lastTenSeconds = px;
                g.drawRegion(GameData.interfaceImage, 24, 81, 5, 7, 0, 20, 2, 0);
                g.drawRegion(GameData.interfaceImage, px * 5, 72, 5, 7, 0, 20, 2, 0);
            }
            px = temp % 10;
            if (lastSeconds != px) {
                lastSeconds = px;
                g.drawRegion(GameData.interfaceImage, 24, 81, 5, 7, 0, 25, 2, 0);
                g.drawRegion(GameData.interfaceImage, px * 5, 72, 5, 7, 0, 25, 2, 0);
            }
            timerDirty = false;
        }
        if (ammoDirty) {
            // x is 3/8 of the screen width less 6, and 5 less again on screens 128 wide or
            // narrower; width 176 gives 60. PlayerSprite.ammo selects a single digit cell.
            width = 3 * screenWidth / 8 - 6;
            if (screenWidth <= 128) {
                width -= 5;
            }
            g.drawRegion(GameData.interfaceImage, 55, 72, 7, 7, 0, width, 2, 0);
            width += 8;
            g.drawRegion(GameData.interfaceImage, 24, 81, 5, 7, 0, width, 2, 0);
            g.drawRegion(GameData.interfaceImage, PlayerSprite.ammo * 5, 72, 5, 7, 0, width, 2, 0);
            ammoDirty = false;
        }
        if (speedDirty) {
            // Three 7 by 11 marks, 6 pixels apart, start at 5/8 of the width less 13, which is 97
            // for width 176. The number of marks taken from (17, 79) is 0 when Chaser.speedLevel
            // is below 72, 1 below 76, 2 below 80 and 3 otherwise.
            width = 5 * screenWidth / 8 - 13;
            if (screenWidth <= 128) {
                width -= 8;
            }
            g.drawRegion(GameData.interfaceImage, 62, 72, 6, 7, 0, width, 2, 0);
            width += 7;
            if (Chaser.speedLevel < 72) {
                for (px = 0; px < 3; px++) {
                    g.drawRegion(GameData.interfaceImage, 10, 79, 7, 11, 0, width, 0, 0);
                    width += 6;
                }
            } else if (Chaser.speedLevel < 76) {
                g.drawRegion(GameData.interfaceImage, 17, 79, 7, 11, 0, width, 0, 0);
                width += 6;
                g.drawRegion(GameData.interfaceImage, 10, 79, 7, 11, 0, width, 0, 0);
                width += 6;
                g.drawRegion(GameData.interfaceImage, 10, 79, 7, 11, 0, width, 0, 0);
            } else if (Chaser.speedLevel < 80) {
                g.drawRegion(GameData.interfaceImage, 17, 79, 7, 11, 0, width, 0, 0);
                width += 6;
                g.drawRegion(GameData.interfaceImage, 17, 79, 7, 11, 0, width, 0, 0);
                width += 6;
                g.drawRegion(GameData.interfaceImage, 10, 79, 7, 11, 0, width, 0, 0);
            } else {
                for (px = 0; px < 3; px++) {
                    g.drawRegion(GameData.interfaceImage, 17, 79, 7, 11, 0, width, 0, 0);
                    width += 6;
                }
            }
        }
        if (scoreDirty) {
            // Seven digits, least significant first, starting 7 pixels in from the right edge,
            // with leading zeros. A 1 moves the next digit only 4 pixels left, and one more cover
            // cell is drawn past the last digit.
            width = screenWidth - 7;
            objHeight = 0;
            px = score;
            for (temp = 0; temp < 7; temp++, px /= 10) {
                objHeight = px % 10;
                g.drawRegion(GameData.interfaceImage, 24, 81, 5, 7, 0, width, 2, 0);
                g.drawRegion(GameData.interfaceImage, objHeight * 5, 72, 5, 7, 0, width, 2, 0);
                if (objHeight != 1) {
                    width -= 5;
                    continue;
                }
                width -= 4;
            }
            g.drawRegion(GameData.interfaceImage, 24, 81, 5, 7, 0, width, 2, 0);
            scoreDirty = false;
        }
        // arrows at the screen edge point to chasers that are off screen
        for (temp = 0; temp < enemies.length; temp++) {
            // Chasers that are pursuing or retreating but were not marked in view get an arrow. dx
            // is scaled by the view's aspect ratio and compared with dy to choose a side arrow or
            // a top or bottom arrow. With a 176 by 197 view, dx 100 and dy 80 give 111 against 80,
            // so a right arrow is drawn at the chaser's screen y, kept between 11 and screenHeight
            // - 5.
            if ((!enemies[temp].pursuing && !enemies[temp].retreating) || enemies[temp].inView) {
                continue;
            }
            objHeight = enemies[temp].pixelX - PlayerSprite.posX;
            px = enemies[temp].pixelY - PlayerSprite.posY;
            if (Math.abs(objHeight * viewHeight / viewWidth) > Math.abs(px)) {
                if ((px += PlayerSprite.posY - cameraY - 2) < 11) {
                    px = 11;
                } else if (px > screenHeight - 5) {
                    px = screenHeight - 5;
                }
                if (objHeight >= 0) {
                    g.drawRegion(GameData.interfaceImage, 100, 80, 4, 5, 0, viewWidth - 4, px, 0);
                } else {
                    g.drawRegion(GameData.interfaceImage, 100, 85, 4, 5, 0, 0, px, 0);
                }
                continue;
            }
            // The arrow's x is the chaser's screen x less 2, kept between 0 and viewWidth - 5.
            if ((objHeight += PlayerSprite.posX - cameraX - 2) < 0) {
                objHeight = 0;
            } else if (objHeight > viewWidth - 5) {
                objHeight = viewWidth - 5;
            }
            // A chaser level with or below the player gets the arrow on the bottom row; one above
            // gets the up arrow just under the HUD strip.
            if (px >= 0) {
                g.drawRegion(GameData.interfaceImage, 5, 86, 5, 4, 0, objHeight, screenHeight - 4, 0);
                continue;
            }
            // The clip limits the up arrow to its 5x4 cell just below the HUD, and is then opened
            // again for the later arrows and the icon.
            g.setClip(objHeight, 11, 5, 4);
            g.drawImage(GameData.interfaceImage, objHeight, -75, 0);
            g.drawRegion(GameData.interfaceImage, 0, 86, 5, 4, 0, objHeight, 11, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        // Drawn on every HUD pass regardless of the dirty flags.
        g.drawRegion(GameData.interfaceImage, 0, 79, 9, 7, 0, 1, screenHeight - 8, 0);
    }

    /**
     * Draws a portrait at the bottom left and a white bubble to its right, sized at 9 pixels per
     * line plus 9, with corners cut by diagonal border lines, a tail pointing at the portrait, and
     * the lines centered 10 pixels apart.
     */
    public static final void paintHint(Graphics g) {
        int width = 0;
        int bottomInset = 0;

        // The portrait is 37 or 45 pixels tall and sits on the bottom edge; showPortrait chooses
        // between the two cells.
        if (showPortrait) {
            bottomInset = screenHeight - 37;
            g.drawRegion(GameData.menuImage, 30, 28, 34, 37, 0, 0, bottomInset, 0);
        } else {
            bottomInset = screenHeight - 45;
            g.drawRegion(GameData.menuImage, 0, 21, 30, 45, 0, 0, bottomInset, 0);
        }
        // The bubble fills the width right of the portrait, except on screens wider than 220,
        // where it is 60% of the width plus 4; 240 gives 148.
        width = screenWidth - 31;
        int height = hintLines.length * 9 + 1 + 8;
        int anchorY = screenHeight - (height + 2);

        if (GameData.screenWidth > 220) {
            width = 6 * GameData.screenWidth / 10 + 4;
        }
        // Three overlapping fills, each one pixel narrower or shorter than the last, leave the
        // corners cut before the border is drawn around them.
        anchorY++;
        width -= 2;
        height -= 2;
        g.setColor(0xFFFFFF);
        g.fillRect(29, anchorY + 2, width, height - 4);
        g.fillRect(31, anchorY, width - 4, height);
        g.fillRect(30, anchorY + 1, width - 2, height - 2);
        anchorY--;
        width += 2;
        height += 2;
        g.setColor(0x446706);
        g.drawLine(28, anchorY + 3, 28, anchorY + height - 4);
        g.drawLine(28 + width - 1, anchorY + 3, 28 + width - 1, anchorY + height - 4);
        g.drawLine(31, anchorY, 28 + width - 4, anchorY);
        g.drawLine(31, anchorY + height - 1, 28 + width - 4, anchorY + height - 1);
        g.drawLine(28, anchorY + 3, 31, anchorY);
        g.drawLine(28, anchorY + height - 4, 31, anchorY + height - 1);
        g.drawLine(28 + width - 1, anchorY + 3, 28 + width - 4, anchorY);
        g.drawLine(28 + width - 1, anchorY + height - 4, 28 + width - 4, anchorY + height - 1);
        int lineY = anchorY;
        int tailY = 0;
        if (showPortrait) {
            tailY = screenHeight - 11;
        } else {
            tailY = screenHeight - 15;
        }
        g.setColor(0xFFFFFF);
        g.fillRect(27, tailY - 3, 2, 5);
        g.fillRect(26, tailY - 2, 3, 3);
        g.fillRect(25, tailY - 1, 1, 1);
        g.setColor(0x446706);
        g.drawLine(24, tailY - 1, 28, tailY - 4);
        g.drawLine(24, tailY - 1, 28, tailY + 2);
        // Centers the text in the bubble; two lines give a height of 27 against 19 pixels of text,
        // so the first line starts 4 pixels down.
        lineY += (height - (hintLines.length * 10 - 1)) / 2;
        for (int i = 0; i < hintLines.length; i++) {
            GameCanvas.drawText(g, hintLines[i], 32, lineY, true);
            lineY += 10;
        }
    }

    /**
     * Draws the pause panel centered, 12 pixels larger than the menu text, with a double border.
     * On the first two passes after redrawPending it first repaints the frozen scene and the full
     * HUD beneath it.
     */
    public static final void paintPauseMenu(Graphics g) {
        int panelWidth = GameData.pauseMenuWidth + 12;
        int panelHeight = GameData.pauseMenuTexts.length * 10 + 12;
        int panelX = (screenWidth - panelWidth) / 2;
        int panelY = (screenHeight - panelHeight) / 2;

        // The scene uses the same 11-pixel shift as play but without a clip; paintTiles and
        // paintSprites crop rows above cameraY themselves.
        if (redrawPending) {
            g.translate(-cameraX, -cameraY + 11);
            TileRenderer.drawMap(g);
            paintTiles(g);
            paintSprites(g);
            TileRenderer.drawOverlays(g);
            g.translate(cameraX, cameraY - 11);
            hudDirty = true;
            g.setClip(0, 0, screenWidth, screenHeight);
            paintHud(g);
            redrawCount++;
            if (redrawCount >= 2) {
                redrawPending = false;
                redrawCount = 0;
            }
        }
        g.setColor(GameCanvas.bgColor);
        g.fillRect(panelX, panelY, panelWidth, panelHeight);
        g.setColor(GameCanvas.borderColor);
        g.drawRect(panelX, panelY, panelWidth - 1, panelHeight - 1);
        g.drawRect(panelX + 1, panelY + 1, panelWidth - 3, panelHeight - 3);
        panelX += 6;
        panelY += 6;
        // Every entry is drawn with flag true except the one at menuIndex. Entry 2 appends the
        // sound setting text right after its label, using the width drawText returns.
        for (int i = 0; i < GameData.pauseMenuTexts.length; i++) {
            boolean dim = menuIndex != i;
            int offsetX = GameCanvas.drawText(g, GameData.pauseMenuTexts[i], panelX, panelY, dim);
            if (i == 2) {
                if (GameData.soundEnabled) {
                    GameCanvas.drawText(g, GameData.settingTexts[0], panelX + offsetX, panelY, dim);
                } else {
                    GameCanvas.drawText(g, GameData.settingTexts[1], panelX + offsetX, panelY, dim);
                }
            }
            panelY += 10;
        }
    }

    // soft key labels are painted by the canvas itself instead of registering commands
    public final void addCommand(Command c) {
        // An OK command sets the left caption and a CANCEL command the right one; other types are
        // ignored. Adding a second OK command replaces the first caption.
        if (c.getCommandType() == Command.OK) {
            leftLabel = c.getLabel();
        } else if (c.getCommandType() == Command.CANCEL) {
            rightLabel = c.getLabel();
        }
    }

    /**
     * Clears the slot by command type, whatever command is passed, so removing cmdSelect also
     * clears a caption set by cmdMenu or cmdYes, since all three are OK commands.
     */
    public final void removeCommand(Command c) {
        if (c.getCommandType() == Command.OK) {
            leftLabel = null;
        } else if (c.getCommandType() == Command.CANCEL) {
            rightLabel = null;
        }
    }

    /**
     * Applies a soft-key command by setting request flags and swapping captions; run makes the
     * actual state change. keyPressed sends cmdMenu from play, cmdSelect from the pause menu, and
     * cmdYes or cmdNo from the two text pages.
     */
    public final void commandAction(Command c, Displayable d) {
        // The menu command opens the pause menu with the first entry selected.
        if (c == cmdMenu) {
            // resumeRequested is what moves run to state 1, and pauseRequested makes it repaint
            // the panel there.
            menuIndex = 0;
            pauseRequested = true;
            resumeRequested = true;
            removeCommand(cmdMenu);
            addCommand(cmdSelect);
            GameData.updateMusic(true);
        }
        if (c == cmdSelect) {
            // Entry 0 resumes play, and 1 restarts through resetGame. Entry 2 toggles sound and
            // calls GameData.saveHighscores. Entries 3 and 4 leave for stages 1 and 5. Entries 5
            // and 6 open pages 3 and 4 with both soft-key captions.
            if (menuIndex == 0) {
                playRequested = true;
                GameData.updateMusic(false);
                removeCommand(cmdSelect);
                addCommand(cmdMenu);
            } else if (menuIndex == 1) {
                rebuildRequested = true;
                removeCommand(cmdSelect);
                addCommand(cmdMenu);
            } else if (menuIndex == 2) {
                GameData.setSoundEnabled(!GameData.soundEnabled);
                if (GameData.soundEnabled) {
                    GameData.updateMusic(true);
                }
                GameData.saveHighscores();
            } else if (menuIndex == 3) {
                pauseRequested = false;
                BelraLor.startStage((byte) 1);
            } else if (menuIndex == 4) {
                pauseRequested = false;
                BelraLor.startStage((byte) 5);
            } else if (menuIndex == 5) {
                helpRequested = true;
                removeCommand(cmdSelect);
                addCommand(cmdYes);
                addCommand(cmdNo);
            } else if (menuIndex == 6) {
                optionsRequested = true;
                removeCommand(cmdSelect);
                addCommand(cmdYes);
                addCommand(cmdNo);
            }
        }
        if (c == cmdYes) {
            // On page 3, yes leaves the round through menuRequested, and run then picks the next
            // stage by timeUp. On page 4, yes stops the loop and calls destroyApp(false), ignoring
            // a refusal.
            if (state == 3) {
                removeCommand(cmdYes);
                removeCommand(cmdNo);
                menuRequested = true;
                GameCanvas.roundInProgress = false;
            } else if (state == 4) {
                removeCommand(cmdYes);
                removeCommand(cmdNo);
                exitRequested = true;
                try {
                    BelraLor.midlet.destroyApp(false);
                } catch (MIDletStateChangeException e) {
                }
            }
        }
        // Returns from either text page to the pause menu with the scene redrawn behind it.
        if (c == cmdNo) {
            removeCommand(cmdYes);
            removeCommand(cmdNo);
            addCommand(cmdSelect);
            redrawPending = true;
            pauseRequested = true;
            resumeRequested = true;
        }
    }

    /**
     * Maps the key to a game action and routes it by state. Soft keys go to commandAction. In
     * play, keys set held flags and moveDirection. The pause menu moves menuIndex with
     * wrap-around, and FIRE can end a hint.
     */
    public final void keyPressed(int keyCode) {
        int action = 0;

        // Keys -6 and -7 act as soft keys, and -5 is mapped to FIRE.
        if (keyCode != -6 && keyCode != -7 && keyCode != -5) {
            action = getGameAction(keyCode);
        } else if (keyCode == -5) {
            action = FIRE;
        }
        // Both soft keys do the same thing in play and in the pause menu. Only pages 3 and 4 tell
        // them apart, with the left key as yes and the right key as no.
        if (keyCode == -6) {
            switch (state) {
                case 0:
                    commandAction(cmdMenu, this);
                    break;
                case 1:
                    commandAction(cmdSelect, this);
                    break;
                case 3:
                    commandAction(cmdYes, this);
                    break;
                case 4:
                    commandAction(cmdYes, this);
            }
        } else if (keyCode == -7) {
            switch (state) {
                case 0:
                    commandAction(cmdMenu, this);
                    break;
                case 1:
                    commandAction(cmdSelect, this);
                    break;
                case 3:
                    commandAction(cmdNo, this);
                    break;
                case 4:
                    commandAction(cmdNo, this);
            }
        } else if (state == 0) {
            // Number keys 2, 8, 4, 6 and 5 work alongside the game actions. A new direction clears
            // its opposite but not the other axis, so up and left can be held together.
            if (action == UP || keyCode == KEY_NUM2) {
                keyUpHeld = true;
                keyDownHeld = false;
                moveDirection = 0;
            } else if (action == DOWN || keyCode == KEY_NUM8) {
                keyDownHeld = true;
                keyUpHeld = false;
                moveDirection = 2;
            } else if (action == LEFT || keyCode == KEY_NUM4) {
                keyLeftHeld = true;
                keyRightHeld = false;
                moveDirection = 3;
            } else if (action == RIGHT || keyCode == KEY_NUM6) {
                keyRightHeld = true;
                keyLeftHeld = false;
                moveDirection = 1;
            } else if (action == FIRE || keyCode == KEY_NUM5) {
                fireHeld = true;
                moveDirection = 4;
            }
        } else if (state == 1) {
            if (action == FIRE || keyCode == KEY_NUM5) {
                commandAction(cmdSelect, this);
            } else if (action == UP || keyCode == KEY_NUM2) {
                // UP from entry 0 wraps to the last entry, and DOWN from the last wraps to 0.
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = (byte) (GameData.pauseMenuTexts.length - 1);
                }
            } else if (action == DOWN || keyCode == KEY_NUM8) {
                menuIndex++;
                if (menuIndex >= GameData.pauseMenuTexts.length) {
                    menuIndex = 0;
                }
            }
        } else if (state == 2) {
            switch (action) {
                case FIRE:
                    // The bubble can be skipped only after 100 ms, and only once the walk or burn
                    // hint has been shown.
                    if (now - stateStart > 100L && (!showWalkHint || !showBurnHint)) {
                        // Ending the bubble this way skips the rest of stateDuration; run switches
                        // to play after the pass.
                        playRequested = true;
                        stateStart = 0L;
                    }
            }
        }
    }

    /**
     * Clears the released key's flag in any state. Unless fire is still held, it then sets
     * moveDirection to the first held direction in the order up, down, left, right, or 5 when none
     * is held; releasing up while left is held gives 3.
     */
    public final void keyReleased(int keyCode) {
        int action = 0;
        if (keyCode != -6 && keyCode != -7 && keyCode != -5) {
            action = getGameAction(keyCode);
        } else if (keyCode == -5) {
            action = FIRE;
        }

        if (action == UP || keyCode == KEY_NUM2) {
            keyUpHeld = false;
        } else if (action == DOWN || keyCode == KEY_NUM8) {
            keyDownHeld = false;
        } else if (action == LEFT || keyCode == KEY_NUM4) {
            keyLeftHeld = false;
        } else if (action == RIGHT || keyCode == KEY_NUM6) {
            keyRightHeld = false;
        } else if (action == FIRE || keyCode == KEY_NUM5) {
            fireHeld = false;
            // Releasing fire sets lastShotTime 1100 ms in the past.
            PlayerSprite.lastShotTime = now - 1100L;
        }
        if (!fireHeld) {
            if (keyUpHeld) {
                moveDirection = 0;
            } else if (keyDownHeld) {
                moveDirection = 2;
            } else if (keyLeftHeld) {
                moveDirection = 3;
            } else if (keyRightHeld) {
                moveDirection = 1;
            } else {
                moveDirection = 5;
            }
        }
    }

    /**
     * Repaints on return, and turns music back on only when the pause menu is up or queued.
     */
    protected final void showNotify() {
        repaint();
        if (state == 1 || resumeRequested) {
            GameData.updateMusic(true);
        }
    }

    /**
     * Hiding during play or a hint queues the pause menu with a full redraw, so the round is
     * paused on return. A hide during BelraLor's own transition is passed over once, consuming the
     * flag.
     */
    protected final void hideNotify() {
        if (!BelraLor.transitioning) {
            if (state == 0 || state == 2) {
                resumeRequested = true;
                pauseRequested = true;
                redrawPending = true;
            }
            GameData.updateMusic(false);
        } else {
            BelraLor.transitioning = false;
        }
    }
}
