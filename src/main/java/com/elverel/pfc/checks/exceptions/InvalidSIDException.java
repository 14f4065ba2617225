/*
 * A PreflightCheckException subtype with two constructors that pass a message, and optionally an
 * underlying cause, to the superclass unchanged.
 */
package com.elverel.pfc.checks.exceptions;

import com.elverel.pfc.exceptions.PreflightCheckException;

public class InvalidSIDException extends PreflightCheckException
{

    public InvalidSIDException( final String message )
    {
        super( message );
    }

    public InvalidSIDException( final String message, final Throwable cause )
    {
        super( message, cause );
    }
}
