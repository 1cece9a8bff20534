/*
 * Writes the game's resource file r.dat, which startApp reads from the classpath. Maven runs it
 * after compiling (see pom.xml):
 *   java -cp target/classes src/data/ResourceFile.java target/classes/r.dat
 * Each chunk is an int length and its bytes, placed at GameData.mapOffsets[slot]; the slots are
 * those GameMIDletBDG.chunkIndex gives. The art is missing: every image is a blank placeholder of
 * plain fills, an indexed PNG whose 8-entry palette starts at byte 41, so that a palette chunk can
 * recolour it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import unnamed.GameData;

public class ResourceFile {

    static final int[] OFFSETS = GameData.mapOffsets;
    static final byte[] FILE = new byte[OFFSETS[OFFSETS.length - 1] + 32];

    public static void main(String[] args) throws IOException {
        images();
        palettes();
        data(0, defs());
        data(9, names());
        data(1, level0());
        data(2, level1());
        data(10, objects());
        data(13, header());
        data(14, layer(SECTION_0));
        data(15, header());
        data(16, layer(SECTION_1));
        data(17, header());
        data(18, layer(LEVEL_1));
        FileOutputStream out = new FileOutputStream(args[0]);
        out.write(FILE);
        out.close();
    }

    /** Writes one chunk into its slot, refusing one that runs into the next slot. */
    static void put(int slot, byte[] content) {
        int start = OFFSETS[slot];
        int end = FILE.length;
        for (int k = 0; k < OFFSETS.length; k++)
            if (OFFSETS[k] > start && OFFSETS[k] < end)
                end = OFFSETS[k];
        if (start + 4 + content.length > end)
            throw new IllegalStateException("chunk slot " + slot + " overflows by "
                    + (start + 4 + content.length - end) + " bytes");
        int n = content.length;
        FILE[start] = (byte) (n >> 24);
        FILE[start + 1] = (byte) (n >> 16);
        FILE[start + 2] = (byte) (n >> 8);
        FILE[start + 3] = (byte) n;
        System.arraycopy(content, 0, FILE, start + 4, n);
    }

    static void data(int n, byte[] content) {
        put(n + 18, content);
    }

    static void image(int i, byte[] png) {
        int[] large = {15, 20, 24, 25, 38, 40, 42, 44};
        int slot = i - 2;
        for (int k = 0; k < large.length; k++)
            if (large[k] == i)
                slot = 10 + k;
        put(slot, png);
    }

    /* ----------------------------------------------------- */
    /*     Images                                            */
    /* ----------------------------------------------------- */

    /** Sprites: 0 transparent, 1 skin, 2 body, 3 outline, 4 metal, 5 red, 6 green, 7 white. */
    static final int[] SPRITE = {0x000000, 0xf0c8a0, 0x8c8c8c, 0x202020, 0xd0d0d0, 0xb02020, 0x30a030, 0xffffff};
    /** Tiles: 0 black, 1-2 floor, 3-4 wall, 5 hazard, 6 rune, 7 gold. */
    static final int[] TILES = {0x000000, 0x6e6250, 0x5a5040, 0x404048, 0x70707c, 0xd04010, 0x3080e0, 0xe0c040};
    /** Body colours of palettes 1 to 13: palette 1 is the Sorcerer's robe. */
    static final int[] BODY = {0x3050c0, 0x8b5a2b, 0xe8e0c8, 0x6a2c8c, 0xc0a020, 0x208080, 0xa03060,
            0x507030, 0x905020, 0x304070, 0x707070, 0xc06010, 0x506070};

    static void images() throws IOException {
        byte[] p = canvas(176, 64);
        rect(p, 176, 0, 0, 176, 64, 3);
        rect(p, 176, 8, 8, 160, 48, 5);
        rect(p, 176, 16, 28, 144, 8, 7);
        image(2, png(176, 64, SPRITE, false, p));
        p = canvas(128, 96);
        rect(p, 128, 0, 0, 128, 96, 2);
        rect(p, 128, 16, 16, 96, 64, 4);
        image(3, png(128, 96, SPRITE, false, p));

        // The hero: 8 frames of 16x24, walking (0-5) and attacking (6-7).
        p = canvas(128, 24);
        for (int f = 0; f < 8; f++) {
            int x = f * 16;
            rect(p, 128, x + 5, 1, 6, 6, 1);
            rect(p, 128, x + 4, 7, 8, 10, 2);
            rect(p, 128, x + 4 + (f % 3), 17, 3, 7, 3);
            rect(p, 128, x + 9 - (f % 3), 17, 3, 7, 3);
            rect(p, 128, x + 12, f >= 6 ? 4 : 9, 2, 10, 4);
        }
        strip(4, 128, 24, p);

        // Monsters and NPCs: 3 frames of 16x20, two walking and one attacking.
        int[] faces = {5, 6, 7};
        for (int m = 0; m < 3; m++) {
            p = canvas(48, 20);
            for (int f = 0; f < 3; f++) {
                int x = f * 16;
                rect(p, 48, x + 3, 2, 10, 8, faces[m]);
                rect(p, 48, x + 4, 4, 2, 2, 3);
                rect(p, 48, x + 2, 10, 12, 7, 2);
                rect(p, 48, x + 3 + f, 17, 3, 3, 3);
                rect(p, 48, x + 10 - f, 17, 3, 3, 3);
                if (f == 2)
                    rect(p, 48, x + 13, 6, 3, 6, 4);
            }
            strip(6 + 2 * m, 48, 20, p);
        }

        p = canvas(32, 16);
        rect(p, 32, 2, 8, 12, 8, 5);
        rect(p, 32, 18, 12, 12, 4, 5);
        image(15, png(32, 16, SPRITE, true, p));
        p = canvas(8, 8);
        rect(p, 8, 1, 1, 6, 6, 7);
        rect(p, 8, 3, 3, 2, 2, 5);
        image(20, png(8, 8, SPRITE, true, p));
        p = canvas(16, 12);
        rect(p, 16, 0, 2, 16, 10, 3);
        rect(p, 16, 1, 3, 14, 8, 2);
        rect(p, 16, 7, 5, 2, 3, 4);
        rect(p, 16, 0, 2, 16, 1, 7);
        image(24, png(16, 12, TILES, true, p));
        p = canvas(10, 8);
        rect(p, 10, 1, 2, 8, 6, 7);
        image(25, png(10, 8, TILES, true, p));

        // Status icons: 5 frames of 16x16, one colour each.
        for (int icons = 38; icons <= 40; icons += 2) {
            p = canvas(80, 16);
            for (int f = 0; f < 5; f++) {
                rect(p, 80, f * 16 + 1, 1, 14, 14, 3);
                rect(p, 80, f * 16 + 3, 3, 10, 10, icons == 38 ? 4 + (f & 1) : 6 + (f & 1));
                rect(p, 80, f * 16 + 6, 6, 4, 4, 1 + f);
            }
            image(icons, png(80, 16, SPRITE, false, p));
        }
        p = canvas(8, 8);
        rect(p, 8, 0, 0, 8, 8, 6);
        rect(p, 8, 2, 2, 4, 4, 7);
        image(42, png(8, 8, TILES, true, p));

        // Tiles, numbered from 1: floor, wall, hazard, flag, trigger, passage, exit.
        p = canvas(112, 16);
        for (int t = 0; t < 7; t++) {
            int x = t * 16;
            rect(p, 112, x, 0, 16, 16, t == 1 ? 3 : 1);
            rect(p, 112, x + 3, 3, 2, 2, t == 1 ? 4 : 2);
            rect(p, 112, x + 10, 11, 2, 2, t == 1 ? 4 : 2);
        }
        rect(p, 112, 16, 7, 16, 1, 4);
        rect(p, 112, 32 + 3, 3, 10, 10, 5);
        rect(p, 112, 48 + 4, 4, 8, 8, 6);
        rect(p, 112, 64 + 2, 2, 12, 12, 7);
        rect(p, 112, 64 + 4, 4, 8, 8, 1);
        rect(p, 112, 80 + 1, 1, 14, 14, 7);
        rect(p, 112, 80 + 3, 3, 10, 10, 0);
        for (int s = 0; s < 4; s++)
            rect(p, 112, 96 + 2, 2 + s * 3, 12 - s * 3, 2, 7);
        image(44, png(112, 16, TILES, false, p));
    }

    /** Writes a sprite strip at image i and its mirrored strip, frames reversed, at i + 1. */
    static void strip(int i, int w, int h, byte[] p) throws IOException {
        image(i, png(w, h, SPRITE, true, p));
        byte[] m = new byte[p.length];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                m[y * w + x] = p[y * w + w - 1 - x];
        image(i + 1, png(w, h, SPRITE, true, m));
    }

    static byte[] canvas(int w, int h) {
        return new byte[w * h];
    }

    static void rect(byte[] p, int w, int x, int y, int rw, int rh, int colour) {
        for (int j = y; j < y + rh; j++)
            for (int i = x; i < x + rw; i++)
                p[j * w + i] = (byte) colour;
    }

    /** An 8-bit indexed PNG; with transparency, palette entry 0 is see-through. */
    static byte[] png(int w, int h, int[] palette, boolean transparent, byte[] pixels) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(header);
        hd.writeInt(w);
        hd.writeInt(h);
        hd.write(new byte[] {8, 3, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "PLTE", rgb(palette));
        if (transparent)
            chunk(out, "tRNS", new byte[] {0});
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(packed);
        for (int y = 0; y < h; y++) {
            z.write(0);
            z.write(pixels, y * w, w);
        }
        z.close();
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static byte[] rgb(int[] palette) {
        byte[] b = new byte[24];
        for (int i = 0; i < 8; i++) {
            b[3 * i] = (byte) (palette[i] >> 16);
            b[3 * i + 1] = (byte) (palette[i] >> 8);
            b[3 * i + 2] = (byte) palette[i];
        }
        return b;
    }

    static int crc(String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        return (int) crc.getValue();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt(crc(type, data));
    }

    /** Palette chunk n: the 24 RGB bytes and the CRC of its PLTE chunk, as loadImage copies them. */
    static void palettes() throws IOException {
        for (int n = 1; n <= BODY.length; n++) {
            int[] colours = SPRITE.clone();
            colours[2] = BODY[n - 1];
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            byte[] plte = rgb(colours);
            out.write(plte);
            out.writeInt(crc("PLTE", plte));
            put(n + 46, b.toByteArray());
        }
    }

    /* ----------------------------------------------------- */
    /*     Data chunks                                       */
    /* ----------------------------------------------------- */

    static byte[] shorts(int... values) {
        byte[] b = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            b[2 * i] = (byte) (values[i] >> 8);
            b[2 * i + 1] = (byte) values[i];
        }
        return b;
    }

    /** Dice as Dungeon.packCell packs them: count, sides and a flat bonus. */
    static int dice(int count, int sides, int bonus) {
        return bonus << 10 | count << 5 | sides;
    }

    /** Three saves in 5-bit fields, each stored plus one. */
    static int saves(int a, int b, int c) {
        return (a + 1) << 10 | (b + 1) << 5 | (c + 1);
    }

    // Names, by index in data chunk 9.
    static final String[] NAMES = {
        "Healing Potion", "Mana Potion", "Quarterstaff", "Short Sword", "Battleaxe", "Longsword",
        "Mace", "Robe", "Chainmail", "Leather Armor", "Small Shield", "Sage's Amulet",
        "Large Shield", "Silver Ring",
        "Kobold", "Goblin", "Sage", "Merchant", "Skeleton",
        "Welcome, traveller. Take this amulet, and my blessing.",
        "Go well, friend.",
        "Water drips somewhere in the dark.",
        "The rune answers the amulet: a cache opens!",
        "A rune glows faintly.",
        "The Crypt"
    };

    static byte[] names() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeShort(NAMES.length);
        for (int i = 0; i < NAMES.length; i++)
            out.writeUTF(NAMES[i]);
        return b.toByteArray();
    }

    static byte[] defs() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(shorts(0, 14));
        // itemDefs (the drop chances add up to 100): own index, slot, name, flags, bonus, price, drop chance, dice or armor,
        // threat or max dex, critical or spell failure.
        b.write(shorts(0, 4, 0, 0, 0, 50, 25, 0, 0, 0));
        b.write(shorts(1, 4, 1, 0, 0, 60, 20, 0, 0, 0));
        b.write(shorts(2, 1, 2, 0, 0, 10, 8, dice(1, 6, 0), 20, 2));
        b.write(shorts(3, 1, 3, 0, 0, 100, 8, dice(1, 6, 0), 19, 2));
        b.write(shorts(4, 1, 4, 0, 0, 200, 5, dice(1, 8, 0), 20, 3));
        b.write(shorts(5, 1, 5, 0, 0, 150, 6, dice(1, 8, 0), 19, 2));
        b.write(shorts(6, 1, 6, 0, 0, 120, 6, dice(1, 8, 0), 20, 2));
        b.write(shorts(7, 2, 7, 0, 0, 20, 6, 1, -1, 0));
        b.write(shorts(8, 2, 8, 0, 0, 300, 4, 5, 2, 6));
        b.write(shorts(9, 2, 9, 0, 0, 80, 6, 2, 6, 2));
        b.write(shorts(10, 3, 10, 0, 0, 60, 6, 1, -1, 1));
        b.write(shorts(11, 0, 11, 1, 0, 500, 0, 0, 0, 0));
        b.write(shorts(12, 3, 12, 0, 0, 150, 0, 2, -1, 3));
        b.write(shorts(13, 0, 13, 4, 0, 250, 0, 0, 0, 0));
        // monsterDefs: tag, name, max hp, level, defence, attack, damage, saves, flags, image,
        // palette, script.
        b.write(shorts(5));
        b.write(shorts(1, 14, 6, 1, 12, 1, dice(1, 4, 0), saves(1, 2, 0), 1, 6, 0, -1));
        b.write(shorts(2, 15, 8, 1, 13, 2, dice(1, 6, 0), saves(2, 1, 0), 3, 8, 0, -1));
        b.write(shorts(3, 16, 20, 2, 10, 0, dice(1, 2, 0), saves(1, 1, 4), 8, 10, 0, 0));
        b.write(shorts(4, 17, 20, 2, 10, 0, dice(1, 2, 0), saves(1, 1, 1), 16, 10, 2, -1));
        b.write(shorts(5, 18, 12, 2, 13, 2, dice(1, 6, 1), saves(1, 1, 1), 3 | 0x20, 8, 3, -1));
        // Scripts: unused, timer in seconds, options, branches; per branch the conditions and
        // the commands.
        b.write(shorts(3));
        int[] sage = {0, -1, 0, 2,
            1, 2, 0, 6, 0x02, 19, 0x05, 11, 0x06, 300, 0x07, 50, 0x0e, 0, 0x14, 0,
            0, 1, 0x02, 20};
        int[] drip = {0, 20, 1, 1,
            1, 0, 0, 1, 0x01, 21};
        int[] rune = {0, 0, 0, 2,
            1, 1, 0, 2, 0x02, 22, 0x07, 40,
            1, 0, 0, 1, 0x01, 23};
        int[][] scripts = {sage, drip, rune};
        for (int s = 0; s < scripts.length; s++) {
            b.write(shorts(scripts[s].length));
            b.write(shorts(scripts[s]));
        }
        // levelCount: the number of levels.
        b.write(shorts(2));
        return b.toByteArray();
    }

    /* ----------------------------------------------------- */
    /*     Levels and sections                               */
    /* ----------------------------------------------------- */

    static byte[] level0() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(shorts(0, 2, 0, 50, 1, 50));
        // Level script: the dripping timer, music, and into section 0 at slot 0.
        b.write(shorts(3, 0x03, 1, 0x15, 0, 0x11, 0x0000));
        b.write(shorts(2));
        // Section 0: a trigger on slot 1 starts the rune script; its script names the place.
        b.write(shorts(0, 1, 13, 10, 0, 0, 14));
        b.write(shorts(1, 1, 0x03, 2));
        b.write(shorts(1, 0x01, 24));
        // Section 1: stops the music and saves.
        b.write(shorts(0, 1, 15, 10, 0, 0, 16));
        b.write(shorts(0));
        b.write(shorts(2, 0x16, 0, 0x14, 0));
        return b.toByteArray();
    }

    static byte[] level1() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(shorts(0, 2, 1, 40, 4, 60));
        b.write(shorts(1, 0x11, 0x0000));
        b.write(shorts(1));
        b.write(shorts(0, 2, 17, 10, 0, 0, 18));
        b.write(shorts(0));
        b.write(shorts(0));
        return b.toByteArray();
    }

    /** Object rows: back tile, front tile, kind, param and flags; the legend letter names each. */
    static final String LEGEND = " .WSCMKN$HFTsPBXGZA";
    static final int[][] OBJECTS = {
        {0, 0, 0, 0, 0},          // ' ' no object
        {1, 0, 0, 0, 0},          // '.' floor
        {2, 0, 0, 0, 1},          // 'W' wall, solid
        {1, 0, 128, 0, 0},        // 'S' spawn slot 0
        {1, 0, 9, 10, 0},         // 'C' chest with a small shield
        {1, 0, 10, -1, 0},        // 'M' a monster from the spawn table
        {1, 0, 10, 0, 0},         // 'K' kobold
        {1, 0, 10, 2, 0},         // 'N' the sage
        {1, 0, 10, 3, 0},         // '$' the merchant
        {3, 0, 13, dice(1, 2, 0), 0}, // 'H' hazard
        {4, 0, 129, 1, 0},        // 'F' sets flag 1 while stood on
        {5, 0, 128, 1, 0},        // 'T' trigger slot 1
        {1, 0, 128, 2, 0},        // 's' slot 2, back from section 1
        {6, 0, 0x11, 0x0100, 0},  // 'P' passage to section 1, slot 0
        {6, 0, 0x11, 0x0002, 0},  // 'B' passage back to section 0, slot 2
        {7, 0, 0x12, 0, 0},       // 'X' leaves the level
        {1, 0, 10, 1, 0},         // 'G' goblin
        {1, 0, 10, 4, 0},         // 'Z' skeleton
        {1, 0, 9, 4, 0},          // 'A' chest with a battleaxe
    };

    static byte[] objects() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < OBJECTS.length; i++) {
            int[] o = OBJECTS[i];
            b.write(shorts(o[0], o[1], 0, 0, o[2], o[3], 0, 0, 0, 0, 0, o[4]));
        }
        return b.toByteArray();
    }

    static final int WIDTH = 18, HEIGHT = 15;

    /** Sizes, origin, walkable size in pixels and table counts, as Dungeon.loadSection reads them. */
    static byte[] header() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        int[] values = {1, 1, WIDTH, HEIGHT, 0, 0, WIDTH * 16, HEIGHT * 16, OBJECTS.length, 0, 0};
        for (int i = 0; i < values.length; i++)
            out.writeInt(values[i]);
        return b.toByteArray();
    }

    static byte[] layer(String[] rows) {
        int[] cells = new int[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++)
            for (int x = 0; x < WIDTH; x++)
                cells[y * WIDTH + x] = LEGEND.indexOf(rows[y].charAt(x));
        return shorts(cells);
    }

    static final String[] SECTION_0 = {
        "WWWWWWWWWWWWWWWWWW",
        "W................W",
        "W.S....C.........W",
        "W................W",
        "W.H.F.T..........W",
        "W......WWWW......W",
        "W...N..W..W...K..W",
        "W......W..W......W",
        "W...$..W..W...G..W",
        "W......WWWW......W",
        "W................W",
        "W................W",
        "W.s..........M...W",
        "W.P..............W",
        "WWWWWWWWWWWWWWWWWW",
    };

    static final String[] SECTION_1 = {
        "WWWWWWWWWWWWWWWWWW",
        "W................W",
        "W.S..............W",
        "W................W",
        "W................W",
        "W.....WWWWWW.....W",
        "W.....W....W..M..W",
        "W.B...W.A..W.....W",
        "W.....W....W.....W",
        "W.....WW..WW.....W",
        "W................W",
        "W.......M........W",
        "W................W",
        "W...............XW",
        "WWWWWWWWWWWWWWWWWW",
    };

    static final String[] LEVEL_1 = {
        "WWWWWWWWWWWWWWWWWW",
        "W................W",
        "W.S..............W",
        "W................W",
        "W.....Z..........W",
        "W................W",
        "W.......WW.......W",
        "W.......WW...G...W",
        "W................W",
        "W..........A.....W",
        "W................W",
        "W......M.........W",
        "W................W",
        "W...............XW",
        "WWWWWWWWWWWWWWWWWW",
    };
}
