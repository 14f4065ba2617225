/*
 * Runs the ports check through PreflightCheckRunner on real loopback and interface sockets. The
 * Windows helpers that find a port's listener and name its process are replaced by Mockito
 * construction mocks. Each run gets a fresh RecordingCallback and stores the names of the failed
 * checks, which the tests read along with the messages. The cases cover free, held, remote and
 * unresolvable addresses, plus a missing service parameter.
 */
package com.elverel.pfc.checks.ports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.when;

import com.elverel.pfc.RecordingCallback;
import com.elverel.pfc.WindowsPlatformStandIn;
import com.elverel.pfc.checks.ports.Windows.WindowsPortHelper;
import com.elverel.pfc.checks.ports.Windows.WindowsProcessHelper;
import com.elverel.pfc.exceptions.MissingRequiredParameterException;
import com.elverel.pfc.framework.PreflightCheckRunner;
import com.elverel.pfc.shared.Check;
import com.elverel.pfc.shared.PreflightCheckParameters;
import com.elverel.pfc.shared.PreflightCheckRunParameters;
import com.google.common.net.HostAndPort;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;

class PortPreflightCheckTest extends WindowsPlatformStandIn {
    /**
     * Links the two construction mocks: the port helper returns this pid and the process helper
     * names it.
     */
    private static final int PID = 4242;

    private RecordingCallback m_callback;
    private Set<String> m_failed;

    /**
     * Runs the ports check through the runner with the given keys and values.
     */
    private void runPorts(String... keysAndValues) throws Exception {
        PreflightCheckParameters ports = new PreflightCheckParameters();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            ports.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        PreflightCheckRunParameters parameters = new PreflightCheckRunParameters();
        parameters.put(Check.ports, ports);
        // A fresh callback per run keeps messages from an earlier run in the same test out of the
        // assertions.
        m_callback = new RecordingCallback();
        m_failed = new PreflightCheckRunner().performPreflightChecks(Set.of("ports"), parameters, m_callback).getChecksFailed();
    }

    /**
     * Holds a local port, with the process that Windows would name for it stood in.
     */
    private int runOnHeldPort(Optional<String> processName) throws Exception {
        // Every WindowsPortHelper or WindowsProcessHelper built inside this block is a mock. The
        // port helper answers PID only for the held port; other ports get Mockito's default, an
        // empty Optional.
        try (ServerSocket held = new ServerSocket(0);
             MockedConstruction<WindowsPortHelper> portHelper = mockConstruction(WindowsPortHelper.class,
                     (mock, context) -> when(mock.getPidOfProcessListeningAtPort(held.getLocalPort())).thenReturn(Optional.of(PID)));
             MockedConstruction<WindowsProcessHelper> processHelper = mockConstruction(WindowsProcessHelper.class,
                     (mock, context) -> when(mock.findProcessNameFromPid(PID)).thenReturn(processName))) {
            runPorts("postgres", "localhost:" + held.getLocalPort(), "verbose", "true");
            // The socket closes and the construction mocks end as the method returns, before the
            // caller's assertions run.
            return held.getLocalPort();
        }
    }

    @Test
    void freeBarePortIsCheckedOnLocalhostAndPasses() throws Exception {
        int port = freePort();

        runPorts("postgres", String.valueOf(port), "verbose", "true");

        assertTrue(m_failed.isEmpty());
        // A bare port is checked at localhost, and the message shows it in InetSocketAddress's
        // host/address:port form.
        assertEquals(List.of("verbose: Performing check for service postgres at address localhost/127.0.0.1:" + port,
                "success: All ports checks successfully completed!"), m_callback.m_messages);
    }

    @Test
    void portHeldByTheExpectedServicePasses() throws Exception {
        int port = runOnHeldPort(Optional.of("postgres.exe"));

        assertTrue(m_failed.isEmpty());
        // postgres.exe is accepted as the postgres service itself, so a port held by it is not an
        // error.
        assertTrue(m_callback.of("verbose").contains("postgres.exe is currently running and accessible on port " + port));
        assertEquals(List.of("All ports checks successfully completed!"), m_callback.of("success"));
    }

    @Test
    void portHeldByAnotherProcessFails() throws Exception {
        int port = runOnHeldPort(Optional.of("java.exe"));

        assertEquals(Set.of("Ports"), m_failed);
        // A process name other than the service's fails the check with both an error and a rollup,
        // and there is no success message.
        assertTrue(m_callback.of("error").get(0).startsWith("Port " + port + " is in use by another process: java.exe."));
        assertEquals(List.of("Service postgres is not running at address localhost/127.0.0.1:" + port
                + " and that address is currently unavailable."), m_callback.of("rollup"));
        assertTrue(m_callback.of("success").isEmpty());
    }

    @Test
    void portHeldByAProcessThatCannotBeNamedPassesWithAWarning() throws Exception {
        int port = runOnHeldPort(Optional.empty());

        assertTrue(m_failed.isEmpty());
        // Index 1 skips the leading "Performing check" message; a process that cannot be named is
        // a warning, not a failure.
        assertTrue(m_callback.of("verbose").get(1).startsWith("We were unable to open port number " + port + " but"));
        assertEquals(List.of("All ports checks successfully completed!"), m_callback.of("success"));
    }

    /**
     * An address of this machine that isHostLocal takes for another host's: neither loopback,
     * link-local nor the local host's own.
     */
    private static InetAddress remoteLookingAddress() throws Exception {
        InetAddress localHost = InetAddress.getLocalHost();
        // Comparing on instanceof Inet6Address sorts false first, so an IPv4 address is preferred.
        // orElseThrow raises NoSuchElementException on a machine with no such address.
        return NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
                .filter(address -> !address.isLoopbackAddress() && !address.isLinkLocalAddress() && !address.equals(localHost))
                .min(Comparator.comparing(address -> address instanceof Inet6Address)).orElseThrow();
    }

    @Test
    void remoteAddressPassesOnlyWhileSomethingListensThere() throws Exception {
        InetAddress remote = remoteLookingAddress();
        InetSocketAddress address;
        String hostAndPort;
        try (ServerSocket listener = new ServerSocket(0, 50, remote)) {
            address = new InetSocketAddress(remote, listener.getLocalPort());
            hostAndPort = HostAndPort.fromParts(remote.getHostAddress(), address.getPort()).toString();
            runPorts("tabadminagent", hostAndPort);

            assertTrue(m_failed.isEmpty());
            assertEquals(List.of("success: All ports checks successfully completed!"), m_callback.m_messages);
        }

        // The same address after the listener has closed: nothing answers, so the check fails.
        runPorts("tabadminagent", hostAndPort);

        assertEquals(Set.of("Ports"), m_failed);
        assertTrue(m_callback.of("error").get(0).startsWith("Can't connect to tabadminagent at address: " + address + "."));
        assertEquals(List.of("Can't connect to tabadminagent at remote address " + address + "."), m_callback.of("rollup"));
    }

    @Test
    void unresolvableAndMalformedAddressesFailWhileTheOthersAreStillChecked() throws Exception {
        int port = freePort();

        // One value can list several addresses separated by commas. nosuch.invalid uses a reserved
        // top-level name that never resolves, and db01 has no port.
        runPorts("httpd", "nosuch.invalid:80,db01", "tabadmincontroller", String.valueOf(port), "verbose", "true");

        assertEquals(Set.of("Ports"), m_failed);
        List<String> errors = m_callback.of("error");
        assertTrue(errors.get(0).startsWith("Couldn't resolve address: nosuch.invalid:80."), errors.get(0));
        assertTrue(errors.get(1).startsWith("Couldn't parse address: db01."), errors.get(1));
        assertEquals(List.of(
                "Service httpd cannot be detected at address nosuch.invalid:80 because that address cannot be resolved.",
                "Service httpd cannot be detected at address db01 because that address cannot be resolved."), m_callback.of("rollup"));
        // Only tabadmincontroller reaches the verbose step, so the two bad httpd addresses stop
        // before it while the run goes on to the next service.
        assertEquals(List.of("Performing check for service tabadmincontroller at address localhost/127.0.0.1:" + port), m_callback.of("verbose"));
        assertTrue(m_callback.of("success").isEmpty());
    }

    @Test
    void noServiceAddressIsAMissingParameter() {
        // With no service key, the runner throws instead of reporting through the callback.
        assertThrows(MissingRequiredParameterException.class, () -> runPorts("verbose", "true"));
    }
}
