/*
 * Tests three things in WindowsLdap: converting a SID string to its byte form, refusing malformed
 * SIDs, and looking up a user. The lookup runs against an UnboundID in-memory directory on
 * loopback that holds only its base entry.
 */
package com.elverel.pfc.checks.permissions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.pfc.checks.exceptions.InvalidSIDException;
import com.elverel.pfc.exceptions.PreflightCheckException;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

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
        // The first SID fails on its prefix and the second on a sub-authority that is not a
        // number; both raise InvalidSIDException.
        assertThrows(InvalidSIDException.class, () -> WindowsLdap.stringSidToBytes("X-1-5-21"));
        assertThrows(InvalidSIDException.class, () -> WindowsLdap.stringSidToBytes("S-1-5-21-abc"));
    }

    @Test
    void anAccountThatTheDirectoryDoesNotHoldIsACleanError() throws Exception {
        // A directory on loopback at the LDAP port that WindowsLdap connects to; it holds no user.
        InetAddress loopback = InetAddress.getLoopbackAddress();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("DC=corp,DC=example,DC=com");
        // startListening throws if something already holds port 389 on loopback.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", loopback, 389, null));
        // A null schema turns off schema checking in the in-memory server, so entries are stored
        // as given.
        config.setSchema(null);
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.add("dn: DC=corp,DC=example,DC=com", "objectClass: domain", "dc: corp");
        directory.startListening();
        try {
            // The Java literal "\\\\" is two backslashes, so the server argument reads like
            // \\127.0.0.1.
            WindowsLdap ldap = new WindowsLdap("\\\\" + loopback.getHostAddress(), "corp.example.com");

            PreflightCheckException e = assertThrows(PreflightCheckException.class, () -> ldap.getUserGroups("nobody"));
            assertEquals("User 'nobody' was not found in the directory", e.getMessage());
        } finally {
            // Runs in finally so the listener is released even when an assertion fails.
            directory.shutDown(true);
        }
    }
}
