/*
 * Holds one game object's position, frame strip, collision radius and gameplay state. The position
 * is kept in 1024ths of a pixel, with whole pixels cached in posX and posY by setPosition; every
 * move goes through setPosition, which clamps to the setBounds limits once they are set. setImage
 * derives the frame size and a bottom-centre draw offset from a strip image. loadFrames and
 * updateBounds set the radius from that image, and checkOnScreen uses the offset to place the
 * sprite on the screen.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Sprite {

    // Transform/state data for a sprite instance
    public int posX;
    public int posY;
    /**
     * Fixed-point position. Write it through setPosition so posX and posY stay in step.
     */
    public int[] position = new int[2];
    /**
     * In 1024ths of a pixel. A value of 0 turns off MapView's collision tests for this sprite.
     */
    public int boundRadius;
    public int id;
    public int frame;
    public int frameCount;
    public int frameWidth;
    public int frameHeight;
    public int imageId;
    public boolean visible;
    public int flags;
    public int groupId;
    public int direction;
    public int frameStep;
    public int velocityX;
    public Sprite target;
    public int animState;
    public int pivot;
    public int frameTime;
    public int velocityY;
    public boolean bounded;
    public int maxX;
    public int maxY;
    public int offsetX = 0;
    public int offsetY = 0;

    // Rendering state
    public Image image;
    public boolean mirrored = false;
    public boolean active = false;
    public long timer;
    public short[] stats;
    public int hp;
    public int speed;
    public int layer;
    public int collisionMask;
    // 1 hero, 2 monster or NPC, 3 item or chest, 4 missile
    public int type;
    public boolean flipped;
    // The hero's active spell bits; a missile's spell index
    public int effects;
    // Health bar width in pixels
    public int barValue;
    // Def row, Integer.MAX_VALUE for dropped loot
    public int typeIndex;
    public int level;
    public int sidestepDir;
    public int mode;

    private static int nextId = 1;

    public int dx = 0;
    public int dy = 0;

    public Sprite() {
        this.groupId = 0;
        this.reset();
    }

    /**
     * Pre-increments, so the first id handed out is 2.
     */
    public static final int allocateId() {
        return ++Sprite.nextId;
    }

    /**
     * Clears display, bounds and link state. Position, hp, type and frame sizes are kept.
     */
    public void reset() {
        this.bounded = false;
        this.visible = false;
        this.frame = 0;
        this.frameTime = 0;
        this.pivot = 0;
        this.groupId = 0;
        this.collisionMask = 0;
        this.flags = 0;
        this.maxY = 0;
        this.maxX = 0;
        this.frameStep = 0;
        this.direction = 0;
        this.timer = 0;
        this.imageId = -1;
        this.target = null;
        this.image = null;
        this.stats = null;
        this.animState = 0;
    }

    public final void setDirection(int direction) {
        this.direction = direction;
    }

    public final int getHeight() {
        return this.frameHeight;
    }

    public final int getWidth() {
        return this.frameWidth;
    }

    public final void setPixelPosition(int x, int y) {
        this.setPosition(x << 10, y << 10);
    }

    /**
     * Coordinates are in 1024ths. When bounded, each is clamped to 0..maxX or 0..maxY, so an x of
     * -5 becomes 0.
     */
    public final void setPosition(int x, int y) {
        if (this.bounded) {
            if (x < 0) {
                x = 0;
            } else if (x > this.maxX) {
                x = this.maxX;
            }
            if (y < 0) {
                y = 0;
            } else if (y > this.maxY) {
                y = this.maxY;
            }
        }
        this.posX = (this.position[0] = x) >> 10;
        this.posY = (this.position[1] = y) >> 10;
    }

    /**
     * Takes the limits in pixels and stores them in 1024ths.
     */
    public final void setBounds(int x, int y) {
        this.bounded = true;
        this.maxX = x << 10;
        this.maxY = y << 10;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    /**
     * Only radius changes the sprite.
     */
    public final void setRadius(int type, int radius, int[][] cells, int count) {
        this.boundRadius = radius;
    }

    public final void translate(int dx, int dy) {
        this.setPosition(this.position[0] + dx, this.position[1] + dy);
    }

    /**
     * The radius is the frame width times 256, a quarter of that width in 1024ths: a 96-pixel
     * strip of 3 frames gives 8192, or 8 pixels. A null image changes nothing.
     */
    public final void loadFrames(Image image, int frames, int imageId) {
        if (image != null) {
            this.setImage(image, frames, imageId);
            this.boundRadius = this.image.getWidth() / this.frameCount << 8;
        }
    }

    /**
     * Sets the collision radius from the frame, as loadFrames does, and the visibility.
     */
    public final void updateBounds(boolean visible) {
        if (this.image != null) {
            this.boundRadius = this.image.getWidth() / this.frameCount << 8;
        }
        this.visible = visible;
    }

    /**
     * dx and dy become the top-left draw position relative to the view. The horizontal test uses
     * the unshifted x. The vertical test needs y of at least 0 and the shifted top above
     * gameScreen.barY.
     */
    public final boolean checkOnScreen(GameScreen gameScreen, int viewX, int viewY) {
        int x = this.posX - viewX;
        this.dx = x - this.offsetX;
        int y = this.posY - viewY;
        this.dy = y - this.offsetY;
        // bit 0x10000 marks the sprite as on screen
        if (x + this.frameWidth >= 0 && x < gameScreen.width && y >= 0 && this.dy < gameScreen.barY) {
            this.flags |= 0x10000;
            return true;
        }
        this.flags &= ~0x10000;
        return false;
    }

    /**
     * Frames lie side by side, so a 96x32 image with 3 frames gives 32x32 frames, and a frame
     * count of 0 or less means a single frame. A null image hides the sprite and zeroes the sizes.
     */
    public final void setImage(Image image, int frames, int imageId) {
        this.image = image;
        this.imageId = imageId;
        if (image == null) {
            this.visible = false;
            this.frameCount = 0;
            this.frameHeight = 0;
            this.frameWidth = 0;
        }
        else {
            this.frameHeight = image.getHeight();
            if (frames > 0) {
                this.frameWidth = image.getWidth() / (this.frameCount = frames);
            }
            else {
                this.frameWidth = image.getWidth();
                this.frameCount = 1;
            }
            if (this.frame >= this.frameCount) {
                this.frame = 0;
            }
            // Mirroring doubles the frame width before the offsets are taken, so a 32-pixel frame
            // gets width 64 and offsetX 32.
            if (this.mirrored) {
                this.frameWidth <<= 1;
            }
            this.offsetX = this.frameWidth / 2;
            this.offsetY = image.getHeight();
        }
    }

    /**
     * True only when none of the masked flag bits is set and hp is above 0.
     */
    public final boolean isReady() {
        return (this.flags & 0xE8C0000) == 0x0 && this.hp > 0;
    }
}
