/*
 * Turns bytes into two hex digits each, either into a caller's array or streamed to an
 * OutputStream in chunks, and builds a reverse table mapping digit characters back to values; the
 * constructor fills that table.
 */
package app.codec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Hex (hexadecimal) encoder, with a reverse lookup table for decoding.
 */
public class HexCodec {
    protected final byte[] digits = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
    // Maps an ASCII hex digit (either case) to its value, -1 for any other character.
    protected final byte[] reverseTable = new byte[128];

    public HexCodec() { this.initTables(); }

    /**
     * Encodes 36 input bytes at a time into a 72-byte buffer, since each byte yields two digits;
     * for n = 100 it writes 72, 72 and 56 bytes and returns 200, and for n of zero or less it
     * writes nothing and returns n * 2.
     */
    public int encodeToStream(final byte[] in, int o, int n, final OutputStream out) throws IOException {
        final int length = n;
        final byte[] buf = new byte[72];
        while (n > 0) {
            final int k = Math.min(36, n);
            out.write(buf, 0, this.encodeChunk(in, o, k, buf, 0));
            o += k;
            n -= k;
        }
        return length * 2;
    }

    /**
     * Writes the high nibble's digit, then the low one's, from index j, so out needs 2n free
     * places; returns 2n.
     */
    public int encodeChunk(final byte[] in, int o, final int n, final byte[] out, final int j) {
        int k = j;
        for (int no = o + n; o < no; ++o) {
            final int b = in[o] & 0xFF;
            out[k++] = this.digits[b >>> 4];
            out[k++] = this.digits[b & 0xF];
        }
        return k - j;
    }

    protected void initTables() {
        int n;
        for (n = 0; n < this.reverseTable.length; ++n) this.reverseTable[n] = -1;
        // Each digit's byte value indexes its position, so every digit must be below 128.
        for (n = 0; n < this.digits.length; ++n) this.reverseTable[this.digits[n]] = (byte) n;
        // Gives indices 65 to 70 the same values as 97 to 102, which covers the other case named
        // in the field comment.
        this.reverseTable[65] = this.reverseTable[97];
        this.reverseTable[66] = this.reverseTable[98];
        this.reverseTable[67] = this.reverseTable[99];
        this.reverseTable[68] = this.reverseTable[100];
        this.reverseTable[69] = this.reverseTable[101];
        this.reverseTable[70] = this.reverseTable[102];
    }
}
