/*
 * Installs Mockito static mocks before each test, on top of the Platform mock from
 * WindowsPlatformStandIn, and closes them all after the test. Tests shape the file ACEs through
 * m_defaultAces and m_aces, which the getFileAces answer reads at call time. The allow and deny
 * helpers build the ACEs.
 */
package com.elverel.pfc.checks.permissions;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mockStatic;

import com.elverel.pfc.WindowsPlatformStandIn;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.Netapi32Util;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.mockito.MockedStatic;

/**
 * Stands in for Windows on the other calls that reach it: the account and computer lookups, the
 * domain controller (CORP, corp.example.com), the local (HOST\\Staff) and Active Directory
 * (CORP\\Engineers) groups and each path's ACEs. BuiltInAccount keeps the names it resolves for
 * the life of the JVM, so every test sees the same accounts.
 */
abstract class WindowsStandIn extends WindowsPlatformStandIn {
    static final String HOST = "HOST";
    static final String SYSTEM = "NT AUTHORITY\\SYSTEM";
    static final String AUTHENTICATED_USERS = "NT AUTHORITY\\Authenticated Users";
    /**
     * Named flags and masks for building ACEs in tests; every bit of READ_EXECUTE is also set in
     * FULL_CONTROL.
     */
    static final int INHERITED_BY_ALL = 0x03;
    static final int READ_EXECUTE = 0x001200A9;
    static final int FULL_CONTROL = 0x001F01FF;

    /**
     * The SIDs that getAccountBySid resolves; any other SID gets an Account whose fqn is null.
     */
    private static final Map<String, String> ACCOUNTS = Map.of(
            "S-1-5-18", SYSTEM,
            "S-1-5-19", "NT AUTHORITY\\LOCAL SERVICE",
            "S-1-5-20", "NT AUTHORITY\\NETWORK SERVICE",
            "S-1-1-0", "Everyone",
            "S-1-5-6", "NT AUTHORITY\\SERVICE",
            "S-1-5-11", AUTHENTICATED_USERS,
            "S-1-5-32-545", "BUILTIN\\Users",
            "S-1-5-32-544", "BUILTIN\\Administrators");

    /**
     * The ACEs that WindowsPermissions gives for a path not named in m_aces.
     */
    final List<WindowsAce> m_defaultAces = new ArrayList<>();
    /**
     * ACEs per path, looked up by Path equality, so each key must be in the same path form that
     * the check asks for.
     */
    final Map<Path, List<WindowsAce>> m_aces = new HashMap<>();
    final List<AutoCloseable> m_standIns = new ArrayList<>();

    @BeforeEach
    void standInWindows() {
        MockedStatic<Kernel32Util> kernel32 = mockStatic(Kernel32Util.class);
        kernel32.when(Kernel32Util::getComputerName).thenReturn(HOST);
        MockedStatic<Advapi32Util> advapi32 = mockStatic(Advapi32Util.class);
        // Only the String overload is stubbed; the PSID overload keeps Mockito's default answer.
        advapi32.when(() -> Advapi32Util.getAccountBySid(anyString())).thenAnswer(invocation -> {
            Advapi32Util.Account account = new Advapi32Util.Account();
            account.fqn = ACCOUNTS.get(invocation.getArgument(0));
            return account;
        });
        // Every lookup by name throws, so the code under test treats each account as unknown by
        // name.
        advapi32.when(() -> Advapi32Util.getAccountByName(anyString())).thenThrow(new IllegalArgumentException("No such account"));
        MockedStatic<WindowsDomain> domain = mockStatic(WindowsDomain.class);
        domain.when(() -> WindowsDomain.getDomainController(anyString(), anyInt())).thenAnswer(invocation -> {
            Netapi32Util.DomainController dc = new Netapi32Util.DomainController();
            // The flags argument chooses the name: DS_RETURN_DNS_NAME gives corp.example.com, and
            // any other value gives CORP.
            dc.domainName = WindowsDomain.DS_RETURN_DNS_NAME == (int) invocation.getArgument(1) ? "corp.example.com" : "CORP";
            return dc;
        });
        domain.when(WindowsDomain::isDomainJoined).thenReturn(true);
        MockedStatic<WindowsGroups> groups = mockStatic(WindowsGroups.class);
        groups.when(() -> WindowsGroups.getLocalGroups(any())).thenReturn(Set.of(HOST + "\\Staff"));
        groups.when(() -> WindowsGroups.getActiveDirectoryGroups(any())).thenReturn(Set.of("CORP\\Engineers"));
        MockedStatic<WindowsPermissions> permissions = mockStatic(WindowsPermissions.class);
        // The answer reads the maps when it is called, so ACEs a test adds before running the
        // check take effect.
        permissions.when(() -> WindowsPermissions.getFileAces(any()))
                .thenAnswer(invocation -> m_aces.getOrDefault(invocation.getArgument(0), m_defaultAces));
        // Kept so close can release them; Mockito static mocks act only on the thread that created
        // them.
        m_standIns.addAll(List.of(kernel32, advapi32, domain, groups, permissions));
    }

    @AfterEach
    void close() throws Exception {
        // Closing each mock restores the real static methods for the next test class.
        for (AutoCloseable standIn : m_standIns) {
            standIn.close();
        }
    }

    static WindowsAce allow(String principal, int flags, int mask) {
        return new WindowsAce(principal, WindowsAceType.ACCESS_ALLOWED_ACE, flags, mask);
    }

    static WindowsAce deny(String principal, int flags, int mask) {
        return new WindowsAce(principal, WindowsAceType.ACCESS_DENIED_ACE, flags, mask);
    }
}
