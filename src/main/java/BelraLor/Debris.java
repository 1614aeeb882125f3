package BelraLor;

import javax.microedition.lcdui.Graphics;

/**
 * Physics-based debris fragment.
 *
 * Each fragment is launched in one of four directions, rises and falls
 * under gravity, bounces on the ground and off wall cells. Positions use
 * 10-bit fixed point (1024 = 1 pixel). Live fragments form a doubly-linked
 * list headed by GameCanvas2.debris.
 */
public final class Debris {

	public int height = 0;           // Current altitude in pixels.

	public int x = 0;                // Pixel position (from fixedX).

	public int y = 0;                // Pixel position (from fixedY, raised by the altitude).

	public int fixedX = 0;           // World X * 1024.

	public int fixedY = 0;           // World Y * 1024.

	public int altitude = 8192;      // Height above the ground (10-bit fixed point).

	public int velX = 0;             // Horizontal velocity (10-bit fixed point).

	public int velY = 0;             // Vertical velocity on the map (10-bit fixed point).

	/**
	 * Starts upward at 168 pixels per second.
	 */
	public int velAltitude = 172032; // Velocity of the altitude (10-bit fixed point).

	public Debris prev = null;       // Previous particle in the doubly-linked list.

	public Debris next = null;       // Next particle in the doubly-linked list.

	/**
	 * Spawn a single debris fragment.
	 *   0 = launched up, 1 = right, 2 = down, 3 = left.
	 *
	 * @param startX start X in pixels.
	 * @param startY start Y in pixels.
	 * @param direction launch direction (0..3).
	 */
	public Debris(int startX, int startY, int direction) {

		// Launch velocity and start offset depend on the direction.
		switch (direction) {
		case 0:
			// The launch speed 205824 is 201 pixels per second; the start is moved 11 pixels
			// vertically or 4 horizontally against the launch direction.
			velY = -205824;
			startY += 11;
			break;
		case 1:
			velX = 205824;
			startX -= 4;
			break;
		case 2:
			velY = 205824;
			startY -= 11;
			break;
		case 3:
			velX = -205824;
			startX += 4;
			break;
		default:
			break;
		}

		this.fixedX = startX * 1024;
		this.fixedY = startY * 1024;

		// Push onto the head of the global debris linked list.
		this.next = GameCanvas2.debris;

		if (this.next != null) {

			this.next.prev = this;

		}
		GameCanvas2.debris = this;
	}

	/**
	 * Unlink this debris from the global debris list.
	 */
	public final void unlink() {

		if (next != null) {
			next.prev = prev;
		}

		if (prev != null) {
			prev.next = next;
		}

		// When this was the head, the next fragment becomes the head.
		if (GameCanvas2.debris == this) {
			GameCanvas2.debris = next;
		}

		next = null;
		prev = null;
	}

	// Per-frame physics:
	//   1. Apply velocities to position and altitude (frame time capped at 35 ms).
	//   2. Apply gravity to the altitude velocity.
	//   3. On ground contact: velocities scaled by 307/1024 and the altitude
	//      velocity reversed and scaled by 410/1024.
	//   4. Remove when nearly stopped or outside the map.
	//   5. Bounce off wall cells.

	public final void update() {

		int frameTime = 0;

		// Movement uses the frame time capped at 35 ms, but gravity uses the raw frameDelta.
		if ((frameTime = GameCanvas2.frameDelta) > 35) {
			frameTime = 35;
		}

		// Apply velocities to position and altitude.
		fixedX += velX * frameTime / 1000;
		fixedY += velY * frameTime / 1000;
		altitude += velAltitude * frameTime / 1000;
		// Gravity is 336 pixels per second squared.
		velAltitude -= (344064 * GameCanvas2.frameDelta / 1000);

		if (altitude <= 0) {

			// Bounce on the ground.
			altitude = 0;
			velX = (velX * 307) >> 10;
			velY = (velY * 307) >> 10;
			// On contact the upward speed is reversed at 40 percent; ground speed keeps 30
			// percent.
			velAltitude = (velAltitude * -410) >> 10;

		}

		int nx = (fixedX + velX * frameTime / 1000) >> 10;

		int ny = (fixedY + velY * frameTime / 1000) >> 10;

		// Remove when nearly stopped or outside the map.
		if (Math.abs(velX) < 10 && Math.abs(velY) < 10 || nx < 0 || ny < 0 || nx >= 1376 || ny >= 960) {

			unlink();
			return;

		}

		// Update render-ready pixel position.
		this.x = (fixedX >> 10);
		this.y = ((fixedY - altitude) >> 10) + 4;
		this.height = (altitude >> 10);


		// Bit 0x8000 marks cells that bounce debris; the X test uses the next X with the current
		// Y.
		if ((GameData.mapData[nx >> 3][fixedY >> 13] & 0x8000) != 0) {

			// Bounce off a vertical wall face.
			velX = (velX * -154) >> 10;

			velY = (velY * 154) >> 10;

			if (velX < 0) {

				this.x = ((nx >> 3) << 3) + (velX * frameTime / 1000 >> 10);
				return;

			}

			this.x = (((nx >> 3) + 1) << 3) + (velX * frameTime / 1000 >> 10);
			return;

		}

		if ((GameData.mapData[fixedX >> 13][ny >> 3] & 0x8000) != 0) {

			// Bounce off a horizontal wall face.
			velX = (velX * 154) >> 10;

			velY = (velY * -154) >> 10;

			if (ny >> 3 << 3 < ny) {

				this.y = (((ny >> 3) + 1) << 3) + (velY * frameTime / 1000 >> 10);
				return;

			}

			this.y = (ny >> 3 << 3) + (velY * frameTime / 1000 >> 10);
		}
	}

	public final void paint(Graphics g) {

		// Shadow on the ground.
		if (y + height + 2 <= GameCanvas2.cameraY + GameCanvas2.viewHeight
				&& y + height - 1 >= GameCanvas2.cameraY
				&& (GameData.mapData[x >> 3][(y + height) >> 3] & 0x1000) == 0) {

			g.drawRegion(GameData.itemsImage, 35, 67, 3, 3, 0,
					x - 1, y + height - 1, 0);

		}

		// The fragment itself.
		if (y + 2 <= GameCanvas2.cameraY + GameCanvas2.viewHeight
				&& y - 2 >= GameCanvas2.cameraY
				&& (!PlayerSprite.behindForeground
						|| (GameData.mapData[x >> 3][y >> 3] & 0x1000) == 0)) {

			g.drawRegion(GameData.itemsImage, 29, 67, 4, 4, 0,
					x - 2, y - 2, 0);

		}
	}
}
