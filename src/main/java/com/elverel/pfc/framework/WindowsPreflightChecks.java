/*
 * Builds the Windows check objects for the requested Check values. Each one gets the parameters
 * stored for its Check, or a new default PreflightCheckParameters. Only permissions and ports have
 * checks here, so other Check values produce nothing.
 */
package com.elverel.pfc.framework;

import com.elverel.pfc.checks.permissions.WindowsPermissionsPreflightCheck;
import com.elverel.pfc.checks.ports.PortPreflightCheck;
import com.elverel.pfc.interfaces.PreflightCheckBase;
import com.elverel.pfc.shared.Check;
import com.elverel.pfc.shared.PreflightCheckParameters;
import com.elverel.pfc.shared.PreflightCheckRunParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class WindowsPreflightChecks extends PreflightChecks {
    WindowsPreflightChecks(Set<String> checksToRun, PreflightCheckRunParameters parameters) {
        super(checksToRun, parameters);
    }

    @Override
    List<PreflightCheckBase> getChecksForPlatform(Set<Check> checksToRun) {
        // The order of the additions sets the run order, permissions before ports, whatever the
        // set's order. Each call creates new instances.
        List<PreflightCheckBase> checks = new ArrayList<>();

        // Windows implementation
        if (checksToRun.contains(Check.permissions)) {
            checks.add(new WindowsPermissionsPreflightCheck(m_parameters.getOrDefault(Check.permissions, new PreflightCheckParameters())));
        }

        if (checksToRun.contains(Check.ports)) {
            checks.add(new PortPreflightCheck(m_parameters.getOrDefault(Check.ports, new PreflightCheckParameters())));
        }

        return checks;
    }
}
