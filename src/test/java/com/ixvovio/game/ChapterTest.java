package com.ixvovio.game;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameEngine;

/** Leaving a chapter: No stays, Yes goes on to the next level, the last level ends the game. */
public class ChapterTest {

    /** Walks the hero down from above the exit onto it. */
    static void walkOntoExit(GameEngine e) {
        putAt(e.hero, 16, 12);
        walkUntil(DOWN, () -> heroOn(16, 13), "the exit");
    }

    @Test
    public void leaveChapterAsksAndGoesOnToTheNextLevel() throws Exception {
        GameMIDletBDG m = midlet();
        GameEngine e = newGame(0);
        walkToSection1();
        walkOntoExit(e);
        onScreen(44);
        assertEquals("Leave chapter?", dialog());
        command(m.noCommand);
        onScreen(SCREEN_GAME);
        until(() -> e.phase == 4, "play");
        assertEquals(0, m.playerData.currentLevel);

        walkUntil(UP, () -> heroOn(16, 11), "the floor above");
        walkUntil(DOWN, () -> heroOn(16, 13), "the exit");
        onScreen(44);
        command(m.yesCommand);
        until(() -> m.playerData.currentLevel == 1 && e.phase == 4, "level 1");
        assertEquals(40, e.hero.posX);
        assertEquals(40, e.hero.posY);
        assertNotNull("level 1's skeleton", unit(2, 4));

        walkOntoExit(e);
        onScreen(28);
        assertEquals("Game Over", ((String[]) field(m.gameCanvas, "headerLines"))[0]);
    }
}
