/*
 * Signals that a requested preflight check name matches no known Check value.
 */
package com.elverel.pfc.framework.exceptions;

import com.elverel.pfc.exceptions.PreflightCheckException;

public class PreflightCheckNotFoundException extends PreflightCheckException {
    public PreflightCheckNotFoundException(String message) {
        super(message);
    }
}
