package com.ixvovio.game;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.Dungeon;

/** Price and dice rules the shop and combat rest on. */
public class RulesTest {

    @Test
    public void pricesFollowBonusFlagsCharismaAndSale() {
        Dungeon d = new Dungeon(null);
        d.itemDefs = new short[][] {
            {0, 1, 0, 0, 0, 1000, 0, 0, 0, 0},
            {1, 0, 0, 4, 0, 1000, 0, 0, 0, 0},
            {2, 4, 0, 0, 0, 1, 0, 0, 0, 0}};
        d.stats[5] = 10;
        assertEquals(1000, d.computePrice(0, false));
        assertEquals("+2 costs 800 more", 1800, d.computePrice(0 << 16 | 2, false));
        assertEquals("flag 4: no bonus surcharge", 1000, d.computePrice(1 << 16 | 3, false));
        assertEquals("a sale gets half", 500, d.computePrice(0, true));
        d.stats[5] = 14;
        assertEquals("6% off per charisma step", 880, d.computePrice(0, false));
        d.stats[5] = 6;
        assertEquals("and 6% more below 10", 1120, d.computePrice(0, false));
        assertEquals("never below 1", 1, d.computePrice(2 << 16, true));
    }

    @Test
    public void packedDiceRollWithinTheirRange() {
        short dice = Dungeon.packCell(2, 6, 3);
        assertEquals(3 << 10 | 2 << 5 | 6, dice);
        boolean low = false, high = false;
        for (int i = 0; i < 2000; i++) {
            int roll = Dungeon.rollCell(dice);
            assertTrue(roll >= 5 && roll <= 15);
            low |= roll == 5;
            high |= roll == 15;
        }
        assertTrue(low && high);
        assertEquals("a negative base survives", -2, Dungeon.rollCell(Dungeon.packCell(0, 6, -2)));
    }
}
