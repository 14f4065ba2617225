/*
 * Holds the requested check names and the per-check parameters, and turns them into check objects
 * through a platform subclass. getChecks treats an empty name set as every Check value. Otherwise
 * it first checks that every name exists, then maps the names to Check values and passes them to
 * getChecksForPlatform.
 */
package com.elverel.pfc.framework;

import com.google.common.annotations.VisibleForTesting;
import com.elverel.pfc.exceptions.PreflightCheckException;
import com.elverel.pfc.framework.exceptions.PreflightCheckNotFoundException;
import com.elverel.pfc.interfaces.PreflightCheckBase;
import com.elverel.pfc.shared.Check;
import com.elverel.pfc.shared.PreflightCheckRunParameters;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class PreflightChecks {
    protected final Set<String> m_checksToRun;
    protected final PreflightCheckRunParameters m_parameters;

    protected PreflightChecks(Set<String> checksToRun, PreflightCheckRunParameters parametersToPass) {
        m_checksToRun = checksToRun;
        m_parameters = parametersToPass;
    }

    /**
     * The Windows subclass returns a check only for Check values it supports and skips the rest.
     */
    abstract List<PreflightCheckBase> getChecksForPlatform(Set<Check> checksToRun);

    List<PreflightCheckBase> getChecks() throws PreflightCheckException {
        // m_checksToRun must be non-null, since isEmpty is called on it directly.
        if (m_checksToRun.isEmpty()) {
            return getChecksForPlatform(new HashSet<>(Arrays.asList(Check.values())));
        } else {
            // Validation has to happen before the names are mapped, so that an unknown name raises
            // PreflightCheckNotFoundException listing the valid names.
            validateChecksToRun();
            return getChecksForPlatform(m_checksToRun.stream()
                    .map(Check::getCheck)
                    .collect(Collectors.toSet()));
        }
    }

    @VisibleForTesting
    void validateChecksToRun() throws PreflightCheckException {
        // Throws on the first unknown name in the set's iteration order, so only one bad name is
        // reported.
        for (String name : m_checksToRun) {
            if (!Check.exists(name)) {
                throw new PreflightCheckNotFoundException("Preflight check '" + name + "' does not exist. Valid checks are: " + Check.displayKnownValues());
            }
        }
    }

}
