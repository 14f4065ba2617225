package com.elverel.pfc.checks.ports;

import java.util.Optional;

/**
 * PortChecker creates only the Windows implementation of this.
 */
public interface IPortsHelper {

    /**
     * Get the pid of the process listening at a port.
     *
     * @param port port to look for
     * @return process with port bound or Optional.empty if no such process exists.
     */
    Optional<Integer> getPidOfProcessListeningAtPort(int port) throws Exception;
}
