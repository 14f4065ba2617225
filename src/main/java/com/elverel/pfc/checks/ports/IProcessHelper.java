package com.elverel.pfc.checks.ports;

import java.util.Optional;

/**
 * Takes the pid produced by IPortsHelper to name its process.
 */
public interface IProcessHelper {

    /**
     * Get the name of the process with the given pid.
     * @param pid pid of the process to check
     * @return name of the service, or Optional.empty if no such process exists
     */

    Optional<String> findProcessNameFromPid(int pid);
}
