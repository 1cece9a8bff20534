/*
 * Full-screen canvas that paints the game view and, in other states, a prompt picture with an
 * optional text or option dialog, and turns key presses into input bits. paint draws four layers
 * in order: layer 0 fills the background or the prompt image, layer 1 draws the map with units,
 * spell rings, status icons, health and mana bars and floating text, layer 2 the dialog box and
 * its header, and layer 3 nothing. The state set by setState picks what each layer draws. begin
 * fetches the engine and creates the key lock used by the map states, and reset clears both. Key
 * presses go to the open dialog, wake the splash thread in states 1 and 2, or are OR-ed into
 * pendingKeys for takeKeys to collect, while dialog geometry from layoutDialog is shared by
 * drawDialog and handleCommand.
 */
package unnamed;

import com.ixvovio.game.GameMIDletBDG;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class GameScreen extends Canvas implements Runnable {

    public GameMIDletBDG midlet;

    public int width, height;

    /**
     * Static copies of the canvas size set in the constructor, readable without an instance.
     */
    public static int screenWidth, screenHeight;

    public int centerX, centerY;

    /**
     * Next unit drawSprites will consider; together with spriteIndex it carries the walk through
     * gameState.units across calls within one frame.
     */
    private Sprite headSprite;

    private int spriteIndex = 0;

    /**
     * Off-screen image; when non-null, paint renders states 3 and 4 into it and copies it to the
     * screen in one draw.
     */
    private Image buffer;

    public boolean needsRedraw;

    public boolean barsDirty;

    private GameEngine gameState;

    private Font hudFont;

    private int fontHeight;

    /**
     * Status bar at the bottom: barY is its top edge and barHeight its height, both set in begin.
     */
    public int barY, barHeight;

    /**
     * Map panel above the bar, starting at topY and panelHeight tall.
     */
    public int topY, panelHeight;

    public MapView mapView;

    /**
     * Screen state from setState: 1 draws backgroundImage, 2 overlayImage, 3 and 4 the map and
     * HUD, any other value the prompt image.
     */
    private int state;

    public Image backgroundImage, overlayImage;

    private int bgColor;

    /**
     * Set on every state change; the next layer-0 paint refills the whole screen with bgColor and
     * clears it.
     */
    public boolean screenDirty;

    /**
     * Wrapped lines of the floating message, drawn from centerY downwards; null when there is
     * none.
     */
    private String[] textLines;

    /**
     * Paints left before the message is dropped outside state 4.
     */
    private int textTimer;

    /**
     * Guards pendingKeys between the key event thread and takeKeys; created in begin and dropped
     * in reset.
     */
    private Object lock;

    /**
     * Bits from keyMasks OR-ed together since the last takeKeys call.
     */
    public long pendingKeys;

    // Input bit for each game action or key code, -1 where nothing is mapped
    private long[] keyMasks;

    /**
     * Mask of the last direction key pressed, cleared on any key release.
     */
    public long lastKeyMask;

    private int mode;

    private int delay;

    /**
     * Empty-label command sent to the midlet each time the dialog cursor moves.
     */
    public final static Command scrollCommand = new Command("", Command.ITEM, 1000);

    private GameMIDletBDG game;

    private Image promptImage;

    private int promptId;

    /**
     * When positive, the number of rows the prompt image is cropped to and the height reserved for
     * it above the dialog.
     */
    private int promptOffset;

    /**
     * Forces layer 0 to repaint the prompt background on the next paint.
     */
    private boolean promptDirty;

    public int promptBgColor;

    /**
     * Index into optionLabels of the selected line, or of the first shown line when selection is
     * fixed.
     */
    private int cursor;

    /**
     * Title and subtitle drawn above the dialog; index 1 is drawn only when index 0 is set.
     */
    private String[] headerLines;

    private Command leftCommand, rightCommand;

    private int viewWidth, viewHeight, lineHeight;

    private Font dialogFont;

    private String[] optionLabels;

    private String[] optionValues;

    private int margin;

    private int padding;

    private boolean scrollable;

    private int boxColor;

    private int selectedColor;

    private int itemColor;

    /**
     * When true, the next dialog key only wakes threads waiting on this canvas.
     */
    private boolean waitingForKey;

    private boolean dialogOpen;

    /**
     * True for plain text dialogs: no line is highlighted and the cursor pages through lines
     * instead of selecting.
     */
    private boolean fixedSelection;

    /**
     * Row of the cursor inside the visible window, so the first shown line is cursor minus
     * scrollOffset.
     */
    private int scrollOffset;

    /**
     * Dialog geometry from layoutDialog: box size below the title, count of whole lines that fit,
     * and height reserved for prompt and headers.
     */
    private int contentWidth, contentHeight, visibleCount, titleHeight;

    public GameScreen(GameMIDletBDG game) {
        state = 0;
        backgroundImage = null;
        overlayImage = null;
        bgColor = 0xffffff;
        textLines = null;
        // Negative key codes are looked up by game action and others by raw code: UP (1), LEFT
        // (2), RIGHT (5) and DOWN (6) get the direction bits 1, 2, 4 and 8, FIRE (8) gets 16, '#'
        // (35) gets 512, '*' (42) gets 1024, and the digit keys 48 to 57 get 2048 up to 0x100000.
        keyMasks = new long[] { -1, 1, 2, -1, -1, 4, 8, -1, 16, 32, 64, 128, 256, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 512, -1, -1, -1, -1,
                -1, -1, 1024, -1, -1, -1, -1, -1, 2048, 4096, 8192, 16384, 0x8000, 0x10000, 0x20000, 0x40000,
                0x80000, 0x100000, -1, -1 };
        lastKeyMask = 0;
        promptDirty = false;
        promptBgColor = 0xffffff;
        waitingForKey = false;
        dialogOpen = false;

        this.game = game;
        promptId = -1;
        promptOffset = 0;
        cursor = 0;
        promptImage = null;
        viewWidth = getWidth();
        viewHeight = getHeight();
        // Dialog metrics use the midlet's default font, so lineHeight is the height of one dialog
        // line.
        dialogFont = this.game.defaultFont;
        lineHeight = dialogFont.getHeight();
        headerLines = new String[2];
        // Default dialog look: 5 px margin and padding, scrollbar on, black box, gold cursor line
        // and white text.
        setLayout(5, 5, true, 0, 0xffd700, 0xffffff);

        midlet = game;
        mapView = game.mapView;
        width = getWidth();
        screenWidth = width;
        centerX = width / 2;
        height = getHeight();
        screenHeight = height;
        centerY = height / 2;
        hudFont = midlet.defaultFont;
        fontHeight = hudFont.getHeight();
    }

    public void begin() {
        gameState = midlet.gameState;
        // The bar is 20 px high at the bottom and the map panel fills everything above it; on a
        // 208 px screen barY is 188 and panelHeight is 188.
        barY = height - (barHeight = 20);
        panelHeight = height - barHeight - (topY = 0);
        lock = new Object();
        pendingKeys = 0;
        // Passes the panel rectangle to the map view and clears its dirty flag before the first
        // paint.
        mapView.setViewport(this, 0, topY, width, panelHeight);
        mapView.dirty = false;
        needsRedraw = barsDirty = true;
        // Starts in state 3, which paints on black.
        setState(3);
    }

    public final void setState(int state) {
        switch (state) {
            case 1:
            case 2:
                bgColor = 0xffffff;
                break;
            case 3:
                bgColor = 0;
                break;
            case 4:
                // The black background is used only while the map is ready and the game is not
                // exiting.
                bgColor = mapView.isReady() && !gameState.exiting ? 0 : 0xffffff;
                break;
        }

        screenDirty = true;
        this.state = state;
    }

    public void reset() {
        // Drops the engine, the key lock and any message, then falls to state 0, so layer 0 shows
        // the prompt screen.
        gameState = null;
        lock = null;
        pendingKeys = 0;
        needsRedraw = barsDirty = true;
        textLines = null;
        textTimer = 0;
        setState(0);
    }

    // Draws the units below the given depth, continuing from the last drawn one
    public void drawSprites(Graphics g, int mapId, int level) {
        boolean restoreClip = false;
        int clipWidth = 0, clipHeight = 0, clipX = 0, clipY = 0;

        // Only map id 0 draws units.
        if (mapId == 0) {
            mapView.prepare();

            // Draws units in array order from headSprite until one sits at layer level or above;
            // that unit is left in headSprite so a later call with a higher level resumes there.
            // With layers 0, 0, 2 and level 1, the first two are drawn and the walk stops at the
            // third. Invisible units, and all units while the game is suspended, are skipped but
            // still passed.
            for (int testLevel = level; headSprite != null && headSprite.layer < testLevel;) {
                if (headSprite.isVisible() && !gameState.isSuspended()) {
                    // The engine's current target gets an ellipse under it, brown or green by unit
                    // kind; kind 0 gets colour 0, which the check below skips.
                    if (headSprite == gameState.target) {
                        int color = 0;
                        switch (GameEngine.unitKind(headSprite)) {

                            case 0:
                                color = 0;
                                break;

                            case 1:
                                color = 0xb05000;
                                break;

                            default:
                                color = 0x509000;
                                break;
                        }

                        if (color != 0) {
                            g.setColor(color);
                            // The ellipse is at least 18 px wide and half as tall: a 24 px sprite
                            // gets 24 by 12, centred on (dx + offsetX, dy + offsetY).
                            int targetDiameter = Math.max(18, headSprite.getWidth());
                            int radius = targetDiameter >> 1;

                            g.drawArc(headSprite.dx + headSprite.offsetX - targetDiameter / 2, headSprite.dy + headSprite.offsetY - radius / 2, targetDiameter, radius, 0, 359);
                        }

                    }

                    if (headSprite.image != null) {

                        Image img = headSprite.image;
                        // Flipped sprites use a separate strip with frames in reverse order, so
                        // frame 1 of 4 is drawn from slot 2.
                        int dx = (headSprite.flipped) ? headSprite.frameCount - headSprite.frame - 1 : headSprite.frame;

                        if (headSprite.flipped) {
                            int imgId = headSprite.imageId;

                            int imgIdx = 0;

                            // For ids 4, 6, 8 and 10 the flipped strip is the next image id, and
                            // id 4 also takes the player's heroPalette as variant; other ids
                            // reload the same id with variant 0.
                            if(imgId==4 || imgId==6 || imgId==8 || imgId==10) {

                                if(imgId==4) {
                                    imgIdx = gameState.player.heroPalette;
                                }

                                imgId++;
                            }

                            img = midlet.loadImage(imgId, imgIdx);
                        }

                        drawClippedImage(
                                g, img, headSprite.dx, headSprite.dy, dx, headSprite.frameWidth,
                                headSprite.frameHeight, headSprite.flipped, headSprite.mirrored);

                        // Bars and markers are drawn only for types 1 and 2 with none of the
                        // 0x8040000 bits set; barValue is the bar width in pixels, drawn 2 px
                        // above the sprite.
                        if ((headSprite.type == 1 || headSprite.type == 2)
                                && (headSprite.flags & 0x8040000)
                                        == 0) {

                            if ((headSprite.flags & 0x8001) != 0) {
                                g.setColor(0xb05000);
                                g.fillRect(headSprite.dx, headSprite.dy - 2, headSprite.barValue, 2);
                            }

                            if ((headSprite.flags & 0x800000) != 0) {
                                // Icon 42 is centred over the frame, shifted 4 px left and 13 px
                                // above it.
                                g.drawImage(
                                        midlet.loadImage(42, 0),
                                        headSprite.dx + (headSprite.frameWidth >> 1) - 4, headSprite.dy - 13, Graphics.TOP | Graphics.LEFT);
                            }

                        }

                    }

                }

                // The walk ends after 27 units, the number of slots read from gameState.units.
                if (++spriteIndex >= 27) {
                    headSprite = null;
                } else {
                    headSprite = gameState.units[spriteIndex];
                }

            }

        }

        if (restoreClip) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }

    }

    public void paint(Graphics rawGfx) {
        Graphics g = rawGfx;
        boolean bufferActive = false;
        // An exception in any layer abandons the rest of the frame; the catch below swallows it.
        try {

            // Off-screen drawing happens only in the map states; the buffer gets the screen's clip
            // so the layers clip the same way.
            if (buffer != null && (state == 3 || state == 4)) {
                bufferActive = true;
                int clipX = rawGfx.getClipX();
                int clipY = rawGfx.getClipY();
                int clipW = rawGfx.getClipWidth();
                int clipH = rawGfx.getClipHeight();

                g = buffer.getGraphics();
                g.setClip(clipX, clipY, clipW, clipH);
            }

            // Layers are drawn in order 0 to 3, so later layers draw over earlier ones.
            for (int layer = 0; layer < 4; layer++) {
                drawLayer(g, layer);
            }

            if (bufferActive) {
                rawGfx.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

        } catch (Exception ignored) {}

    }

    public void drawLayer(Graphics g, int layer) {
        // A full repaint is needed after a state change or while the map is not ready; in the map
        // states this flag also tells layer 1 the bar area was already filled.
        boolean clipChanged = screenDirty || !mapView.isReady();

        switch (layer) {
            case 0:

                switch (state) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:

                        if (clipChanged) {
                            screenDirty = false;
                            // Until the map is ready the background is forced white whatever the
                            // state.
                            if (!mapView.isReady()) {
                                bgColor = 0xffffff;
                            }

                            g.setColor(bgColor);
                            g.setClip(0, 0, width, height);
                            g.fillRect(0, 0, width, height);
                        }

                        if (state == 2 && overlayImage != null) {
                            g.drawImage(overlayImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);

                        } else if (state == 1 && backgroundImage != null) {
                            g.drawImage(backgroundImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);

                        }

                        break;

                    default:

                        // Prompt screens are repainted only when marked dirty, while waiting for a
                        // key, or when there is no prompt image; otherwise the previous frame is
                        // kept.
                        boolean transientState = waitingForKey;
                        if (!promptDirty && !transientState && promptImage != null) {
                            break;
                        }

                        int oldColor = g.getColor();
                        g.setColor(promptBgColor);
                        g.fillRect(0, 0, viewWidth, viewHeight);
                        g.setColor(oldColor);
                        promptDirty = false;

                        if (promptImage != null) {
                            int splitY = 0;

                            int targetX = viewWidth >> 1;
                            int targetY;

                            // With a dialog open, the image's bottom edge sits at its own height,
                            // so it starts at the top. Otherwise it is centred: for a 200 px view
                            // and a 60 px image, the bottom is at 130 and the top at 70.
                            if (isDialogOpen()) {
                                targetY = promptImage.getHeight();

                            } else {

                                targetY = (viewHeight + promptImage.getHeight()) >> 1;
                            }

                            // A positive promptOffset crops the image to that many rows from the
                            // top of the screen.
                            g.setClip(0, 0, viewWidth, promptOffset > 0 ? promptOffset : viewHeight);
                            g.drawImage(promptImage, targetX, targetY, Graphics.BOTTOM | Graphics.HCENTER);
                            g.setClip(0, 0, viewWidth, viewHeight);
                        }

                        break;

                }

                break;

            case 1:

                switch (state) {
                    case 3:
                    case 4:

                        // Map, effects and HUD are drawn only while the map is ready and the game
                        // is not exiting; the floating text below is drawn either way.
                        if (mapView.isReady() && !gameState.exiting) {

                            // Resets the unit walk so drawSprites starts from the first unit in
                            // this frame, before mapView.draw runs.
                            headSprite = gameState.units[0];
                            spriteIndex = 0;
                            mapView.draw(g);

                            if (gameState.effectType != 0) {
                                // The colour fades each frame: wave is 255, 204, 153 and so on as
                                // effectFade grows by 51 per paint.
                                int wave = 255 - gameState.effectFade;
                                gameState.effectFade += 51;

                                switch (gameState.effectType) {

                                    case 1:
                                        g.setColor(0, wave, wave);
                                        break;

                                    case 2:
                                        g.setColor(wave, 0, 0);
                                        break;

                                    case 3:
                                        g.setColor(wave, wave, wave);
                                        break;

                                    default:
                                }

                                // Rings grow by 22 px per frame while a spell is pending until
                                // they reach centerX, and otherwise shrink by 22 px until zero;
                                // either end sets effectType to 0, which stops the effect.
                                if (gameState.spellPending) {
                                    gameState.effectRadius += 22;

                                    if (gameState.effectRadius >= centerX) {
                                        gameState.effectType = 0;
                                    }

                                } else {
                                    gameState.effectRadius -= 22;

                                    if (gameState.effectRadius <= 0) {
                                        gameState.effectType = 0;
                                    }

                                }

                                int r = gameState.effectRadius;

                                // Concentric ellipses around the spell target
                                for (int i = 0; i < 6; i++) {

                                    // Each ring is smaller by i squared: for effectRadius 66 the
                                    // widths are 66, 65, 62, 57, 50 and 41, each ring half as tall
                                    // as wide and centred on spellX, spellY.
                                    int waveDiameter = gameState.effectRadius - (i * i);
                                    int radius = waveDiameter >> 1;

                                    g.drawArc(gameState.spellX - radius, gameState.spellY - (radius >> 1), waveDiameter, radius, 0, 359);
                                }

                            }

                            // Status icons are 16 px frames of one strip, stacked down from the
                            // panel's top-right corner 18 px apart; only set effect bits take a
                            // slot, so the icons close up.
                            Image ecImage = midlet.loadImage(gameState.statusIcons, 0);
                            int flags = gameState.hero.effects;

                            int ecY = topY + 2;
                            int iconX = width - 16;

                            if ((flags & 8) != 0) {
                                drawClippedImage(g, ecImage, iconX, ecY, 0, 16, 16, false, false);
                                ecY += 18;
                            }

                            if ((flags & 0x100) != 0) {
                                drawClippedImage(g, ecImage, iconX, ecY, 3, 16, 16, false, false);
                                ecY += 18;
                            }

                            if ((flags & 0x20000) != 0) {
                                drawClippedImage(g, ecImage, iconX, ecY, 2, 16, 16, false, false);
                                ecY += 18;
                            }

                            g.setClip(0, barY, width, barHeight);

                            // When the whole screen was just filled, the bar already has the
                            // background colour; otherwise it is cleared to black before the bars
                            // are redrawn.
                            if (!clipChanged) {
                                g.setColor(0);
                                g.fillRect(0, barY, width, barHeight);
                            }

                            // Both bars start 30 px left of the centre, and barValue and manaBar
                            // are their widths in pixels; on a 176 px screen they start at x 58,
                            // at barY + 4 and barY + 10.
                            int halfWidth = centerX - 30;
                            int statusBarY = barY + 4;

                            g.setColor(0xb05000);
                            g.fillRect(halfWidth, statusBarY, gameState.hero.barValue, 4);
                            statusBarY += 6;

                            g.setColor(0x50a0);
                            g.fillRect(halfWidth, statusBarY, midlet.playerData.manaBar, 4);

                            // A non-negative spellRange is used as the frame index of an icon
                            // drawn at the right end of the bar.
                            if (gameState.spellRange >= 0) {
                                g.setClip(0, barY, width, barHeight);
                                drawClippedImage(g, ecImage, width - 16 - 2, barY + 2, gameState.spellRange, 16, 16, false, false);
                            }

                            barsDirty = false;

                            // In phase 6 every other row of the map panel is painted black.
                            if (gameState.phase == 6) {
                                g.setColor(0);
                                g.setClip(0, topY, width, panelHeight);

                                for (int scanY = topY; scanY < barY; scanY += 2) {
                                    g.fillRect(0, scanY, width, 1);
                                }

                            }

                        }

                        g.setClip(0, 0, width, height);
                        if (textLines != null) {

                            // In state 4 the message stays. Otherwise each paint takes one from
                            // textTimer, so a timer of 10 shows the message for ten paints and the
                            // eleventh clears it.
                            if (state == 4 || 0 <= --textTimer) {
                                int lineY = centerY;
                                int numLines = textLines.length;
                                for (int lineIndex = 0; lineIndex < numLines; lineIndex++) {

                                    // Over the map the text is white with a black outline;
                                    // elsewhere it uses the inverse of bgColor, black on white or
                                    // white on black, since setColor ignores the top byte.
                                    if (mapView.isReady() && !gameState.exiting) {
                                        drawOutlinedText(g, textLines[lineIndex], centerX, lineY, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);

                                    } else {
                                        g.setColor(~bgColor);
                                        g.drawString(textLines[lineIndex], centerX, lineY, Graphics.TOP | Graphics.HCENTER);
                                    }

                                    lineY += fontHeight;
                                }

                            } else {
                                textLines = null;
                            }

                        }

                        needsRedraw = false;
                        break;

                    default:
                }

                break;

            case 2:

                if (isDialogOpen()) {
                    drawDialog(g);
                }

                int scrollY = 0;

                // Headers sit at the bottom of the title area, 9 px lower: the subtitle on the
                // lower line and the title one line above it.
                int headY = titleHeight - lineHeight;
                // Centres on the dialog view width, not on the centerX field.
                int centerX = viewWidth >> 1;

                if (headerLines[0] != null) {
                    g.setFont(dialogFont);
                    headY += 9;
                    g.setColor(0xffffff);
                    if (headerLines[1] != null) {
                        g.drawString(headerLines[1], centerX, headY, Graphics.TOP | Graphics.HCENTER);
                        headY -= lineHeight;
                    }

                    g.drawString(headerLines[0], centerX, headY, Graphics.TOP | Graphics.HCENTER);
                }

                break;

            case 3:

                switch (state) {

                    default:
                }

                break;

            default:
        }

    }

    public void hideNotify() {
        if (gameState != null && state != 1) {
        }
    }

    public void showNotify() {
        // Resumes a suspended game when the canvas is shown again, except in state 1, on screen id
        // 34 or in engine phase 18.
        if (gameState != null && state != 1 && midlet.screenId != 34 && gameState.phase != 18 && gameState.isSuspended()) {
            gameState.resume();
        }

    }

    /**
     * Draws one frame of a horizontal strip. The clip is narrowed to the frame rectangle and the
     * strip is shifted left by frame times frameWidth, so frame 2 of 16 px frames is drawn at x
     * minus 32. repeat draws the strip a second time half a frame to the right, and the caller's
     * clip is restored at the end.
     */
    public static void drawClippedImage(
            Graphics g, Image img, int x, int y, int frame, int frameWidth, int frameHeight, boolean mirror, boolean repeat) {

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // clipRect intersects with the current clip, so the frame also stays inside the caller's
        // clip.
        g.clipRect(x, y, frameWidth, frameHeight);
        int offset = frame * frameWidth;

        if (mirror) {
            drawImageAt(g, img, x - offset, y - 0, Graphics.TOP | Graphics.LEFT, true);
        } else {
            g.drawImage(img, x - offset, y - 0, Graphics.TOP | Graphics.LEFT);
        }

        if (repeat) {
            drawImageAt(g, img, x - offset + (frameWidth >> 1), y - 0, Graphics.TOP | Graphics.LEFT, true);
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void drawImageAt(Graphics g, Image img, int x, int y, int anchor, boolean mirror) {
        g.drawImage(img, x, y, anchor);

    }

    public void clearText() {
        textLines = null;
    }

    public void showText(String text) {
        // Wraps to the screen width minus 2 px with the HUD font; outside state 4 the message
        // expires after 10 paints.
        textLines = wrapText(text, width - 2, hudFont);

        if (state != 4) {
            textTimer = 10;
        }
    }

    public void showMessage(String text) {
        // Switches to state 4 so the message stays, then paints at once and waits for the paint to
        // finish.
        setState(4);
        showText(text);
        repaint();
        serviceRepaints();
    }

    public final void setText(String text) {
        showText(text);

    }

    public long takeKeys() {
        long pressed = 0;
        // Reads and clears the bits under the lock so a key arriving between the two steps is not
        // lost; the unlocked check skips locking when nothing is pending.
        if (pendingKeys != 0) {
            synchronized (lock) {
                pressed = pendingKeys;
                pendingKeys = 0;
            }
        }
        return pressed;
    }

    public void keyPressed(int keyCode) {
        if (isDialogOpen()) {
            handleKeyAction(keyCode);
            return;
        }

        // In the splash states a key only wakes the thread waiting in run, which cuts its wait
        // short.
        if (state == 1 || state == 2) {
            synchronized (this) {
                notifyAll();
            }

        } else {
            handleKey(keyCode);
        }

    }

    public void keyReleased(int keyCode) {
        lastKeyMask = 0;
    }

    private void handleKey(int virtualKey) {
        long mask = -1;

        // Negative key codes become game actions before the table lookup; codes of 60 or more, and
        // entries of -1, add nothing.
        if (virtualKey < 0) {
            virtualKey = getGameAction(virtualKey);
        }

        if (virtualKey < keyMasks.length) {
            mask = keyMasks[virtualKey];
        }

        if (mask > 0) {
            synchronized (lock) {
                pendingKeys |= mask;
            }

            // Direction keys occupy the lowest four bits
            if ((mask & 0xf) != 0) {
                lastKeyMask = mask;
            }

        }

    }

    public void run() {
        try {
            // Splash sequence: state 2 is shown for delay ms or until a key is pressed, then state
            // 1 for the same time, and then the midlet is told loading has finished.
            if (state == 2) {
                repaint();
                serviceRepaints();

                synchronized (this) {
                    wait(delay);
                }

                setState(1);
                repaint();
                serviceRepaints();

                synchronized (this) {
                    wait(delay);
                }

                midlet.finishLoading();

            } else {
                repaint();
                serviceRepaints();
            }

        } catch (Exception e) {
        }

    }

    public void showScreen(int type, int waitTime) {
        Display.getDisplay(midlet).setCurrent(this);
        screenDirty = true;
        mode = type;
        delay = waitTime;
        setState(2);

        // With no wait time the splash thread is never started, so finishLoading is not called from
        // here.
        if (waitTime > 0) {
            new Thread(this).start();
        }

    }

    /**
     * Draws the text in outlineColor at the four diagonal 1 px offsets, then in fillColor at (x,
     * y) on top.
     */
    public static final void drawOutlinedText(
            Graphics g, String text, int x, int y, int fillColor, int outlineColor, int anchor) {
        g.setColor(outlineColor);
        x--;
        y--;
        g.drawString(text, x, y, anchor);
        x += 2;
        g.drawString(text, x, y, anchor);
        y += 2;
        g.drawString(text, x, y, anchor);
        x -= 2;
        g.drawString(text, x, y, anchor);
        y--;
        g.setColor(fillColor);
        x++;
        g.drawString(text, x, y, anchor);
    }

    public static final String[] wrapText(String text, int maxWidth, Font font) {

        String[] lines;
        int start = 0;
        int end = 0;
        int chars = 0;

        int charCount;
        charCount = text.length();
        // maxWidth must be positive, since it divides the text width here; the result only sets
        // the vector's starting capacity.
        Vector resultVector = new Vector(font.stringWidth(text) / maxWidth, 4);
        end = 0;
        while (end < charCount) {

            // Takes characters while the width so far is at most maxWidth, stopping at a newline
            // or the end; the character that crosses the limit is taken as well.
            for (chars = 0; 0 <= maxWidth - chars && end < charCount && text.charAt(end) != '\n'; chars += font.charWidth(text.charAt(end++)))
                ;
            int oldEnd = end;

            // When the scan stops mid-text, it backs up to the last space: the line ends before
            // the space and the next line starts after it, and with no space the line breaks at
            // the scan point. At a newline, end already points to it and the next line starts
            // after it. With 5 px characters and maxWidth 12, "ab cd" scans to index 3, backs up
            // to the space at 2 and yields "ab" and "cd".
            if (end < charCount) {
                if (text.charAt(end) != '\n') {
                    while (start <= end && text.charAt(end) != ' ') {
                        end--;
                    }
                }

                if (start <= end) {
                    oldEnd = end + 1;

                } else {
                    end = oldEnd;
                }

            }

            // Consecutive newlines give empty strings.
            resultVector.addElement((start == end) ? "" : text.substring(start, end));
            start = end = oldEnd;
            chars = 0;
        }

        lines = new String[resultVector.size()];
        for (end = 0; end < lines.length; end++) {
            lines[end] = (String) resultVector.elementAt(end);
        }

        return lines;
    }

    public void loadPrompt(int id) {
        setPromptImage(id, 0);
    }

    public void setPromptImage(int id, int offset) {
        // A new id drops the cached image and the same id keeps it; a negative id leaves no prompt
        // image.
        if (id != promptId) {
            promptImage = null;
        }

        promptId = id;
        promptOffset = offset;
        if (promptImage == null && promptId >= 0) {
            promptImage = game.loadImage(promptId, 0);
        }

    }

    public void setCommands(Command left, Command right) {

        // Only a changed command is swapped, and a null new command just removes the old one.
        if (left != leftCommand) {
            removeCommand(leftCommand);
            if (left != null) {
                addCommand(left);
            }

        }

        if (right != rightCommand) {
            removeCommand(rightCommand);
            if (right != null) {
                addCommand(right);
            }

        }

        leftCommand = left;
        rightCommand = right;
    }

    public void markPromptDirty() {
        promptDirty = true;
    }

    /**
     * Closes the dialog, drops its lines, removes both commands, blanks the headers and marks the
     * prompt for a full repaint.
     */
    public void clearDialog() {
        markPromptDirty();
        dialogOpen = false;
        waitingForKey = false;
        optionLabels = null;
        optionValues = null;
        setCommands(null, null);
        String[] headers = headerLines;
        headerLines[1] = null;
        headers[0] = null;
    }

    public void handleKeyAction(int gameAction) {
        // While waitingForKey is set, a key only wakes waiting threads and is not handled as a
        // dialog move.
        if (waitingForKey) {
            synchronized (this) {
                notifyAll();
            }

            return;
        }

        boolean painted = false;
        if (isDialogOpen()) {
            // The raw key code is turned into a game action; only cursor moves return true and
            // trigger a repaint.
            painted = handleCommand(getGameAction(gameAction));
        }

        if (painted) {
            repaint();
        }

    }

    public boolean isDialogOpen() {
        return dialogOpen;
    }

    public boolean isInteractive() {
        // Text dialogs are never interactive, so drawDialog highlights no line in them.
        return dialogOpen && !fixedSelection;
    }

    public void showDialog(String header, String subheader, String text, int options) {
        clearDialog();

        headerLines[0] = header;
        headerLines[1] = subheader;
        // The text is wrapped to the box's inner width, 8 px narrower with a scrollbar: a 176 px
        // view with margin and padding of 5 gives 148 px.
        optionLabels = wrapText(text, viewWidth - 2 * (margin + padding) - (scrollable ? 8 : 0), dialogFont);

        layoutDialog();
        dialogOpen = true;
        fixedSelection = true;
    }

    public void showOptions(String header, String subheader, String[] leftLabels, String[] rightLabels, boolean locked, int initialCursor) {
        clearDialog();

        headerLines[0] = header;
        headerLines[1] = subheader;
        optionLabels = leftLabels;
        optionValues = rightLabels;

        layoutDialog();
        dialogOpen = true;
        fixedSelection = locked;

        // The initial cursor is reached by repeated DOWN moves, so scrollOffset follows as it does
        // for key presses and the midlet gets one scrollCommand per move.
        for (; 0 < initialCursor; initialCursor--) {
            handleCommand(DOWN);
        }

    }

    public void setLayout(int marginPx, int paddingPx, boolean scrollbar, int fillColor, int cursorColor, int textColor) {

        margin = marginPx;
        padding = paddingPx;
        scrollable = scrollbar;
        boxColor = fillColor;
        selectedColor = cursorColor;
        itemColor = textColor;
        layoutDialog();
        repaint();
    }

    private void layoutDialog() {
        // Layout resets the cursor and scroll, so the cursor is moved only after layout.
        cursor = 0;
        scrollOffset = 0;
        titleHeight = 0;
        // The title area holds promptOffset rows, or else the prompt image when it is at most half
        // the view height, plus one line per header.
        if (promptOffset > 0) {
            titleHeight += promptOffset;

        } else if (promptImage != null && promptImage.getHeight() <= viewHeight >> 1) {
            titleHeight += promptImage.getHeight();
        }

        if (headerLines[0] != null) {
            titleHeight += lineHeight;
            if (headerLines[1] != null) {
                titleHeight += lineHeight;
            }

        }

        contentWidth = viewWidth - (margin * 2);
        contentHeight = viewHeight - titleHeight - (margin * 2);
        if (optionLabels != null) {
            visibleCount = optionLabels.length;
        }

        visibleCount = Math.min(visibleCount, (contentHeight - 2 * padding) / lineHeight);
        contentHeight = visibleCount * lineHeight + 2 * padding;
        markPromptDirty();
    }

    public int getCursor() {
        return cursor;
    }

    private boolean handleCommand(int gameAction) {
        boolean handled = false;

        Command notifyCommand = null;
        switch (gameAction) {

            case UP:

                // Moving up first raises the highlight inside the window, and the window scrolls
                // only from the top row; with fixed selection scrollOffset stays 0, so each move
                // scrolls one line.
                if (0 < cursor) {
                    cursor--;
                    if (!fixedSelection && 0 < scrollOffset) {
                        scrollOffset--;
                    }

                    notifyCommand = scrollCommand;
                }

                handled = true;
                break;

            // Left, right and fire are passed on as the midlet's commands, with no repaint here.
            case LEFT:
                notifyCommand = game.prevCommand;
                break;

            case DOWN:

                // In a text dialog the cursor is the first shown line and stops once the last page
                // is full: 12 lines with 5 visible let it reach 7. In an option list it goes to
                // the last item, and scrollOffset is capped at visibleCount - 1 so the window
                // scrolls once the cursor reaches the bottom row.
                int lastMovableCursor = optionLabels.length - ((fixedSelection) ? visibleCount - 1 : 0);
                if (cursor < lastMovableCursor - 1) {
                    cursor++;
                    if (!fixedSelection && scrollOffset < visibleCount - 1) {
                        scrollOffset++;
                    }

                    notifyCommand = scrollCommand;
                }

                handled = true;
                break;

            case RIGHT:
                notifyCommand = game.nextCommand;
                break;

            case FIRE:
                notifyCommand = List.SELECT_COMMAND;
                break;

            default:
        }

        if (notifyCommand != null) {
            game.commandAction(notifyCommand, this);
        }

        return handled;
    }

    private void drawDialog(Graphics g) {

        int originalColor = g.getColor();
        Font originalFont = g.getFont();
        g.setFont(dialogFont);

        g.setClip(margin, margin, contentWidth, contentHeight + titleHeight);
        g.setColor(boxColor);

        g.fillRoundRect(margin, margin, contentWidth, contentHeight + titleHeight, 10, 10);
        // Shown lines run from cursor - scrollOffset for visibleCount rows.
        int topVisible = cursor - scrollOffset;
        int bottomVisible = cursor - scrollOffset + visibleCount;
        int xl = margin + padding;
        int xr = viewWidth - xl - 2;
        int y = margin + titleHeight + padding;

        for (int i = topVisible; i < bottomVisible; i++) {
            int color = (!isInteractive() || i != cursor) ? itemColor : selectedColor;

            g.setColor(color);
            // Labels anchor top-left (20) at the inner left edge and values top-right (24) at the
            // right edge, one line apart.
            g.drawString(optionLabels[i], xl, y, 20);
            if (optionValues != null) {
                g.drawString(optionValues[i], xr, y, 24);
            }

            y += lineHeight;
        }

        // The scrollbar track is the box height minus 5 px at each end, and the thumb's position
        // and size scale with the list: 20 lines, 10 visible, first shown 5 and a 160 px track
        // give a thumb at 40 px, 80 px long.
        if (optionLabels.length > visibleCount && scrollable) {
            int x = margin + contentWidth - 5;
            int offset = 5;
            y = margin + titleHeight + offset;
            int width = 2;

            int length = contentHeight - (offset * 2);
            int position = topVisible * length / optionLabels.length;
            int size = visibleCount * length / optionLabels.length;
            g.setColor(0);
            g.fillRect(x, y, width, length);
            g.setColor(0xffffff);
            g.fillRect(x, y + position, width, size);
        }

        // Restores the full clip, font and colour for the layers drawn later.
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setFont(originalFont);
        g.setColor(originalColor);
    }

}
