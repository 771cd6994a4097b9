/*
 * Builds exponent and logarithm tables for binary finite fields of a given size and reduction
 * value, and gives their polynomials a logarithm lookup. Six fields are built when the class
 * loads, but only three are kept in static fields. The constructor only builds tables for sizes of
 * 0 or less, so for these fields the tables are filled on the first log call through
 * ensureInitialized.
 */
package voice.galois;

public final class GaloisField {
    private static GaloisField GF64;
    public static final GaloisField GF16;
    private static GaloisField GF256;
    private GaloisPolynomial zeroPolynomial;
    private final int size;
    private final int primitive;
    private boolean initialized = false;
    private int[] expTable;
    private int[] logTable;

    static {
        new GaloisField(4201, 4096, 1); // GF4096
        new GaloisField(1033, 1024, 1); // GF1024
        GF64 = new GaloisField(67, 64, 1); // GF64
        GF16 = new GaloisField(19, 16, 1); // GF16
        new GaloisField(285, 256, 0); // GF256B
        GF256 = new GaloisField(301, 256, 1); // GF256
    }

    private GaloisField(int primitive, int size, int b) {
        this.primitive = primitive;
        this.size = size;
        if (size <= 0) {
            this.initialize();
        }
    }

    /**
     * expTable[i] holds the i-th power of 2 in the field: start at 1, double, and once the value
     * reaches size, XOR in primitive and mask to size - 1. For GF16 (primitive 19) this gives 1,
     * 2, 4, 8, then 16 ^ 19 = 3.
     */
    private void initialize() {
        this.expTable = new int[this.size];
        this.logTable = new int[this.size];
        int x = 1;
        for (int i = 0; i < this.size; ++i) {
            this.expTable[i] = x;
            x <<= 1;
            if (x >= this.size) {
                x ^= this.primitive;
                x &= (this.size - 1);
            }
        }

        // Inverts the first size - 1 entries into logTable, so log(1) = 0 and, in the GF16 run
        // above, log(3) = 4; entry 0 stays unset, which is why log rejects 0.
        for (int i = 0; i < this.size - 1; ++i) {
            this.logTable[this.expTable[i]] = i;
        }

        this.zeroPolynomial = new GaloisPolynomial(this, new int[]{0});
        new GaloisPolynomial(this, new int[]{1});
        this.initialized = true;
    }

    private void ensureInitialized() {
        if (!initialized) {
            initialize();
        }
    }

    /**
     * Builds the tables on first use, then returns the i for which expTable[i] equals a; 0 throws
     * IllegalArgumentException and values outside the table throw an array index error.
     */
    final int log(int a) {
        this.ensureInitialized();
        if (a == 0) {
            throw new IllegalArgumentException();
        }
        return this.logTable[a];
    }

    @Override
    public final String toString() {
        return "GF(0x" + Integer.toHexString(this.primitive) + ',' + this.size + ')';
    }
}
