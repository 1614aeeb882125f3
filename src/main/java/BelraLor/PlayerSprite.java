package BelraLor;

import javax.microedition.lcdui.Image;

public final class PlayerSprite extends Sprite {
   private static final int[] upFrames = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
   // Down facing starts at frame 9
   private static final int[] downFrames = new int[]{9, 10, 11, 12, 13, 14, 15, 16};
   // Left facing starts at frame 18
   private static final int[] leftFrames = new int[]{18, 19, 20, 21, 22, 23, 24, 25};
   // Right facing starts at frame 27
   private static final int[] rightFrames = new int[]{27, 28, 29, 30, 31, 32, 33, 34};
   public static int animFrame = 0;
   public static boolean drawn = false;
   public static boolean behindForeground = false;
   public static boolean caught = false;
   public static int posX = 0;
   public static int posY = 0;
   public static int moveAccum = 0;
   public static int hitLeft = 0;
   public static int hitTop = 0;
   public static int hitRight = 8;
   public static int hitBottom = 23;
   public static int targetIndex = -1;
   public static int holdTime = 0;
   public static boolean onStonePile = false;
   public static long holdStart = 0L;
   public static long holdDeadline = 0L;
   public static byte ammo = 0;
   public static boolean fired = false;
   public static long lastShotTime = 0L;
   public static byte facing = 2;
   public static byte state = 5;

   // Creates a new PlayerSprite instance
   public PlayerSprite(Image img) {
      // Each frame cell of the sheet is 8 by 23 pixels, which matches the initial hitRight and
      // hitBottom values.
      super(img, 8, 23);
      setAnchor(4, 18);
      reset();
   }

   // Resets the state of the PlayerSprite instance
   public static final void reset() {
      // Sets the start position and collapses the hitbox to that single point, so no area tip
      // fires before the first update recomputes it from the drawn position.
      posX = hitLeft = hitRight = 692;
      posY = hitTop = hitBottom = 548;

      behindForeground = caught = onStonePile = fired = false;
      targetIndex = -1;
      holdTime = 0;
      ammo = 0;
      lastShotTime = holdStart = holdDeadline = 0L;
      facing = 2;
      state = 5;
   }

   // Updates the state of the PlayerSprite instance
   public final void update() {
      state = GameCanvas2.moveDirection;
      // One-time tip
      if (!GameCanvas2.showWalkHint && GameCanvas2.showBurnHint && GameData.hintsEnabled) {
         GameCanvas2.hintLines = GameData.hintTexts[2];
         GameCanvas2.showPortrait = false;
         GameCanvas2.hintRequested = true;
         GameCanvas2.showBurnHint = false;
      }

      if (state != 4) {
         // Move, unless the pending tip is shown instead
         if (state != 5) {
            if (!GameCanvas2.showWalkHint || !GameData.hintsEnabled) {
               moveAlong(state);
            } else {
               GameCanvas2.hintLines = GameData.hintTexts[8];
               GameCanvas2.showPortrait = true;
               GameCanvas2.hintRequested = true;
               GameCanvas2.showWalkHint = false;
            }
         }

         // Tip when moving up into the given area
         if (GameCanvas2.showThrowHint && GameData.hintsEnabled && state == 0 &&
            680 < hitRight && 696 > hitLeft && 464 < hitBottom && 472 > hitTop) {
            GameCanvas2.hintLines = GameData.hintTexts[4];
            GameCanvas2.showPortrait = false;
            GameCanvas2.hintRequested = true;
            GameCanvas2.showThrowHint = false;
         }

         // Corridor tip
         if (GameCanvas2.showCoverHint && GameData.hintsEnabled) {
            // Rounds the position down to a multiple of 8, the tile size; for example, 693 becomes
            // 688, which is tile 86.
            int nearX = posX >> 3 << 3;
            int nearY = posY >> 3 << 3;
            // Check if player is inside a corridor tile (bit 14 set)
            if ((GameData.mapData[nearX >> 3][nearY >> 3] & 0x4000) != 0) {
               int offsetX = 0;
               int offsetY = 0;
               boolean hasChasingEnemy = false;
               // Check if any enemy is currently retreating or pursuing
               for (int i = 0; i < GameCanvas2.enemies.length; i++) {
                  if (GameCanvas2.enemies[i].inView &&
                     (GameCanvas2.enemies[i].retreating || GameCanvas2.enemies[i].pursuing)) {
                     hasChasingEnemy = true;
                     break;
                  }
               }

               if (hasChasingEnemy) {
                  // Direction offset for the look-ahead
                  switch (state) {
                     // The offsets point against the move: moving up (0) looks at lower tiles. The
                     // vertical step is 8 pixels (one tile) and the horizontal step is 4 (half a
                     // tile).
                     case 0:
                        offsetY = 8;
                        break;
                     case 1:
                        offsetX = -4;
                        break;
                     case 2:
                        offsetY = -8;
                        break;
                     case 3:
                        offsetX = 4;
                        break;
                  }

                  // Check if next two tiles are also corridor tiles
                  if ((GameData.mapData[nearX + offsetX >> 3][nearY + offsetY >> 3] & 0x4000) != 0 &&
                     (GameData.mapData[nearX + 2 * offsetX >> 3][nearY + 2 * offsetY >> 3] & 0x4000) != 0) {
                     GameCanvas2.hintLines = GameData.hintTexts[7];
                     GameCanvas2.showPortrait = true;
                     GameCanvas2.hintRequested = true;
                     GameCanvas2.showCoverHint = false;
                  }
               }
            }
         }

         // Tip when reaching the map boundary
         if (GameCanvas2.showEdgeHint && GameData.hintsEnabled &&
            (posX < 16 || posX > 1360 || posY < 16 || posY > 944)) {
            GameCanvas2.hintLines = GameData.hintTexts[5];
            GameCanvas2.showPortrait = false;
            GameCanvas2.hintRequested = true;
            GameCanvas2.showEdgeHint = false;
         }

         // Select sprite frame for current state
         if (state == 5) {
            // Idle - show standing frame of last facing direction
            animFrame = 0;
            switch (facing) {
               // Facing 0 uses standing frame 8, the one just after upFrames; the other standing
               // frames likewise sit just after their own run.
               case 0: frame = 8; break;
               case 1: frame = 35; break;
               case 2: frame = 17; break;
               case 3: frame = 26; break;
            }
         } else {
            // The counter wraps at 7, so only indices 0 to 6 of each eight-entry frame table are
            // ever shown.
            animFrame = (animFrame + 1) % 7;
            switch (state) {
               case 0: frame = upFrames[animFrame]; break;
               // State 1 uses rightFrames and state 3 uses leftFrames, even though the offset
               // switch above and moveAlong treat 1 as right and 3 as left; the field comments
               // about facing start frames name them the other way round.
               case 1: frame = rightFrames[animFrame]; break;
               case 2: frame = downFrames[animFrame]; break;
               case 3: frame = leftFrames[animFrame]; break;
            }
            // Facing only changes while moving, so an idle player keeps the last direction for the
            // standing frame and for Debris.
            facing = state;
         }

         // Update hitbox to match drawn position
         hitLeft = drawX - 5;
         hitRight = drawX + 12;
         hitTop = drawY + 9;
         hitBottom = drawY + 20;

         // Reset hold/queue state
         holdStart = 0L;
         holdDeadline = 0L;
         targetIndex = -1;
      } else {
         // State 4
         if (targetIndex != -1) {
            // Wait for the hold delay, then collect the queued item
            if (holdStart == 0L) {
               holdStart = GameCanvas2.now;
               holdDeadline = holdStart + holdTime;
            } else if (holdDeadline < GameCanvas2.now) {
               fired = true;
               // Reset queue state
               holdStart = 0L;
               holdDeadline = 0L;
               GameCanvas2.collectSprite(targetIndex);
               targetIndex = -1;
            }
         } else if (onStonePile) {
            // Fire key pressed
            fired = true;
            // Only pick up stones when no pick-up is being shown
            if (GameCanvas2.stonesStart == 0L) {
               // stonesPicked is the number of missing shots; at 5 ammo it is 0 and no pick-up or
               // refill starts.
               GameCanvas2.stonesPicked = 5 - ammo;
               if (GameCanvas2.stonesPicked != 0) {
                  // Show the pick-up and refill ammo to 5
                  GameCanvas2.stonesStart = GameCanvas2.now;
                  ammo = 5;
                  GameCanvas2.ammoDirty = true;
               }
            }
         } else if (GameCanvas2.now - lastShotTime > 1000L && ammo > 0) {
            // Spawn debris in facing direction
            new Debris(posX, posY, facing);
            // Consume one ammo and update cooldown
            ammo = (byte) (ammo - 1);
            lastShotTime = GameCanvas2.now;
            GameCanvas2.ammoDirty = true;
         }

         // Set standing frame based on facing direction
         switch (facing) {
            case 0: frame = 8; break;
            case 1: frame = 35; break;
            case 2: frame = 17; break;
            case 3: frame = 26; break;
         }
      }

      // Clear fire key flag and update sprite position
      onStonePile = false;
      moveTo(posX, posY);
   }
   /**
    * Moves the player one step in direction 0 up, 1 right, 2 down or 3 left against map tiles,
    * where bit 0x2000 blocks movement and 0x4000 allows the slide around corners.
    */
   public static final void moveAlong(byte dir) {
      short[][] tiles = GameData.mapData;
      // Accumulate movement in 1/1024 pixel units from the frame delta
      moveAccum += (GameCanvas2.frameDelta * 84 << 10) / 1000;
      // The cap keeps one step at most 4 pixels, half a tile, so a long frame cannot skip over a
      // blocking tile.
      if (moveAccum > 4096) moveAccum = 4096; // cap at 4 pixels

      // Only whole pixels move; the remainder stays in moveAccum for later frames. On a blocked
      // step the accumulator is not reduced.
      int move = moveAccum >> 10; // pixels to move this frame
      switch (dir) {
         case 0: { // UP
            int tileA = posX - 4 >> 3;        // left edge tile
            int tileB = posX + 4 >> 3;        // right edge tile
            int tileC = posY - 4 - move >> 3; // new top row after moving
            int offset = (posX + 4) % 8;      // pixel offset within tile
            // Check top-left and top-right corners of player sprite
            boolean blockedLeft = (tiles[tileA][tileC] & 0x2000) != 0;
            boolean blockedRight = (tiles[tileB][tileC] & 0x2000) != 0;
            // The right corner counts only when the player is not tile-aligned (offset != 0),
            // since an aligned player does not overlap the next column.
            if (blockedLeft || (blockedRight && offset != 0)) {
               // Puts the player's top edge (posY - 4) on the lower boundary of the blocking row;
               // for example, tileC 60 gives posY 488.
               posY = (tileC + 1 << 3) + 4; // snap to tile boundary
               // Apply tile slide correction if path is open on one side
               if ((tiles[tileA][tileC] & 0x2000) == 0 && (tiles[tileA][tileC] & 0x4000) != 0 && offset < 8) {
                  posX -= offset; return;
               }
               if ((tiles[tileB][tileC] & 0x2000) == 0 && (tiles[tileA][tileC] & 0x4000) != 0 && 8 - offset < 8) {
                  posX += 8 - offset; return;
               }
               // Near a corner, with the gap less than 5 pixels away, the player is nudged
               // sideways into the open column so they slide around the obstacle.
               if ((tiles[tileA][tileC] & 0x2000) == 0 && offset < 5) {
                  posX -= offset; return;
               }
               if ((tiles[tileB][tileC] & 0x2000) == 0 && 8 - offset < 5) {
                  posX += 8 - offset; return;
               }
            } else {
               posY -= move;
               moveAccum -= move << 10;
               return;
            }
            break;
         }
         case 1: { // RIGHT
            int tileA = posX + 4 + move >> 3; // new right column after moving
            int tileB = posY - 4 >> 3;        // top edge tile
            int tileC = posY + 4 >> 3;        // bottom edge tile
            int offset = (posY - 4) % 8;      // pixel offset within tile
            // Check top-right and bottom-right corners of player sprite
            boolean blockedTop = (tiles[tileA][tileB] & 0x2000) != 0;
            boolean blockedBottom = (tiles[tileA][tileC] & 0x2000) != 0;
            // A move that ends exactly on a tile boundary is allowed, because the edge then
            // touches the next column without entering it.
            if ((blockedTop || (blockedBottom && offset != 0)) && (posX + 4 + move) % 8 != 0) {
               // Places the right edge (posX + 4) on the start of column tileA; for example, tileA
               // 90 gives posX 716.
               posX = (tileA - 1 << 3) + 4; // snap to tile boundary
               // Apply tile slide correction if path is open on one side
               if ((tiles[tileA][tileB] & 0x2000) == 0 && (tiles[tileA][tileB] & 0x4000) != 0 && offset < 8) {
                  posY -= offset; return;
               }
               if ((tiles[tileA][tileC] & 0x2000) == 0 && (tiles[tileA][tileC] & 0x4000) != 0 && 8 - offset < 8) {
                  posY += 8 - offset; return;
               }
               if ((tiles[tileA][tileB] & 0x2000) == 0 && offset <= 5) {
                  posY -= offset; return;
               }
               if ((tiles[tileA][tileC] & 0x2000) == 0 && 8 - offset < 5) {
                  posY += 8 - offset; return;
               }
            } else {
               posX += move;
               moveAccum -= move << 10;
               return;
            }
            break;
         }
         case 2: { // DOWN
            int tileA = posX - 4 >> 3;        // left edge tile
            int tileB = posX + 4 >> 3;        // right edge tile
            int tileC = posY + 4 + move >> 3; // new bottom row after moving
            int offset = (posX + 4) % 8;      // pixel offset within tile
            // Check bottom-left and bottom-right corners of player sprite
            boolean blockedLeft = (tiles[tileA][tileC] & 0x2000) != 0;
            boolean blockedRight = (tiles[tileB][tileC] & 0x2000) != 0;
            if ((blockedLeft || (blockedRight && offset != 0)) && (posY + 4 + move) % 8 != 0) {
               posY = (tileC - 1 << 3) + 4; // snap to tile boundary
               // Apply tile slide correction if path is open on one side
               if ((tiles[tileA][tileC] & 0x2000) == 0 && (tiles[tileA][tileC] & 0x4000) != 0 && offset < 8) {
                  posX -= offset; return;
               }
               if ((tiles[tileB][tileC] & 0x2000) == 0 && (tiles[tileA][tileC] & 0x4000) != 0 && 8 - offset < 8) {
                  posX += 8 - offset; return;
               }
               if ((tiles[tileA][tileC] & 0x2000) == 0 && offset < 5) {
                  posX -= offset; return;
               }
               if ((tiles[tileB][tileC] & 0x2000) == 0 && 8 - offset < 5) {
                  posX += 8 - offset; return;
               }
            } else {
               posY += move;
               moveAccum -= move << 10;
               return;
            }
            break;
         }
         case 3: { // LEFT
            int tileA = posX - 4 - move >> 3; // new left column after moving
            int tileB = posY - 4 >> 3;        // top edge tile
            int tileC = posY + 4 >> 3;        // bottom edge tile
            int offset = (posY - 4) % 8;      // pixel offset within tile
            // Check top-left and bottom-left corners of player sprite
            boolean blockedTop = (tiles[tileA][tileB] & 0x2000) != 0;
            boolean blockedBottom = (tiles[tileA][tileC] & 0x2000) != 0;
            if (blockedTop || (blockedBottom && offset != 0)) {
               // Places the left edge (posX - 4) at the end of the blocking column.
               posX = (tileA + 1 << 3) + 4; // snap to tile boundary
               if ((tiles[tileA][tileB] & 0x2000) == 0 && (tiles[tileA][tileB] & 0x4000) != 0 && offset < 8) {
                  posY -= offset; return;
               }
               if ((tiles[tileA][tileC] & 0x2000) == 0 && (tiles[tileA][tileC] & 0x4000) != 0 && 8 - offset < 8) {
                  posY += 8 - offset; return;
               }
               if ((tiles[tileA][tileB] & 0x2000) == 0 && offset <= 5) {
                  posY -= offset; return;
               }
               if ((tiles[tileA][tileC] & 0x2000) == 0 && 8 - offset < 5) {
                  posY += 8 - offset; return;
               }
            } else {
               posX -= move;
               moveAccum -= move << 10;
               return;
            }
         }
      }
   }
}
