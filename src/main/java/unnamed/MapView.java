/*
 * Holds one tile map layer with its images, per-tile attributes and frame animations, paints it
 * through a scrolled viewport, and sweeps moving circles through its cells to find collisions. A
 * layer is installed by loadLayer, which fills the layerInfo size table that every other method
 * reads; setViewport must come first because the visible size is taken from it. Painting walks the
 * cells under the view twice, back parts and then front parts, and hands the GameScreen a sprite
 * pass between the two. Collision work runs in 1024ths of a pixel and goes through shared static
 * scratch vectors and one shared Sprite, so only one test may run at a time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapView {

    // Layer/viewport bookkeeping
    public GameScreen viewport;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int scrollX = 0;
    public int scrollY = 0;
    public int lastScrollX = 0;
    public int lastScrollY = 0;
    public int visibleWidth;
    public int visibleHeight;
    public boolean loaded = false;
    /**
     * Filled during each front paint pass just before sprites are drawn: row 0 holds the map pixel
     * where the painted area starts, and row 1 holds its width and height. prepare hands out this
     * same array.
     */
    public int[][] clipRegion = new int[2][2];
    public short[][][] tileLayers = null;
    public short[][][] tileAttributes = null;
    public short[][][] animations = null;
    public short[][] animationFrames = null;
    public Image[][] layerImages = null;
    public int[][] layerInfo = null;
    public int mapHeight = 0;
    public int mapWidth = 0;

    public int currentLayer;
    public int layerHeight;
    public int layerWidth;
    public int cellHeight;
    public int cellWidth;
    public int tileHeight;
    public int tileWidth;
    public int frameHeight;
    public int frameWidth;
    public int tilesPerRow;
    public int scaleX;
    public int scaleY;
    public Image[] currentImages;
    public short[][] currentAttributes;
    /**
     * Written by pixelToCell: the pixel offset inside the cell in 0 and 1, and the column and row
     * in 2 and 3.
     */
    public int[] cellOffset = new int[4];
    /**
     * Reusable vectors. delta, direction, cursor and step serve moveWithCollision, and the slide
     * vectors serve slideMove, so each call overwrites what the last one left.
     */
    public int[] delta = new int[2];
    public int[] direction = new int[2];
    public int[] slideDirection = new int[2];
    public int[] slideStep = new int[2];
    public int[] cursor = new int[2];
    public int[] step = new int[2];
    public int[] slideStart = new int[2];
    public int[] slideEnd = new int[2];

    /**
     * Bits of a tile's attribute entry 11. The low four count as solid, and the two clip bits
     * choose which half of a tile is drawn.
     */
    public static short FLAG_BIT_1 = 1;
    public static short FLAG_BIT_2 = 2;
    public static short FLAG_BIT_4 = 4;
    public static short FLAG_BIT_8 = 8;
    public static short FLAG_BIT_16 = 16;
    public static short FLAG_BIT_32 = 32;
    public static short FLAG_CLIP_LEFT = 64;
    public static short FLAG_CLIP_RIGHT = 128;
    public static short FLAG_ALT_32 = 32;
    public static short FLAG_ALT_64 = 64;
    public static short FLAG_ALT_128 = 128;
    public static int SOLID_FLAGS = FLAG_BIT_1 | FLAG_BIT_2 | FLAG_BIT_4 | FLAG_BIT_8;

    /**
     * Fixed-point scale for positions and layer scale factors: FIXED_ONE, 1024, means one pixel or
     * a scale of 1:1.
     */
    public static int TILE_SHIFT = 10;
    public static int FIXED_ONE = 1 << TILE_SHIFT;

    /**
     * Chooses which tile parts paintTileEffects draws: the back part is attribute entry 0 and the
     * front part is entry 1.
     */
    public static int LAYER_BACK = 1;
    public static int LAYER_FRONT = 2;
    public static int LAYER_ALL = LAYER_BACK | LAYER_FRONT;

    public Image buffer;
    public boolean useBuffer = false;
    public int backgroundColor = 0;
    public boolean drawBackground = true;
    /**
     * Set by setViewOrigin when the view jumps more than 10 pixels from lastScrollX or
     * lastScrollY.
     */
    public boolean dirty = true;

    /**
     * Scratch vectors for the collision tests, static and so shared by every MapView.
     */
    private static final int[] sweepStart = new int[2];
    private static final int[] sweepEnd = new int[2];
    private static final int[] spareVector = new int[2];
    private static final int[] spareVector2 = new int[2];
    private static final int[] sweepDirection = new int[2];
    private static final int[] centerDelta = new int[2];
    private static final int[] workVector = new int[2];
    private static final int[] motionNormal = new int[2];
    private static final int[] roots = new int[2];
    private static final int[] sweepVector = new int[2];

    /**
     * tmpCells is static, so each new MapView replaces the ten two-int cells that hasSolidFlags is
     * given.
     */
    public MapView() {
        tmpCells = new int[10][];
        for (int i = 0; i < 10; i++) {
            tmpCells[i] = new int[2];
        }
    }

    /**
     * Call this before loading a layer, because loadLayerWithSizes limits the visible size to
     * viewWidth and viewHeight. The off-screen buffer is made only if useBuffer is already true.
     */
    public void setViewport(GameScreen viewport, int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        this.viewport = viewport;
        this.viewX = viewportX;
        this.viewY = viewportY;
        this.viewWidth = viewportWidth;
        this.viewHeight = viewportHeight;
        if (useBuffer) {
            buffer = Image.createImage(viewWidth, viewHeight);
        }
    }

    /**
     * Shortcut where cell and tile share one size and the frame size is half a tile, so 16x16
     * tiles give 8x8 frames. frameWidth also sets the half-cell split used by the clip flags and
     * the centre offset in tileToPixel.
     */
    public void loadLayer(int layerIndex, Image[] tileImages, int tileWidth, int tileHeight, short[][] tileMap, short[][] attributes, short[][] animationData, short[] frames) {
        loadLayerWithSizes(layerIndex, tileImages, tileWidth, tileHeight, tileWidth, tileHeight, tileWidth >> 1, tileHeight >> 1, tileMap, attributes, animationData, frames);
    }

    /**
     * Only slot 0 exists, because the arrays are created with length one on first use, so any
     * other layerIndex fails. tileMap is indexed [row][column] and must have at least one row.
     */
    public void loadLayerWithSizes(int layerIndex, Image[] tileImages, int cellWidth, int cellHeight, int tileWidth, int tileHeight, int frameWidth, int frameHeight, short[][] tileMap, short[][] attributes, short[][] animationData, short[] frames) {
        if (layerInfo == null) {
            tileLayers = new short[1][][];
            tileAttributes = new short[1][][];
            animations = new short[1][][];
            animationFrames = new short[1][];
            layerImages = new Image[1][];
            layerInfo = new int[1][];
        }
        // info: 0/1 map size, 2..7 cell/frame/tile sizes, 8 tiles per image row,
        // 9/10 scale, 12/13 animation delay, 14 sweep step, 15 tile radius, 16 wrap
        int[] info = layerInfo[layerIndex] = new int[17];
        // Height first, then width: 20 rows by 30 columns of 16-pixel tiles give 320 and 480.
        info[0] = tileMap.length * tileHeight;
        info[1] = tileMap[0].length * tileWidth;
        info[2] = cellHeight;
        info[3] = cellWidth;
        info[6] = tileHeight;
        info[7] = tileWidth;
        info[4] = frameHeight;
        info[5] = frameWidth;
        info[9] = FIXED_ONE;
        info[10] = FIXED_ONE;
        // Longest sweep step in 1024ths of a pixel, set to the smaller frame side; 8x8 frames give
        // 8192, which is half of a 16-pixel tile.
        info[14] = FIXED_ONE * Math.min(info[5], info[4]);
        // Collision radius given to solid tiles: three quarters of the larger tile side in
        // 1024ths, so 16-pixel tiles give 12288, or 12 pixels.
        info[15] = Math.max(tileWidth, tileHeight) * 768;
        info[16] = 0;
        tileLayers[layerIndex] = tileMap;
        // The map size and the visible area come from layer 0 only, and pixelToTile checks bounds
        // against them.
        if (layerIndex == 0) {
            mapWidth = info[1];
            mapHeight = info[0];
            visibleWidth = Math.min(viewWidth, mapWidth);
            visibleHeight = Math.min(viewHeight, mapHeight);
        }
        layerImages[layerIndex] = tileImages;
        // Tiles per row of the strip images, taken from the first image's width; drawTilePart uses
        // it to turn a tile number into an image and a column.
        info[8] = tileImages[0].getWidth() / tileWidth;
        tileAttributes[layerIndex] = attributes;
        // New attributes may make a tile number solid or not, so the sweep's tile is set up again.
        sharedSprite.id = 0;
        // Without animation data the slot stays null and update skips it. With data, the layer
        // timer starts at 100 with a period of 100.
        if (animationData != null) {
            animations[layerIndex] = animationData;
            animationFrames[layerIndex] = frames;
            info[11] = 100;
            setLayerDelay(layerIndex, 100, 100);
        }
        loaded = true;
    }

    /**
     * Returns the live clip array, not a copy, so its contents reflect the last front paint pass.
     */
    public int[][] prepare() {
        return clipRegion;
    }

    /**
     * Clamps each axis to the range from 0 to map size minus visible size minus 1. A
     * 480-pixel-wide map with a 176-pixel view allows scrollX up to 303. When the map is no wider
     * than the view, the result is -1.
     */
    public void setViewOrigin(int scrollX, int scrollY) {
        this.scrollX = scrollX;
        if (this.scrollX < 0) {
            this.scrollX = 0;
        } else if (this.scrollX + visibleWidth >= mapWidth) {
            this.scrollX = (mapWidth - visibleWidth) - 1;
        }
        this.scrollY = scrollY;
        if (this.scrollY < 0) {
            this.scrollY = 0;
        } else if (this.scrollY + visibleHeight >= mapHeight) {
            this.scrollY = (mapHeight - visibleHeight) - 1;
        }

        // lastScrollX and lastScrollY are only read here, never updated.
        if (Math.abs(lastScrollX - this.scrollX) > 10 || Math.abs(lastScrollY - this.scrollY) > 10) {
            dirty = true;
        }
    }

    public int getViewX() {
        return scrollX;
    }

    public int getViewY() {
        return scrollY;
    }

    public int[] getLayerInfo(int layerIndex) {
        return layerInfo[layerIndex];
    }

    /**
     * Advances animations for layer 0 only. deltaTime is in the same units as the delay given to
     * setLayerDelay.
     */
    public void update(int deltaTime) {
        for (int layer = 0; layer < 1; layer++) {
            short[][] anim = animations[layer];
            if (anim != null && anim.length != 0) {
                stepAnimation(layer, anim, deltaTime);
            }
        }
    }

    /**
     * Steps one animation forward and wraps to its first frame, ignoring its mode and countdown.
     * Entry 4 is the current index into the frame list, entry 5 the first index and entry 6 one
     * past the last, so 5=2 and 6=5 cycle through 2, 3, 4, 2.
     */
    public void advanceAnimationFrame(int layerIndex, int animIndex) {
        short[] animation = animations[layerIndex][animIndex];
        if (++animation[4] > animation[6] - 1) {
            animation[4] = animation[5];
        }
    }

    /**
     * Entry 0 is skipped because a map cell refers to animation n as tile -n, and -0 is not
     * negative. The layer timer ticks once per step, and each running entry's own countdown drops
     * only when that tick elapsed.
     */
    public void stepAnimation(int layerIndex, short[][] animations, int deltaTime) {
        boolean elapsed = tickLayerDelay(layerIndex, deltaTime);
        for (int i = 1; i < animations.length; i++) {
            short[] anim = animations[i];
            // Entry 2 is the countdown, and Short.MAX_VALUE means stopped. At zero the frame moves
            // according to the mode in entry 0, and the countdown reloads from entry 1, so entry 1
            // = 3 with a layer period of 100 changes frames every 300 time units.
            if (anim[2] != Short.MAX_VALUE && elapsed && --anim[2] <= 0) {
                // Modes: 1 loops forward, 2 loops backward, 3 plays once then returns to the first
                // frame and stops, 4 plays forward and holds on the last frame, and 5 and 6 run
                // forward and back by swapping modes at each end. Any other mode stops the
                // animation.
                switch (anim[0]) {
                    case 1: {
                        if (++anim[4] > anim[6] - 1) {
                            anim[4] = anim[5];
                        }
                        break;
                    }
                    case 2: {
                        if (--anim[4] < anim[5]) {
                            anim[4] = (short) (anim[6] - 1);
                        }
                        break;
                    }
                    case 3: {
                        if (anim[4] < anim[6] - 1) {
                            anim[4]++;
                        } else {
                            anim[4] = anim[5];
                            anim[2] = Short.MAX_VALUE;
                        }
                        break;
                    }
                    case 4: {
                        if (anim[4] < anim[6] - 1) {
                            anim[4]++;
                        }
                        break;
                    }
                    case 5: {
                        if (++anim[4] > anim[6] - 1) {
                            anim[4] = (short) (anim[6] - 1);
                            anim[0] = 6;
                        }
                        break;
                    }
                    case 6: {
                        if (--anim[4] < anim[5]) {
                            anim[4] = anim[5];
                            anim[0] = 5;
                        }
                        break;
                    }
                    default: {
                        anim[2] = Short.MAX_VALUE;
                        break;
                    }
                }
                // Stopped animations keep Short.MAX_VALUE, so the test at the top skips them until
                // resetAnimation reloads them.
                if (anim[2] != Short.MAX_VALUE) {
                    anim[2] = anim[1];
                }
            }
        }
    }

    /**
     * Puts the frame back at the start for its direction, which is the last frame for the backward
     * modes 2 and 6. It also reloads the countdown, which restarts an animation that mode 3 or an
     * unknown mode had stopped.
     */
    public void resetAnimation(int layerIndex, int animIndex) {
        short[] animation = animations[layerIndex][animIndex];
        switch (animation[0]) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5: {
                animation[4] = animation[5];
                break;
            }
            case 2:
            case 6: {
                animation[4] = (short) (animation[6] - 1);
                break;
            }
        }
        animation[2] = animation[1];
    }

    /**
     * Paints the whole viewport rectangle, filling the background first when drawBackground is
     * set.
     */
    public void draw(Graphics graphics) {
        paintLayers(graphics, drawBackground, viewX, viewY, viewWidth, viewHeight);
    }

    /**
     * The clip is set first, so the background fill and every tile stay inside the rectangle.
     */
    private void paintLayers(Graphics graphics, boolean drawBackground, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        if (drawBackground) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(x, y, width, height);
        }
        // The back pass covers every cell before the front pass starts, so sprites drawn at the
        // start of the front pass land above back parts and below front parts.
        for (int layerIndex = 0; layerIndex < 1; layerIndex++) {
            paintLayer(graphics, layerIndex, x, y, width, height, LAYER_BACK);
            paintLayer(graphics, layerIndex, x, y, width, height, LAYER_FRONT);
        }
    }

    /**
     * Copies the layer's size table into fields that drawTilePart reads, then walks the cells
     * starting from the one under the rectangle's top-left corner. x and y are screen coordinates;
     * subtracting viewX and viewY and adding the scroll turns them into map pixels.
     */
    private void paintLayer(Graphics graphics, int layerIndex, int x, int y, int width, int height, int layerType) {
        int[] info = this.layerInfo[layerIndex];
        short[][] tiles = tileLayers[layerIndex];
        short[][] anims = animations[layerIndex];
        short[] frames = animationFrames[layerIndex];
        int columns = tiles[0].length;
        int rows = tiles.length;

        currentLayer = layerIndex;
        this.layerHeight = info[0];
        layerWidth = info[1];
        this.cellHeight = info[2];
        this.cellWidth = info[3];
        tileHeight = info[6];
        tileWidth = info[7];
        this.frameHeight = info[4];
        this.frameWidth = info[5];
        this.tilesPerRow = info[8];
        this.currentImages = this.layerImages[layerIndex];
        this.scaleX = info[9];
        this.scaleY = info[10];
        this.currentAttributes = this.tileAttributes[layerIndex];
        // Map pixel of the rectangle's top-left corner; negative values are raised to 0.
        int startX = Math.max(0, this.scrollX + x - viewX);
        int startY = Math.max(0, this.scrollY + y - viewY);
        pixelToCell(layerIndex, startX, startY, this.cellOffset);
        // Ceiling of width over tile width, so 176/16 gives 11 and 180/16 gives 12. The loops run
        // one more time than this because a scrolled view shows part of an extra tile.
        int visibleColumns = width / this.tileWidth + ((width % this.tileWidth != 0) ? 1 : 0);
        int visibleRows = height / this.tileHeight + ((height % this.tileHeight != 0) ? 1 : 0);
        // Sprites are drawn once per paint, before this layer's front tile parts.
        if ((layerType & LAYER_FRONT) != 0) {
            this.clipRegion[0][0] = startX;
            this.clipRegion[1][0] = width;
            this.clipRegion[0][1] = startY;
            this.clipRegion[1][1] = height;
            this.viewport.drawSprites(graphics, layerIndex, 9999);
        }
        int row = this.cellOffset[3];
        // Starts partway into the first cell, left and up of the rectangle, so that cell's hidden
        // part falls outside the clip.
        int drawY = y - this.cellOffset[1];
        int rowCount = 0;
        while (rowCount++ <= visibleRows) {
            short[] rowTiles = tiles[row];
            int column = this.cellOffset[2];
            int drawX = x - this.cellOffset[0];
            int columnCount = 0;
            while (columnCount++ <= visibleColumns) {
                short tile = rowTiles[column];
                // negative entries refer to animations
                if (tile < 0) {
                    short[] anim = anims[-tile];
                    tile = 0;
                    // A frame index past the frame list leaves tile 0, and tile 0 is never drawn.
                    if (anim[4] < frames.length) {
                        tile = frames[anim[4]];
                    }
                }
                if (tile > 0) {
                    this.paintTileEffects(graphics, tile, drawX, drawY, layerType);
                }
                // Columns wrap round to 0, so past the right edge of the map a row repeats from
                // its start.
                if (++column >= columns) {
                    column = 0;
                }
                drawX += this.tileWidth;
            }
            row++;
            drawY += this.tileHeight;
            // Rows wrap only when info[16] is set. Otherwise the loop ends at the bottom of the
            // map by pushing rowCount past its limit.
            if (row >= rows) {
                row = 0;
                if (info[16] == 0) {
                    rowCount = visibleRows + 1;
                }
            }
        }
    }

    /**
     * Entry 11 of a tile's attributes holds its flag bits. The back and front parts are each drawn
     * only when the matching bit is set in layerType.
     */
    private void paintTileEffects(Graphics graphics, int tileIndex, int x, int y, int layerType) {
        final short[] array = this.currentAttributes[tileIndex];
        final short flags = array[11];
        if ((layerType & LAYER_BACK) != 0x0) {
            this.drawTilePart(graphics, array[0], x, y, flags);
        }
        if ((layerType & LAYER_FRONT) != 0x0) {
            this.drawTilePart(graphics, array[1], x, y, flags);
        }
    }

    /**
     * Tile numbers are 1-based, with 0 meaning no part. Each image is one strip of tilesPerRow
     * cells: with 8 per row, tile 11 becomes 10, which is column 2 of image 1, drawn two cells
     * left of x and clipped to one cell.
     */
    private void drawTilePart(Graphics graphics, int tile, final int x, final int y, final int flags) {
        if (tile != 0) {
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            --tile;
            final int column = tile % this.tilesPerRow;
            final int imageIndex = tile / this.tilesPerRow;
            // The clip flags keep only the left or the right half of the cell, each frameWidth
            // wide.
            if ((flags & FLAG_CLIP_LEFT) != 0x0) {
                graphics.clipRect(x, y, this.frameWidth, this.cellHeight);
            }
            else if ((flags & FLAG_CLIP_RIGHT) != 0x0) {
                graphics.clipRect(x + this.frameWidth, y, this.frameWidth, this.cellHeight);
            }
            else {
                graphics.clipRect(x, y, this.cellWidth, this.cellHeight);
            }
            // Anchor 20 is TOP|LEFT, so x and y are the strip's top-left corner.
            graphics.drawImage(this.currentImages[imageIndex], x - column * this.cellWidth, y, 20);
            // clipRect only narrows the clip, so the caller's clip, saved above, is put back for
            // the next tile.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Writes a cell's centre pixel into out 0 and 1, its column and row into 2 and 3, and the
     * layer into 4, so out needs five entries. Off-map cells give 0, 0, -1, -1. The centre adds
     * the frame size, half a tile by default, so column 2 of 16-pixel tiles gives 40.
     */
    public void tileToPixel(int layerIndex, final int column, final int row, final int[] out) {
        final int[] info = this.layerInfo[layerIndex];
        out[4] = layerIndex;
        if (column < 0 || column >= this.tileLayers[layerIndex][0].length || row < 0 || row >= this.tileLayers[layerIndex].length) {
            out[1] = (out[0] = 0);
            out[2] = (out[3] = -1);
        }
        else {
            out[0] = column * info[7] + info[5];
            out[1] = row * info[6] + info[4];
            out[2] = column;
            out[3] = row;
        }
    }

    /**
     * Uses the same five-entry layout as tileToPixel, starting from a pixel. Bounds are the
     * layer-0 map size, and the pixel is scaled by info[9] and info[10] over 1024 and then snapped
     * to its cell centre. x 37 with 16-pixel tiles and 8-pixel frames gives column 2 and centre
     * 40.
     */
    public void pixelToTile(int layerIndex, final int x, final int y, final int[] out) {
        final int[] info = this.layerInfo[layerIndex];
        out[4] = layerIndex;
        if (x < 0 || x >= this.mapWidth || y < 0 || y >= this.mapHeight) {
            out[3] = (out[2] = -1);
            out[1] = (out[0] = 0);
        }
        else {
            out[0] = x * info[9] >> 10;
            out[1] = y * info[10] >> 10;
            if (info[16] != 0) {
                out[2] = out[0] % info[1] / info[7];
                out[3] = out[1] % info[0] / info[6];
            }
            else {
                out[2] = out[0] / info[7];
                out[3] = out[1] / info[6];
            }
            out[0] -= out[0] % info[7];
            out[0] += info[5];
            out[1] -= out[1] % info[6];
            out[1] += info[4];
        }
    }

    /**
     * Splits a map pixel into the offset inside its cell and that cell's column and row, wrapping
     * by map size first when info[16] is set. x 37 on 16-pixel tiles gives offset 5 in column 2.
     */
    public void pixelToCell(int layerIndex, final int x, final int y, final int[] out) {
        final int[] info = this.layerInfo[layerIndex];
        int cellX = x * info[9] >> 10;
        int cellY = y * info[10] >> 10;
        if (info[16] != 0) {
            cellX %= info[1];
            cellY %= info[0];
        }
        out[0] = cellX % info[7];
        out[1] = cellY % info[6];
        out[2] = cellX / info[7];
        out[3] = cellY / info[6];
    }

    /**
     * Looks up the attribute row of the tile currently shown in a five-entry cell, following
     * animations. Returns null when that tile number has no row, and writes the number to
     * indexOut[0] when indexOut is given.
     */
    public short[] getCellData(final int[] cell, final int[] indexOut) {
        short[] attributes = null;
        int tileIndex = 0;
        final int layer = cell[4];
        tileIndex = this.getTileIndex(cell);
        if (tileIndex >= 0 && tileIndex < this.tileAttributes[layer].length) {
            attributes = this.tileAttributes[layer][tileIndex];
        }
        if (indexOut != null) {
            indexOut[0] = tileIndex;
        }
        return attributes;
    }

    /**
     * Reads cell[2] as the column and cell[3] as the row of layer cell[4]. A negative entry -n is
     * replaced by animation n's current frame; off-map cells, and animations whose frame index is
     * past the list, give 0.
     */
    public int getTileIndex(final int[] cell) {
        short tile = 0;
        final int layer = cell[4];
        final int column = cell[2];
        final int row = cell[3];
        final short[][] tiles = this.tileLayers[layer];
        if (column >= 0 && column < tiles[0].length && row >= 0 && row < tiles.length) {
            if ((tile = tiles[row][column]) < 0) {
                final short[] anim = this.animations[layer][-tile];
                if (anim[4] < this.animationFrames[layer].length) {
                    tile = this.animationFrames[layer][anim[4]];
                }
                else {
                    tile = 0;
                }
            }
        }
        return tile;
    }

    /**
     * Walks from 'from' to 'to', both in 1024ths of a pixel, in steps of at most info[14]. It
     * appends each newly met cell to cells from index start on and returns the new count. Each
     * cells entry needs five ints, a cell is skipped when it is off the map or an earlier entry
     * has the same centre, and the walk stops when cells is full.
     */
    public int moveWithCollision(final int layerIndex, final int[] from, final int[] to, final int[][] cells, final int start) {
        final int length = cells.length;
        final int[] info = this.layerInfo[layerIndex];
        int count = start;
        VectorMath.subtract(this.delta, to, from);
        final int distance = VectorMath.length(this.delta);
        if (distance > 0) {
            VectorMath.divide(this.direction, this.delta, distance);
            int lastStep = Integer.MAX_VALUE;
            int min = Math.min(info[14], distance);
            int travelled = 0;
            VectorMath.copy(this.cursor, from);
            while (min > 0 && count < length) {
                boolean isNew = true;
                // cells[count] is written even when the cell is not kept; the next sample
                // overwrites it.
                this.pixelToTile(layerIndex, this.cursor[0] >> 10, this.cursor[1] >> 10, cells[count]);
                if (cells[count][2] >= 0) {
                    // skip cells already collected
                    for (int i = count - 1; i >= 0; --i) {
                        if (cells[i][0] == cells[count][0] && cells[i][1] == cells[count][1]) {
                            isNew = false;
                            break;
                        }
                    }
                }
                else {
                    isNew = false;
                }
                if (isNew) {
                    ++count;
                }
                // The last step is cut to what remains. The next pass samples the end point, and
                // the step then drops to 0, ending the loop. A distance of 20 with a step of 8
                // samples at 0, 8, 16 and 20.
                min = Math.min(min, distance - travelled);
                if (min != lastStep) {
                    lastStep = min;
                    VectorMath.scale(this.step, this.direction, min);
                }
                VectorMath.add(this.cursor, this.step, this.cursor);
                travelled += min;
            }
        }
        return count;
    }

    /**
     * Moves the segment from start to end along motion in the same stepped way, calling
     * moveWithCollision at each position, so the cells covered by the swept band collect in cells
     * without repeats. count is both the starting index and the result, and maxCells limits it as
     * the length of cells also does.
     */
    public int slideMove(final int layerIndex, final int[] start, final int[] end, final int[] motion, final int[][] cells, final int maxCells, int count) {
        final int distance = VectorMath.length(motion);
        if (distance > 0) {
            VectorMath.divide(this.slideDirection, motion, distance);
            int lastStep = 0;
            int min = Math.min(this.layerInfo[layerIndex][14], distance);
            VectorMath.copy(this.slideStart, start);
            VectorMath.copy(this.slideEnd, end);
            int travelled = 0;
            while (min > 0 && count < maxCells) {
                count = this.moveWithCollision(layerIndex, this.slideStart, this.slideEnd, cells, count);
                min = Math.min(min, distance - travelled);
                if (min != lastStep) {
                    lastStep = min;
                    VectorMath.scale(this.slideStep, this.slideDirection, min);
                }
                VectorMath.add(this.slideStart, this.slideStep, this.slideStart);
                VectorMath.add(this.slideEnd, this.slideStep, this.slideEnd);
                travelled += min;
            }
        }
        return count;
    }

    /**
     * Returns 1 when a tile number above 0 has any of the four solid bits in attribute entry 11,
     * and 0 otherwise.
     */
    public int hasSolidFlags(final int layerIndex, final int tileIndex, final int[][] cells) {
        int result = 0;
        if (tileIndex > 0 && (this.tileAttributes[layerIndex][tileIndex][11] & MapView.SOLID_FLAGS) != 0x0) {
            result = 1;
        }
        return result;
    }

    /**
     * Entry 13 is the countdown and entry 12 the reload period; the delay argument comes before
     * the period.
     */
    public void setLayerDelay(final int layerIndex, final int delay, final int period) {
        final int[] info = this.layerInfo[layerIndex];
        info[12] = period;
        info[13] = delay;
    }

    /**
     * Returns true on the tick where the countdown reaches zero or below, keeping the overshoot:
     * 100 less a tick of 130 reloads to 70. A period of 0 or less fires once, then parks the
     * countdown at Integer.MAX_VALUE, which stops later ticks.
     */
    public boolean tickLayerDelay(final int layerIndex, final int deltaTime) {
        boolean elapsed = false;
        final int[] info = this.layerInfo[layerIndex];
        if (info[13] != Integer.MAX_VALUE) {
            info[13] -= deltaTime;
            if (info[13] <= 0) {
                if (info[12] > 0) {
                    info[13] += info[12];
                }
                else {
                    info[13] = Integer.MAX_VALUE;
                }
                elapsed = true;
            }
        }
        return elapsed;
    }

    /**
     * A zero-length motion is zeroed and never hits. On a hit, the result is marked as a sprite
     * hit and takes the other sprite's direction.
     */
    public static boolean checkSpriteCollision(final Sprite sprite, final Sprite sprite2, final int[] v, final boolean b, final CollisionResult collisionResult) {
        boolean resolveCollision = false;
        final int v_length = VectorMath.length(v);
        if (v_length > 0) {
            if (sprite.boundRadius > 0 && sprite2.boundRadius > 0) {
                resolveCollision = resolveCollision(sprite, sprite2, v, v_length, collisionResult);
            }
        }
        else {
            VectorMath.zero(v);
        }
        if (resolveCollision) {
            collisionResult.hitTile = false;
            collisionResult.direction = sprite2.direction;
        }
        return resolveCollision;
    }

    /**
     * Sweeps sprite's circle by motion against sprite2 standing still. After a cheap box test
     * against the combined reach, it solves a t² + b t + c = 0 in 1024ths of the motion. a is the
     * squared motion length, b is twice the reversed motion dotted with the centre gap, and c is
     * the squared gap minus the square of the summed radii shifted down by 5.
     */
    private static boolean resolveCollision(final Sprite sprite, final Sprite sprite2, final int[] motion, final int distance, final CollisionResult collisionResult) {
        boolean hit = false;
        final int[] normal = motionNormal;
        collisionResult.fraction = 1024;
        VectorMath.subtract(centerDelta, sprite2.position, sprite.position);
        final int reach = distance + sprite.boundRadius + sprite2.boundRadius;
        if (Math.abs(centerDelta[0]) <= reach && Math.abs(centerDelta[1]) <= reach && VectorMath.length(centerDelta) <= reach) {
            VectorMath.set(workVector, -motion[0], -motion[1]);
            final int dot = VectorMath.dot(workVector, workVector);
            final int linear = VectorMath.dot(workVector, centerDelta) << 1;
            final int radius = sprite.boundRadius + sprite2.boundRadius >> 5;
            final int constant = VectorMath.dot(centerDelta, centerDelta) - radius * radius;
            // Already overlapping gives fraction 0. Otherwise the smaller root must lie between 0
            // and 1024.
            if (constant <= 0) {
                hit = true;
                collisionResult.fraction = 0;
            }
            else {
                int a = dot;
                int b = linear;
                int c = constant;
                // Dividing all three coefficients by 32 leaves the roots in place while keeping
                // the products smaller.
                if (a >= 1024) {
                    a >>= 5;
                    b >>= 5;
                    c >>= 5;
                }
                if (VectorMath.circleIntersect(roots, a, b, c)) {
                    final int min = Math.min(roots[0], roots[1]);
                    if (min >= 0 && min <= 1024) {
                        hit = true;
                        collisionResult.fraction = min;
                    }
                }
            }
            if (hit) {
                VectorMath.normalize(normal, motion);
                // Contact point: the start position, plus the radius along the motion direction,
                // plus fraction/1024 of the motion.
                collisionResult.contactPoint[0] = sprite.position[0] + (sprite.boundRadius * normal[0] >> 10) + (collisionResult.fraction * motion[0] >> 10);
                collisionResult.contactPoint[1] = sprite.position[1] + (sprite.boundRadius * normal[1] >> 10) + (collisionResult.fraction * motion[1] >> 10);
                VectorMath.subtract(collisionResult.normal, sprite2.position, collisionResult.contactPoint);
                // The normal is the contact-to-centre vector turned a quarter turn, from (x, y) to
                // (-y, x).
                VectorMath.set(collisionResult.normal, -collisionResult.normal[1], collisionResult.normal[0]);
                collisionResult.otherSprite = sprite2;
            }
        }
        return hit;
    }

    /**
     * Finds the first tile hit by a sprite's circle moving by motion. Two points offset sideways
     * by the radius form a segment across the circle, and slideMove sweeps it along motion plus
     * one radius to collect cells; each non-empty cell's centre is then tested as a circle.
     * cellCount[0] is the capacity on entry and the number of cells collected on return.
     */
    public boolean checkMapCollision(final Sprite sprite, final int layerIndex, final int[] motion, final boolean b, final int[][] cells, final int[] cellCount, final CollisionResult collisionResult) {
        boolean resolveCollision = false;
        final int v_length = VectorMath.length(motion);
        if (v_length > 0) {
            VectorMath.divide(sweepDirection, motion, v_length);
            VectorMath.scale(sweepVector, sweepDirection, v_length + sprite.boundRadius);
            VectorMath.copy(sweepStart, sprite.position);
            VectorMath.copy(sweepEnd, sprite.position);
            // perpendicular offset for the two edges of the swept band
            VectorMath.scale(workVector, sweepDirection, sprite.boundRadius);
            VectorMath.set(workVector, -workVector[1], workVector[0]);
            VectorMath.add(sweepStart, sweepStart, workVector);
            VectorMath.subtract(sweepEnd, sweepEnd, workVector);
            cellCount[0] = this.slideMove(layerIndex, sweepStart, sweepEnd, sweepVector, cells, cellCount[0], 0);
            for (int i = 0; i < cellCount[0]; ++i) {
                final int[] cell = cells[i];
                final int tileIndex = this.getTileIndex(cell);
                if (tileIndex > 0) {
                    // sharedSprite is reconfigured only when the tile number changes or a layer
                    // is loaded; id caches the negated number. Non-solid tiles get radius 0, so
                    // the radius check below skips them.
                    if (-tileIndex != MapView.sharedSprite.id) {
                        final int radius = this.getLayerInfo(layerIndex)[15];
                        final int hasSolidFlags = this.hasSolidFlags(layerIndex, tileIndex, MapView.tmpCells);
                        MapView.sharedSprite.id = -tileIndex;
                        MapView.sharedSprite.setDirection(-tileIndex);
                        MapView.sharedSprite.setRadius(0, (hasSolidFlags > 0) ? radius : 0, MapView.tmpCells, hasSolidFlags);
                    }
                    // Tile centre pixels become 1024ths. sharedSprite is never bounded, so
                    // setPosition does not clamp.
                    MapView.sharedSprite.setPosition(cell[0] << 10, cell[1] << 10);
                    if (sprite.boundRadius > 0 && MapView.sharedSprite.boundRadius > 0) {
                        resolveCollision = resolveCollision(sprite, MapView.sharedSprite, motion, v_length, collisionResult);
                    }
                    if (resolveCollision) {
                        collisionResult.hitTile = true;
                        // The hit cell's column and row are reported as tileType and tileVariant.
                        collisionResult.tileType = cell[2];
                        collisionResult.tileVariant = cell[3];
                        break;
                    }
                }
            }
        }
        return resolveCollision;
    }

    /**
     * Drops all layer data, so the next load rebuilds the arrays because layerInfo is null again.
     * View settings and scroll are kept.
     */
    public void clear() {
        this.loaded = false;
        this.animations = null;
        this.tileAttributes = null;
        this.tileLayers = null;
        this.layerInfo = null;
        this.animationFrames = null;
        this.layerImages = null;
    }

    public boolean isReady() {
        return this.loaded;
    }

    /**
     * Where and against what a sweep or sprite test hit.
     */
    public static class CollisionResult {
        /**
         * 1024ths of the motion travelled before contact; 1024 when nothing was hit.
         */
        public int fraction;
        public int[] contactPoint = new int[2];
        public int[] normal = new int[2];
        public Sprite otherSprite;
        public boolean hitTile;
        public int direction;
        public int tileType;
        public int tileVariant;
    }

    public static int[][] tmpCells;
    public static final int[] tmpRange = new int[4];
    /**
     * Reused as the circle for each tile tested in checkMapCollision, and shared by all MapView
     * instances.
     */
    private static final Sprite sharedSprite = new Sprite();
}
