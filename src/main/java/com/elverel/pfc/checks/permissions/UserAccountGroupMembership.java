/*
 * Fills the group set for an ordinary user account: local groups first, then directory groups when
 * the identity is not local and the machine is domain-joined, and finally the Authenticated Users
 * group resolved from its well-known SID. Because m_groups is a set, names from several sources
 * merge without duplicates.
 */
package com.elverel.pfc.checks.permissions;

import com.sun.jna.platform.win32.Advapi32Util;

class UserAccountGroupMembership extends GroupMembership
{
    private static final String AUTHENTICATED_USERS_SID = "S-1-5-11";

    UserAccountGroupMembership( WindowsUserIdentity identity ) throws Exception
    {
        super( identity );
    }

    @Override
    protected void populate() throws Exception
    {
        m_groups.addAll( WindowsGroups.getLocalGroups( m_identity ) );

        // If domain-joined and the user isn't local, query the domain for membership
        if ( !m_identity.isLocal() && WindowsDomain.isDomainJoined() )
            m_groups.addAll( WindowsGroups.getActiveDirectoryGroups( m_identity ) );

        // Always include the "Authenticated Users" group
        String authenticatedUsersAccountName = Advapi32Util.getAccountBySid( AUTHENTICATED_USERS_SID ).fqn;

        if ( !m_groups.contains( authenticatedUsersAccountName ) )
            m_groups.add( authenticatedUsersAccountName );
    }
}
