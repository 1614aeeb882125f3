/*
 * Renders a tile map of 8-pixel tiles through an off-screen buffer one or two tiles larger than
 * the screen that wraps in both axes, so each frame only the tile columns and rows that scrolled
 * into view are drawn into it. The constructor sizes and creates the buffer, and reset binds the
 * map and tileset from GameData and seeds the previous-range fields; both must run before drawMap,
 * which is called each frame with the camera position read from GameCanvas2. drawOverlays and
 * drawForeground repaint tiles flagged 0x1000 near the player, and drawOverlays also near enemies,
 * so those tiles appear in front of sprites. All state is static and shared between calls.
 */
package BelraLor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileRenderer {
	/**
	 * Indexed [column][row], so length is the column count and tileMap[0].length the row count.
	 * Each entry holds a tile index in its low 10 bits plus flag bits 0x400, 0x800 and 0x1000.
	 */
	public static short[][] tileMap = null;
	public static Image tileSheet = null;
	public static Image buffer = null;
	public static Graphics bufferGraphics = null;
	/**
	 * Tiles per row of the tileset; tile n sits at sheet column n%sheetColumns, sheet row
	 * n/sheetColumns.
	 */
	public static int sheetColumns = 0;
	public static int viewCols = 0;
	public static int viewRows = 0;
	public static int bufferWidth = 0;
	public static int bufferHeight = 0;
	public static int startCol = 0;
	public static int startRow = 0;
	public static int endCol = 0;
	public static int endRow = 0;
	/**
	 * Tile range drawn on the previous frame; drawMap compares the new range with it to find the
	 * newly exposed edge.
	 */
	public static int prevStartCol = 0;
	public static int prevStartRow = 0;
	public static int prevEndCol = 0;
	public static int prevEndRow = 0;
	/**
	 * Scratch values for drawMap's loops and blit; they carry nothing from one call to the next.
	 */
	public static int drawX = 0;
	public static int drawY = 0;
	public static int tileValue = 0;

	public TileRenderer(int screenW, int screenH) {
	  // One extra tile covers the partly shown tile at each side while scrolling, plus one more
	  // when the width isn't a multiple of 8: 176 gives 22+2=24 columns, 170 gives 21+3=24.
	  viewCols = screenW%8 == 0? screenW/8+2: screenW/8+3;
	  viewRows = screenH%8 == 0? screenH/8+2: screenH/8+3;
	  bufferWidth = viewCols*8;
	  bufferHeight = viewRows*8;
	  // Only the first construction creates the buffer; bufferGraphics is fetched on every
	  // construction.
	  if (buffer == null)
	    buffer = Image.createImage(bufferWidth, bufferHeight);
	  bufferGraphics = buffer.getGraphics();
	}
	
	public static final void reset() {
		if (tileMap == null)
			tileMap = GameData.mapData;
		if (tileSheet == null)
			tileSheet = GameData.tilesetImage;
		// The tileset must be set here or in GameData by now, since its width fixes sheetColumns.
		sheetColumns = tileSheet.getWidth()/8;
		startCol = 0;
		startRow = 0;
		endCol = 0;
		endRow = 0;
		prevStartCol = 0;
		prevStartRow = 0;
		prevEndCol = 172;
		prevEndRow = 120;
		drawX = 0;
		drawY = 0;
		tileValue = 0;
	}

	// Draws only the newly exposed columns and rows into the wrapping buffer,
	// then blits the buffer to the screen in four parts.
	public static final void drawMap(Graphics g) {
	  // Camera pixels to tile cells: cameraX 200 gives startCol 25.
	  startCol = GameCanvas2.cameraX/8;
	  startRow = GameCanvas2.cameraY/8;
	  endCol = startCol + viewCols;
	  endRow = startRow + viewRows;
	  if (endCol > tileMap.length)
	    endCol = tileMap.length;
	  if (endRow > tileMap[0].length)
	    endRow = tileMap[0].length;
	  // Camera moved left: draw only the columns from the new start up to last frame's start.
	  // Moved right: only those from last frame's end to the new end.
	  if (startCol < prevStartCol)
	    endCol = prevStartCol;
	  else if (endCol > prevEndCol)
	    startCol = prevEndCol;
	  // Nothing is drawn when neither edge moved. On the first frame, reset's prevEndCol of 172
	  // makes endCol differ, or startCol differs at the right edge, so a full redraw happens.
	  if ((startCol != prevStartCol) || (endCol != prevEndCol))
	    for (int tx = startCol; tx < endCol; tx++) {
	      // Buffer positions wrap modulo viewCols and viewRows, so a new column overwrites the one
	      // that just scrolled off: with 24 columns, column 25 lands at buffer x 8.
	      drawX = tx%viewCols*8;
	      for (int ty = startRow; ty < endRow; ty++) {
	        drawY = ty%viewRows*8;
	    	tileValue = tileMap[tx][ty];
	    	// Flag 0x800, or else 0x400, first paints tile 43 or 36 as a base, and the tile in the
	    	// low 10 bits is drawn over it.
	    	if ((tileValue & 0x800) != 0)
				bufferGraphics.drawRegion(tileSheet, 43%sheetColumns * 8, 43/sheetColumns * 8, 8, 8, 0, drawX, drawY, 0);
	    	else if ((tileValue & 0x400) != 0)
				bufferGraphics.drawRegion(tileSheet, 36%sheetColumns * 8, 36/sheetColumns * 8, 8, 8, 0, drawX, drawY, 0);
	    	tileValue &= 0x3FF;
			bufferGraphics.drawRegion(tileSheet, tileValue%sheetColumns * 8, tileValue/sheetColumns * 8, 8, 8, 0, drawX, drawY, 0);
	      }
	    }
	  // Narrow the columns to the visible ones not drawn above, so the row pass does not repaint
	  // the corner where a new column meets a new row.
	  if (startCol < prevStartCol) {
	    startCol = endCol;
	    endCol = GameCanvas2.cameraX/8 + viewCols;
	    if (endCol > tileMap.length)
	      endCol = tileMap.length;
	  } else if (endCol > prevEndCol) {
	    endCol = startCol;
	    startCol = GameCanvas2.cameraX/8;
	  } 
	  // Rows use the same rule as columns: only rows exposed by vertical movement are drawn,
	  // across the column range set above.
	  if (startRow < prevStartRow)
	    endRow = prevStartRow;
	  else if (endRow > prevEndRow)
	    startRow = prevEndRow;
	  if (endCol > tileMap.length)
	    endCol = tileMap.length;
	  if (endRow > tileMap[0].length)
	    endRow = tileMap[0].length;
	  if ((startRow != prevStartRow) && (endRow != prevEndRow))
	    for (int ty = startRow; ty < endRow; ty++) {
	      drawY = ty%viewRows*8;
	      for (int tx = startCol; tx < endCol; tx++) {
	        drawX = tx%viewCols*8;
	    	tileValue = tileMap[tx][ty];
	    	if ((tileValue & 0x800) != 0)
				bufferGraphics.drawRegion(tileSheet, 43%sheetColumns * 8, 43/sheetColumns * 8, 8, 8, 0, drawX, drawY, 0);
	    	else if ((tileValue & 0x400) != 0)
				bufferGraphics.drawRegion(tileSheet, 36%sheetColumns * 8, 36/sheetColumns * 8, 8, 8, 0, drawX, drawY, 0);
	    	tileValue &= 0x3FF;
			bufferGraphics.drawRegion(tileSheet, tileValue%sheetColumns * 8, tileValue/sheetColumns * 8, 8, 8, 0, drawX, drawY, 0);
	      }
	    }
	  // Save this frame's full visible range, clipped to the map, for the next call.
	  prevStartCol = GameCanvas2.cameraX/8;
	  prevStartRow = GameCanvas2.cameraY/8;
	  prevEndCol = prevStartCol + viewCols;
	  prevEndRow = prevStartRow + viewRows;
	  if (prevEndCol > tileMap.length)
	    prevEndCol = tileMap.length;
	  if (prevEndRow > tileMap[0].length)
	    prevEndRow = tileMap[0].length;
	  // drawX is the map x where buffer pixel 0 repeats after the seam: the first visible column's
	  // x, minus its wrapped buffer offset, plus one buffer width. With bufferWidth 192 and
	  // cameraX 200, prevStartCol 25 gives 200-0-8+192=384, a multiple of 192, as it is for any
	  // non-negative camera, so drawX%bufferWidth below is 0.
	  drawX = GameCanvas2.cameraX - GameCanvas2.cameraX%8 - prevStartCol%viewCols*8 + bufferWidth;
	  drawY = GameCanvas2.cameraY - GameCanvas2.cameraY%8 - prevStartRow%viewRows*8 + bufferHeight;
	  // Four whole copies of the buffer meet at (drawX, drawY), one per quadrant, so the view is
	  // covered wherever the wrap seam falls. Positions are map pixels, as in the overlay methods.
	  g.drawRegion(buffer, 0, 0, bufferWidth, bufferHeight, 0, drawX, drawY, Graphics.BOTTOM | Graphics.RIGHT);
	  g.drawRegion(buffer, drawX%bufferWidth, 0, bufferWidth - drawX%bufferWidth, bufferHeight, 0, drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
	  g.drawRegion(buffer, 0, drawY%bufferHeight, bufferWidth, bufferHeight - drawY%bufferHeight, 0, drawX, drawY, Graphics.TOP | Graphics.RIGHT);
	  g.drawRegion(buffer, drawX%bufferWidth, drawY%bufferHeight, bufferWidth - drawX%bufferWidth, bufferHeight - drawY%bufferHeight, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
	}

	// Redraws foreground tiles (flag 0x1000) over the player and active enemies.
	public static final void drawOverlays(Graphics g) {
	  int tile = 0;
	  int tileX = 0;
	  int tileY = 0;
	  int tx = 0;
	  int ty = 0;
	  int extraCol = 0;
	  boolean drawn = false;
	  
	  // Tile cell under the sprite's top-left corner; extraCol is 1 when drawX is off a tile
	  // boundary, so the sprite also spans the next column.
	  tx = GameCanvas2.player.drawX >> 3;
	  ty = GameCanvas2.player.drawY >> 3;
	  extraCol = (tx << 3) != GameCanvas2.player.drawX ? 1 : 0;
	  // Clamped so a sprite partly above the map reads from row 0; rows ty to ty+3 must exist in
	  // the map.
	  if (ty < 0)
	    ty = 0;
	  for (int row = 0; row < 4; row++) {
	    if (((tile = tileMap[tx][ty + row]) & 0x1000) != 0) {
	      tile &= 0x3FF;
	      tileX = tx << 3;
	      tileY = ty + row << 3;
	      // A tile wholly below cameraY is drawn in full; one straddling it is drawn from cameraY
	      // down. cameraY 100 and tileY 96 draw the tile's lower 4 pixel rows at y 100.
	      if (tileY > GameCanvas2.cameraY) {
	        g.drawRegion(tileSheet, (tile % sheetColumns) * 8, (tile / sheetColumns) * 8, 8, 8, 0, tileX, tileY, 0);
	        drawn = true;
	      } else if (tileY + 8 > GameCanvas2.cameraY) {
	        g.drawRegion(tileSheet, (tile % sheetColumns) * 8, (tile / sheetColumns) * 8 + (GameCanvas2.cameraY - tileY), 8, 8 - (GameCanvas2.cameraY - tileY), 0, tileX, GameCanvas2.cameraY, 0);
	        drawn = true;
	      }
	    }
	    if (extraCol != 0 && ((tile = tileMap[tx + 1][ty + row]) & 0x1000) != 0) {
		  tile &= 0x3FF;
	      tileX = tx + 1 << 3;
	      tileY = ty + row << 3;
	      if (tileY > GameCanvas2.cameraY) {
	        g.drawRegion(tileSheet, (tile % sheetColumns) * 8, (tile / sheetColumns) * 8, 8, 8, 0, tileX, tileY, 0);
	        drawn = true;
	      } else if (tileY + 8 > GameCanvas2.cameraY) {
	        g.drawRegion(tileSheet, (tile % sheetColumns) * 8, (tile / sheetColumns) * 8 + (GameCanvas2.cameraY - tileY), 8, 8 - (GameCanvas2.cameraY - tileY), 0, tileX, GameCanvas2.cameraY, 0);
	        drawn = true;
	      }
	    }
	  }
	  // PlayerSprite.behindForeground records whether any foreground tile covered the player this
	  // frame.
	  PlayerSprite.behindForeground = drawn;
	  // Seven enemy slots are scanned with the same clipping, but their overlays leave
	  // behindForeground unchanged.
	  for (int en = 0; en < 7; en++) {
	    // Only enemies whose inView flag is set get overlays. Column tx+1 is always read, even
	    // when extraCol is 0.
	    if (GameCanvas2.enemies[en].inView) {
	   	  tx = GameCanvas2.enemies[en].drawX >> 3;
	   	  ty = GameCanvas2.enemies[en].drawY >> 3;
	   	  extraCol = (tx << 3) != GameCanvas2.enemies[en].drawX ? 1 : 0;		
		  if (ty < 0)
		    ty = 0;
		  for(int row = 0; row < 4; row++) {
		    if (((tile = tileMap[tx][ty + row]) & 0x1000) != 0) {
		      tile &= 0x3FF;
		      tileX = tx << 3;
		      tileY = ty + row << 3;
		      if (tileY > GameCanvas2.cameraY)
		        g.drawRegion(tileSheet, (tile % sheetColumns) * 8, (tile / sheetColumns) * 8, 8, 8, 0, tileX, tileY, 0);
		      else if (tileY + 8 > GameCanvas2.cameraY)
		        g.drawRegion(tileSheet, (tile % sheetColumns) * 8, (tile / sheetColumns) * 8 + (GameCanvas2.cameraY - tileY), 8, 8 - (GameCanvas2.cameraY - tileY), 0, tileX, GameCanvas2.cameraY, 0);
		    }
		    if (((tile = tileMap[tx + 1][ty + row]) & 0x1000) != 0) {
		      tile &= 0x3FF;
		      tileX = tx + 1 << 3;
		      tileY = ty + row << 3;
		      if (extraCol != 0)
		        if (tileY > GameCanvas2.cameraY)
		          g.drawRegion(tileSheet, (tile % sheetColumns) * 8, (tile / sheetColumns) * 8, 8, 8, 0, tileX, tileY, 0);
		        else if (tileY + 8 > GameCanvas2.cameraY)
		          g.drawRegion(tileSheet, (tile % sheetColumns) * 8, (tile / sheetColumns) * 8 + (GameCanvas2.cameraY - tileY), 8, 8 - (GameCanvas2.cameraY - tileY), 0, tileX, GameCanvas2.cameraY, 0);
		    }
		  }   					
		}
	  }				
	}

	/**
	 * Draws every 0x1000 tile in the 4-by-4 block spanning columns tx-1 to tx+2 and rows ty to
	 * ty+3 around the player, with no clipping at cameraY. The player must be at least one column
	 * from the map's left edge, and those columns and rows must exist.
	 */
	public static final void drawForeground(Graphics g) {
	  int tile = 0;
	  int tileX = 0;
	  int tileY = 0;
	  int tx = 0;
	  int ty = 0;
	  
	  tx = GameCanvas2.player.drawX >> 3;
	  if ((ty = GameCanvas2.player.drawY >> 3) < 0)
	    ty = 0;
	  for (int row = 0; row < 4; row++) {
	    for (int col = -1; col < 3; col++)
	      if (((tile = tileMap[tx + col][ty + row]) & 0x1000) != 0) {
	    	tile &= 0x3FF;
	        g.drawRegion(tileSheet, (tile % sheetColumns) * 8, (tile / sheetColumns) * 8, 8, 8, 0, tx + col << 3, ty + row << 3, 0);
	      }
	  }				
	}
}
