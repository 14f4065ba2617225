/*
 * Signals, as a preflight-check failure, a port given in an unusable format, carrying a message
 * and an optional cause.
 */
package com.elverel.pfc.checks.ports.exceptions;

import com.elverel.pfc.exceptions.PreflightCheckException;

public class InvalidPortFormatException extends PreflightCheckException {
    public InvalidPortFormatException(final String message) {
        super(message);
    }

    public InvalidPortFormatException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
