/*
 * A PreflightCheckException subtype whose message is the account name given, as thrown by
 * BuiltInAccountGroupMembership.populate.
 */
package com.elverel.pfc.checks.exceptions;

import com.elverel.pfc.exceptions.PreflightCheckException;

public class NotBuiltInAccountException extends PreflightCheckException
{
    public NotBuiltInAccountException( String accountName )
    {
        super( accountName );
    }
}
