/*
 * Checks how AVPair splits and trims pairs, the length-then-body encoding of AttributeList and its
 * round trip through extractAVPairs, the 255 byte limit, a silent AVPair self-test, and the
 * TACACSException raised for input cut short.
 */
package com.calvilin.tacacs;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AttributeListTest {
    @Test
    void pairsAreParsedAndEncoded() throws Exception {
        // the separator is the first '=' or '*'; the value may hold either
        AVPair pair = new AVPair("autocmd*telnet host=1");
        assertEquals("autocmd", pair.getName());
        assertEquals("*", pair.getSeparator());
        assertEquals("telnet host=1", pair.getValue());
        pair = new AVPair(" cmd-arg = a*b ");
        // Spaces around the name, separator and value are dropped when the pair is rebuilt.
        assertEquals("cmd-arg=a*b", pair.getAVPair());
        assertThrows(TACACSException.class, () -> new AVPair("no separator"));

        AttributeList list = new AttributeList();
        list.add(pair);
        list.add("priv-lvl", "=", "15");
        byte[] lengths = list.encodeLengths();
        byte[] body = list.encodeBody();
        byte[] data = new byte[lengths.length + body.length];
        System.arraycopy(lengths, 0, data, 0, lengths.length);
        System.arraycopy(body, 0, data, lengths.length, body.length);
        AttributeList parsed = new AttributeList();
        // Offset 0 points at the count byte and lengths.length at the first value, the same layout
        // a packet body uses.
        parsed.extractAVPairs(data, 0, lengths.length);
        assertEquals("cmd-arg=a*b\npriv-lvl=15\n", parsed.toString());

        // long= plus 255 characters is 260 bytes, more than one length byte can hold.
        list.add("long", "=", new String(new char[255]).replace('\0', 'x'));
        assertThrows(TACACSException.class, list::encodeLengths);
    }


    @Test
    void avPairSelfTestIsSilent() {
        PrintStream err = System.err;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // System.err is redirected so any output from AVPair.main is caught, and it is restored in
        // finally even if main throws.
        System.setErr(new PrintStream(seen, true));
        try {
            AVPair.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        assertEquals("", seen.toString());
    }

    @Test
    void extractFromListCutShortIsTACACSException() {
        AttributeList list = new AttributeList();
        // three pairs announced, one length present
        assertThrows(TACACSException.class, () -> list.extractAVPairs(new byte[] {3, 5}, 0, 2));
        // lengths present, values cut short
        assertThrows(TACACSException.class, () -> list.extractAVPairs(new byte[] {1, 5, 'a', '='}, 0, 2));
    }
}
