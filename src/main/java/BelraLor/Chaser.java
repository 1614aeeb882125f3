package BelraLor;

import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * AI-controlled chaser sprite.
 *
 * Each chaser waits at its spawn cell facing one of four directions
 * (0 = up, 1 = right, 2 = down, 3 = left). While it can see the player it
 * runs toward them; after losing sight it walks to the last known spot,
 * waits a moment, then moves between fixed waypoints back toward its
 * spawn cell. Its speed rises as the game time passes.
 *
 * Movement uses accumulators in 10-bit fixed point (moveAccumX / moveAccumY)
 * so the speed does not depend on the frame rate.
 */
public final class Chaser extends Sprite {

	public int pixelX = 0;       // World position X in pixels.

	public int pixelY = 0;       // World position Y in pixels.

	public int targetX = 0;      // Target waypoint X (set by AI).

	public int targetY = 0;      // Target waypoint Y (set by AI).

	public int homeX = 0;        // Spawn position X (cell centre).

	public int homeY = 0;        // Spawn position Y (cell centre).

	public int moveAccumX = 0;   // Movement accumulator (10-bit fixed point).

	public int moveAccumY = 0;   // Movement accumulator (10-bit fixed point).

	public byte homeFacing = 2;  // Spawn facing (0=up,1=right,2=down,3=left).

	public static Random random = null; // RNG for wait times.

	public int waitTime = 0;     // Duration of the current wait period.

	public long waitStart = 0L;  // Timestamp when the wait started.

	public boolean pursuing = false;  // Currently following the player.

	public boolean retreating = false; // Lost the player; a waypoint is picked after the wait.

	public byte direction = homeFacing;

	public boolean atHome = true;  // True while resting at the spawn cell.

	public boolean inView = false;

	public boolean drawn = false; // Set once drawn, or by the AI update while out of view.

	public int frameStep = 0;    // Walk-cycle step.


	/** Walk-cycle frame sequences per direction. */
	public static final int[] framesUp = { 0, 1, 2, 3, 4, 5, 6, 7 };
	public static final int[] framesDown = { 9, 10, 11, 12, 13, 14, 15, 16 };
	public static final int[] framesLeft = { 18, 19, 20, 21, 22, 23, 24, 25 };
	public static final int[] framesRight = { 27, 28, 29, 30, 31, 32, 33, 34 };

	public static int speedLevel = 68;   // Current pursuit speed (grows over time).

	/** Fixed waypoints in world pixels. */
	public static final short[][] waypoints = { { 64, 64 }, { 272, 64 }, { 480, 64 }, { 888, 64 }, { 1104, 64 },
			{ 1312, 64 }, { 64, 272 }, { 272, 272 }, { 472, 280 }, { 888, 272 }, { 1104, 272 }, { 1312, 272 },
			{ 888, 552 }, { 1104, 552 }, { 1312, 480 }, { 64, 584 }, { 272, 584 }, { 480, 584 }, { 904, 688 },
			{ 1312, 688 }, { 64, 896 }, { 272, 896 }, { 480, 896 }, { 904, 896 }, { 1312, 896 } };

	public Chaser(Image spriteSheet, int spawnX, int spawnY, byte facing) throws NullPointerException {

		// Frames are 8 x 23 pixels; the column count comes from the sheet width.
		super(spriteSheet, 8, 23);

		// Every new chaser replaces the shared static Random.
		random = new Random();
		this.setAnchor(4, 19);
		// Snaps to the centre of the 8-pixel cell: spawnX 21 gives (16) + 4 = 20.
		this.homeX = ((spawnX >> 3) << 3) + 4;
		this.homeY = ((spawnY >> 3) << 3) + 4;
		this.homeFacing = facing;
		reset();

	}


	/**
	 * Reset the chaser to its starting position and state.
	 * Marks the start cell as taken in the map.
	 */
	public final void reset() {

		pixelX = homeX;
		pixelY = homeY;
		this.moveTo(pixelX, pixelY);
		// Bit 0x2000 marks the spawn cell as taken until the first update after the player is
		// drawn clears it.
		GameData.mapData[homeX >> 3][homeY >> 3] |= 0x2000;
		// speedLevel is static, so resetting any chaser resets the speed of all of them.
		speedLevel = 68;
		moveAccumX = 0;
		moveAccumY = 0;
		waitTime = 0;
		waitStart = 0L;
		pursuing = false;
		retreating = false;
		direction = this.homeFacing;
		atHome = true;
		inView = false;
		drawn = false;
		// Set initial idle frame matching the spawn facing.
		switch (this.homeFacing) {
		case 0:
			frame = 8;
			return;
		// Case 1 uses break rather than return, but both end the method, so all four facings only
		// set the idle frame.
		case 1:
			frame = 35;
			break;
		case 2:
			frame = 17;
			return;
		case 3:
			frame = 26;
			return;
		default:
			break;
		}

	}

	/**
	 * Main AI update.
	 *
	 * The decision tree:
	 *   1. Raise the speed at fixed points of elapsed game time.
	 *   2. Catch: if the squared distance to the player is below 70, snap
	 *      onto the player and end the round.
	 *   3. Pursuit: while the player is in sight, run to the player's cell.
	 *   4. After losing sight, walk to the last target and start a wait.
	 *   5. While waiting, stand still; when the wait ends pick a new waypoint.
	 *   6. Otherwise walk back to the spawn cell and rest there.
	 */
	public final void updateAi() {

		inView = false;
		drawn = true;

		// Speed up the chaser as game time progresses.
		long elapsed = 180000 - GameCanvas2.timeLeft;
		// The speedLevel guards let each step happen once and only from the level before it, so
		// one step is taken per call at most.
		if (elapsed >= 60000L && speedLevel == 68) {
			speedLevel = 72;
			GameCanvas2.speedDirty = true;
		} else if (elapsed >= 100000L && speedLevel == 72) {
			speedLevel = 76;
			GameCanvas2.speedDirty = true;
		} else if (elapsed >= 140000L && speedLevel == 76) {
			speedLevel = 80;
			GameCanvas2.speedDirty = true;
		}

		// Until the player has been drawn the AI does nothing further, and the spawn-cell flag stays
		// set.
		if (!PlayerSprite.drawn) {

			return;
		}

		// Clear the taken-cell flag set at reset.
		GameData.mapData[homeX >> 3][homeY >> 3] &= 0xdfff;

		int distSq = ((PlayerSprite.posX - pixelX) * (PlayerSprite.posX - pixelX))
				+ (PlayerSprite.posY - pixelY) * (PlayerSprite.posY - pixelY);
		// 70 squared pixels is a catch radius of about 8.4 pixels.
		if (distSq < 70) {

			// Snap to the player's position.
			pixelX = PlayerSprite.posX;
			pixelY = PlayerSprite.posY;
			moveTo(pixelX, pixelY);
			PlayerSprite.caught = true;
			GameCanvas2.timeUp = true;
			// Record when the player was caught.
			GameCanvas2.endTime = GameCanvas2.now;
			return;
		}

		if (hasClearPath()) {

			// Player in sight — show the one-time hint.
			if (GameCanvas2.showSightHint && GameData.hintsEnabled) {
				GameCanvas2.hintLines = GameData.hintTexts[1];
				GameCanvas2.showPortrait = true;
				GameCanvas2.showSightHint = false;
				GameCanvas2.hintRequested = true;
			}
			// The hint flag is cleared on first sight even when hints are off, so the hint
			// never shows later.
			GameCanvas2.showSightHint = false;

			if (!pursuing) {
				if (!retreating && atHome) {
					atHome = false;
				}
				pursuing = true;
			}

			// Only target the player's cell if it is not a wall.
			if ((GameData.mapData[PlayerSprite.posX >> 3][PlayerSprite.posY >> 3] & 0x4000) == 0) {

				this.targetX = ((PlayerSprite.posX >> 3) << 3) + 4;

				this.targetY = ((PlayerSprite.posY >> 3) << 3) + 4;
			}
			this.moveToward(this.targetX, this.targetY, speedLevel);
			return;
		}

		if (pursuing) {

			// Lost sight — head to the last known cell.
			if (targetX == pixelX && targetY == pixelY) {

				waitStart = GameCanvas2.now;
				// Wait about 1818 ms with random jitter.
				this.waitTime = 1818 + (random.nextInt() >> 23);

				pursuing = false;
				retreating = true;
				return;
			}

			this.moveToward(this.targetX, this.targetY, speedLevel);
			return;
		}

		// A nonzero waitTime means a wait is running; after a lost pursuit it ends in
		// chooseNearestWaypoint, otherwise in chooseWaypointHome.
		if (waitTime != 0) {

			if (waitStart + waitTime < GameCanvas2.now) {

				waitTime = 0;
				if (retreating) {

					this.chooseNearestWaypoint();
					retreating = false;
					return;
				}
				this.chooseWaypointHome();
				return;
			}

			int remaining = (int) ((waitStart + waitTime) - GameCanvas2.now);

			// Between 606 and 1212 ms before the end the chaser shows the idle frame for the
			// opposite facing.
			if (remaining > 606 && remaining < 1212) {
				// Mid-wait — look the other way.
				switch (direction) {
				case 0:
					this.frame = 17;
					break;
				case 1:
					this.frame = 26;
					break;
				case 2:
					this.frame = 8;
					break;
				case 3:
					this.frame = 35;
					break;
				default:
					break;
				}
				return;
			}

			// Idle frame for the current facing.
			switch (direction) {
			case 0:
				frame = 8;
				break;
			case 1:
				frame = 35;
				break;
			case 2:
				frame = 17;
				break;
			case 3:
				frame = 26;
				break;
			default:
				break;
			}
			return;
		}

		// Not at our spawn — keep walking toward the target.
		if (pixelX != homeX || pixelY != homeY) {

			// Reaching a waypoint starts a fixed 1818 ms wait with no jitter.
			if (targetX == pixelX && targetY == pixelY) {

				waitStart = GameCanvas2.now;
				waitTime = 1818;
				return;
			}

			// The return walk uses a fixed speed of 67, not speedLevel.
			this.moveToward(this.targetX, this.targetY, 67);
			return;
		}

		// At spawn — show the idle frame.
		switch (this.homeFacing) {
		case 0:
			this.frame = 8;
			break;
		case 1:
			this.frame = 35;
			break;
		case 2:
			this.frame = 17;
			break;
		case 3:
			this.frame = 26;
			break;
		default:
			break;
		}
		atHome = true;
	}

	// Pick the nearest waypoint that differs from the current target on both axes.

	public final void chooseNearestWaypoint() {

		// Starting dx + dy at 1376 + 960 makes the first waypoint in range always win over the
		// default.
		int dx = 1376, dy = 960;

		short[] cand = waypoints[0];

		for (int i = 1; i < waypoints.length; i++) {

			// Waypoint 0 is never tested; it is only the fallback when no other waypoint
			// qualifies.
			if (Math.abs(waypoints[i][0] - pixelX) + Math.abs(waypoints[i][1] - pixelY) < dx + dy) {

				// A candidate must differ from the old target on both X and Y, so the chaser does
				// not return along the same row or column.
				if (waypoints[i][0] != this.targetX && waypoints[i][1] != this.targetY) {

					cand = waypoints[i];

					dx = Math.abs(cand[0] - pixelX);

					dy = Math.abs(cand[1] - pixelY);
				}
			}
		}

		targetX = cand[0];

		targetY = cand[1];
	}

	/**
	 * After a wait period, pick the next waypoint in the direction of this
	 * chaser's own spawn cell. A few positions use fixed next waypoints.
	 */
	public final void chooseWaypointHome() {

		int spawnDx = this.homeX - pixelX;
		int spawnDy = this.homeY - pixelY;

		int tx = this.homeX;
		int ty = this.homeY;
		int dx = 0, dy = 0;

		/* The fifth chaser moves on from waypoint 5 to waypoint 11. */
		if (this.homeX == GameCanvas2.enemies[4].homeX && this.homeY == GameCanvas2.enemies[4].homeY) {
			if (pixelX == waypoints[5][0] && pixelY == waypoints[5][1]) {

				targetX = waypoints[11][0];
				targetY = waypoints[11][1];
				return;
			}
		}

		// The last two waypoints are (904, 896) and (1312, 896); from them the next point is fixed
		// by hand.
		if ((pixelX == waypoints[waypoints.length - 1][0] && pixelY == waypoints[waypoints.length - 1][1])
				|| (pixelX == waypoints[waypoints.length - 2][0]
						&& pixelY == waypoints[waypoints.length - 2][1])) {

			/* At one of the last two waypoints — use a fixed next point. */
			if (pixelX == waypoints[waypoints.length - 1][0] && pixelY == waypoints[waypoints.length - 1][1]) {
				if (Math.abs(spawnDx) < Math.abs(spawnDy)) {
					tx = 1312;
					ty = 688;
				} else {
					tx = 904;
					ty = 896;
				}
			} else if (Math.abs(spawnDx) < Math.abs(spawnDy)) {
				tx = 904;
				ty = 688;
			} else if (spawnDx > 0) {
				tx = 1312;
				ty = 896;
			} else {
				tx = 480;
				ty = 896;
			}

		} else if (Math.abs(spawnDx) < Math.abs(spawnDy)) {

			/* Mostly vertical — choose the closest waypoint that is
               still in the right vertical direction. */
			for (int i = 0; i < waypoints.length; i++) {

				dx = waypoints[i][0];
				dy = waypoints[i][1];

				if (spawnDy > 0) {
					if (spawnDx > 0) {
						if (dy > pixelY && dx >= pixelX) {
							if (dy <= ty
									&& Math.abs(dx - pixelX) <= Math.abs(tx - pixelX)) {
								tx = dx;
								ty = dy;
							}
						}
					} else if (dy > pixelY && dx <= pixelX) {
						if (dy <= ty && Math.abs(dx - pixelX) <= Math.abs(tx - pixelX)) {
							tx = dx;
							ty = dy;
						}
					}
				} else if (spawnDx > 0) {
					if (dy < pixelY && dx >= pixelX) {
						if (dy >= ty && Math.abs(dx - pixelX) <= Math.abs(tx - pixelX)) {
							tx = dx;
							ty = dy;
						}
					}
				} else {
					if (dy < pixelY && dx <= pixelX) {
						if (dy >= ty && Math.abs(dx - pixelX) <= Math.abs(tx - pixelX)) {
							tx = dx;
							ty = dy;
						}
					}
				}
			}

		} else {

			/* Mostly horizontal — choose the closest waypoint that is
               still in the right horizontal direction. */
			for (int i = 0; i < waypoints.length; i++) {
				dx = waypoints[i][0];
				dy = waypoints[i][1];

				if (spawnDx > 0) {
					if (spawnDy > 0) {
						if (dx > pixelX && dy >= pixelY) {
							if (dx <= tx
									&& Math.abs(dy - pixelY) <= Math.abs(ty - pixelY)) {
								tx = dx;
								ty = dy;
							}
						}
					} else if (dx > pixelX && dy <= pixelY) {
						if (dx <= tx && Math.abs(dy - pixelY) <= Math.abs(ty - pixelY)) {
							tx = dx;
							ty = dy;
						}
					}
				} else if (spawnDy > 0) {
					if (dx < pixelX && dy >= pixelY) {
						if (dx >= tx && Math.abs(dy - pixelY) <= Math.abs(ty - pixelY)) {
							tx = dx;
							ty = dy;
						}
					}
				} else if (dx < pixelX && dy <= pixelY) {
					if (dx >= tx && Math.abs(dy - pixelY) <= Math.abs(ty - pixelY)) {
						tx = dx;
						ty = dy;
					}
				}
			}

		}

		targetX = tx;
		targetY = ty;
	}

	// Line of sight: steps along the longer axis of the line to the player one cell at a
	// time and tests the crossed cells for the wall flag (0x4000).

	public final boolean hasClearPath() {

		int lastRow = 0;
		int idx = (PlayerSprite.posX - pixelX);

		int idy = (PlayerSprite.posY - pixelY);

		int rx = pixelX, ry = pixelY;       // Ray origin.

		short[][] m = GameData.mapData;

		boolean stepAlongY = true;

		if (idx != 0) {
			// A slope steeper than 1 steps along Y, so no row is skipped between samples.
			stepAlongY = Math.abs(idy) > Math.abs(idx);
		}

		// Must be within 200 pixels (40000 squared) to be seen.
		if (idx * idx + idy * idy > 40000) {
			return false;
		}

		// Swap axes if the ray needs vertical stepping.
		if (stepAlongY) {
			int swap = rx;
			rx = ry;
			ry = swap;
			swap = idx;
			idx = idy;
			idy = swap;
		}

		int length = idx;
		if (idx < 0) {
			length = idx * -1;
		}

		// Step along the ray, sampling at 8-pixel (cell) intervals.
		for (int k = 8 - rx % 8; k < length; k += 8) {

			int col;
			int row;
			if (idx > 0) {
				col = ((rx + k + 7) >> 3);
				row = (ry + ((k * idy) / idx));
			} else {
				col = ((rx - k - 8 + 7) >> 3);
				row = (ry - ((k * idy) / idx));
			}

			int rowCell;
			// When the sample lands on a cell corner, the cell on the far side in the direction of
			// idy is tested.
			if ((idx > 0 ? rx + k : rx - k) % 8 == 0 && row % 8 == 0) {

				if (idy > 0) {
					rowCell = (row + 7) >> 3;
				} else {
					rowCell = (row >> 3) - 1;
				}
				if (!stepAlongY) {
					if ((m[col][rowCell] & 0x4000) != 0) {
						return false;
					}
				} else if ((m[rowCell][col] & 0x4000) != 0) {
					return false;
				}

			} else {

				rowCell = row >> 3;
				if (!stepAlongY) {
					if ((m[col][rowCell] & 0x4000) != 0) {
						return false;
					}
				} else if ((m[rowCell][col] & 0x4000) != 0) {
					return false;
				}

				// Also test the neighbouring cell when the row has changed since the last step.
				if (rowCell != lastRow) {
					if (idx > 0) {
						col--;
					} else {
						col++;
					}

					if (!stepAlongY) {
						if ((m[col][rowCell] & 0x4000) != 0) {
							return false;
						}
					} else if ((m[rowCell][col] & 0x4000) != 0) {
						return false;
					}
				}
			}

			lastRow = rowCell;
		}
		return true;
	}

	// Greedy navigation toward (goalX, goalY).
	// Collision checks keep the chaser out of wall cells. When one axis is
	// blocked the whole step goes to the free axis; when both are blocked
	// the chaser stops and gives up the current target.

	public final void moveToward(int goalX, int goalY, int speed) {

		int velY = 0, velX = 0;
		int dx = (goalX - pixelX);
		int dy = (goalY - pixelY);
		int adx = Math.abs(dx);
		int ady = Math.abs(dy);

		// Scale speed by frame time for frame-rate independence.
		if ((speed = (GameCanvas2.frameDelta * speed << 10) / 1000) > 4096) {
			speed = 4096;
		}

		// Split the step between the axes, or reset when already at the goal.
		if (dx != 0 || dy != 0) {

			// The step is split in proportion to |dx| and |dy|; the guard keeps the divisor
			// nonzero.
			moveAccumX += (adx * speed) / (adx + ady);
			moveAccumY += (ady * speed) / (adx + ady);
		} else if (dx == 0 && dy == 0) {

			moveAccumX = 0;
			moveAccumY = 0;
		}

		// Current and neighbouring cells in the direction of travel.
		int cx, cy, nx, ny;
		// The cell ahead is taken from the leading edge of the 8-pixel body (-4..+3 around the
		// centre).
		if (dx < 0) {
			nx = ((cx = (pixelX + 3) >> 3) - 1);
		} else {
			nx = ((cx = (pixelX - 4) >> 3) + 1);
		}

		if (dy < 0) {
			ny = ((cy = (pixelY + 3) >> 3) - 1);
		} else {
			ny = ((cy = (pixelY - 4) >> 3) + 1);
		}

		boolean openX = (GameData.mapData[nx][cy] & 0x4000) == 0;
		boolean openY = (GameData.mapData[cx][ny] & 0x4000) == 0;
		boolean openDiagonal = (GameData.mapData[nx][ny] & 0x4000) == 0;

		// An axis already on the goal counts as blocked, so all movement goes to the other axis.
		if (pixelX == goalX) {
			openX = false;
		}

		if (pixelY == goalY) {
			openY = false;
		}

		if (openX && openY && openDiagonal) {

			// Open diagonal — move on both axes.
			velX = moveAccumX;
			velY = moveAccumY;

		} else if (!openY && openX) {

			// Vertical blocked but horizontal free — redirect all energy to X.
			velX = moveAccumX + moveAccumY;

		} else if (openY && !openX) {

			// Horizontal blocked but vertical free — redirect all energy to Y.
			velY = moveAccumX + moveAccumY;

		} else if (!openY && !openX && openDiagonal) {

			// Both axes blocked — stop here.
			this.targetX = pixelX;
			this.targetY = pixelY;
			retreating = true;

		} else if (!openDiagonal && openX && openY) {

			// Diagonal blocked but both axes free — align to the cell
			// centre on one axis and move the rest along the other.
			if (Math.abs(dx) < Math.abs(dy)) {

				// The offset from the cell centre is removed from the step, so the budget shrinks
				// by those pixels.
				int offX = pixelX % 8 - 4;

				pixelX -= offX;

				velY = Math.max(0, moveAccumX + moveAccumY - (Math.abs(offX) << 10));

			} else {

				int offY = pixelY % 8 - 4;

				pixelY -= offY;

				velX = Math.max(0, moveAccumX + moveAccumY - (Math.abs(offY) << 10));
			}

		} else if (!openDiagonal && !openX && !openY) {

			// All neighbours blocked — stop here.
			this.targetX = this.pixelX;
			this.targetY = this.pixelY;
			retreating = true;
		}

		// Apply vertical movement, snapping back when a wall is hit.
		if (velY != 0) {

			if (velY > 4096) {
				velY = 4096;
			}

			// Clamped so the chaser never passes the goal on this axis.
			if ((ady << 10) < velY) {
				// Clamp to the remaining distance.
				velY = (ady << 10);
			}

			if (dy < 0) {

				pixelY -= (velY >> 10);

				if ((GameData.mapData[pixelX >> 3][(pixelY - 4) >> 3] & 0x4000) != 0) {
					// Snap back to the cell centre.
					pixelY = ((pixelY >> 3) << 3) + 4;
					moveAccumY = 0;
				}

			} else {

				pixelY += (velY >> 10);

				if ((GameData.mapData[pixelX >> 3][(pixelY + 3) >> 3] & 0x4000) != 0) {

					pixelY = ((pixelY >> 3) << 3) + 4;
					moveAccumY = 0;
				}
			}
			// Only whole pixels are taken from the accumulator; the fraction carries to the next
			// frame.
			moveAccumY -= ((velY >> 10) << 10);
			if (moveAccumY < 0) {

				moveAccumY = 0;
			}

			if (velX == 0) {

				moveAccumX = 0;
			}
		}

		// Apply horizontal movement, snapping back when a wall is hit.
		if (velX != 0) {

			if (velX > 4096) {
				velX = 4096;
			}

			if ((adx << 10) < velX) {

				velX = (adx << 10);
			}

			if (dx < 0) {

				pixelX -= (velX >> 10);

				if ((GameData.mapData[(pixelX - 4) >> 3][pixelY >> 3] & 0x4000) != 0) {

					pixelX = ((pixelX >> 3) << 3) + 4;

					moveAccumX = 0;
				}

			} else {

				pixelX += (velX >> 10);

				if ((GameData.mapData[(pixelX + 3) >> 3][pixelY >> 3] & 0x4000) != 0) {

					pixelX = ((pixelX >> 3) << 3) + 4;
					moveAccumX = 0;
				}
			}

			moveAccumX -= ((velX >> 10) << 10);

			if (moveAccumX < 0) {

				moveAccumX = 0;
			}

			if (velY == 0) {

				moveAccumY = 0;
			}
		}

		// Determine facing direction from the velocity ratio (X dominant vs. Y dominant).
		if (Math.abs(velX) > (2 * Math.abs(velY)) / 3) {

			if (dx < 0) {
				direction = 3;             // Face left.
			} else {
				direction = 1;             // Face right.
			}

		} else if (dy < 0) {

			direction = 0;                  // Face up.

		} else {

			direction = 2;                  // Face down.
		}

		this.moveTo(pixelX, pixelY);

		// Idle frame when not moving, walk cycle otherwise.
		if (velX == 0 && velY == 0) {

			switch (direction) {
			case 0:
				frame = 8;

				return;
			case 1:

				frame = 35;
				break;
			case 2:

				frame = 17;
				return;
			case 3:

				frame = 26;
				return;
			default:
				break;
			}
			return;
		}

		// Moving — advance the walk-cycle animation.
		if (++frameStep > 6) {

			frameStep = 0;
		}

		switch (direction) {
		case 0:
			this.frame = framesUp[frameStep];
			break;
		case 1:
			this.frame = framesRight[frameStep];
			break;
		case 2:
			this.frame = framesDown[frameStep];
			break;
		case 3:
			this.frame = framesLeft[frameStep];
			break;
		default:
			break;
		}
	}
}
