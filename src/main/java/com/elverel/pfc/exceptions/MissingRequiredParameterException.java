/*
 * Checked exception whose message is the given parameter name.
 */
package com.elverel.pfc.exceptions;

public class MissingRequiredParameterException extends Exception
{
    public MissingRequiredParameterException(String parameterName)
    {
        super(parameterName);
    }
}
