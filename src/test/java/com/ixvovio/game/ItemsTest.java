/*
 * Exercises chests, the sage's script, the merchant and the inventory screen through the same key,
 * command and polling helpers as the other game tests. use selects a unit from inside the game
 * thread and presses 5, so the hero walks to it and acts; the screen the game then opens is waited
 * for with onScreen before its dialog text or command is checked. Each test starts a new game, and
 * the sage test also clears the save so the script's own save can be seen.
 */
package com.ixvovio.game;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameEngine;
import unnamed.Sprite;

/** Chests and found items, the NPC's script, the shop and the inventory. */
public class ItemsTest {

    /** Selects the unit and walks the hero to it with 5. */
    static void use(GameEngine e, Sprite unit) {
        inGame(() -> e.target = unit);
        press('5');
    }

    @Test
    public void chestGivesItsItemToTake() throws Exception {
        GameMIDletBDG m = midlet();
        GameEngine e = newGame(0);
        Sprite chest = unit(3, 10);
        // Clearing 0x80000, the trap bit per the next test, makes the chest open straight to the
        // take dialog.
        inGame(() -> chest.flags &= ~0x80000);
        use(e, chest);
        onScreen(43);
        assertEquals("Small Shield", dialog());
        command(m.takeCommand);
        onScreen(SCREEN_GAME);
        // Row 10 of the inventory is the Small Shield, and column 0 holds its count.
        assertEquals(1, m.playerData.inventory[10][0]);
        assertEquals("the chest is gone", 0, chest.id);
    }

    @Test
    public void trappedChestHurtsAndStaysToOpen() throws Exception {
        GameMIDletBDG m = midlet();
        GameEngine e = newGame(0);
        Sprite chest = unit(3, 10);
        // With the trap set, the first use only springs it: the hero is hurt, the bit clears, the
        // chest stays and the game screen remains, so a second use is needed to open it.
        inGame(() -> chest.flags |= 0x80000);
        int hp = e.hero.hp;
        use(e, chest);
        until(() -> playText().equals("Trapped chest"), "the trap");
        assertTrue(e.hero.hp < hp);
        assertEquals(0, chest.flags & 0x80000);
        assertEquals(SCREEN_GAME, m.screenId);
        use(e, chest);
        onScreen(43);
    }

    @Test
    public void sageTalksGivesAndSaves() throws Exception {
        GameMIDletBDG m = midlet();
        GameEngine e = newGame(0);
        // Removing the old save first means a record larger than one byte can only come from the
        // script's save.
        deleteSave();
        int gold = m.playerData.gold;
        use(e, unit(2, 2));
        onScreen(34);
        assertEquals("Welcome, traveller. Take this amulet, and my blessing.", dialog());
        // Each OK advances the script one step, so the texts must arrive in this order: the
        // amulet, then 300 experience, then 50 gold.
        String[] next = {"You received Sage's Amulet", "You received 300 experience.", "You received 50 gold."};
        for (int i = 0; i < next.length; i++) {
            command(m.okCommand);
            String text = next[i];
            until(() -> dialog().equals(text), text);
        }
        command(m.okCommand);
        onScreen(SCREEN_GAME);
        assertEquals(1, m.playerData.inventory[11][0]);
        assertEquals(300, m.playerData.experience);
        assertEquals(gold + 50, m.playerData.gold);
        assertEquals(1, m.scriptRunner.flags & 1);
        // Polls until the emulator's current MIDlet is this one and record 1 of the store "bg"
        // holds more than one byte.
        until(() -> org.microemu.MIDletBridge.getCurrentMIDlet() == m
                && unnamed.RecordStoreUtil.getRecordSize("bg", 1) > 1, "the script's save");

        use(e, unit(2, 2));
        onScreen(34);
        assertEquals("Go well, friend.", dialog());
    }

    @Test
    public void shopBuysAndSells() throws Exception {
        GameMIDletBDG m = midlet();
        GameEngine e = newGame(0);
        inGame(() -> m.playerData.gold = 1000);
        // This tile stands next to the merchant, and 1000 gold covers the first item on sale.
        putAt(e.hero, 2, 8);
        use(e, unit(2, 3));
        onScreen(37);
        int first = e.menuIds[0];
        // The buy price comes from computePrice with false, read before buying; a sale pays
        // computePrice with true.
        int price = m.playerData.computePrice(first, false);
        command(m.buyCommand);
        onScreen(39);
        assertTrue(dialog().startsWith("You purchased a "));
        assertEquals(1000 - price, m.playerData.gold);
        command(m.okCommand);
        onScreen(37);

        command(m.sellCommand);
        onScreen(38);
        int sold = e.menuIds[0];
        int gold = m.playerData.gold;
        command(m.sellCommand);
        onScreen(39);
        assertTrue(dialog().startsWith("You sold a "));
        assertEquals(gold + m.playerData.computePrice(sold, true), m.playerData.gold);
        command(m.okCommand);
        onScreen(38);
        // A star marks an equipped item, so after the sale the list shows the potion with the
        // sword and mail still worn.
        assertEquals("Healing Potion *Longsword *Chainmail", dialog());
        press(DOWN);
        until(() -> m.gameCanvas.getCursor() == 1, "the sword's row");
        command(m.sellCommand);
        onScreen(39);
        // Selling the only sword also clears its equip slot, leaving -1.
        assertEquals("selling the last sword unequips it", -1, m.playerData.equipSlots[1]);
        command(m.okCommand);
        onScreen(38);

        // With no gold the purchase must be refused with a dialog rather than leaving gold
        // negative.
        inGame(() -> m.playerData.gold = 0);
        command(m.buyCommand);
        onScreen(37);
        command(m.buyCommand);
        onScreen(39);
        assertEquals("You do not have enough gold", dialog());
    }

    @Test
    public void inventoryViewsUsesAndEquips() throws Exception {
        GameMIDletBDG m = midlet();
        GameEngine e = newGame(0);
        // Stat 0 is lowered by 6 so the potion's 8 points of healing show, capped at the 14
        // maximum checked below.
        inGame(() -> e.adjustStat(e.hero, 0, -6));
        int hp = e.hero.hp;
        command(m.menuCommand);
        onScreen(SCREEN_GAME_MENU);
        choose(2);
        onScreen(35);
        assertEquals("Healing Potion *Longsword *Chainmail", dialog());
        // The counts match the listed rows: two potions, one sword, one mail.
        assertEquals("2 1 1", join((String[]) field(m.gameCanvas, "optionValues")));
        choose(0);
        onScreen(1);
        assertEquals("Healing Potion restores 8 hit points", dialog());
        command(m.backCommand);
        onScreen(35);

        command(m.useCommand);
        onScreen(45);
        assertEquals("Use Healing Potion?", dialog());
        command(m.useCommand);
        onScreen(35);
        assertEquals(Math.min(hp + 8, 14), e.hero.hp);
        assertEquals(1, m.playerData.inventory[0][0]);

        int attack = e.hero.stats[5];
        choose(1);
        onScreen(1);
        command(m.backCommand);
        onScreen(35);
        command(m.useCommand);
        until(() -> dialog().equals("Healing Potion Longsword *Chainmail"), "the sword off");
        assertEquals(-1, m.playerData.equipSlots[1]);
        command(m.useCommand);
        until(() -> dialog().equals("Healing Potion *Longsword *Chainmail"), "the sword on");
        // After unequipping and equipping again, the slot holds 0x50000 and the attack stat
        // returns to its starting value.
        assertEquals(0x50000, m.playerData.equipSlots[1]);
        assertEquals(attack, e.hero.stats[5]);
    }
}
