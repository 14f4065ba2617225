/*
 * Ties three fixed SIDs to enum constants and resolves each SID to its fully qualified account
 * name through Advapi32Util on first request, caching the result in a memoized supplier.
 * isBuiltInAccount compares a given name against those resolved names, ignoring case.
 */
package com.elverel.pfc.checks.permissions;

import com.google.common.base.Suppliers;
import com.sun.jna.platform.win32.Advapi32Util;

import java.util.Arrays;
import java.util.function.Supplier;

/**
 * Common Windows service accounts
 *
 */
enum BuiltInAccount
{
    SYSTEM( "S-1-5-18" ),
    LOCAL_SERVICE( "S-1-5-19" ),
    NETWORK_SERVICE( "S-1-5-20" );

    // The account name is looked up lazily on first use

    private String m_accountSid;
    private Supplier<String> m_accountName = Suppliers.memoize( () -> Advapi32Util.getAccountBySid( m_accountSid ).fqn );

    BuiltInAccount( String accountSid )
    {
        m_accountSid = accountSid;
    }

    String getAccountName()
    {
        return m_accountName.get();
    }

    String getAccountSid()
    {
        return m_accountSid;
    }

    static boolean isBuiltInAccount( String username )
    {
        // anyMatch stops at the first match, so constants after it may never have their names
        // resolved.
        return Arrays.stream( values() ).anyMatch( account -> 0 == account.getAccountName().compareToIgnoreCase( username ) );
    }
}
