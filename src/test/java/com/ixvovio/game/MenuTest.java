/*
 * Drives the running MIDlet through its menus the way a user would, using the Phone helpers. Each
 * step sends a key or soft-key command and then waits for a screen number. The test then checks
 * that screen's joined dialog text. Phone keeps one MIDlet for all tests, so the state left by
 * earlier tests carries over.
 */
package com.ixvovio.game;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The start, the help and about screens, and the game menu. */
public class MenuTest {

    @Test
    public void splashScreensLeadToTheMainMenuAndItsHelp() {
        GameMIDletBDG m = midlet();
        until(() -> m.display.getCurrent() == m.gameCanvas, "the splash screen");
        // The overlay is checked while the splash is still up, because it is null again once the
        // main menu appears.
        assertNotNull("the splash shows its images", m.gameCanvas.overlayImage);
        onScreen(SCREEN_MAIN_MENU);
        assertNull("the splash images are dropped", m.gameCanvas.overlayImage);
        assertEquals("New Game How to Play About", dialog());

        // Row 1 is How to Play here, because this menu has no Continue row above New Game.
        choose(1);
        onScreen(8);
        assertEquals("Saving Character Combat Inventory", dialog());
        // Row 2 of the help list is Combat, whose page explains selecting enemies.
        choose(2);
        onScreen(11);
        assertTrue(dialog().startsWith("Select enemies by pressing '0'"));
        // Back goes up one level at a time: from the page to the help list, then to the main menu.
        command(m.backCommand);
        onScreen(8);
        command(m.backCommand);
        onScreen(SCREEN_MAIN_MENU);
        // Row 2 is About, screen 7, which shows the device id.
        choose(2);
        onScreen(7);
        assertTrue(dialog().contains("Device ID: 68"));
        command(m.backCommand);
        onScreen(SCREEN_MAIN_MENU);
    }

    @Test
    public void gameMenuReturnsOpensTheTabsAndExits() throws Exception {
        GameMIDletBDG m = midlet();
        newGame(0);
        // The menu command suspends play, and row 0 resumes it. The resume is polled rather than
        // asserted at once, since it may not be cleared on the same call.
        command(m.menuCommand);
        onScreen(SCREEN_GAME_MENU);
        assertTrue("play stops under the menu", m.gameState.isSuspended());
        choose(0);
        onScreen(SCREEN_GAME);
        until(() -> !m.gameState.isSuspended(), "play to go on");

        command(m.menuCommand);
        onScreen(SCREEN_GAME_MENU);
        // Row 2 opens a run of tabs: next goes 35, 36, 40 and prev steps back. Back from any tab
        // returns straight to play.
        choose(2);
        onScreen(35);
        command(m.nextCommand);
        onScreen(36);
        assertTrue(dialog().startsWith("Class Level Experience"));
        command(m.nextCommand);
        onScreen(40);
        assertEquals("Power Attack", dialog());
        command(m.prevCommand);
        onScreen(36);
        command(m.backCommand);
        onScreen(SCREEN_GAME);

        command(m.menuCommand);
        onScreen(SCREEN_GAME_MENU);
        // Row 4 jumps directly to screen 40, the same list reached after the character tab. Its
        // row 0 opens Power Attack's page with its MP cost.
        choose(4);
        onScreen(40);
        choose(0);
        onScreen(1);
        assertTrue(dialog().contains("Cost: 3 MP"));
        command(m.backCommand);
        onScreen(40);
        command(m.backCommand);
        onScreen(SCREEN_GAME);

        command(m.menuCommand);
        onScreen(SCREEN_GAME_MENU);
        // Row 1 leaves the game and drops gameState. The main menu now offers Continue, because a
        // save exists.
        choose(1);
        onScreen(SCREEN_MAIN_MENU);
        assertNull("the game is released", m.gameState);
        assertEquals("the game saved on entering its section", "Continue New Game How to Play About", dialog());
    }
}
