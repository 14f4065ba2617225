package com.elverel.pfc.exceptions;

/**
 * Base class of the checked exceptions that the preflight checks raise.
 */
public class PreflightCheckException extends Exception
{
    public PreflightCheckException(String message)
    {
        super(message);
    }

    public PreflightCheckException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
