/*
 * Holds the game's fixed data as public static final arrays: resource paths and numeric tables of
 * matching size, settings and menu labels, help pages, and class, ability, spell and feat names
 * with descriptions. Nothing is computed except statLabels, which reads abilityNames while the
 * class initializes. The final modifier fixes only the array references, so any code can still
 * overwrite their elements.
 */
package unnamed;

/**
 * Declares no methods or constructor of its own; every member is static and is reached through the
 * class name.
 */
public class GameData {
    /**
     * Fifteen paths that each begin with '/': "/lvl.dat" first, thirteen numbered map files, then
     * "/plt.dat" last. The count, 15, equals that of mapSizes.
     */
    public static final String[] levelFiles = {
            "/lvl.dat",
            "/map1.dat", "/map2.dat", "/map3.dat",
            "/map4.dat", "/map5.dat", "/map6.dat",
            "/map7.dat", "/map8.dat", "/map9.dat",
            "/map10.dat", "/map11.dat", "/map12.dat",
            "/map13.dat", "/plt.dat"
    };
    /**
     * Fourteen ascending values, one fewer than levelFiles: 0 at index 0, then 10 to 70 in steps
     * of 5, so entry i for i from 1 to 13 equals 5 * i + 5, for example index 13 gives 70.
     */
    public static final int[] mapValues = {0, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70};
    /**
     * Fifteen entries, the same count as levelFiles; the first, 23731, is the largest and the
     * last, 2448, the smallest.
     */
    public static final int[] mapSizes = {23731,
            5542, 5248, 4266, 6412,
            5084, 6826, 6258, 5116,
            7148, 5300, 5588, 5420,
            6880, 2448
    };
    /**
     * Sixty entries that rise from 0 to 31670, with index 0 and index 26 both 0; from index 47 to
     * the end each entry is exactly 32 above the one before (31286, 31318, ... 31670).
     */
    public static final int[] mapOffsets = {0,
            5533, 8072, 8998, 9925,
            10290, 10653, 11109, 11568,
            11943, 12317, 12505, 12643,
            12805, 12956, 13196,
            13665, 13806, 15349, 16513, 16711, 16917,
            17123, 17341, 17559, 17777, 0,
            17995, 22152, 22852, 22884,
            22894, 22998, 23542, 23646,
            24190, 24294, 25598, 25702,
            27110, 27214, 28514, 28618,
            29342, 29446, 30410, 30514,
            31286, 31318, 31350, 31382, 31414,
            31446, 31478, 31510, 31542, 31574,
            31606, 31638, 31670
    };

    /**
     * Three labels, each ending in ": " so a value can be appended straight after it.
     */
    public static final String[] settingLabels = {"Sounds: ", "Vibration: ", "Difficulty: "};
    /**
     * Four entries with "Continue" at index 0, ahead of the three items it shares with
     * newGameMenuItems.
     */
    public static final String[] mainMenuItems = {"Continue", "New Game", "How to Play", "About"};
    /**
     * The same list as mainMenuItems minus "Continue", so one index names different items in the
     * two arrays: index 1 is "How to Play" here but "New Game" in mainMenuItems.
     */
    public static final String[] newGameMenuItems = {"New Game", "How to Play", "About"};
    /**
     * Five entries; index 0 has the same text as index 0 of exitMenuItems.
     */
    public static final String[] gameMenuItems = {"Return to game", "Exit to menu", "Inventory", "Stats", "Feats"};
    public static final String[] exitMenuItems = {"Return to game", "Exit Game"};

    /**
     * Four tab titles, in the same order as the first four entries of helpTexts.
     */
    public static final String[] helpTabs = {"Saving", "Character", "Combat", "Inventory"};
    /**
     * Ten pages against four helpTabs entries. Indexes 0 to 3 follow the helpTabs order and index
     * 4 covers opening new levels; indexes 5 to 9 cover saving, character with races, puzzles,
     * combat and inventory again, naming keys with '#' rather than quotes.
     */
    public static final String[] helpTexts = {
            "Baldur's Gate auto-saves your game. " +
                    "Starting a new game erases previously saved game data. Saved games require 5k of space. " +
                    "Make sure there is enough free space on your phone or the game may not save properly.",

            "Baldur's Gate is based on Dungeons & Dragons v.3.5 rules.\n" +
                    " - Classes: Different classes have different Max HP and Max MP.\n" +
                    " - Abilities:\n" +
                    "STR = stronger attacks\n" +
                    "DEX = stronger defense\n" +
                    "INT = higher Max MP\n" +
                    "WIS = faster MP Regen\n" +
                    "CON = higher Max HP / faster HP Regen\n" +
                    "CHA = better item prices",

            "Select enemies by pressing '0', scan them by pressing '8', and attack by pressing '5'. " +
                    "You may equip 1 melee weapon and 1 armor. " +
                    "Press '2' while in-game to use spells and feats.",

            "You may carry an unlimited number of items. " +
                    "From the Inventory screen, you can use potions and equipment. " +
                    "View an item's description with View or OK. " +
                    "Spells and feats can be viewed from the Menu screen, " +
                    "but must be selected using the '3' key while in-game. " +
                    "Access the Inventory by pressing the Menu key.",

            "New levels will open up when you have completed the Main Quest on a level. " +
                    "You are not required to complete Sub-quests in order to open a new chapter. " +
                    "Once you leave a level, you cannot return to it.",

            "Baldur's Gate will automatically save your game. " +
                    "If you choose to start a new game, you will lose any previously saved game data. " +
                    "Saved games require 5K of free space. " +
                    "Make sure there is enough free space on your phone or the game may not save properly.",

            "Baldur's Gate is based on Dungeons & Dragons v.3.5 rules.\n" +
                    " - Races: Different races begin with different Ability Point allocations.\n" +
                    " - Classes: Different classes have different Max HP and Max MP.\n" +
                    " - Ability Points:\n" +
                    "STR = stronger attacks\n" +
                    "DEX = stronger defense\n" +
                    "INT = higher Max MP\n" +
                    "WIS = faster MP Regen\n" +
                    "CON = higher Max HP / faster HP Regen\n" +
                    "CHA = better item prices",

            " - Tile Puzzles: Walk over each Tile to activate it. The puzzle is solved when the Tiles are in the correct pattern(s).\n" +
                    " - Timing Puzzles: Avoid the traps on the floor. There are two kinds of traps: spikes and magical runes.",
            "Select enemies by pressing #0 and attack by pressing OK or #5. " +
                    "Depending on your character class, you may equip 1 melee weapon and 1 armor. " +
                    "Press #2 while in-game to use spells and feats.",
            "There is no limit to the number of items you may carry. " +
                    "From the Inventory screen, you can use potions and equip weapons / armor. " +
                    "To pull up detailed information about anything in your inventory, select the item or spell/feat and press OK. " +
                    "Spells and feats can be viewed, but must be selected using the #3 key while in-game. " +
                    "You can access your inventory at any time by pressing the POUND key."
    };

    /**
     * Two entries, the same count as the rows of spellNames and spellDescriptions.
     */
    public static final String[] classNames = {"Fighter", "Sorcerer"};
    /**
     * Must stay declared above statLabels, because a static initializer that reads a later field
     * by its simple name does not compile. statLabels takes these six strings at class
     * initialization, so assigning a new element here afterwards leaves statLabels unchanged.
     */
    public static final String[] abilityNames = {"Strength", "Dexterity", "Constitution", "Intelligence", "Wisdom", "Charisma"};
    /**
     * Sixteen labels: ten character stats at indexes 0 to 9, then the six abilityNames entries at
     * indexes 10 to 15 in the same order.
     */
    public static final String[] statLabels = {
            "Class", "Level", "Experience", "Next level", "Gold",
            "Hitpoints", "Mana", "Attack", "Damage", "AC",
            abilityNames[0], abilityNames[1], abilityNames[2], abilityNames[3], abilityNames[4], abilityNames[5]
    };
    /**
     * Jagged rows, three entries in row 0 and eight in row 1, so loops must use each row's own
     * length.
     */
    public static final String[][] spellNames = {
            {"Power Attack", "Cleave", "Whirlwind Attack"},
            {"Magic Missile", "Shield", "Bull's Strength", "Sleep", "Fireball", "Fear", "Stoneskin", "Cloudkill"}
    };
    /**
     * Same shape as spellNames, three and eight, and each entry describes the name at the same row
     * and position there, for example [0][0] goes with "Power Attack".
     */
    public static final String[][] spellDescriptions = {
            {"+1 damage; +1 additional damage per 2 levels above the 1st", "Extra melee attack after killing target", "attack all targets in melee range"},
            {"2-5 damage; + 1 additional missile for every two levels above 1st", "+4 AC", "+4 STR", "Puts target into magical slumber, 20-ft radius", "1-6 damage per level, 20-ft radius", "Target runs away, 20-ft radius", "Ignore 10 points of damage per attack", "1-6 damage per 2 levels; no effect if immune to poison; weak targets instantly die unless make saving roll; 20-ft radius"}
    };
}
