/*
 * A PreflightCheckException subtype that only forwards its message to the superclass, giving this
 * failure its own catchable type.
 */
package com.elverel.pfc.checks.exceptions;

import com.elverel.pfc.exceptions.PreflightCheckException;

public class InvalidDomainUserFormatException extends PreflightCheckException
{
    public InvalidDomainUserFormatException( String message )
    {
        super( message );
    }
}
