/*
 * Checks that Mersenne reproduces the reference MT19937 outputs for the standard seed 5489 and
 * keeps two byte seeds apart, and that Rand.nextInt(n) keeps 200 draws per bound within 0 to n-1;
 * masking with 0xffffffffL reads each signed int as unsigned.
 */
package com.calvilin.tacacs.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RandomTest {
    @Test
    void mersenneGivesMT19937Outputs() {
        Mersenne mt = new Mersenne(5489);
        assertEquals(3499211612L, mt.nextInt() & 0xffffffffL);
        assertEquals(581869302L, mt.nextInt() & 0xffffffffL);
        // seeds that differ before a high last slack byte stay apart
        assertNotEquals(new Mersenne(new byte[] {1, (byte) 0x80}).nextInt(),
                new Mersenne(new byte[] {2, (byte) 0x80}).nextInt());
    }

    @Test
    void nextIntStaysInRange() {
        new Rand();
        // The bounds include 1, where every draw must be 0, and the power of two 16 next to
        // non-powers.
        for (int n : new int[] {1, 7, 16, 1000}) {
            for (int i = 0; i < 200; i++) {
                int r = Rand.nextInt(n);
                assertTrue(r >= 0 && r < n, n + ": " + r);
            }
        }
    }
}
