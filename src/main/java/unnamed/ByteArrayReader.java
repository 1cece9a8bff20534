/*
 * Decodes big-endian primitives and text from one byte array shared by every instance, so all
 * readers move the same cursor. Callers point it at a buffer with setData, place the cursor with
 * setPosition, then call the read methods; each read advances position by the bytes it consumed.
 * readUTF hands this reader back to DataInputStream, which pulls its bytes through
 * readUnsignedShort and readFully. Reading past the end of the array throws
 * ArrayIndexOutOfBoundsException.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

// Big-endian DataInput reading from a static byte buffer
// (re-pointed by setData/setPosition).
public class ByteArrayReader implements DataInput {

    /**
     * Static, so one buffer and one cursor serve every instance; setData leaves position
     * untouched, so set the position after swapping buffers.
     */
    public static byte[] data;
    public static int position;

    public static void setData(byte[] data) {
        ByteArrayReader.data = data;
    }

    public static void setPosition(int position) {
        ByteArrayReader.position = position;
    }

    public void readFully(byte[] buffer) {
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = data[position++];
    }

    /**
     * Fills buffer[start] to buffer[start + length - 1]; a length of zero copies nothing and
     * leaves position unchanged.
     */
    public void readFully(byte[] buffer, int start, int length) {
        for (int i = start; i < start + length; i++)
            buffer[i] = data[position++];
    }

    public int readUnsignedByte() {
        return data[position++] & 0xff;
    }

    public int readUnsignedShort() {
        // Masking stops the high byte from sign-extending: bytes 0x12 0x34 give 0x1234 (4660) and
        // 0xFF 0xFE give 65534.
        return (data[position++] & 0xff) << 8 | data[position++] & 0xff;
    }

    public String readUTF() throws IOException {
        // An unsigned two-byte length, then that many bytes of modified UTF-8.
        return DataInputStream.readUTF(this);
    }

    public int readInt() {
        return (data[position++] & 0xff) << 24 | (data[position++] & 0xff) << 16
                | (data[position++] & 0xff) << 8 | data[position++] & 0xff;
    }

    public long readLong() {
        return (long) (data[position++] & 0xff) << 56
                | (long) (data[position++] & 0xff) << 48
                | (long) (data[position++] & 0xff) << 40
                | (long) (data[position++] & 0xff) << 32
                | (long) (data[position++] & 0xff) << 24
                | (long) (data[position++] & 0xff) << 16
                | (long) (data[position++] & 0xff) << 8
                | data[position++] & 0xff;
    }

    public int skipBytes(int n) {
        // The cursor moves by n with no bounds test and all n are reported as skipped; a negative
        // n moves it back.
        position += n;
        return n;
    }

    public byte readByte() {
        return data[position++];
    }

    public boolean readBoolean() {
        return data[position++] != 0;
    }

    public char readChar() {
        // The high byte is not masked, but the char cast keeps only 16 bits: 0xFF 0x41 gives
        // 0xFF41.
        return (char) (data[position++] << 8 | data[position++] & 0xff);
    }

    public short readShort() {
        // Bytes 0xFF 0xFE give -2, since the short cast keeps the sign bit.
        return (short) (data[position++] << 8 | data[position++] & 0xff);
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    // Reads bytes up to a line feed, dropping carriage returns; null at the end of the data.
    public String readLine() {
        if (position >= data.length)
            return null;
        StringBuffer line = new StringBuffer();
        while (position < data.length) {
            // Each byte becomes the char of the same value from 0 to 255, with no multi-byte
            // decoding.
            char c = (char) (data[position++] & 0xff);
            if (c == '\n')
                break;
            if (c != '\r')
                line.append(c);
        }
        return line.toString();
    }

    /**
     * Does nothing; only setPosition and the reads move the cursor.
     */
    public void reset() {
    }
}
