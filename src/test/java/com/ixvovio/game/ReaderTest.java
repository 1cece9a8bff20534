/*
 * Feeds known bytes to ByteArrayReader, whose data and position are static and set before a reader
 * is created. It compares the reads with DataInput's rules.
 */
package com.ixvovio.game;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import unnamed.ByteArrayReader;

/** The resource reader keeps the DataInput rules the level and name loading rest on. */
public class ReaderTest {

    @Test
    public void unsignedReadsAndFillingPartOfABuffer() {
        ByteArrayReader.setData(new byte[] {(byte) 0xc8, (byte) 0x9c, 0x40, 1, 2, 3, 4});
        ByteArrayReader.setPosition(0);
        ByteArrayReader r = new ByteArrayReader();
        // 0xc8 reads as 200 unsigned. The next two bytes, 0x9c 0x40, read big-endian as 40000,
        // beyond a signed short's range.
        assertEquals(200, r.readUnsignedByte());
        assertEquals(40000, r.readUnsignedShort());
        byte[] buffer = new byte[5];
        // Filling 3 bytes at offset 2 leaves the first two bytes zero and consumes exactly 3, so
        // the next readByte gets 4.
        r.readFully(buffer, 2, 3);
        assertArrayEquals(new byte[] {0, 0, 1, 2, 3}, buffer);
        assertEquals(4, r.readByte());
    }

    @Test
    public void namesAreModifiedUtf8() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeUTF encodes each half of the surrogate pair as its own 3-byte sequence, which is
        // modified UTF-8. readUTF must decode both halves back to the same two chars.
        out.writeUTF("Épée \uD83D\uDDE1");
        out.writeUTF("Axe");
        ByteArrayReader.setData(bytes.toByteArray());
        ByteArrayReader.setPosition(0);
        ByteArrayReader r = new ByteArrayReader();
        assertEquals("Épée \uD83D\uDDE1", r.readUTF());
        assertEquals("Axe", r.readUTF());
    }
}
