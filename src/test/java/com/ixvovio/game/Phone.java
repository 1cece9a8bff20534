package com.ixvovio.game;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import unnamed.GameEngine;
import unnamed.Sprite;

/**
 * Starts the MIDlet once in MicroEmulator, inside the test JVM (an X display is needed), and works
 * it as a user would: keys go through the emulator's display, commands as its soft keys send them.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SCREEN_MAIN_MENU = 3, SCREEN_GAME = 26, SCREEN_GAME_MENU = 27;

    private static GameMIDletBDG midlet;

    public static synchronized GameMIDletBDG midlet() {
        if (midlet == null) {
            org.microemu.app.Main.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    GameMIDletBDG.class.getName()});
            until(() -> MIDletBridge.getCurrentMIDlet() != null, "the MIDlet to start");
            midlet = (GameMIDletBDG) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
    }

    /** Presses and releases a key, and gives the MIDlet a moment to take it. */
    public static void press(int key) {
        hold(key, 60);
        sleep(60);
    }

    /** Holds a key down for the given time. */
    public static void hold(int key, int millis) {
        display().keyPressed(key);
        sleep(millis);
        display().keyReleased(key);
    }

    /** Holds a key down until the condition holds. */
    public static void walkUntil(int key, BooleanSupplier condition, String what) {
        display().keyPressed(key);
        try {
            until(condition, what);
        } finally {
            display().keyReleased(key);
        }
    }

    /** True while the hero stands on the tile. */
    public static boolean heroOn(int column, int row) {
        int[] ground = midlet().gameState.groundPos;
        return ground != null && ground[2] == column && ground[3] == row;
    }

    /** Sends a command as its soft key would, to the screen on display. */
    public static void command(Command command) {
        display().commandAction(command, display().getCurrent());
        sleep(100);
    }

    /** Moves the list cursor to the row and confirms it with Ok. */
    public static void choose(int row) {
        GameMIDletBDG m = midlet();
        while (m.gameCanvas.getCursor() != row) {
            int before = m.gameCanvas.getCursor();
            press(before < row ? DOWN : UP);
            until(() -> m.gameCanvas.getCursor() != before, "the cursor to move");
        }
        command(m.okCommand);
    }

    public static void onScreen(int screen) {
        until(() -> midlet().screenId == screen, "screen " + screen + " (now " + midlet.screenId + ")");
    }

    /** Runs the code on the MIDlet's event thread, between two frames of the game, and waits. */
    public static void inGame(Runnable code) {
        final boolean[] done = {false};
        midlet().display.callSerially(() -> {
            code.run();
            done[0] = true;
        });
        until(() -> done[0], "the event thread");
    }

    /** Leaves whatever is shown the way a user would until the main menu is up. */
    public static void toMainMenu() {
        GameMIDletBDG m = midlet();
        until(() -> m.display.getCurrent() == m.gameCanvas, "the splash screen");
        for (int tries = 0; m.screenId < 0 && tries < 100; tries++)
            press(FIRE);
        until(() -> m.screenId > 0, "the splash screens to end");
        for (int tries = 0; m.screenId != SCREEN_MAIN_MENU; tries++) {
            if (tries > 12)
                fail("cannot reach the main menu from screen " + m.screenId);
            if (m.gameState != null && m.screenId != SCREEN_GAME_MENU) {
                command(m.menuCommand);
                onScreen(SCREEN_GAME_MENU);
            }
            if (m.screenId == SCREEN_GAME_MENU)
                choose(1);
            else if (m.screenId == 28)
                command(m.okCommand);
            else
                command(m.backCommand);
            sleep(200);
        }
    }

    /** Starts a new game of the class (0 Fighter, 1 Sorcerer), with no saved game before it. */
    public static GameEngine newGame(int classType) throws Exception {
        toMainMenu();
        deleteSave();
        GameMIDletBDG m = midlet();
        choose(0);
        onScreen(22);
        choose(classType);
        onScreen(24);
        command(m.okCommand);
        until(() -> m.gameState != null && m.gameState.phase == 4, "play to start");
        return m.gameState;
    }

    public static void deleteSave() {
        inGame(() -> {
            try {
                RecordStore.deleteRecordStore("bg");
            } catch (Exception none) {
            }
        });
    }

    /** Puts a unit at a tile's centre, as the level's objects place them. */
    public static void putAt(Sprite unit, int column, int row) {
        inGame(() -> unit.setPixelPosition(column * 16 + 8, row * 16 + 8));
    }

    /** Walks the hero from slot 2 of section 0 down onto the passage into section 1. */
    public static void walkToSection1() {
        putAt(midlet().gameState.hero, 2, 12);
        walkUntil(DOWN, () -> midlet.playerData.currentSection == 1, "the passage to section 1");
    }

    /** The first live unit of the given type whose def row is the given one. */
    public static Sprite unit(int type, int typeIndex) {
        Sprite[] units = midlet().gameState.units;
        for (int i = 0; i < units.length; i++)
            if (units[i].id != 0 && units[i].type == type && units[i].typeIndex == typeIndex)
                return units[i];
        return null;
    }

    /** The lines of the dialog on the canvas, joined by spaces. */
    public static String dialog() {
        return join((String[]) field(midlet().gameCanvas, "optionLabels"));
    }

    /** The text shown over play, joined by spaces, or "" when there is none. */
    public static String playText() {
        return join((String[]) field(midlet().gameCanvas, "textLines"));
    }

    static String join(String[] lines) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; lines != null && i < lines.length; i++)
            b.append(i > 0 ? " " : "").append(lines[i]);
        return b.toString();
    }

    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void until(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            sleep(5);
        }
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
