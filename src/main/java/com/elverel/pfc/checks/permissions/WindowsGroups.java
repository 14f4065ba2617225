/*
 * Resolves the groups a Windows user belongs to and returns them as fully qualified account names.
 * Local groups come from the native NetUserGetLocalGroups call, including indirect membership, and
 * are resolved on the local machine. Active Directory groups come from an LDAP query against a
 * located domain controller and are resolved on that controller. Both paths end in
 * groupsToFqnList, which turns each short name into the account's fqn.
 */
package com.elverel.pfc.checks.permissions;

import com.google.common.collect.Sets;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.LMAccess;
import com.sun.jna.platform.win32.Netapi32;
import com.sun.jna.platform.win32.Netapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.elverel.pfc.exceptions.PreflightCheckException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WindowsGroups {

    static final Logger S_LOGGER = LoggerFactory.getLogger(WindowsGroups.class);

    // Flag for netapi32.NetUserGetLocalGroups method to return indirectly declared group membership
    private static final int LG_INCLUDE_INDIRECT = 1;

    /**
     * Returns all local groups to which the users belongs
     * @param identity The user identity
     * @return A set of strings of the group names to which the user belongs
     */
    static Set<String> getLocalGroups(WindowsUserIdentity identity) {
        Netapi32Util.Group[] groups = getUserLocalGroups(identity);
        // The null domain makes the account lookup run on the local system. Collecting into a set
        // first collapses duplicate names.
        return groupsToFqnList(Arrays.stream(groups).map(g -> g.name).collect(Collectors.toSet()), null);
    }

    /**
     * Returns all Active Directory groups to which the user belongs
     * @param identity The user identity
     * @return A set of strings of the group names to which the user belongs
     * @throws PreflightCheckException If an exception occurs
     */
    static Set<String> getActiveDirectoryGroups(WindowsUserIdentity identity) throws PreflightCheckException {
        // The DNS-name flag asks for a domain controller reported by its DNS name. That name is
        // used both as the LDAP host and as the system on which group names are resolved.
        Netapi32Util.DomainController dc = WindowsDomain.getDomainController(identity.getDomainDNS(), WindowsDomain.DS_RETURN_DNS_NAME);
        WindowsLdap ldap = new WindowsLdap(dc.name, dc.domainName);
        return groupsToFqnList(ldap.getUserGroups(identity.getUsername()), dc.name);
    }

    /**
     * Each name is looked up on the given system, or locally when it is null. A lookup failure
     * throws and discards the whole result, so one unresolvable group fails the call.
     */
    private static Set<String> groupsToFqnList(Set<String> groups, String domain) {
        Set<String> result = Sets.newHashSet();

        for (String group : groups) {
            Advapi32Util.Account account = Advapi32Util.getAccountByName(domain, group);
            result.add(account.fqn);
        }

        return result;
    }

    @SuppressWarnings("checkstyle:IllegalCatch")
    private static Netapi32Util.Group[] getUserLocalGroups(WindowsUserIdentity identity) {
        PointerByReference buffer = new PointerByReference();
        IntByReference entriesRead = new IntByReference();
        IntByReference totalEntries = new IntByReference();
        try {
            String fqdnUsername = identity.getDomainDNSUsername();
            S_LOGGER.debug("getUserLocalGroups - using username '{}'", fqdnUsername);
            // A null server means the local computer. Level 0 returns LOCALGROUP_USERS_INFO_0
            // entries. A preferred length of -1 lets the API allocate a buffer large enough for
            // every entry.
            int resultCode = Netapi32.INSTANCE.NetUserGetLocalGroups(null, fqdnUsername, 0, LG_INCLUDE_INDIRECT, buffer, -1,
                    entriesRead, totalEntries);
            // Throwing here still runs the finally block, so a buffer the API filled is released.
            if (resultCode != 0) {
                throw new Win32Exception(resultCode);
            }
            List<Netapi32Util.Group> result = new ArrayList<>();
            if (entriesRead.getValue() > 0) {
                LMAccess.LOCALGROUP_USERS_INFO_0 lgroup = new LMAccess.LOCALGROUP_USERS_INFO_0(buffer.getValue());
                // The array views consecutive entries in the same native buffer. Names are copied
                // into Java strings in the loop below, before the finally block frees that memory.
                LMAccess.LOCALGROUP_USERS_INFO_0[] lgroups = (LMAccess.LOCALGROUP_USERS_INFO_0[])lgroup.toArray(entriesRead.getValue());
                for (LMAccess.LOCALGROUP_USERS_INFO_0 lgpi : lgroups) {
                    Netapi32Util.LocalGroup lgp = new Netapi32Util.LocalGroup();
                    // A null native name leaves lgp.name at its default null.
                    if (lgpi.lgrui0_name != null) {
                        lgp.name = lgpi.lgrui0_name;
                    }
                    result.add(lgp);
                }
            }
            return result.toArray(new Netapi32Util.Group[0]);
        } finally {
            // The buffer is freed only if the API allocated one. An exception thrown here replaces
            // any exception already leaving the try block.
            if (buffer.getValue() != Pointer.NULL) {
                int resultCode = Netapi32.INSTANCE.NetApiBufferFree(buffer.getValue());
                if (0 != resultCode) {
                    throw new Win32Exception(resultCode);
                }
            }
        }
    }
}
