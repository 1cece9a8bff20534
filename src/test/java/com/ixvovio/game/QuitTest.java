/*
 * Opens quit from the main menu, screen 2. Row 0 returns to the main menu and row 1 ends the
 * MIDlet. The end is detected once the emulator's current MIDlet is no longer this one.
 */
package com.ixvovio.game;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit: its first row goes back, its second ends the MIDlet. */
public class QuitTest {

    @Test
    public void quitGoesBackOrExits() {
        GameMIDletBDG m = midlet();
        toMainMenu();
        command(m.quitCommand);
        onScreen(2);
        assertEquals("Return to game Exit Game", dialog());
        choose(0);
        onScreen(SCREEN_MAIN_MENU);
        command(m.quitCommand);
        onScreen(2);
        choose(1);
        until(() -> MIDletBridge.getCurrentMIDlet() != m, "the MIDlet to end");
    }
}
