/*
 * Checks MD4Digest over split input and after reset(), and MD4Provider fed byte by byte and in one
 * call.
 */
package com.calvilin.tacacs.util;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MD4Test {
    /**
     * Expected digest of abc, shared by both classes.
     */
    static final String ABC = "A448017AAF21D8525FC10AE87AA6729D";

    @Test
    void digestsInManyUpdatesAndAgain() throws Exception {
        MD4Digest md4 = new MD4Digest();
        md4.update(bytes("a"));
        md4.update(bytes("bc"));
        assertEquals(ABC, Util.toHexString(md4.digest()));

        // RFC 1320, fed in two halves across the block boundary
        String digits = "1234567890123456789012345678901234567890";
        // reset() clears the state left by the first digest before new input goes in.
        md4.reset();
        md4.update(bytes(digits));
        // 40 + 40 = 80 bytes: the first 64 fill one block and 16 carry into the padded last block.
        md4.update(bytes(digits));
        assertEquals("E33B4DDC9C38F2199C3E7B164FCC0536", Util.toHexString(md4.digest()));

        MD4Provider provider = new MD4Provider("MD4");
        provider.update((byte) 'a');
        provider.update((byte) 'b');
        provider.update((byte) 'c');
        assertEquals(ABC, Util.toHexString(provider.digest()));
        // ready again after digest()
        assertEquals(ABC, Util.toHexString(provider.digest(bytes("abc"))));
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
