package com.elverel.pfc.checks.permissions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.pfc.checks.exceptions.InvalidSIDException;

import org.junit.jupiter.api.Test;

class WindowsLdapTest {
    @Test
    void sidIsLaidOutAsTheBinaryForm() throws Exception {
        // Authority 0x010203040506 takes all six of its bytes.
        assertArrayEquals(new byte[] { 1, 2, 1, 2, 3, 4, 5, 6, 21, 0, 0, 0, (byte) 0xF4, 1, 0, 0 },
                WindowsLdap.stringSidToBytes("S-1-1108152157446-21-500"));
    }

    @Test
    void malformedSidsAreRefused() {
        assertThrows(InvalidSIDException.class, () -> WindowsLdap.stringSidToBytes("X-1-5-21"));
        assertThrows(InvalidSIDException.class, () -> WindowsLdap.stringSidToBytes("S-1-5-21-abc"));
    }
}
