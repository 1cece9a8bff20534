/*
 * Checks a new game's class, equipment and unit placement, and that a saved game continues in the
 * same state. Phone.newGame deletes the save record before choosing a class. Positions are tile
 * centres: column c is at pixel c*16+8. unit(type, typeIndex) finds a live unit by its def row.
 */
package com.ixvovio.game;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameEngine;
import unnamed.Sprite;

/** A new game, its class and its placing; saving and continuing. */
public class NewGameTest {

    @Test
    public void newGameChoosesClassAndPlacesUnitsAtTheirTiles() throws Exception {
        GameMIDletBDG m = midlet();
        GameEngine e = newGame(1);
        assertEquals(1, m.playerData.classType);
        // 0x20000 packs item 2 with bonus 0, in the item<<16|bonus form that computePrice also
        // takes.
        assertEquals("the Sorcerer's weapon", 0x20000, m.playerData.equipSlots[1]);
        // Slot 0 is tile (2,2): 2*16+8 = 40 on both axes.
        assertEquals("the hero stands on spawn slot 0", 40, e.hero.posX);
        assertEquals(40, e.hero.posY);
        Sprite chest = unit(3, 10), kobold = unit(2, 0), sage = unit(2, 2);
        // The chest is at tile (7,2), giving 120 and 40. The kobold is at (14,6), giving 232 and
        // 104. The sage is at (4,6), giving 72 and 104.
        assertEquals(120, chest.posX);
        assertEquals(40, chest.posY);
        assertEquals(232, kobold.posX);
        assertEquals(104, kobold.posY);
        assertEquals(72, sage.posX);
        assertEquals(104, sage.posY);

        toMainMenu();
        // With a save present, row 1 is New Game under Continue. It first warns on screen 19
        // before the class list on screen 22.
        choose(1);
        onScreen(19);
        assertTrue(dialog().startsWith("Starting a new game will erase"));
        command(m.okCommand);
        onScreen(22);
        assertEquals("Fighter Sorcerer", dialog());
        command(m.backCommand);
        onScreen(SCREEN_MAIN_MENU);
    }

    @Test
    public void savedGameContinuesWhereItWasLeft() throws Exception {
        GameMIDletBDG m = midlet();
        GameEngine e = newGame(0);
        // Crossing into section 1 is what saves the game. The chest's spot is recorded only after
        // the crossing, so it can be compared once play is restored.
        walkToSection1();
        sleep(300);
        command(m.menuCommand);
        onScreen(SCREEN_GAME_MENU);
        Sprite chest = unit(3, 4);
        int chestX = chest.posX, chestY = chest.posY;
        choose(1);
        onScreen(SCREEN_MAIN_MENU);

        // Row 0 is Continue. Play counts as restored at phase 4, the same phase newGame waits for.
        choose(0);
        until(() -> m.gameState != null && m.gameState.phase == 4, "the saved game");
        e = m.gameState;
        assertEquals(1, m.playerData.currentSection);
        // A 4-pixel tolerance is allowed around slot 0's centre at 40,40.
        assertTrue("the hero where the game saved, at slot 0", Math.abs(e.hero.posX - 40) < 4
                && Math.abs(e.hero.posY - 40) < 4);
        assertEquals("the hero's equipment", 0x50000, m.playerData.equipSlots[1]);
        chest = unit(3, 4);
        assertEquals(chestX, chest.posX);
        assertEquals(chestY, chest.posY);
        // Section 0's sprites stay stored after continuing, even though play resumes in section 1.
        assertNotNull("section 0 is kept", m.playerData.savedSprites[0]);
    }
}
