package com.elverel.pfc.checks.permissions;

import com.sun.jna.platform.win32.Secur32;
import com.sun.jna.platform.win32.Secur32Util;

import java.util.Locale;
import java.util.Set;

/**
 * A principal whose permissions are checked. Its group membership is resolved once, at
 * construction.
 */
class WindowsUser {
    private final String m_username;
    private final WindowsUserIdentity m_identity;
    private final boolean m_requiresFullPermissions; // If true, then the user requires full delete/read/write/execute permissions.
    private final Set<String> m_groupMembership; // Groups that the windows user is a member of.

    WindowsUser(String username, boolean requiresFullPermissions) throws Exception {
        m_username = username;
        m_identity = new WindowsUserIdentity(username);
        m_requiresFullPermissions = requiresFullPermissions;
        // Group lookup runs here, so constructing a WindowsUser can fail with any error from the
        // identity or group lookup.
        m_groupMembership = GroupMembershipFactory.createGroupMembershipForUser(m_identity).getGroups();
    }

    String getUsername() {
        return m_username;
    }

    WindowsUserIdentity getIdentity() {
        return m_identity;
    }

    boolean requiresFullPermissions() {
        return m_requiresFullPermissions;
    }

    Set<String> getGroupMembership() {
        return m_groupMembership;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other){
            return true;
        }

        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        WindowsUser otherUser = (WindowsUser)other;

        // Names are compared ignoring case, since Windows account names are case-insensitive.
        return otherUser.m_username.equalsIgnoreCase(m_username) &&
            otherUser.m_requiresFullPermissions == m_requiresFullPermissions;
    }

    @Override
    public int hashCode() {
        // Lower-cased, so that names equal ignoring case hash alike.
        return m_username.toLowerCase(Locale.ROOT).hashCode() + Boolean.hashCode(m_requiresFullPermissions);
    }

    /**
     * Retrieve the current user name in the logon name
     * @return the logon name ([domain]\[username]) of the current user
     */
    static String getCurrentUser() {
        return Secur32Util.getUserNameEx(Secur32.EXTENDED_NAME_FORMAT.NameSamCompatible);
    }

    /**
     * Return true if the specified username is a machine account, example : TEST-2012$
     * @param username Username to test (Domain allowed)
     * @return Returns a value indicating whether the specified username is a machine account.
     */
    static boolean isMachineAccount(String username) {
        return username.endsWith("$");
    }
}
