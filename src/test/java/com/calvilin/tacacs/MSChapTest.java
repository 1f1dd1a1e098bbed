/*
 * Compares both MS-CHAP responses with fixed expected values for one challenge and one password.
 */
package com.calvilin.tacacs;

import com.calvilin.tacacs.util.Util;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MSChapTest {
    // RFC 2433 known answer: password MyPw, challenge 102DB5DF085D3041
    @Test
    void responsesMatchKnownAnswers() throws Exception {
        byte[] challenge = {0x10, 0x2D, (byte) 0xB5, (byte) 0xDF, 0x08, 0x5D, 0x30, 0x41};
        MSChap mschap = new MSChap();
        // The NT call hashes the plain password because passwordIsHash is false; each result is 24
        // bytes, so 48 hex digits.
        assertEquals("4E9D3C8F9CFD385D5BF4D3246791956CA4C351AB409A3D61",
                Util.toHexString(mschap.NtChallengeResponse(challenge, "MyPw".getBytes("US-ASCII"), false)));
        assertEquals("91881D0152AB0C33C524135EC24A95EE64E23CDC2D33347D",
                Util.toHexString(mschap.LmChallengeResponse(challenge, "MyPw".getBytes("US-ASCII"))));
    }
}
