/*
 * Chooses the platform's PreflightChecks. On Windows both methods build WindowsPreflightChecks,
 * and on any other platform they throw UnsupportedOperationException. The variant without names
 * passes an empty set, which later means run every check.
 */
package com.elverel.pfc.framework;

import com.sun.jna.Platform;
import com.elverel.pfc.shared.PreflightCheckRunParameters;

import java.util.HashSet;
import java.util.Set;

class PreflightChecksFactory {
    static PreflightChecks createPreflightChecks(PreflightCheckRunParameters parameters) throws Exception {
        if (Platform.isWindows()) {
            return new WindowsPreflightChecks(new HashSet<>(), parameters);
        } else {
            throw new UnsupportedOperationException("Linux not supported");
        }
    }

    static PreflightChecks createPreflightChecksWithChecksToRun(Set<String> checksToRun, PreflightCheckRunParameters parameters) throws Exception {
        if (Platform.isWindows()) {
            return new WindowsPreflightChecks(checksToRun, parameters);
        } else {
            throw new UnsupportedOperationException("Linux not supported");
        }
    }
}
