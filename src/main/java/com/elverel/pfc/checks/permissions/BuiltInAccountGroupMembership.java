/*
 * Fills the group set for a built-in service account by resolving fixed group SIDs to fully
 * qualified names. populate runs from the GroupMembership constructor, rejects names that
 * BuiltInAccount does not recognise, adds the same four groups for every accepted account, and
 * adds Administrators only when the name matches the SYSTEM account.
 */
package com.elverel.pfc.checks.permissions;

import com.sun.jna.platform.win32.Advapi32Util;
import com.elverel.pfc.checks.exceptions.NotBuiltInAccountException;

import java.util.Arrays;
import java.util.List;

class BuiltInAccountGroupMembership extends GroupMembership
{
    BuiltInAccountGroupMembership( WindowsUserIdentity identity ) throws Exception
    {
        super( identity );
    }

    @Override
    protected void populate() throws NotBuiltInAccountException
    {
        String username = m_identity.getDomainNetBIOSUsername();

        if ( !BuiltInAccount.isBuiltInAccount( username ) )
            throw new NotBuiltInAccountException( username );

        // All built-in accounts belong to some common system groups
        List<String> commonGroupSids = Arrays.asList(
                "S-1-1-0",      // Everyone
                "S-1-5-6",      // Service Logon
                "S-1-5-11",     // Authenticated Users
                "S-1-5-32-545"  // Users
        );

        // Some accounts have their own special system group memberships
        List<String> systemGroupSids = Arrays.asList(
                "S-1-5-32-544"  // Administrators
        );

        commonGroupSids.forEach( sid -> m_groups.add( Advapi32Util.getAccountBySid( sid ).fqn ) );

        // The comparison ignores case, matching how isBuiltInAccount accepted the name.
        if ( username.equalsIgnoreCase( BuiltInAccount.SYSTEM.getAccountName() ) )
            systemGroupSids.forEach( sid -> m_groups.add( Advapi32Util.getAccountBySid( sid ).fqn ) );
    }
}
