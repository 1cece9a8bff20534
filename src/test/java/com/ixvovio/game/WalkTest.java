/*
 * Plays a new game with the d-pad and checks movement, walls, scrolling, tiles that act when
 * stepped on, timed scripts, map view and pause. Each test starts from Phone.newGame. It places
 * the hero at a tile centre with putAt, then holds a key until heroOn reads the target tile from
 * gameState.groundPos. Changes to engine state go through inGame, so they happen between frames on
 * the event thread.
 */
package com.ixvovio.game;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameEngine;

/** Walking, the tiles that act when stepped on, the map view, and pause. */
public class WalkTest {

    @Test
    public void dPadMovesTheHeroWallsBlockAndTheViewScrolls() throws Exception {
        GameMIDletBDG m = midlet();
        GameEngine e = newGame(0);
        // The hero starts at 40,40 and walking right leaves y unchanged. The view stays at 0 until
        // the hero is past x 88.
        walkUntil(RIGHT, () -> e.hero.posX > 60, "the hero to walk right");
        assertEquals(40, e.hero.posY);
        assertEquals(0, m.mapView.getViewX());
        walkUntil(RIGHT, () -> m.mapView.getViewX() > 0, "the view to follow the hero");
        assertTrue(e.hero.posX > 88);
        // A second of holding up must end against the wall, with y strictly between 16 and 40. A
        // further 300 ms must not move the hero.
        hold(UP, 1000);
        int top = e.hero.posY;
        assertTrue("stopped below the wall: " + top, top > 16 && top < 40);
        hold(UP, 300);
        assertEquals(top, e.hero.posY);
    }

    @Test
    public void hazardFlagAndTriggerTilesAct() throws Exception {
        GameMIDletBDG m = midlet();
        GameEngine e = newGame(0);
        // Below floor row 3, row 4 holds three acting tiles. Column 4 sets flag bit 2 only while
        // stood on, column 2 hurts, and column 6 runs a script.
        putAt(e.hero, 4, 3);
        walkUntil(DOWN, () -> heroOn(4, 4), "the flag tile");
        until(() -> (m.scriptRunner.flags & 2) != 0, "the flag tile to set flag 1");
        walkUntil(UP, () -> heroOn(4, 3), "the floor above");
        until(() -> (m.scriptRunner.flags & 2) == 0, "flag 1 to clear off the tile");

        int hp = e.hero.hp;
        putAt(e.hero, 2, 3);
        walkUntil(DOWN, () -> heroOn(2, 4), "the hazard");
        until(() -> e.hero.hp < hp, "the hazard to hurt");

        putAt(e.hero, 6, 3);
        walkUntil(DOWN, () -> heroOn(6, 4), "the trigger tile");
        until(() -> playText().equals("A rune glows faintly."), "the trigger's script");
        // With flag bit 1 set, the trigger runs a different script. The hero must step off and
        // back on for it to fire again, which opens screen 34 and pays 40 gold.
        inGame(() -> m.scriptRunner.flags |= 1);
        int gold = m.playerData.gold;
        walkUntil(UP, () -> heroOn(6, 3), "the floor above");
        walkUntil(DOWN, () -> heroOn(6, 4), "the trigger tile");
        onScreen(34);
        assertEquals("The rune answers the amulet: a cache opens!", dialog());
        command(m.okCommand);
        until(() -> dialog().equals("You received 40 gold."), "the gold");
        assertEquals(gold + 40, m.playerData.gold);
    }

    /** The level's timed script repeats; a one-off script's slot is freed once it ran. */
    @Test
    public void timedScriptsRepeatOrEnd() throws Exception {
        GameMIDletBDG m = midlet();
        GameEngine e = newGame(0);
        // A slot holds its group in [0] and its due time in seconds in [1]; group 1 starts due at
        // 20. Setting [1] to 0 makes it due at once. After running, the same array stays and is
        // pushed on by about 20 seconds.
        int[] drip = slot(1);
        assertEquals(20, drip[1]);
        inGame(() -> drip[1] = 0);
        until(() -> playText().equals("Water drips somewhere in the dark."), "the timed script");
        assertSame("it repeats", drip, slot(1));
        assertTrue(drip[1] >= e.secondsElapsed + 19);

        putAt(e.hero, 6, 3);
        walkUntil(DOWN, () -> heroOn(6, 4), "the trigger tile");
        // Group 2 is the trigger's script: its slot appears when the tile fires and is gone once
        // it has run.
        until(() -> slot(2) != null, "the trigger's script");
        until(() -> slot(2) == null, "the one-off script to end");
    }

    static int[] slot(int group) {
        int[][] slots = midlet().scriptRunner.slots;
        for (int i = 0; i < slots.length; i++)
            if (slots[i] != null && slots[i][0] == group)
                return slots[i];
        return null;
    }

    @Test
    public void mapViewMovesItsCursorAndReturns() throws Exception {
        GameMIDletBDG m = midlet();
        GameEngine e = newGame(0);
        // Tile (9,11) is pixel 152,184, and the view settles at x 64 around it. '*' enters map
        // view, phase 6, where right moves only the view. Ok returns to phase 4, and the view
        // snaps back to the hero.
        putAt(e.hero, 9, 11);
        until(() -> m.mapView.getViewX() == 64, "the view on the hero");
        press('*');
        until(() -> e.phase == 6, "map view");
        walkUntil(RIGHT, () -> m.mapView.getViewX() > 64, "the view to move");
        assertEquals(152, e.hero.posX);
        command(m.okCommand);
        until(() -> e.phase == 4, "play");
        until(() -> m.mapView.getViewX() == 64, "the view back on the hero");
    }

    @Test
    public void pauseStopsPlayAndResumeGoesOn() throws Exception {
        GameMIDletBDG m = midlet();
        GameEngine e = newGame(0);
        // Pause and resume are called through the emulator's MIDletAccess, as the platform would
        // call them. gameTime must stand still while suspended and advance after resuming.
        org.microemu.MIDletBridge.getMIDletAccess(m).pauseApp();
        assertTrue(e.isSuspended());
        long time = e.gameTime;
        sleep(300);
        assertEquals(time, e.gameTime);
        org.microemu.MIDletBridge.getMIDletAccess(m).startApp();
        until(() -> e.gameTime > time, "play to go on");
        assertFalse(e.isSuspended());
    }
}
