/*
 * Drives a running game through the shared Phone helpers: newGame starts a fresh game at the given
 * start, unit finds a sprite, putAt moves one, press sends a key, and until polls a condition with
 * a description used when it never holds. Changes to game state from the test go through inGame,
 * and reads are polled rather than taken once, so each check waits for the game loop to catch up.
 */
package com.ixvovio.game;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameEngine;
import unnamed.Sprite;

/** Targets, attacks, kills and level ups; scanning; spells; death. */
public class CombatTest {

    /** Brings the kobold next to the hero, in view, and selects it with 0. */
    static Sprite selectKobold(GameEngine e) {
        Sprite kobold = unit(2, 0);
        putAt(kobold, 5, 2);
        // Pressing 0 repeatedly steps the selection through candidates; the cap of 8 presses turns
        // an endless cycle into the assertion failure below rather than a hang.
        for (int tries = 0; e.target != kobold && tries < 8; tries++)
            press('0');
        assertSame("0 selects the kobold", kobold, e.target);
        return kobold;
    }

    @Test
    public void attackKillsForExperienceLootAndALevel() throws Exception {
        GameMIDletBDG m = midlet();
        GameEngine e = newGame(0);
        Sprite kobold = selectKobold(e);
        // Starting from 900, the kobold's 300 experience gives exactly 1200, which the asserts
        // below expect to cross into hero level 2.
        inGame(() -> m.playerData.experience = 900);
        press('5');
        // Waiting for the first hit and then for the death separately gives a failure message that
        // names which of the two never happened; the kobold starts at 6 hit points.
        until(() -> kobold.hp < 6, "the hero to hit");
        until(() -> kobold.id == 0, "the kobold to die");
        assertEquals("300 experience for a level 1 kobold", 1200, m.playerData.experience);
        assertEquals("level up", 2, m.playerData.heroLevel);
        Sprite loot = unit(3, Integer.MAX_VALUE);
        assertNotNull("the kobold drops loot", loot);
        // The loot must appear within 2 of the dead kobold's x position.
        assertTrue(Math.abs(loot.posX - kobold.posX) < 2);
    }

    @Test
    public void monstersThatSeeTheHeroComeAndFightBack() throws Exception {
        GameMIDletBDG m = midlet();
        GameEngine e = newGame(0);
        Sprite goblin = unit(2, 1);
        putAt(goblin, 6, 3);
        // Measuring distance only after the goblin has turned hostile checks that it approaches on
        // its own.
        until(() -> (goblin.flags & 0x8000) != 0, "the goblin to turn hostile");
        until(() -> Math.abs(goblin.posX - e.hero.posX) < 40, "the goblin to come");
        // With stat 4, defence, at 0, the goblin's first blow is certain to land, so the hit point
        // drop cannot be missed by chance.
        inGame(() -> e.hero.stats[4] = 0); // no defence, so every blow lands
        int hp = e.hero.hp;
        until(() -> e.hero.hp < hp, "the goblin to strike");
    }

    @Test
    public void timedBitsWearOffAndTheOthersStay() throws Exception {
        GameEngine e = newGame(0);
        Sprite goblin = unit(2, 1);
        putAt(goblin, 6, 3);
        until(() -> (goblin.flags & 0x8000) != 0, "the goblin to turn hostile");
        inGame(() -> {
            // Adds the fleeing bit 0x80000000 and the 0x800000 bit to the hostile flags, both set
            // to end with the timer 300 ahead; the asserts then check that these clear while the
            // 0x18000 bits survive.
            goblin.flags |= 0x80800000;
            goblin.timer = e.gameTime + 300;
        });
        until(() -> (goblin.flags & 0x800000) == 0, "the goblin to wake");
        assertEquals("no longer fleeing", 0, goblin.flags & 0x80000000);
        assertEquals("still hostile and on screen", 0x18000, goblin.flags & 0x18000);
    }

    @Test
    public void scanDescribesTheTarget() throws Exception {
        GameMIDletBDG m = midlet();
        GameEngine e = newGame(0);
        selectKobold(e);
        press('8');
        onScreen(34);
        assertEquals("Kobold Hit points: 6/6", dialog());
        command(m.okCommand);
        onScreen(SCREEN_GAME);
    }

    @Test
    public void spellsCostManaAndRunOut() throws Exception {
        GameMIDletBDG m = midlet();
        GameEngine e = newGame(0);
        // The first start begins with 4 mana and Power Attack leaves 1, so the second press fails
        // on the effect already being active rather than on mana.
        assertEquals(4, m.playerData.mana);
        press('2');
        until(() -> (e.hero.effects & 8) != 0, "Power Attack");
        assertEquals(1, m.playerData.mana);
        press('2');
        until(() -> playText().equals("Already active!"), "the refusal");

        // The second start has 14 mana: Shield costs 5, leaving 9, and adds 4 to stat 4; a Magic
        // Missile then brings mana to 5.
        GameEngine s = newGame(1);
        int ac = s.hero.stats[4];
        press('3');
        until(() -> s.spellIndex == 1, "the Shield spell");
        press('2');
        until(() -> (s.hero.effects & 0x20000) != 0, "Shield");
        assertEquals(14 - 5, m.playerData.mana);
        assertEquals(ac + 4, s.hero.stats[4]);
        press('3');
        until(() -> s.spellIndex == 0, "Magic Missile");
        Sprite kobold = selectKobold(s);
        press('2');
        until(() -> m.playerData.mana == 5, "a missile");
        until(() -> kobold.hp < 6, "the missile to hit");
        until(() -> s.hero.isReady(), "the hero to be ready");
        // Dropping stat 1 by 20 leaves too little mana for another missile, and the refused cast
        // must not change mana.
        inGame(() -> s.adjustStat(s.hero, 1, -20));
        int mana = m.playerData.mana;
        press('2');
        until(() -> playText().equals("Not enough mana!"), "no mana");
        assertEquals(mana, m.playerData.mana);
    }

    @Test
    public void deathEndsTheGame() throws Exception {
        GameMIDletBDG m = midlet();
        GameEngine e = newGame(0);
        // Tile (2, 3) is right above the hazard at (2, 4) in section 0, so one step down puts the
        // hero on it.
        putAt(e.hero, 2, 3);
        walkUntil(DOWN, () -> heroOn(2, 4), "the hazard");
        until(() -> playText().equals("You are dead"), "death");
        onScreen(28);
        assertTrue(dialog().startsWith("You have died."));
        assertNull(m.gameState);
        command(m.okCommand);
        onScreen(SCREEN_MAIN_MENU);
    }
}
