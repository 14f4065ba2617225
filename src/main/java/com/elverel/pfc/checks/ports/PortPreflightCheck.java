package com.elverel.pfc.checks.ports;

import com.google.common.net.HostAndPort;
import com.sun.jna.Platform;
import com.elverel.pfc.exceptions.MissingRequiredParameterException;
import com.elverel.pfc.interfaces.PreflightCheckBase;
import com.elverel.pfc.shared.Check;
import com.elverel.pfc.shared.PreflightCheckParameters;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verify that ports accessible on a machine can actually be opened and connected to.
 * For each address in the provided list of addresses:
 *   1) Attempt to parse the address into an InetAddress
 *   2) Determine if the address is local. If it's remote, try to open a socket connection from the local machine to that address
 *      to determine if the service is reachable on that port on the remote machine.
 *   3) If the address is local, attempt to open that port. If that port cannot be opened, look up which process is listening on it.
 *   4) If the listening process is not the expected service, the port check fails (return false). If the process is the expected
 *      service, or no listening process can be determined, the port is treated as valid.
 *
 *      For details on how to execute a checker, please see the parent class PreflightCheckBase.
 *      Return true if the check succeeded.
 */
public class PortPreflightCheck extends PreflightCheckBase {

    public static final Logger LOGGER = LoggerFactory.getLogger(PortPreflightCheck.class);

    /**
     * These names serve as parameter keys in parseParams and as the expected process-name prefixes
     * in checkLocalAddress.
     */
    private static final String GATEWAY = "httpd";
    private static final String PGSQL = "postgres";
    private static final String TABADMIN_AGENT = "tabadminagent";
    private static final String TABADMIN_CONTROLLER = "tabadmincontroller";

    private PortChecker m_portChecker;
    private List<String> m_gateways = new ArrayList<>();
    private List<String> m_pgsqls = new ArrayList<>();
    private List<String> m_tabadminagents = new ArrayList<>();
    private List<String> m_tabadmincontrollers = new ArrayList<>();
    private boolean m_verbose = false;

    public PortPreflightCheck(PreflightCheckParameters params) {
        super(params);
        // Parameters are parsed before the PortChecker is made. That constructor throws off
        // Windows, so building this check fails there whatever canRun says.
        parseParams();
        m_portChecker = new PortChecker();
    }

    @Override
    public boolean canRun() {
        return Platform.isWindows();
    }

    @Override
    public String getName() {
        return Check.ports.getDisplayName();
    }

    /**
     * Figure out whether or not the port in the params is open and not being used by anything else.
     * @return true if the port checks chosen in the json are all in a valid state
     */
    @Override
    public boolean run(ICallback callback) throws Exception {
        // Each list keeps only addresses that parse and resolve; each dropped entry has already
        // been reported to the callback.
        List<InetSocketAddress> gateways = parseAndResolveAddresses(m_gateways, GATEWAY, callback);
        List<InetSocketAddress> pgsqls = parseAndResolveAddresses(m_pgsqls, PGSQL, callback);
        List<InetSocketAddress> tabadminagents = parseAndResolveAddresses(m_tabadminagents, TABADMIN_AGENT, callback);
        List<InetSocketAddress> tabadmincontrollers = parseAndResolveAddresses(m_tabadmincontrollers, TABADMIN_CONTROLLER, callback);
        boolean addressesAreValid = true;

        // Addresses are invalid if one or more of them don't resolve to a known value
        if (gateways.size() != m_gateways.size() ||
            tabadminagents.size() != m_tabadminagents.size() ||
            pgsqls.size() != m_pgsqls.size() ||
            tabadmincontrollers.size() != m_tabadmincontrollers.size()) {
            addressesAreValid = false;
        }

        // Port checks still run when some addresses were dropped, so one run reports every
        // problem.
        boolean portsAreValid = true; // Won't be full validity, just validity of ports.
        // Backed by a HashMap, so services are checked in no fixed order.
        Map<String, List<InetSocketAddress>> serviceToAddressMap = getServiceNameToAddressMap(gateways, pgsqls, tabadminagents, tabadmincontrollers);

        for (Map.Entry<String, List<InetSocketAddress>> entry : serviceToAddressMap.entrySet()) {
            String serviceName = entry.getKey();
            List<InetSocketAddress> addresses = entry.getValue();

            for (InetSocketAddress address : addresses) {
                String msg = "Performing check for service " + serviceName + " at address " + address;
                if (m_verbose) {
                    LOGGER.info(msg);
                    callback.verbose(getName(), msg);
                } else {
                    LOGGER.debug(msg);
                }

                // getHostString gives the host as written, with no reverse lookup, so
                // "localhost:80" takes the string shortcut in isHostLocal. An exception from
                // isHostLocal ends the whole run.
                if (HostHelper.isHostLocal(address.getHostString())) {
                    if (!checkLocalAddress(serviceName, address, callback))
                        portsAreValid = false;
                } else {
                    if (!checkRemoteAddress(serviceName, address, callback))
                        portsAreValid = false;
                }
            }
        }

        // Success is reported only when nothing failed; each failure was already reported by the
        // step that found it.
        if (addressesAreValid && portsAreValid) {
            String message = "All ports checks successfully completed!";
            LOGGER.info(message);
            callback.success(getName(), message);
        }

        return addressesAreValid && portsAreValid;
    }

    /**
     * Attempt to parse a list of hosts/ports as HostAndPorts, then resolve the InetAddress of each element.
     *
     * @param listOfAddresses
     * @param serviceName
     * @param cb
     *
     * @return List of resolved addresses
     */
    private List<InetSocketAddress> parseAndResolveAddresses(List<String> listOfAddresses, String serviceName, ICallback cb) {
        List<InetSocketAddress> parsedAndResolvedAddresses = new ArrayList<>();

        for (String address : listOfAddresses) {
            boolean error = false;

            try {
                // Both malformed text and a host with no port throw, and both are caught below.
                // For example, "db01" has no port, so getPort throws IllegalStateException.
                HostAndPort splitAddress = splitAddress(address);
                // Constructing the address resolves the host at once. A port outside 0-65535
                // throws IllegalArgumentException.
                InetSocketAddress resolvedAddress = new InetSocketAddress(splitAddress.getHost(), splitAddress.getPort());

                // An unresolved entry is left out of the result; run detects this through the list
                // size.
                if (resolvedAddress.isUnresolved()) {
                    String message = "Couldn't resolve address: " + address + ". Check that it's spelled correctly."
                            + " If the address is correct, it is possible that it does not exist in DNS.";
                    LOGGER.error(message);
                    cb.error(getName(), message);
                    error = true;
                } else {
                    parsedAndResolvedAddresses.add(resolvedAddress);
                }
            } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
                String message = "Couldn't parse address: " + address + ". Error: " + e.getMessage();
                LOGGER.error("", e);
                cb.error(getName(), message);
                error = true;
            }

            // Every bad entry adds one rollup line on top of its detailed error.
            if (error) {
                cb.errorRollup(getName(),
                        "Service " + serviceName + " cannot be detected at address " + address + " because that address cannot be resolved.");
            }
        }

        return parsedAndResolvedAddresses;
    }

    private Map<String, List<InetSocketAddress>> getServiceNameToAddressMap(List<InetSocketAddress> gateways,
                                                                            List<InetSocketAddress> pgsqls,
                                                                            List<InetSocketAddress> tabadminagents,
                                                                            List<InetSocketAddress> tabadmincontrollers) {
        Map<String, List<InetSocketAddress>> serviceToAddressMap = new HashMap<>();
        // Services whose lists are empty get no map entry and are never checked.
        if (!gateways.isEmpty()) {
            serviceToAddressMap.put(GATEWAY, gateways);
        }
        if (!pgsqls.isEmpty()) {
            serviceToAddressMap.put(PGSQL, pgsqls);
        }
        if (!tabadminagents.isEmpty()) {
            serviceToAddressMap.put(TABADMIN_AGENT, tabadminagents);
        }
        if (!tabadmincontrollers.isEmpty()) {
            serviceToAddressMap.put(TABADMIN_CONTROLLER, tabadmincontrollers);
        }

        return serviceToAddressMap;
    }

    /**
     * Check to see if a port is in use by attempting to open it. If the port is not open, check what
     * process is taking up that port.
     *
     * @param expectedServiceName
     * @param address
     * @return
     * @throws Exception
     */
    private boolean checkLocalAddress(String expectedServiceName, InetSocketAddress address, ICallback cb) throws Exception {
        boolean portIsValid = true;
        // Only the port matters here; the bind uses all interfaces, not the given host.
        boolean localPortOpen = m_portChecker.checkPortOpen(address.getPort());
        if (!localPortOpen) {
            LOGGER.debug("Port is closed, attempt to see what process is taking up that port...");
            Optional<String> actualServiceName = m_portChecker.getNameOfProcessListeningAtPort(address.getPort());

            if (actualServiceName.isPresent()) {
                // Case-sensitive prefix match, so "postgres.exe" passes for "postgres".
                if (!actualServiceName.get().startsWith(expectedServiceName)) {
                    String message = "Port " + address.getPort() + " is in use by another process: "
                            + actualServiceName.get() + ". You can change the port Tableau Server is using for "
                            + expectedServiceName + ", or remove or change " + actualServiceName.get()
                            + " so it's not using that port.";
                    LOGGER.error(message);
                    cb.error(getName(), message);
                    portIsValid = false;
                } else {
                    String message = actualServiceName.get() + " is currently running and accessible on port "
                            + address.getPort();

                    if (m_verbose) {
                        LOGGER.info(message);
                        cb.verbose(getName(), message);
                    } else {
                        LOGGER.debug(message);
                    }

                    portIsValid = true;
                }
            } else {
                // portIsValid stays true, so an unidentified holder is warned about but does not
                // fail the check.
                String message = "We were unable to open port number " + address.getPort() + " but couldn't determine whether or not " +
                        "another process is listening on that port. Use netstat or some other utility to check if anything is listening on that port. " +
                        "It's also possible that this process lacks permission to access that port.";
                LOGGER.warn(message);
                cb.verbose(getName(), message);
            }
        }

        if (!portIsValid) {
            cb.errorRollup(getName(),
                String.format("Service %s is not running at address %s and that address is currently unavailable.", expectedServiceName, address));
        }

        return portIsValid;
    }

    /**
     * Check if another machine is listening on this port by opening a TCP connection to it.
     * @param address
     * @return
     */
    private boolean checkRemoteAddress(String serviceName, InetSocketAddress address, ICallback cb) throws Exception {
        // getAddress is non-null because unresolved addresses were dropped before this point.
        boolean canConnect = m_portChecker.makeSocketConnectionToService(address.getAddress(), address.getPort());
        if (canConnect) {
            String successMessage = "Successfully connected to address " + address.toString();
            if (m_verbose) {
                LOGGER.info(successMessage);
                cb.verbose(getName(), successMessage);
            } else {
                LOGGER.debug(successMessage);
            }
        } else {
            String message = "Can't connect to " + serviceName + " at address: " + address.toString()
                    + ". Check if the firewall is allowing connections to this machine and that the remote machine and the "
                    + serviceName + " service are running.";
            LOGGER.error(message);
            cb.error(getName(), message);
        }

        if (!canConnect) {
            cb.errorRollup(getName(), String.format("Can't connect to %s at remote address %s.", serviceName, address));
        }

        return canConnect;
    }

    /**
     * Parse the entire params json into lists that are easier to work with.
     */
    private void parseParams() {
        if (m_parameters.containsKey(GATEWAY)) {
            // Values are split on commas only. "a:1,b:2" gives two entries, and an empty value
            // gives one empty entry, which later fails to parse.
            m_gateways = Arrays.asList(m_parameters.get(GATEWAY).split(","));
        }

        if (m_parameters.containsKey(PGSQL)) {
            m_pgsqls = Arrays.asList(m_parameters.get(PGSQL).split(","));
        }

        if (m_parameters.containsKey(TABADMIN_AGENT)) {
          m_tabadminagents = Arrays.asList(m_parameters.get(TABADMIN_AGENT).split(","));
        }

        if (m_parameters.containsKey(TABADMIN_CONTROLLER)) {
          m_tabadmincontrollers = Arrays.asList(m_parameters.get(TABADMIN_CONTROLLER).split(","));
        }

        if (m_parameters.containsKey(VERBOSE)) {
            // Only "true", in any case, turns verbose on; any other value leaves it off.
            m_verbose = Boolean.parseBoolean(m_parameters.get(VERBOSE));
        }
    }

    @Override
    public void validateParams() throws Exception {
        // This checks the raw lists, so an entry that will later fail to resolve still satisfies
        // it.
        if (m_gateways.isEmpty() && m_pgsqls.isEmpty() && m_tabadminagents.isEmpty() && m_tabadmincontrollers.isEmpty()) {
            throw new MissingRequiredParameterException("Must supply at least one port for the ports check to work.");
        }
    }

  /**
   * Parse an address into a host and a port. Treat an address that is only a port number as {@code localhost}.
   * @param address
   * @return HostAndPort object
   */
    private HostAndPort splitAddress(String address) {
      // A bare number is treated as a local port. For example, "8080" becomes "localhost:8080",
      // which run then checks locally.
      if (address.matches("^\\d+$")) {
        address = "localhost:" + address;
      }
      return HostAndPort.fromString(address);
    }
}
