/*
 * Picks a GroupMembership implementation from the identity's NetBIOS-form username. Names that
 * BuiltInAccount recognises get the fixed built-in group set, and any other name gets local and
 * directory group lookup; the choice is logged at info level.
 */
package com.elverel.pfc.checks.permissions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GroupMembershipFactory
{
    static final Logger S_LOGGER = LoggerFactory.getLogger( GroupMembershipFactory.class );

    static GroupMembership createGroupMembershipForUser( final WindowsUserIdentity identity ) throws Exception
    {
        if ( BuiltInAccount.isBuiltInAccount( identity.getDomainNetBIOSUsername() ) )
        {
            S_LOGGER.info( "Adding user '{}', treating as built-in account", identity.getDomainNetBIOSUsername() );
            return new BuiltInAccountGroupMembership( identity );
        }
        else
        {
            S_LOGGER.info( "Adding user '{}', treating as user account", identity.getDomainNetBIOSUsername() );
            return new UserAccountGroupMembership( identity );
        }
    }
}
