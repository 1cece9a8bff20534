/*
 * Keeps one dungeon's loaded data: names, item and monster definitions, scripts, the current
 * level's spawn and section tables, and the hero's stats, inventory and gold. loadMapData must run
 * before the other methods, because it takes gameState and scriptRunner from the game and
 * allocates the inventory arrays they write to. loadLevel reads one level's sections and restocks
 * the shop. setSection then stores the units of the section being left into savedSprites, builds
 * the new map through loadSection, and places or restores its units. saveGame and loadGame write
 * and read one matched field sequence, and random rolls go through RecordStoreUtil.randomInt.
 */
package unnamed;

import com.ixvovio.game.GameMIDletBDG;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

final public class Dungeon {
	public GameMIDletBDG game;
	public GameEngine gameState;
	public ScriptRunner scriptRunner;
	public int currentLevel;
	public int currentSection;
	public int savedLevel;
	public int savedSection;
	public short[][] itemDefs;
	/**
	 * Each row has 12 shorts. Column 1 is a name index, 2 is maximum hit points, 8 is the starting
	 * flags, and 9 and 10 are the image id and image set.
	 */
	public short[][] monsterDefs;
	public short[][] scripts;
	public String[] names;
	public short levelCount;
	public boolean dirty;
	/**
	 * Rows of (monster type, percent chance), walked cumulatively by spawnSprite.
	 */
	public short[][] spawnTable;
	/**
	 * Holds pairs of shorts, so scriptRunner receives length / 2 commands.
	 */
	private short[] tileData;
	/**
	 * Each section has 7 shorts. Index 1 is the level used by rollItem and rollGold. From index 2
	 * on come the resource ids that loadSection reads: header, objects, events, items, and then
	 * layer k at index 6 + k.
	 */
	private short[][] sectionInfo;
	private short[][] sectionData;
	/**
	 * Each row is (slot, a, b). For slots below 21, a and b are copied into slotStates[slot][2]
	 * and [3].
	 */
	private short[][][] sectionSprites;
	/**
	 * Per section, the kept units as 9-int records laid out by saveSprite. A null entry means the
	 * section has no saved units, so setSection may build it fresh.
	 */
	public int[][][] savedSprites;
	/**
	 * Each of the 21 slots holds 4 ints. Entries 0 and 1 hold the pixel position from a tile
	 * object of kind 128, and entries 2 and 3 come from sectionSprites. -1 marks an unset value.
	 */
	public int[][] slotStates;
	public static int sectionCount;
	public static int layerCount;
	public static int[] sectionWidths;
	public static int[] sectionHeights;
	public static int originX;
	public static int originY;
	public static int tileWidth;
	public static int tileHeight;
	public static int objectCount;
	public static int eventCount;
	public static int itemCount;
	/**
	 * Set by loadSection and used by placeSprites, then set back to null once the section is
	 * built.
	 */
	private static short[][][] layers;
	private static short[][] objectTable;
	private static short[][] eventTable = null;
	private static short[] itemTable = null;
	public int maxHp;
	public int maxMana;
	public int mana;
	public int manaBar;
	public int heroLevel;
	public int classType;
	public int spellSlots;
	public int experience;
	public int nextLevel;
	public int gold;
	/**
	 * Rows are item definition indexes and columns are bonus levels 0 to 3. rollItem increments
	 * counts[selectedIndex][bonusRoll] in this same layout.
	 */
	public int[][] inventory;
	public int[][] shopItems;
	public int[][] foundItems;
	public int foundGold;
	/**
	 * Each slot holds a packed item (index << 16 | bonus), or -1 when empty.
	 */
	public int[] equipSlots;
	public int[] stats;
	public int[] statBonuses;
	public int dexterityBonus;
	public int spellFailure;
	public int threatRange;
	public int critMultiplier;
	public int heroPalette;
	public short[] selectedDef;
	public int bonusRoll;
	public int selectedIndex;
	public static final int[] hitPointGains;
	public static final int[] manaGains;
	public static final byte[][] baseStatTable;
	public static final int[][] spellLimits;
	public static final int[] spellOffsets;
	public static final int[][] spellData;
	public int[] tileCoords;

	/**
	 * The -1 sentinels ensure the first loadLevel and setSection calls never take their early
	 * return.
	 */
	public Dungeon(GameMIDletBDG midlet)
	{
		manaBar = 60;
		classType = 0;
		spellSlots = 10;
		equipSlots = new int[6];
		stats = new int[6];
		statBonuses = new int[6];
		tileCoords = new int[5];
		currentLevel = -1;
		currentSection = -1;
		savedLevel = -1;
		savedSection = -1;
		slotStates = new int[21][];
		game = midlet;
	}

	/**
	 * classType must be 0 or 1, because baseStatTable has one row for each.
	 */
	public final void resetStats()
	{
		for(int i = 0; i < 6; i++)
		{
			stats[i] = baseStatTable[classType][i];
			statBonuses[i] = 0;
		}

		heroLevel = 1;
		experience = 0;
		nextLevel = 1000;
		gold = 0;
	}

	public final void loadMapData()
		throws IOException
	{
		gameState = game.gameState;
		scriptRunner = game.scriptRunner;
		dirty = false;
		// Each resource is opened with openResource and read field by field through r. r.reset()
		// runs before the next resource is opened.
		ByteArrayReader r = new ByteArrayReader();
		game.openResource(5, 9, 4);
		short nameCount = r.readShort();
		names = new String[nameCount];
		for(int n = 0; n < nameCount; n++)
			names[n] = r.readUTF();

		r.reset();
		game.openResource(5, 0, 4);
		r.readShort();
		itemDefs = readShortTable(r, 10);
		monsterDefs = readShortTable(r, 12);
		short tableCount = r.readShort();
		scripts = new short[tableCount][];
		for(int t = 0; t < tableCount; t++)
		{
			short length = r.readShort();
			short[] table = scripts[t] = new short[length];
			for(int e = 0; e < length;)
			{
				table[e] = r.readShort();
				e++;
			}

		}

		// levelCount is the last field of the same resource that holds the definitions and
		// scripts.
		levelCount = r.readShort();
		r.reset();
		System.gc();
		inventory = new int[14][];
		shopItems = new int[12][];
		foundItems = new int[14][];
		foundGold = 0;
		for(int i = 0; i < 14; i++)
		{
			inventory[i] = new int[] {
				0, 0, 0, 0
			};
			foundItems[i] = new int[] {
				0, 0, 0, 0
			};
			if(i < 12)
				shopItems[i] = new int[] {
					0, 0, 0, 0
				};
			// Equipment slots start at -1 (empty), so the class kit below only fills slots 1 and
			// 2.
			if(i < 6)
				equipSlots[i] = -1;
		}

		// The packed equip values match the kit. For example, 0x50000 is item 5 with bonus 0,
		// which is the item whose inventory[5][0] is set. updateHeroStats runs last so it sees the
		// finished kit.
		switch(classType)
		{
		case 0: // '\0'
			gold = 16;
			inventory[5][0] = 1;
			inventory[8][0] = 1;
			inventory[0][0] = 2;
			equipSlots[1] = 0x50000;
			equipSlots[2] = 0x80000;
			heroPalette = 0;
			break;

		case 1: // '\001'
			gold = 12;
			inventory[2][0] = 1;
			inventory[7][0] = 1;
			inventory[0][0] = 1;
			inventory[1][0] = 2;
			equipSlots[1] = 0x20000;
			equipSlots[2] = 0x70000;
			heroPalette = 1;
			break;
		}
		gameState.updateHeroStats();
	}

	public final void loadLevel(int level, boolean includeScript)
		throws IOException
	{
		// Reloading the same level is skipped, so its section state and savedSprites survive.
		if(currentLevel == level)
			return;
		game.gameCanvas.showMessage("Loading...");
		currentLevel = level;
		ByteArrayReader r = new ByteArrayReader();
		game.openResource(5, 1 + level, 4);
		r.readShort();
		spawnTable = readShortTable(r, 2);
		// The stored count is of pairs, so the number of shorts read is count * 2.
		int i = r.readShort() * 2;
		tileData = new short[i];
		for(int j = 0; j < i;)
			tileData[j++] = r.readShort();

		short s = r.readShort();
		sectionInfo = new short[s][];
		sectionData = new short[s][];
		sectionSprites = new short[s][][];
		// When includeScript is false, the existing savedSprites array is kept, for example the
		// one that loadGame built.
		if(includeScript)
			savedSprites = new int[s][][];
		for(int j = 0; j < s; j++)
		{
			short[] as = sectionInfo[j] = new short[7];
			for(int k = 0; k < 7; k++)
				as[k] = r.readShort();

			sectionSprites[j] = readShortTable(r, 3);
			int l = r.readShort() * 2;
			sectionData[j] = new short[l];
			for(int i1 = 0; i1 < l;)
				sectionData[j][i1++] = r.readShort();

		}

		r.reset();
		// Clearing the section forces the next setSection to load the map and to skip saving units
		// from the old level.
		currentSection = -1;
		for(int j = 0; j < 12; j++)
		{
			for(int k = 0; k < 4; k++)
				shopItems[j][k] = 0;

		}

		// For level 0 the roll level is 3. Since that is above 1, bonus rolls can occur even on
		// the first level.
		int roll = level + 3;
		// Rolls 20 to 29 random items at level + 3 to fill shopItems for this level.
		for(int remaining = RecordStoreUtil.randomInt(10) + 20; remaining-- != 0;)
			rollItem(roll, shopItems);

		// Level script commands are queued only on a fresh entry.
		if(includeScript)
			scriptRunner.appendCommands(tileData, 0, tileData.length / 2);
		gameState.hero.mode = 2;
	}

	/**
	 * The data is a count followed by count * width shorts. With width 2 and a count of 3, six
	 * shorts are read into three rows.
	 */
	private static final short[][] readShortTable(ByteArrayReader reader, int width)
		throws IOException
	{
		short count = reader.readShort();
		short table[][] = new short[count][];
		for(int j = 0; j < count; j++)
		{
			short row[] = table[j] = new short[width];
			for(int k = 0; k < width; k++)
				row[k] = reader.readShort();

		}

		return table;
	}

	/**
	 * Each value is cast to short, so values outside -32768 to 32767 wrap.
	 */
	private static final void writeShortArray(DataOutput output, int values[], int count)
		throws IOException
	{
		output.writeShort((short)count);
		for(int i1 = 0; i1 < count; i1++)
			output.writeShort((short)values[i1]);

	}

	/**
	 * When an array is passed in, it is filled in place and the stored count must not exceed its
	 * length. Entries past the count are left unchanged.
	 */
	private static final int[] readShortArray(DataInputStream input, int values[])
		throws IOException
	{
		short count = input.readShort();
		if(values == null)
			values = new int[count];
		for(int i = 0; i < count; i++)
			values[i] = input.readShort();

		return values;
	}

	/**
	 * Only the row count is written, not the width. The reader must therefore use the same width.
	 */
	private static final void writeShortMatrix(DataOutput output, int rows[][], int width)
		throws IOException
	{
		int j = rows.length;
		output.writeShort((short)j);
		for(int k = 0; k < j; k++)
		{
			int row[] = rows[k];
			for(int i1 = 0; i1 < width; i1++)
				output.writeShort((short)row[i1]);

		}

	}

	/**
	 * When rows are supplied, their existing row arrays are reused. The stored count must not
	 * exceed rows.length.
	 */
	private static final int[][] readShortMatrix(DataInputStream input, int rows[][], int width)
		throws IOException
	{
		short count = input.readShort();
		boolean create = rows == null;
		if(create)
			rows = new int[count][];
		for(int j = 0; j < count; j++)
		{
			if(create)
				rows[j] = new int[width];
			for(int k = 0; k < width; k++)
				rows[j][k] = input.readShort();

		}

		return rows;
	}

	public final void setSection(int section, boolean fresh)
		throws Exception
	{
		if(currentSection == section)
			return;
		// Units of the section being left are saved first. All units except type 1 are then
		// removed, which keeps the hero.
		if(currentSection != -1)
		{
			saveSprites();
			for(int j = 0; j < 27; j++)
			{
				Sprite unit = gameState.units[j];
				if(unit.type != 1)
					gameState.removeUnit(unit);
			}
		}
		currentSection = section;
		// A section is rebuilt from the map only when fresh is set and it has no saved units.
		// savedSprites must be non-null here, since it is indexed even when fresh is false.
		boolean loadFresh = fresh & savedSprites[section] == null;
		// Slot arrays are allocated once, then reset to -1 on every section change.
		for(int k = 21; k-- != 0;)
		{
			if(slotStates[k] == null)
				slotStates[k] = new int[4];
			for(int l = 0; l < 4; l++)
				slotStates[k][l] = -1;

		}

		for(int i1 = 0; i1 < sectionSprites[section].length; i1++)
		{
			short entry[] = sectionSprites[section][i1];
			short slot = entry[0];
			if(slot < 21)
			{
				slotStates[slot][2] = entry[1];
				slotStates[slot][3] = entry[2];
			}
		}

		// Column offset 2 skips the first two sectionInfo fields, so the resource ids start at
		// sectionInfo[section][2]. Field 1 is the spawn level read by rollItem and rollGold.
		loadSection(sectionInfo[section], 2, loadFresh);
		// Section script commands run only on a fresh load, so a revisit does not repeat them.
		if(loadFresh)
			scriptRunner.appendCommands(sectionData[section], 0, sectionData[section].length / 2);
	}

	private final void loadSection(short info[], int base, boolean fresh)
		throws Exception
	{
		ByteArrayReader reader = new ByteArrayReader();
		short resource = info[0 + base];
		game.openResource(5, resource, 4);
		// The header holds ints: section and layer counts, a width and height for each, then the
		// origin, tile size and the object, event and item counts.
		sectionCount = reader.readInt();
		layerCount = reader.readInt();
		sectionWidths = new int[sectionCount];
		sectionHeights = new int[sectionCount];
		for(int j = 0; j < sectionCount; j++)
		{
			sectionWidths[j] = reader.readInt();
			sectionHeights[j] = reader.readInt();
		}

		originX = reader.readInt();
		originY = reader.readInt();
		tileWidth = reader.readInt();
		tileHeight = reader.readInt();
		objectCount = reader.readInt();
		eventCount = reader.readInt();
		itemCount = reader.readInt();
		reader.reset();
		layers = new short[layerCount][][];
		for(int k = 0; k < layerCount; k++)
		{
			// Layer k uses dimension entry k, and its tile data comes from info[6 + k] when base
			// is 2.
			layers[k] = new short[sectionHeights[k]][sectionWidths[k]];
			short layerResource = info[4 + k + base];
			game.openResource(5, layerResource, 4);
			for(int i2 = 0; i2 < sectionHeights[k]; i2++)
			{
				short row[] = layers[k][i2];
				for(int k2 = 0; k2 < sectionWidths[k]; k2++)
					row[k2] = reader.readShort();

			}

			reader.reset();
		}

		short objectResource = info[1 + base];
		game.openResource(5, objectResource, 4);
		objectTable = new short[objectCount][12];
		for(int l = 0; l < objectCount; l++)
		{
			for(int i3 = 0; i3 < 12; i3++)
				objectTable[l][i3] = reader.readShort();

		}

		reader.reset();
		// The event and item tables are replaced only when their count is above 0. Otherwise the
		// static tables from the previous section are kept and passed to loadLayer.
		if(eventCount > 0)
		{
			short eventResource = info[2 + base];
			game.openResource(5, eventResource, 4);
			eventTable = new short[eventCount][7];
			for(int j1 = 0; j1 < eventCount; j1++)
			{
				for(int j3 = 0; j3 < 7; j3++)
					eventTable[j1][j3] = reader.readShort();

			}

			reader.reset();
		}
		if(itemCount > 0)
		{
			short itemResource = info[3 + base];
			game.openResource(5, itemResource, 4);
			itemTable = new short[itemCount];
			for(int k1 = 0; k1 < itemCount; k1++)
				itemTable[k1] = reader.readShort();

			reader.reset();
		}
		int imageCount = 1;
		int imageSet = 0;
		int imageId = 0;
		// Levels 2, 3 and 5 take image 44 from set 13, and every other level takes image 44 from
		// set 0.
		switch(currentLevel)
		{
		case 2: // '\002'
		case 3: // '\003'
		case 5: // '\005'
			imageSet = 13;
			imageId = 44;
			break;

		default:
			imageId = 44;
			break;
		}
		Image images[] = null;
		// Images already held by mapView for layer 0 are reused, so they are loaded only when none
		// exist.
		if(game.mapView.layerImages != null)
			images = game.mapView.layerImages[0];
		if(images == null)
		{
			images = new Image[imageCount];
			for(int l3 = 0; l3 < imageCount; l3++)
				images[l3] = game.loadImage(imageId++, imageSet);

		}
		game.mapView.loadLayer(0, images, 16, 16, layers[0], objectTable, eventTable, itemTable);
		placeSprites(fresh);
		// Dropped only after placeSprites, which still reads layers[0].
		layers = null;
	}

	/**
	 * Scans layer 0. Each positive tile indexes objectTable, where column 4 is the kind and column
	 * 5 the parameter. Kind 128 records a slot position, kind 9 creates a chest, and kind 10
	 * spawns a monster. Chests and monsters are created only on a fresh build.
	 */
	private final void placeSprites(boolean fresh)
	{
		try
		{
			for(int i = 0; i < sectionHeights[0]; i++)
			{
				short row[] = layers[0][i];
				for(int j = 0; j < sectionWidths[0]; j++)
				{
					short tile = row[j];
					if(tile <= 0)
						continue;
					short object[] = objectTable[tile];
					short param = object[5];
					game.mapView.tileToPixel(0, j, i, tileCoords);
					int x = tileCoords[0];
					int y = tileCoords[1];
					switch(object[4])
					{
					case 128: 
						int slot[] = slotStates[param];
						slot[0] = x;
						slot[1] = y;
						break;

					case 9: // '\t'
						if(fresh)
							createItem(param, x, y, 0x20000);
						break;

					case 10: // '\n'
						if(fresh)
							spawnSprite(param, x, y);
						break;
					}
				}

			}

			// On a revisit, units come from the saved 9-int records instead of the map.
			if(!fresh && savedSprites[currentSection] != null)
			{
				for(int k = 0; k < savedSprites[currentSection].length; k++)
				{
					int saved[] = savedSprites[currentSection][k];
					Sprite sprite = gameState.spawnUnit(saved[0], saved[1]);

					sprite.updateBounds(true);
					restoreSprite(sprite, saved);
				}

			}
		}
		catch(Exception _ex) { }
	}

	public final void unload()
	{
		// The -1 values make the next loadLevel and setSection do a full load.
		currentLevel = -1;
		currentSection = -1;
		savedSprites = null;
		sectionData = null;
		sectionInfo = null;
		spawnTable = null;
		tileData = null;
		sectionSprites = null;
		game.mapView.clear();
	}

	// First pass counts the units to keep, second pass stores them.
	private final void saveSprites()
	{
		int counting = 1;
		int count = 0;
		// Does nothing outside a section. Otherwise the do-loop runs exactly twice: a counting
		// pass, then an allocation, then a storing pass.
		if(currentSection == -1)
			return;
		int index = 0;
		do
		{
			for(int v3 = 0; v3 < gameState.units.length; v3++)
			{
				Sprite unit = gameState.units[v3];
				// Units of type 0, 1 or 4 are never stored. Units whose id is Integer.MAX_VALUE
				// are also skipped.
				switch(unit.type)
				{
				case 0: // '\0'
				case 1: // '\001'
				case 4: // '\004'
					continue;
				}
				if(unit.id != Integer.MAX_VALUE)
				{
					if(counting != 0)
					{
						count++;
					}
					else
					{
						int[] buf = savedSprites[currentSection][index++] = new int[9];
						saveSprite(unit, buf);
					}
				}
			}

			if(counting == 0)
				return;
			savedSprites[currentSection] = new int[count][];
			counting = 0;
		}
		while(true);
	}

	/**
	 * buf must hold at least 9 ints. timer is stored through an int cast.
	 */
	public void saveSprite(Sprite sprite, int[] buf)
	{
		buf[0] = sprite.type;
		buf[1] = sprite.id;
		buf[2] = sprite.typeIndex;
		buf[3] = sprite.posX;
		buf[4] = sprite.posY;
		buf[5] = sprite.hp;
		buf[6] = sprite.flags;
		buf[7] = sprite.animState;
		buf[8] = (int) sprite.timer;
	}
	
	public final void restoreSprite(Sprite sprite, int buf[])
	{
		sprite.type = buf[0];
		sprite.id = buf[1];
		sprite.typeIndex = buf[2];
		sprite.setPixelPosition(buf[3], buf[4]);
		sprite.hp = buf[5];
		sprite.flags = buf[6];
		sprite.animState = buf[7];
		sprite.timer = buf[8];
		short imageId = 0;
		int imageSet = 0;
		int speed = 0;
		short def[] = null;
		switch(buf[0])
		{
		case 2: // '\002'
			// For type 2, typeIndex must be 0 or greater, because def[2] is used as the divisor
			// below.
			if(sprite.typeIndex >= 0)
			{
				def = monsterDefs[sprite.typeIndex];
				imageId = def[9];
				imageSet = def[10];
				speed = 3;
			}
			if((sprite.flags & 0x8000) != 0)
				sprite.target = gameState.hero;
			// The health bar is scaled to 16. For example, 5 of 20 hit points gives 16 * 5 / 20 =
			// 4.
			sprite.barValue = 16 * Math.max(0, sprite.hp) / def[2];
			break;

		case 1: // '\001'
			imageId = 4;
			imageSet = heroPalette;
			speed = 8;
			break;

		case 3: // '\003'
			// Type 3 with typeIndex Integer.MAX_VALUE gets no definition. The image is 24 when
			// flag 0x20000 is set, otherwise 25.
			if(sprite.typeIndex >= 0)
				def = sprite.typeIndex != Integer.MAX_VALUE ? itemDefs[sprite.typeIndex] : null;
			imageId = (sprite.flags & 0x20000) != 0 ? (short) 24 : (short) 25;
			break;
		}
		if(imageId != 0)
			sprite.setImage(game.loadImage(imageId, imageSet), speed, imageId);
		sprite.stats = def;
		sprite.updateBounds(true);
	}

	public final Sprite spawnSprite(int type, int x, int y)
	{
		// A negative type picks from spawnTable by cumulative percent. With rows (3,60) and
		// (7,40), a roll of 75 fails the first row, leaves 15, which is below 40, so type 7 is
		// chosen. If the roll passes every row, null is returned.
		if(type < 0)
		{
			int roll = RecordStoreUtil.randomInt(100);
			int i;
			for(i = 0; i < spawnTable.length; i++)
			{
				short entry[] = spawnTable[i];
				if(roll < entry[1])
				{
					type = entry[0];
					break;
				}
				roll -= entry[1];
			}
			if(i >= spawnTable.length)
				return null;
		}
		// spawnUnit may return null, in which case null is returned with nothing set.
		Sprite sprite = gameState.spawnUnit(2, -1);
		if(sprite != null)
		{
			sprite.typeIndex = type;
			short def[] = monsterDefs[type];
			sprite.stats = def;
			sprite.flags = def[8];
			sprite.setImage(game.loadImage(def[9], def[10]), 3, def[9]);
			sprite.updateBounds(true);
			sprite.setPixelPosition(x, y);
			sprite.hp = def[2];
			sprite.barValue = Math.max(0, sprite.hp) * 16 / def[2];
		}
		return sprite;
	}

	public final Sprite createItem(int type, int x, int y, int flags)
	{
		short def[] = null;
		int value = 0;
		// Integer.MAX_VALUE yields an item with no definition and a value of 0.
		if(type != Integer.MAX_VALUE)
		{
			// Items with flag 0x20000 get 0x80000 on a 1-in-4 roll. A negative type then leaves
			// them without a definition.
			if((flags & 0x20000) != 0)
			{
				if(RecordStoreUtil.randomInt(4) == 0)
					flags |= 0x80000;
				if(type >= 0)
				{
					def = itemDefs[type];
					value = def[4];
				}
			}
			else if(type < 0)
			{
				// A negative non-chest type rolls an item at the section's level. The value
				// becomes the bonus, and the type becomes column 0 of the chosen definition.
				rollItem(-1, null);
				def = selectedDef;
				value = bonusRoll;
				type = def[0];
			}
			else
			{
				def = itemDefs[type];
				value = def[4];
			}
		}
		Sprite sprite = gameState.spawnUnit(3, -1);
		if(sprite != null)
		{
			sprite.typeIndex = type;
			sprite.stats = def;
			if(def != null)
				flags |= def[3];
			sprite.flags = flags;
			int imageId = (flags & 0x20000) != 0 ? 24 : 25;
			sprite.setImage(game.loadImage(imageId, 0), 0, imageId);
			sprite.updateBounds(true);
			sprite.setPixelPosition(x, y);
			// hp holds the item's value.
			sprite.hp = value;
		}
		return sprite;
	}

	public final void rollItem(int level, int[][] counts)
	{
		// A negative level means the current section's level, from sectionInfo column 1.
		if(level < 0)
			level = sectionInfo[currentSection][1];
		int roll = RecordStoreUtil.randomInt(100);
		int count = 0;
		selectedIndex = -1;
		bonusRoll = 0;
		// Walks itemDefs by cumulative chance in column 6. When the chances sum to less than 100,
		// the loop can end with no pick, leaving selectedIndex at -1 while selectedDef still
		// points at the last item checked; then nothing is counted.
		while (count < itemDefs.length && roll >= 0){
			selectedDef = itemDefs[count];
			short chance = selectedDef[6];
			if(roll >= chance)
			{
				roll -= chance;
				count++;
			}else{
				selectedIndex = count;
				// Each check that passes adds one bonus. At level 3 at most two are possible, and
				// the third check needs level 5 or more. A category-4 item then halves the result,
				// so 3 becomes 1. Example walk: with chances 50, 30 and 20, a roll of 65 leaves 15
				// after row 0 and picks row 1.
				if(level > 1)
				{
					if(RecordStoreUtil.randomInt(10) <= level)
						bonusRoll++;
					if(RecordStoreUtil.randomInt(20) <= level)
						bonusRoll++;
					if(level > 4 && RecordStoreUtil.randomInt(20) <= level)
						bonusRoll++;
				}
				if(selectedDef[1] == 4)
					bonusRoll >>= 1;
				break;
			}
		}
		if(selectedIndex >= 0 && counts != null)
			counts[selectedIndex][bonusRoll]++;
	}

	/**
	 * i is the level (negative means the section's level), and j is passed to randomInt for each
	 * roll. There are i + 1 rolls on top of a base of i + 1. For example, i = 2 gives 3 plus three
	 * rolls.
	 */
	public void rollGold(int i, int j)
	{
		if(i < 0)
			i = sectionInfo[currentSection][1];
		i++;
		foundGold = i;
		for(; i-- > 0;)
			foundGold += RecordStoreUtil.randomInt(j);

	}

	/**
	 * Resets found gold and rows 0 to 11 of foundItems.
	 */
	public void clearFound()
	{
		foundGold = 0;
		for(int i = 0; i < 12; i++)
		{
			for(int j = 0; j < 4; j++)
				foundItems[i][j] = 0;

		}

	}

	/**
	 * i packs an item index in its high 16 bits and a bonus in its low 16 bits. Unless flag bit 4
	 * of the item is set, bonuses 1, 2 and 3 add 300, 800 and 1500.
	 */
	public final int computePrice(int i, boolean flag)
	{
		int j = i & 0xffff;
		int k = i >> 16;
		int l = itemDefs[k][5];
		if((itemDefs[k][3] & 4) == 0)
			switch(j)
			{
			case 1: // '\001'
				l += 300;
				break;

			case 2: // '\002'
				l += 800;
				break;

			case 3: // '\003'
				l += 1500;
				break;
			}
		// Adding or subtracting 50 before dividing by 100 rounds to the nearest unit. With
		// stats[5] = 14, m is 2, and a price of 1000 loses (12000 + 50) / 100 = 120, giving 880.
		// With stats[5] = 8, m is -1, and 100 gains 6, giving 106. Selling halves the price, and
		// the floor is 1.
		int i1 = (stats[5] >> 1) - 5;
		l -= (i1 * l * 6 + (i1 <= 0 ? -50 : 50)) / 100;
		if(flag)
			l >>= 1;
		if(l < 1)
			l = 1;
		return l;
	}

	public String describeItem(int i, int j, boolean flag)
	{
		// Builds an optional '*', then the name from column 2, then "(+bonus)" when the bonus is
		// nonzero.
		StringBuffer stringbuffer = new StringBuffer(30);
		short def[] = itemDefs[i];
		if(flag)
			stringbuffer.append('*');
		stringbuffer.append(names[def[2]]);
		if(j != 0)
			stringbuffer.append("(+").append(j).append(')');
		return stringbuffer.toString();
	}

	public String describeItemDetails(int i, boolean flag, boolean flag1)
	{
		int j = i >> 16;
		int k = i & 0xffff;
		StringBuffer stringbuffer = new StringBuffer(128);
		stringbuffer.append(describeItem(j, k, false)).append('\n');
		short def[] = itemDefs[j];
		switch(def[1])
		{
		case 1: // '\001'
			// Column 7 is packed as by packCell. For example, 40 decodes to base 0, 1 die of size
			// 8, so with bonus 1 the damage range is 2-9.
			int l = def[7];

			int i1 = (l >> 10) + k;
			int j1 = l >> 5 & 0x1f;
			stringbuffer.append("attack: +").append(k).append("\ndamage: ").append(i1 + j1).append('-').append(i1 + (l & 0x1f) * j1).append("\nthreat: ").append(def[8]).append("\ncritical: x").append(def[9]);
			break;

		case 2: // '\002'
		case 3: // '\003'
			stringbuffer.append("armor value: ").append(k + def[7]);
			short bonus = def[8];
			if(bonus >= 0)
				stringbuffer.append("\nmax dex bonus: +").append(bonus);
			bonus = def[9];
			if(bonus > 0 && classType == 1)
				stringbuffer.append("\nspell failure: ").append(bonus * 5).append('%');
			break;

		case 4: // '\004'
			stringbuffer.append("restores ");
			// Restores 8 points at bonus 0 and 24 otherwise. Item index 0 restores hit points and
			// every other index restores mana.
			stringbuffer.append(k == 0 ? 8 : 24);
			if(j == 0)
				stringbuffer.append(" hit points");
			else
				stringbuffer.append(" mana points");
			break;
		}
		// Items with flag bits 1 or 4 show no prices.
		if((def[3] & 5) != 0)
			stringbuffer.append("Quest Item");
		else
		{
			if(flag)
				stringbuffer.append("\ncost: ").append(computePrice(i, false));
			if(flag1)
				stringbuffer.append("\nsell price: ").append(computePrice(i, true));
		}
		return stringbuffer.toString();
	}

	public String describeSprite(Sprite sprite)
	{
		StringBuffer stringbuffer = new StringBuffer(128);
		short def[] = sprite.stats;
		switch(sprite.type)
		{
		// Monster text: the name from column 1, current and maximum hit points, and one line for
		// each immunity flag that is set.
		case 2: // '\002'
			stringbuffer.append(names[def[1]]);
			stringbuffer.append("\nHit points: ").append(sprite.hp).append('/').append(def[2]);
			if((sprite.flags & 0x20) != 0)
				stringbuffer.append("\nSleep Immunity");
			if((sprite.flags & 0x100) != 0)
				stringbuffer.append("\nFire Immunity");
			if((sprite.flags & 0x200) != 0)
				stringbuffer.append("\nMagic Resistance");
			break;

		case 3: // '\003'
			stringbuffer.append((sprite.flags & 0x20000) == 0 ? "Loot" : "Chest");
			break;
		}
		return stringbuffer.toString();
	}

	public boolean saveGame()
		throws IOException
	{
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
		dataoutputstream.writeInt(maxHp);
		dataoutputstream.writeInt(maxMana);
		dataoutputstream.writeInt(mana);
		dataoutputstream.writeInt(heroLevel);
		dataoutputstream.writeInt(classType);
		dataoutputstream.writeInt(experience);
		dataoutputstream.writeInt(nextLevel);
		dataoutputstream.writeInt(gold);
		dataoutputstream.writeInt(heroPalette);
		// The hero goes through saveSprite, so the same 9-int layout is restored by restoreSprite.
		int heroData[] = new int[9];
		saveSprite(gameState.hero, heroData);
		for(int i = 0; i < 9; i++)
			dataoutputstream.writeInt(heroData[i]);
		writeShortArray(dataoutputstream, stats, 6);
		// Writes all 14 inventory rows, 4 shorts each, after a row count.
		writeShortMatrix(dataoutputstream, inventory, 4);
		for (int j = 0; j < equipSlots.length; j++) {
			dataoutputstream.writeInt(equipSlots[j]);
		}
		// The level and section are read back into savedLevel and savedSection. The field order
		// must stay matched with loadGame.
		dataoutputstream.writeInt(currentLevel);
		dataoutputstream.writeInt(currentSection);
		dataoutputstream.writeInt(gameState.secondsElapsed);
		dataoutputstream.writeInt(scriptRunner.flags);
		// Only the non-null slots among the first 10 are written, after their count. loadGame puts
		// them back in slots 0 to k-1.
		int k = 0;
		for (int j = 0; j < 10; j++) {
			if (scriptRunner.slots[j] != null) {
				k++;
			}
		}
		dataoutputstream.writeInt(k);
		for (int j = 0; j < 10; j++) {
			if (scriptRunner.slots[j] != null) {
				for (int j1 = 0; j1 < 4; j1++) {
					dataoutputstream.writeInt(scriptRunner.slots[j][j1]);
				}
			}
		}

		// Stores the current section's units first, so its live state is included. Each section
		// then writes its unit count, or -1 when it has no saved units.
		saveSprites();
		dataoutputstream.writeInt(sectionInfo.length);
		for (int j = 0; j < sectionInfo.length; j++) {
			int i1 = savedSprites[j] != null ? savedSprites[j].length : -1;
			dataoutputstream.writeInt(i1);
			for (int j1 = 0; j1 < i1; j1++) {
				for (int k1 = 0; k1 < 9; k1++) {
					dataoutputstream.writeInt(savedSprites[j][j1][k1]);
				}
			}
		}

		// The result of RecordStoreUtil.writeRecord is returned.
		return RecordStoreUtil.writeRecord("bg", 1, bytearrayoutputstream.toByteArray());
	}

	public void loadGame(DataInputStream datainputstream, boolean flag)
		throws IOException
	{
		maxHp = datainputstream.readInt();
		maxMana = datainputstream.readInt();
		mana = datainputstream.readInt();
		heroLevel = datainputstream.readInt();
		classType = datainputstream.readInt();
		experience = datainputstream.readInt();
		nextLevel = datainputstream.readInt();
		gold = datainputstream.readInt();
		heroPalette = datainputstream.readInt();
		int heroData[] = new int[9];
		for(int i = 0; i < 9; i++){
			heroData[i] = datainputstream.readInt();
		}
		// Reads the same field order that saveGame writes, and the hero's 9 ints are applied
		// through restoreSprite.
		restoreSprite(gameState.hero, heroData);
		readShortArray(datainputstream, stats);
		// Reads into the existing inventory rows, so the stored count must not exceed 14.
		readShortMatrix(datainputstream, inventory, 4);
		for(int j = 0; j < equipSlots.length; j++){
			equipSlots[j] = datainputstream.readInt();
		}
		// Stored into savedLevel and savedSection, not the current ones, so the current level and
		// section stay untouched.
		savedLevel = datainputstream.readInt();
		savedSection = datainputstream.readInt();
		// gameTime is set to the saved seconds times 1000.
		gameState.gameTime = gameState.secondsElapsed = datainputstream.readInt();
		gameState.gameTime *= 1000L;
		// The script runner is reset before its flags and slots are restored.
		scriptRunner.reset();
		scriptRunner.flags = datainputstream.readInt();
		int k = datainputstream.readInt();
		for(int j = 0; j < k; j++)
		{
			int slot[];
			scriptRunner.slots[j] = slot = new int[4];
			for(int j1 = 0; j1 < 4; j1++)
				slot[j1] = datainputstream.readInt();

		}

		int i1 = datainputstream.readInt();
		savedSprites = new int[i1][][];
		for(int k1 = 0; k1 < i1; k1++)
		{
			int l1 = datainputstream.readInt();
			// A count of -1 leaves the section null, so setSection can build it fresh.
			if(l1 >= 0)
				savedSprites[k1] = new int[l1][];
			for(int j2 = 0; j2 < l1; j2++)
			{
				savedSprites[k1][j2] = new int[9];
				for(int l = 0; l < 9; l++)
					savedSprites[k1][j2][l] = datainputstream.readInt();

			}

		}

	}

	// Packs a dice roll: base in the high bits, then dice count and die size in 5-bit fields.
	public static final short packCell(int i, int j, int k)
	{
		// For example, packCell(2, 6, 1) gives 1 << 10 | 2 << 5 | 6 = 1094.
		return (short)(k << 10 | i << 5 | j);
	}

	/**
	 * Decodes a packCell value and adds randomInt(size) + 1 for each die to the base. 1094 decodes
	 * to base 1 plus two rolls with randomInt(6) + 1.
	 */
	public static final int rollCell(short dice)
	{
		int i = dice >> 10;
		int j = dice >> 5 & 0x1f;
		int k = dice & 0x1f;
		for(int l = j; l-- > 0;)
			i += RecordStoreUtil.randomInt(k) + 1;

		return i;
	}

	static
	{
		hitPointGains = new int[] {
				10, 7, 8, 3
		};
		manaGains = new int[] {
				4, 10, 3, 6
		};
		// One row of six starting stats for each classType, copied by resetStats. Class 0 has
		// stats[5] = 10, so computePrice gets m = 0 and (0 - 50) / 100 truncates to 0, leaving the
		// price unchanged.
		baseStatTable = (new byte[][] {
				new byte[] {
						18, 16, 18, 10, 8, 10
				}, new byte[] {
						10, 14, 10, 18, 18, 10
				}
		});
		spellLimits = (new int[][] {
				new int[] {
						0, 0, 0, 0, 1, 1, 2, 2, 2, 2, 2
				}, new int[] {
						0, 1, 2, 3, 3, 4, 4, 4, 4, 4, 4
				}
		});
		spellOffsets = new int[] {
				0, 3
		};
		spellData = (new int[][] {
				new int[] {
						3, 30, 0, 8, 4
				}, new int[] {
						0, 0, 0, 16, 1
				}, new int[] {
						9, 0, 1, 32, 32
				}, new int[] {
						4, 0, 0, 32768, 18
				}, new int[] {
						5, -1, 2, 0x20000, 20
				}, new int[] {
						7, -1, 3, 256, 4
				}, new int[] {
						5, 0, 1, 0x10000, 26
				}, new int[] {
						10, 0, 4, 0x40000, 26
				}
		});
	}
}
