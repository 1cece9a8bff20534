/*
 * Provides integer math where 1024 stands for 1.0 (10 fractional bits) and a 2D vector is an
 * int[2] of x then y. Each method that yields a vector writes it into an array the caller passes
 * first, so none of them allocates. sqrt turns sqrtTable, read through unsigned, into an integer
 * root; length and circleIntersect call sqrt, and normalize divides by length. Squared terms are
 * shifted right by 5 first to stay within int range, at the cost of their low 5 bits.
 */
package unnamed;

/**
 * Fixed-point integer and vector math functions
 */
public final class VectorMath {
    /**
     * Ninety bytes; entries above 0x7f are negative as Java bytes, so they must be read through
     * unsigned() to get 0 to 255.
     */
    public static final byte[] sinTable = {
            (byte)0x00, (byte)0x04, (byte)0x08, (byte)0x0D,
            (byte)0x11, (byte)0x16, (byte)0x1a, (byte)0x1f,
            (byte)0x23, (byte)0x28, (byte)0x2c, (byte)0x30,
            (byte)0x35, (byte)0x39, (byte)0x3d, (byte)0x42,
            (byte)0x46, (byte)0x4a, (byte)0x4f, (byte)0x53,
            (byte)0x57, (byte)0x5b, (byte)0x5f, (byte)0x64,
            (byte)0x68, (byte)0x6c, (byte)0x70, (byte)0x74,
            (byte)0x78, (byte)0x7c, (byte)0x80, (byte)0x83,
            (byte)0x87, (byte)0x8b, (byte)0x8f, (byte)0x92,
            (byte)0x96, (byte)0x9a, (byte)0x9d, (byte)0xa1,
            (byte)0xa4, (byte)0xa7, (byte)0xab, (byte)0xae,
            (byte)0xb1, (byte)0xb5, (byte)0xb8, (byte)0xbb,
            (byte)0xbe, (byte)0xc1, (byte)0xc4, (byte)0xc6,
            (byte)0xc9, (byte)0xcc, (byte)0xcf, (byte)0xd1,
            (byte)0xd4, (byte)0xd6, (byte)0xd9, (byte)0xdb,
            (byte)0xdd, (byte)0xdf, (byte)0xe2, (byte)0xe4,
            (byte)0xe6, (byte)0xe8, (byte)0xe9, (byte)0xeb,
            (byte)0xed, (byte)0xee, (byte)0xf0, (byte)0xf2,
            (byte)0xf3, (byte)0xf4, (byte)0xf6, (byte)0xf7,
            (byte)0xf8, (byte)0xf9, (byte)0xfa, (byte)0xfb,
            (byte)0xfc, (byte)0xfc, (byte)0xfd, (byte)0xfe,
            (byte)0xfe, (byte)0xff, (byte)0xff, (byte)0xff,
            (byte)0xff, (byte)0xff };

    /**
     * Fifty-one ascending ints from 0 to 90, indexed 0 to 50 as the inline comments mark.
     */
    public static final int[] stepTable = {
            0, 1, 2, 3, // 0-3
            4, 5, 6, 8, 9, 10, 11, 12, // 4-11
            13, 15, 16, 17, 18, 19, 21, 22, // 12-19
            23, 24, 26, 27, 28, 30, 31, 32, // 20-27
            34, 35, 36, 38, 39, 41, 42, 44, // 28-35
            46, 47, 49, 51, 53, 55, 57, 59, // 36-43
            61, 64, 66, 70, 73, 78, 90      // 44-50
    };

    /**
     * Ninety-one ints falling from 180 at index 0 to 0 at index 90.
     */
    public static final int[] arcTable = {
        180, 167, 162, 158, 155, 152, 150, 147,
        145, 143, 141, 139, 137, 135, 133, 131,
        130, 128, 126, 125, 123, 122, 120, 119,
        117, 116, 114, 113, 112, 110, 109, 108,
        106, 105, 104, 102, 101, 100, 98, 97,
        96, 95, 93, 92, 91, 89, 88, 87,
        86, 84, 83, 82, 81, 79, 78, 77,
        75, 74, 73, 71, 70, 69, 67, 66,
        65, 63, 62, 60, 59, 57, 56, 54,
        53, 51, 49, 48, 46, 44, 42, 40,
        38, 36, 34, 32, 29, 27, 24, 21,
        17, 12, 0
    };

    /**
     * 256 entries, one for each index sqrt can form; values past 0x7f need unsigned(). sqrt reads
     * an entry as 16 times the root of its index: for 100 the entry is 160, and 160 >> 4 gives 10.
     */
    public static final byte[] sqrtTable = {
            (byte)0x00, (byte)0x10, (byte)0x16, (byte)0x1b,
            (byte)0x20, (byte)0x23, (byte)0x27, (byte)0x2a,
            (byte)0x2d, (byte)0x30, (byte)0x32, (byte)0x35,
            (byte)0x37, (byte)0x39, (byte)0x3b, (byte)0x3d,
            (byte)0x40, (byte)0x41, (byte)0x43, (byte)0x45,
            (byte)0x47, (byte)0x49, (byte)0x4b, (byte)0x4c,
            (byte)0x4e, (byte)0x50, (byte)0x51, (byte)0x53,
            (byte)0x54, (byte)0x56, (byte)0x57, (byte)0x59,
            (byte)0x5a, (byte)0x5b, (byte)0x5d, (byte)0x5e,
            (byte)0x60, (byte)0x61, (byte)0x62, (byte)0x63,
            (byte)0x65, (byte)0x66, (byte)0x67, (byte)0x68,
            (byte)0x6a, (byte)0x6b, (byte)0x6c, (byte)0x6d,
            (byte)0x6e, (byte)0x70, (byte)0x71, (byte)0x72,
            (byte)0x73, (byte)0x74, (byte)0x75, (byte)0x76,
            (byte)0x77, (byte)0x78, (byte)0x79, (byte)0x7a,
            (byte)0x7b, (byte)0x7c, (byte)0x7d, (byte)0x7e,
            (byte)0x80, (byte)0x80, (byte)0x81, (byte)0x82,
            (byte)0x83, (byte)0x84, (byte)0x85, (byte)0x86,
            (byte)0x87, (byte)0x88, (byte)0x89, (byte)0x8a,
            (byte)0x8b, (byte)0x8c, (byte)0x8d, (byte)0x8e,
            (byte)0x8f, (byte)0x90, (byte)0x90, (byte)0x91,
            (byte)0x92, (byte)0x93, (byte)0x94, (byte)0x95,
            (byte)0x96, (byte)0x96, (byte)0x97, (byte)0x98,
            (byte)0x99, (byte)0x9a, (byte)0x9b, (byte)0x9b,
            (byte)0x9c, (byte)0x9d, (byte)0x9e, (byte)0x9f,
            (byte)0xa0, (byte)0xa0, (byte)0xa1, (byte)0xa2,
            (byte)0xa3, (byte)0xa3, (byte)0xa4, (byte)0xa5,
            (byte)0xa6, (byte)0xa7, (byte)0xa7, (byte)0xa8,
            (byte)0xa9, (byte)0xaa, (byte)0xaa, (byte)0xab,
            (byte)0xac, (byte)0xad, (byte)0xad, (byte)0xae,
            (byte)0xaf, (byte)0xb0, (byte)0xb0, (byte)0xb1,
            (byte)0xb2, (byte)0xb2, (byte)0xb3, (byte)0xb4,
            (byte)0xb5, (byte)0xb5, (byte)0xb6, (byte)0xb7,
            (byte)0xb7, (byte)0xb8, (byte)0xb9, (byte)0xb9,
            (byte)0xba, (byte)0xbb, (byte)0xbb, (byte)0xbc,
            (byte)0xbd, (byte)0xbd, (byte)0xbe, (byte)0xbf,
            (byte)0xc0, (byte)0xc0, (byte)0xc1, (byte)0xc1,
            (byte)0xc2, (byte)0xc3, (byte)0xc3, (byte)0xc4,
            (byte)0xc5, (byte)0xc5, (byte)0xc6, (byte)0xc7,
            (byte)0xc7, (byte)0xc8, (byte)0xc9, (byte)0xc9,
            (byte)0xca, (byte)0xcb, (byte)0xcb, (byte)0xcc,
            (byte)0xcc, (byte)0xcd, (byte)0xce, (byte)0xce,
            (byte)0xcf, (byte)0xd0, (byte)0xd0, (byte)0xd1,
            (byte)0xd1, (byte)0xd2, (byte)0xd3, (byte)0xd3,
            (byte)0xd4, (byte)0xd4, (byte)0xd5, (byte)0xd6,
            (byte)0xd6, (byte)0xd7, (byte)0xd7, (byte)0xd8,
            (byte)0xd9, (byte)0xd9, (byte)0xda, (byte)0xda,
            (byte)0xdb, (byte)0xdb, (byte)0xdc, (byte)0xdd,
            (byte)0xdd, (byte)0xde, (byte)0xde, (byte)0xdf,
            (byte)0xe0, (byte)0xe0, (byte)0xe1, (byte)0xe1,
            (byte)0xe2, (byte)0xe2, (byte)0xe3, (byte)0xe3,
            (byte)0xe4, (byte)0xe5, (byte)0xe5, (byte)0xe6,
            (byte)0xe6, (byte)0xe7, (byte)0xe7, (byte)0xe8,
            (byte)0xe8, (byte)0xe9, (byte)0xea, (byte)0xea,
            (byte)0xeb, (byte)0xeb, (byte)0xec, (byte)0xec,
            (byte)0xed, (byte)0xed, (byte)0xee, (byte)0xee,
            (byte)0xef, (byte)0xf0, (byte)0xf0, (byte)0xf1,
            (byte)0xf1, (byte)0xf2, (byte)0xf2, (byte)0xf3,
            (byte)0xf3, (byte)0xf4, (byte)0xf4, (byte)0xf5,
            (byte)0xf5, (byte)0xf6, (byte)0xf6, (byte)0xf7,
            (byte)0xf7, (byte)0xf8, (byte)0xf8, (byte)0xf9,
            (byte)0xf9, (byte)0xfa, (byte)0xfa, (byte)0xfb,
            (byte)0xfb, (byte)0xfc, (byte)0xfc, (byte)0xfd,
            (byte)0xfd, (byte)0xfe, (byte)0xfe, (byte)0xff };

    private static final int[] scratchA = new int[2];
    private static final int[] scratchB = new int[2];
    private static final int[] scratchC = new int[2];

    // Integer square root: table estimate, refined by Newton steps for large values
    public static final int sqrt(int value) {
        int res = 0;
        // The flags record how many Newton steps the range chose: none below 0x10000, one below
        // 0x1000000, two from there up.
        boolean noIterate = false;
        boolean singleIteration = false;
        // From 0x10000 up, each branch picks an even shift 2k that puts the table index in
        // 64..255, keeping 7 or 8 significant bits, then scales the entry by 2 to the power k - 4.
        if (value >= 0x00010000) {
            if (value >= 0x01000000) {
                if (value >= 0x10000000) {
                    if (value >= 0x40000000) {
                        // Here value >> 24 reaches only 127, since an int stays below 2^31; k is
                        // 12, so the entry is shifted left by 8.
                        res = (unsigned(sqrtTable[value >> 24]) << 8);
                    } else {
                        res = (unsigned(sqrtTable[value >> 22]) << 7);
                    }
                } else {
                    if (value >= 0x04000000) {
                        res = (unsigned(sqrtTable[value >> 20]) << 6);
                    } else {
                        res = (unsigned(sqrtTable[value >> 18]) << 5);
                    }
                }
            } else {
                if (value >= 0x00100000) {
                    if (value >= 0x00400000) {
                        res = (unsigned(sqrtTable[value >> 16]) << 4);
                    } else {
                        res = (unsigned(sqrtTable[value >> 14]) << 3);
                    }
                } else {
                    if (value >= 0x00040000) {
                        res = (unsigned(sqrtTable[value >> 12]) << 2);
                    } else {
                        // Example 65536: index 65536 >> 10 = 64, entry 128, << 1 gives 256; one
                        // Newton step gives (256 + 1 + 256) >> 1 = 256, and 256 * 256 is not above
                        // 65536, so 256 is returned.
                        res = (unsigned(sqrtTable[value >> 10]) << 1);
                    }
                }
                // This whole range of 0x10000 to 0xFFFFFF takes one Newton step; larger values
                // take two.
                singleIteration = true;
            }
        } else {
            if (value < 0x00000100) {
                // Below 256 the table is read directly and the result returned without the closing
                // check. A negative value also reaches this line and throws
                // ArrayIndexOutOfBoundsException, so callers must pass value of at least 0.
                return unsigned(sqrtTable[value]) >> 4;
            }
            if (value >= 0x00001000) {
                if (value >= 0x00004000) {
                    // Below 0x10000 the scaling shifts right rather than left, 1 is added to the
                    // entry, and no Newton step follows; the closing check can take back at most
                    // one.
                    res = (unsigned(sqrtTable[value >> 8]) >> 0) + 1;
                } else {
                    res = (unsigned(sqrtTable[value >> 6]) >> 1) + 1;
                }
            } else {
                if (value >= 0x00000400) {
                    res = (unsigned(sqrtTable[value >> 4]) >> 2) + 1;
                } else {
                    res = (unsigned(sqrtTable[value >> 2]) >> 3) + 1;
                }
            }
            noIterate = true;
        }
        if (!noIterate) {
            // Newton step for the root: average res with value / res, where the extra 1 makes the
            // halving round up.
            if (singleIteration) res = ((res + 1 + value / res) >> 1);
            else {
                res = ((res + 1 + value / res) >> 1);
                res = ((res + 1 + value / res) >> 1);
            }
        }
        // Only one decrement is done, so the result is the floor of the root only when the
        // estimate is at most one too high.
        if (res * res > value) res--;
        return res;
    }

    /**
     * Solves a*t^2 + b*t + c = 0 with coefficients in the 1024 scale, writing the root with +sqrt
     * to out[0] and with -sqrt to out[1] and returning true; a negative discriminant returns false
     * and leaves out unchanged. a must be non-zero or the division throws ArithmeticException.
     */
    public static final boolean circleIntersect(int[] out, int a, int b, int c) {
        boolean intersect = false;
        // Each coefficient is shifted right by 5 before multiplying, so disc is b^2 - 4ac divided
        // by 1024, which keeps the products within int range for coefficients up to about 2^20.
        int disc = ((b >> 5) * (b >> 5)) - (((a >> 5) * (c >> 5)) << 2);
        if (disc >= 0) {
            intersect = true;
            disc = sqrt(disc);
            // sqrt(disc) << 5 restores the scale of b, and << 10 before dividing by 2a keeps the
            // root in the 1024 scale. Example a = 1024, b = 0, c = -1024: disc = 0 - ((32 * -32)
            // << 2) = 4096, root 64 << 5 = 2048, out[0] = (2048 << 10) / 2048 = 1024 and out[1] =
            // -1024, that is t = ±1.
            out[0] = (((-b + (disc << 5)) << 10) / (a << 1));
            out[1] = (((-b - (disc << 5)) << 10) / (a << 1));
        }
        return intersect;
    }

    public static final void zero(int[] a) { a[1] = a[0] = 0; }

    public static final void set(int[] a, int x, int y) { a[0] = x; a[1] = y; }

    /**
     * The destination comes first: b is copied into a.
     */
    public static final void copy(int[] a, int[] b) { a[0] = b[0]; a[1] = b[1]; }

    /**
     * res may be the same array as a or b, because each element is read before it is written at
     * the same index.
     */
    public static final void add(int[] res, int[] a, int[] b) {
        res[0] = a[0] + b[0];
        res[1] = a[1] + b[1];
    }

    public static final void subtract(int[] res, int[] a, int[] b) {
        res[0] = a[0] - b[0];
        res[1] = a[1] - b[1];
    }

    /**
     * Multiplies by a factor in the 1024 scale: b = 512 halves, so (2048, 512) becomes (1024,
     * 256); a[i] * b must stay within int range.
     */
    public static final void scale(int[] res, int[] a, int b) {
        res[0] = (a[0] * b) >> 10;
        res[1] = (a[1] * b) >> 10;
    }

    /**
     * Divides by b in the 1024 scale, the inverse of scale: b = 2048 halves each element. b = 0
     * throws ArithmeticException, and a[i] << 10 stays in range only while |a[i]| is below 2^21.
     */
    public static final void divide(int[] res, int[] a, int b) {
        res[0] = ((a[0] << 10) / b);
        res[1] = ((a[1] << 10) / b);
    }

    /**
     * Scales a to length 1024 through length(). Example (3072, 4096): length 5120, giving (3145728
     * / 5120, 4194304 / 5120) = (614, 819), about (0.6, 0.8).
     */
    public static final void normalize(int[] res, int[] a) {
        int length = length(a);
        // length drops the low 5 bits of each component, so a small vector such as (31, 31) also
        // has length 0 and yields (0, 0) rather than a division by zero.
        if (length != 0) {
            divide(res, a, length);
        } else {
            res[1] = 0;
            res[0] = 0;
        }
    }

    public static final int length(int[] a) {
        // Shifting each component right by 5 before squaring keeps the sum within int range, and
        // << 5 restores the scale, so lengths come out as multiples of 32: (3072, 4096) gives
        // sqrt(96 * 96 + 128 * 128) = 160, times 32 = 5120.
        return sqrt(((a[0] >> 5) * (a[0] >> 5)) + ((a[1] >> 5) * (a[1] >> 5))) << 5;
    }

    public static final int dot(int[] a, int[] b) {
        // Each product is shifted on its own, so each term rounds toward negative infinity
        // separately; (1024, 0) with (512, 512) gives 512.
        return ((a[0] * b[0]) >> 10) + ((a[1] * b[1]) >> 10);
    }

    public static final int unsigned(byte x) {
        // Adding 256 before the remainder maps -128..-1 to 128..255 and leaves 0..127 unchanged;
        // the byte 0xa0, stored as -96, gives 160.
        return (x + 256) % 256;
    }
}
