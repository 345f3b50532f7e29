/**
 * Generates pseudo-random numbers with the MT19937 scheme. It keeps 624 words of state and
 * regenerates them in one twist each time all 624 have been used. Each word read is then tempered,
 * and nextInt folds the result into the range min to max.
 */
public final class MersenneTwister {
    private int[] state;
    private int index;
    private int[] mag01;

    public MersenneTwister() {
        seed(4357);
    }

    public MersenneTwister(int seed) {
        seed(seed);
    }

    private void seed(int seed) {
        this.state = new int[624];
        this.state[0] = seed;
        // The loop leaves index at 624, so the first nextInt twists before reading.
        this.index = 1;
        while (this.index < 624) {
            // Each word is the previous one times 69069, wrapping in int arithmetic.
            this.state[this.index] = this.state[this.index - 1] * 69069;
            this.index++;
        }
        this.mag01 = new int[]{0, -1727483681};
    }

    public final int nextInt(int min, int max) {
        int x;
        int y;
        if (this.index >= 624) {
            y = 0;
            // The twist runs in three parts so that indexes stay in range: the first 227 words mix
            // with word y+397, the rest wrap to y-227, and the last word pairs with word 0.
            while (y < 227) {
                x = (this.state[y] & Integer.MIN_VALUE) | (this.state[y + 1] & Integer.MAX_VALUE);
                this.state[y] = (this.state[y + 397] ^ (x >>> 1)) ^ this.mag01[x & 1];
                y++;
            }
            while (y < 623) {
                x = (this.state[y] & Integer.MIN_VALUE) | (this.state[y + 1] & Integer.MAX_VALUE);
                this.state[y] = (this.state[y - 227] ^ (x >>> 1)) ^ this.mag01[x & 1];
                y++;
            }
            x = (this.state[623] & Integer.MIN_VALUE) | (this.state[0] & Integer.MAX_VALUE);
            this.state[623] = (this.state[396] ^ (x >>> 1)) ^ this.mag01[x & 1];
            this.index = 0;
        }
        x = this.state[this.index];
        x ^= x >>> 11;
        x ^= (x << 7) & -1658038656;
        x ^= (x << 15) & -272236544;
        x ^= x >>> 18;
        this.index++;
        // The remainder can be negative, hence abs: nextInt(1, 6) gives x % 6 in -5..5, abs gives
        // 0..5, and adding 1 gives 1..6. max must be at least min.
        return Math.abs(x % ((max - min) + 1)) + min;
    }
}
