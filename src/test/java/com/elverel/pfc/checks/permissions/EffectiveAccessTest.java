/*
 * Feeds hand-built ACE lists to EffectiveAccess and checks whether a user gets read and execute on
 * a folder and, through inheritance, on its files and subdirectories. The reasons for each result
 * are read from the messages EffectiveAccess reports. WindowsStandIn supplies the computer name
 * HOST, the domain CORP and the groups that the user's names are matched against.
 */
package com.elverel.pfc.checks.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EffectiveAccessTest extends WindowsStandIn {
    /**
     * Extra inheritance flag bits that the ACEs below combine with INHERITED_BY_ALL, e.g. 0x03 |
     * 0x04 = 0x07.
     */
    private static final int NO_PROPAGATE_INHERIT_ACE = 0x04;
    private static final int INHERIT_ONLY_ACE = 0x08;
    private static final int SYNCHRONIZE = 0x00100000;

    private final List<String> m_errors = new ArrayList<>();

    private boolean readExecute(String username, WindowsAce... aces) throws Exception {
        // Cleared on each call, so a test that calls twice checks only the messages of the second
        // call.
        m_errors.clear();
        return new EffectiveAccess(List.of(aces), new WindowsUser(username, false), m_errors::add).isReadExecuteAndInherited();
    }

    @Test
    void noPropagateAllowGrantsTheFolderButNotItsChildren() throws Exception {
        // The count of six messages is asserted exactly, so any change in how many messages a
        // failing right produces breaks this test.
        assertFalse(readExecute("bob", allow("HOST\\bob", INHERITED_BY_ALL | NO_PROPAGATE_INHERIT_ACE, READ_EXECUTE)));

        assertEquals(6, m_errors.size());
        assertTrue(m_errors.contains("User 'bob' permission 'FILE_EXECUTE' is not inherited by files, and is not inherited by subdirectories"));
    }

    @Test
    void inheritOnlyAllowGrantsTheChildrenButNotTheFolder() throws Exception {
        assertFalse(readExecute("bob", allow("HOST\\bob", INHERITED_BY_ALL | INHERIT_ONLY_ACE, READ_EXECUTE)));

        assertTrue(m_errors.contains("User 'bob' permission 'FILE_EXECUTE' is not allowed on the directory"));
    }

    @Test
    void theFirstOfADenyAndAnAllowWins() throws Exception {
        // The deny comes first and wins on every scope; with the order reversed below, the allow
        // wins and the result is true.
        assertFalse(readExecute("bob", deny("HOST\\bob", INHERITED_BY_ALL, READ_EXECUTE), allow("HOST\\bob", INHERITED_BY_ALL, READ_EXECUTE)));
        assertTrue(m_errors.contains("User 'bob' permission 'READ_CONTROL' is explicitly denied on the directory, "
                + "is explicitly denied for files, and is explicitly denied for subdirectories"));

        assertTrue(readExecute("bob", allow("HOST\\bob", INHERITED_BY_ALL, READ_EXECUTE), deny("HOST\\bob", INHERITED_BY_ALL, READ_EXECUTE)));
    }

    @Test
    void aRightThatNoAceNamesIsImplicitlyDenied() throws Exception {
        // 0x001200A9 & ~0x00100000 = 0x000200A9, so SYNCHRONIZE is the only right missing and the
        // list holds that single message.
        assertFalse(readExecute("bob", allow("HOST\\bob", INHERITED_BY_ALL, READ_EXECUTE & ~SYNCHRONIZE)));

        assertEquals(List.of("User 'bob' permission 'SYNCHRONIZE' is not set (implicitly denied)"), m_errors);
    }

    @Test
    void anAceMatchesTheUsersNamesOrGroupsIgnoringCase() throws Exception {
        // The user's DNS domain, the NetBIOS domain, either of the user's groups, and any letter
        // case each match on their own.
        for (String principal : List.of("CORP.EXAMPLE.COM\\BOB", "corp\\Bob", "host\\STAFF", "corp\\engineers")) {
            assertTrue(readExecute("CORP\\bob", allow(principal, INHERITED_BY_ALL, READ_EXECUTE)), principal);
        }
        assertFalse(readExecute("CORP\\bob", allow("OTHER\\bob", INHERITED_BY_ALL, READ_EXECUTE)));
    }
}
