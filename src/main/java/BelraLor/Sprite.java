package BelraLor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated 2-D sprite drawn frame by frame from a sprite sheet.
 *
 * Supports two construction modes:
 *   1. With an explicit sub-region and column count.
 *   2. Column count calculated from the image width.
 */
public class Sprite {

	public Image image;

	public int frame = 0;      // Current frame index in the animation sequence.

	public int step = 0;       // Offset added to the frame index when drawing.

	public int offsetX = 0;    // Source-region origin X within the sheet.

	public int offsetY = 0;    // Source-region origin Y within the sheet.

	public int columns = 0;    // Number of frame columns in the sheet.

	public int[] frameOrder;   // Maps animation step -> physical frame number.

	public int frameHeight = 0; // Pixel height of one frame.

	public int frameWidth = 0; // Pixel width of one frame.

	public int drawX = 0;     // On-screen X after moveTo().

	public int drawY = 0;     // On-screen Y after moveTo().

	public int anchorX = 0;    // Horizontal anchor offset.

	public int anchorY = 0;    // Vertical anchor offset.

	/**
	 * Full constructor with explicit sub-region parameters.
	 *
	 * @param image       full spritesheet image.
	 * @param width       single-frame pixel width.
	 * @param height      single-frame pixel height.
	 * @param offX        source-region X origin within the sheet.
	 * @param offY        source-region Y origin within the sheet.
	 * @param cols        number of frames in the source region.
	 */
	public Sprite(Image image, int width, int height, int offX, int offY, int cols) {
		this.frameHeight = height;
		this.frameWidth = width;
		this.offsetX = offX;
		this.offsetY = offY;
		this.columns = cols;
		// Frames play in physical order 0..cols-1 until frameOrder is changed.
		this.frameOrder = new int[columns];
		for (int i = 0; i < frameOrder.length; i++) {
			frameOrder[i] = i;
		}
		this.frame = 0;
		this.image = image;
	}

	/**
	 * Simplified constructor — columns calculated from the image width.
	 * @param image       full spritesheet image.
	 * @param width       single-frame pixel width.
	 * @param height      single-frame pixel height.
	 */
	public Sprite(Image image, int width, int height) {
		this.frameHeight = height;
		this.frameWidth = width;
		// Integer division drops any partial column; a 20-pixel-wide sheet with 8-pixel frames
		// gives 2 columns.
		this.columns = image.getWidth() / width;
		// One entry per whole frame: a 16x46 sheet with 8x23 frames gives 2 rows x 2 columns = 4
		// entries.
		this.frameOrder = new int[(image.getHeight() / height) * columns];
		for (int i = 0; i < this.frameOrder.length; i++) {
			this.frameOrder[i] = i;
		}
		this.frame = 0;
		this.image = image;
	}

	/**
	 * Set the anchor point — the pixel offset from the sprite's top-left corner
	 * that should be placed at the target (x, y) position.
	 * @param ax anchor X offset.
	 * @param ay anchor Y offset.
	 */
	public final void setAnchor(int ax, int ay) {
		anchorX = ax;
		anchorY = ay;
	}

	/**
	 * Translate the sprite so it is anchored at the given position.
	 * @param x target X.
	 * @param y target Y.
	 */
	public final void moveTo(int x, int y) {
		// With anchor (4, 19), moveTo(100, 50) puts the top-left corner at (96, 31).
		drawX = x - anchorX;
		drawY = y - anchorY;
	}

	/**
	 * Advance to the next animation frame, wrapping around the frameOrder array.
	 * Resets step to 0.
	 */
	public final void nextFrame() {
		step = 0;
		frame++;
		// Wraps back to 0 after the last entry of frameOrder.
		if (frame > frameOrder.length - 1) {
			frame = 0;
		}
	}

	/** Advance the step offset by one. */
	public final void advanceStep() {
		step++;
	}

	/**
	 * Render the current frame to the canvas.
	 * The part above GameCanvas2.cameraY is clipped off.
	 * @param g graphics context.
	 */
	public final void paint(Graphics g) {

		// An index past the end of frameOrder falls back to 0 instead of throwing.
		int idx = (frame + step);

		if (idx > (frameOrder.length - 1)) {

			idx = 0;

		}
		// Entirely below the camera line: drawn whole.
		if (drawY > GameCanvas2.cameraY) {

			// The column comes from idx, but the row comes from frame, so step shifts only the
			// column.
			g.drawRegion(image, frameOrder[idx] % columns * frameWidth + offsetX,
					(frameOrder[frame] / columns) * frameHeight + offsetY, frameWidth, frameHeight,
					0, drawX, drawY, 0);

			return;
		}
		// Straddling the camera line: the top cameraY - drawY rows are cut from both source and
		// height, and the rest is drawn at cameraY. Sprites entirely above the line are skipped.
		if (drawY + frameHeight > GameCanvas2.cameraY) {

			g.drawRegion(image, frameOrder[frame] % columns * frameWidth + offsetX,
					(frameOrder[frame] / columns) * frameHeight + offsetY + (GameCanvas2.cameraY - drawY),
					frameWidth, frameHeight - (GameCanvas2.cameraY - drawY), 0, drawX,
					GameCanvas2.cameraY, 0);

		}
	}
}
