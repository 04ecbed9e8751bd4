package app.codec;

/**
 * Table driven UTF-8 decoder.
 *
 * <p>Overlong forms, surrogate code points and code points above U+10FFFF are rejected.</p>
 */
public class Utf8Decoder {
    /**
     * Start state for each lead byte 0x80 - 0xFF, indexed by {@code byte & 0x7F}.
     *
     * <pre>
     * low 8 bits:  start state ({@code -2} for a byte that cannot start a sequence)
     * higher bits: payload bits of the lead byte
     * </pre>
     */
    private static final short[] stateTable = new short[128];

    /**
     * State transition lookup array.
     *
     * <pre>
     * transitionTable[current_state + continuation_byte_high_nibble]
     * </pre>
     *
     * The new state values include:
     *
     * <pre>
     * -1: Sequence complete.
     * -2: Malformed sequence.
     * other values: More continuation bytes follow.
     * </pre>
     */
    private static final byte[] transitionTable = new byte[112];

    static {
        // Byte class of each lead byte 0x80 - 0xFF, indexed by (byte & 0x7F).
        final byte[] classes = new byte[128];
        fill(classes, 0, 15, (byte) 1);
        fill(classes, 16, 31, (byte) 2);
        fill(classes, 32, 63, (byte) 3);
        fill(classes, 64, 65, (byte) 0);
        fill(classes, 66, 95, (byte) 4);
        fill(classes, 96, 96, (byte) 5);
        fill(classes, 97, 108, (byte) 6);
        fill(classes, 109, 109, (byte) 7);
        fill(classes, 110, 111, (byte) 6);
        fill(classes, 112, 112, (byte) 8);
        fill(classes, 113, 115, (byte) 9);
        fill(classes, 116, 116, (byte) 10);
        fill(classes, 117, 127, (byte) 0);

        // Every state is a multiple of 16 up to 0x60, plus a nibble 0 - 15, so indexes stay below
        // 112.
        fill(transitionTable, 0, transitionTable.length - 1, (byte) -2); // Everything malformed by default.
        fill(transitionTable, 8, 11, (byte) -1); // State 0: the last continuation byte ends the sequence.
        // States 0x10 - 0x60 accept only the continuation nibbles listed for them; any other byte
        // gives -2.
        fill(transitionTable, 24, 27, (byte) 0);
        fill(transitionTable, 40, 43, (byte) 0x10);
        // State 0x30 takes only nibbles A - B and state 0x40 only 8 - 9, narrowing the second byte
        // for those lead bytes.
        fill(transitionTable, 58, 59, (byte) 0);
        fill(transitionTable, 72, 73, (byte) 0);
        fill(transitionTable, 89, 91, (byte) 0x10);
        fill(transitionTable, 104, 104, (byte) 0x10);

        final byte[] d = {
            0, 0, 0, 0,
            31, 15, 15, 15, 7, 7, 7, // Payload mask of the lead byte, per byte class.
        };

        // Classes 0 - 3 get state -2 and mask 0, so those lead bytes are rejected with no payload.
        final byte[] s = {
            -2, -2, -2, -2,
            0,
            0x30, 0x10, 0x40, 0x50, 0x20, 0x60, // Start state, per byte class.
        };

        for (int i = 0; i < 128; ++i) {
            // {initial data} << 8 | {state machine value}
            final byte c = classes[i];
            // Example: lead byte 0xC3 has index 67, class 4, mask 31 and state 0. That gives
            // payload 3 and entry 0x0300, so exactly one continuation byte follows.
            stateTable[i] = (short) (s[c] | (d[c] & i) << 8);
        }
    }

    /**
     * Fills a[start] through a[end] inclusive.
     */
    private static void fill(byte[] a, int start, int end, byte value) {
        while (start <= end) a[start++] = value;
    }

    /**
     * Decodes a UTF-8 {@code byte[]} array of bytes to a Java {@code char[]} array of UTF-16 encoded characters.
     *
     * @param in Input byte array.
     * @param out Output character array.
     * @return Number of characters written, or {@code -1} if the input is malformed or {@code out} is too small.
     */
    public static int decode(final byte[] in, final char[] out) {
        int i = 0, /* in array index */ e = 0; /* out array index */

        while (i < in.length) {
            byte b = in[i++];

            // Signed bytes 0 - 127 are the single-byte range. Bytes 0x80 - 0xFF are negative here.
            if (b >= 0) { // [0x0 - 0x7F], ASCII.
                if (e >= out.length) return -1; // Not enough space in out.
                out[e++] = (char) b;
                continue;
            }

            // Start state and payload of the lead byte.
            final short d = stateTable[b & 0x7F];
            int c = d >>> 8; // Payload bits of the lead byte.
            // The byte cast keeps the low 8 bits, so an invalid lead byte yields -2 and skips the
            // loop.
            b = (byte) d; // New state.

            while (b >= 0) { // Get continuation bytes.
                // A sequence cut off at the end of the input is rejected.
                if (i >= in.length) return -1;
                final byte b2 = in[i++]; // Continuation byte
                // Each continuation byte adds 6 payload bits below the ones already collected.
                c = c << 6 | b2 & 0x3F;

                // Next state from the high nibble of the continuation byte.
                b = transitionTable[Byte.toUnsignedInt(b) + ((Byte.toUnsignedInt(b2)) >>> 4)];
            }

            // After the loop the state is -1 (complete) or -2.
            if (b == -2) return -1; // Malformed sequence.

            if (c <= 0xFFFF) {
                if (e >= out.length) return -1;
                out[e++] = (char) c;
            } else {
                // A supplementary character needs two free slots.
                if (e >= out.length - 1) return -1; // Not enough space in out for surrogate pair.
                // 0xD7C0 is 0xD800 - 0x40, which folds in the 0x10000 offset. For example, U+1F600
                // gives 0xD83D then 0xDE00.
                out[e++] = (char) (0xD7C0 + (c >>> 10));
                out[e++] = (char) (0xDC00 + (c & 0x3FF));
            }
        }

        return e;
    }
}
