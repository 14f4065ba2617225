/*
 * Checks how WindowsUserIdentity sorts a user name as local or domain. It uses WindowsStandIn's
 * computer name HOST and its domain controller names.
 */
package com.elverel.pfc.checks.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class WindowsUserIdentityTest extends WindowsStandIn {
    @ParameterizedTest
    @ValueSource(strings = { "bob", ".\\bob", "HOST\\bob" })
    void localNamesTakeTheComputerAsTheirDomain(String name) {
        WindowsUserIdentity identity = new WindowsUserIdentity(name);

        assertTrue(identity.isLocal());
        // A bare name and the ".\" form both resolve to the computer name HOST.
        assertEquals("HOST\\bob", identity.getDomainDNSUsername());
        assertEquals("HOST\\bob", identity.getDomainNetBIOSUsername());
    }

    @ParameterizedTest
    @ValueSource(strings = { "bob@corp", "CORP\\bob" })
    void domainNamesTakeTheDomainControllersNames(String name) {
        WindowsUserIdentity identity = new WindowsUserIdentity(name);

        assertFalse(identity.isLocal());
        // The DNS form comes from the controller call with DS_RETURN_DNS_NAME, and the NetBIOS
        // form from the other call.
        assertEquals("corp.example.com\\bob", identity.getDomainDNSUsername());
        assertEquals("CORP\\bob", identity.getDomainNetBIOSUsername());
    }
}
