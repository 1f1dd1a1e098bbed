package com.calvilin.tacacs;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

class AttributeListTest {
    @Test
    void extractFromListCutShortIsTACACSException() {
        AttributeList list = new AttributeList();
        // three pairs announced, one length present
        assertThrows(TACACSException.class, () -> list.extractAVPairs(new byte[] {3, 5}, 0, 2));
        // lengths present, values cut short
        assertThrows(TACACSException.class, () -> list.extractAVPairs(new byte[] {1, 5, 'a', '='}, 0, 2));
    }
}
