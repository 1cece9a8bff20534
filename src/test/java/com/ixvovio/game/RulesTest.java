/*
 * Checks Dungeon's pricing, dice packing and loot rolls, and MapView's animation timing and wall
 * collision. The tests run on hand-built tables, without starting the emulator. Dungeon prices and
 * loot read itemDefs rows plus stats[5]. MapView is fed through loadLayer with a stub tile image.
 */
package com.ixvovio.game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.Dungeon;
import unnamed.MapView;
import unnamed.Sprite;

/** Price, dice and loot rules the shop and combat rest on; the map's animation and wall rules. */
public class RulesTest {

    @Test
    public void pricesFollowBonusFlagsCharismaAndSale() {
        Dungeon d = new Dungeon(null);
        d.itemDefs = new short[][] {
            {0, 1, 0, 0, 0, 1000, 0, 0, 0, 0},
            {1, 0, 0, 4, 0, 1000, 0, 0, 0, 0},
            {2, 4, 0, 0, 0, 1, 0, 0, 0, 0}};
        d.stats[5] = 10;
        // The argument packs item<<16|bonus: bonus 2 on row 0 adds 800 to its base price of 1000.
        assertEquals(1000, d.computePrice(0, false));
        assertEquals("+2 costs 800 more", 1800, d.computePrice(0 << 16 | 2, false));
        assertEquals("flag 4: no bonus surcharge", 1000, d.computePrice(1 << 16 | 3, false));
        assertEquals("a sale gets half", 500, d.computePrice(0, true));
        d.stats[5] = 14;
        // Each 2 charisma points away from 10 moves the price by 6%. So 14 is 2 steps down,
        // 1000*0.88 = 880, and 6 is 2 steps up, giving 1120.
        assertEquals("6% off per charisma step", 880, d.computePrice(0, false));
        d.stats[5] = 6;
        assertEquals("and 6% more below 10", 1120, d.computePrice(0, false));
        // Row 2's base of 1 halved by the sale would be 0, but the price floors at 1.
        assertEquals("never below 1", 1, d.computePrice(2 << 16, true));
    }

    @Test
    public void packedDiceRollWithinTheirRange() {
        // Two six-sided dice plus 3 give 5 to 15, packed as base<<10 | count<<5 | sides. 2000
        // rolls should reach both ends.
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
        // With zero dice the roll is the base alone, so -2 must come back out of the high bits
        // with its sign intact.
        assertEquals("a negative base survives", -2, Dungeon.rollCell(Dungeon.packCell(0, 6, -2)));
    }

    @Test
    public void lootChancesBelowAHundredSometimesGiveNothing() {
        Dungeon d = new Dungeon(null);
        // A loot chance of 50 means some of the 200 rolls pick nothing. selectedIndex is -1 then,
        // so adding 1 counts only the picks, and counts[0][0] must tally the same number.
        d.itemDefs = new short[][] {{0, 1, 0, 0, 0, 100, 50, 0, 0, 0}};
        int[][] counts = new int[1][4];
        int picked = 0;
        for (int i = 0; i < 200; i++) {
            d.rollItem(1, counts);
            picked += d.selectedIndex + 1;
        }
        assertTrue(picked > 0 && picked < 200);
        assertEquals(picked, counts[0][0]);
    }

    /**
     * A stub image that only reports a width of 16 pixels, enough for the maps built here.
     */
    static final Image[] TILES = {new Image() {
        public int getWidth() {
            return 16;
        }
    }};

    @Test
    public void everyRunningAnimationStepsOnTheLayerTimer() {
        MapView map = new MapView();
        // Rows 1 and 2 animate, and index 4 holds the current frame. Four 50 ms updates add up to
        // 200 ms, which advances each row by 2.
        short[][] animations = {{}, {1, 1, 1, 0, 0, 0, 3}, {1, 1, 1, 0, 0, 0, 3}};
        map.loadLayer(0, TILES, 16, 16, new short[1][1], new short[3][12], animations, new short[3]);
        for (int i = 0; i < 4; i++)
            map.update(50);
        assertEquals("one frame each 100 ms", 2, animations[1][4]);
        assertEquals(2, animations[2][4]);
    }

    @Test
    public void theLoadedMapDecidesWhichTilesBlock() {
        MapView map = new MapView();
        short[][] walled = new short[3][12], open = new short[3][12];
        // Setting this attribute makes tile 2 block. Reusing one MapView across the three loads
        // shows whether one map's wall data leaks into the next.
        walled[2][11] = 1;
        assertTrue(sweepsIntoTile2(map, walled));
        assertFalse("tile 2 is floor in the next map", sweepsIntoTile2(map, open));
        assertTrue(sweepsIntoTile2(map, walled));
    }

    /** Loads a map with tile 2 in the middle of the right column, and moves a unit towards it. */
    static boolean sweepsIntoTile2(MapView map, short[][] attributes) {
        map.clear();
        map.loadLayer(0, TILES, 16, 16, new short[][] {{0, 0, 0}, {0, 0, 2}, {0, 0, 0}}, attributes, null, null);
        Sprite unit = new Sprite();
        // The radius is 6 pixels in 10-bit fixed point. From pixel (8,24), in tile (0,1), a
        // 24-pixel sweep right reaches x 32 plus the radius, inside tile (2,1).
        unit.setRadius(0, 6 << 10, null, 0);
        unit.setPixelPosition(8, 24);
        return map.checkMapCollision(unit, 0, new int[] {24 << 10, 0}, false, new int[20][5],
                new int[] {20}, new MapView.CollisionResult());
    }
}
