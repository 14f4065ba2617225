/*
 * Tests how PreflightCheckRunner selects checks by name, refuses unknown names, validates every
 * selected check before any runs, and counts and reports a Win32Exception thrown by a check. The
 * ports check provides real runs, and the Platform mock sends it down its Windows path.
 */
package com.elverel.pfc.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import com.elverel.pfc.RecordingCallback;
import com.elverel.pfc.WindowsPlatformStandIn;
import com.elverel.pfc.checks.ports.Windows.WindowsPortHelper;
import com.elverel.pfc.exceptions.MissingRequiredParameterException;
import com.elverel.pfc.framework.exceptions.PreflightCheckNotFoundException;
import com.elverel.pfc.shared.Check;
import com.elverel.pfc.shared.PreflightCheckParameters;
import com.elverel.pfc.shared.PreflightCheckRunParameters;
import com.elverel.pfc.shared.PreflightCheckRunnerResults;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.Win32Exception;

import java.net.ServerSocket;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;

class PreflightCheckRunnerTest extends WindowsPlatformStandIn {
    static {
        // JNA loads its native part for this real platform before Platform is stood in.
        Native.getDefaultStringEncoding();
    }

    private final RecordingCallback m_callback = new RecordingCallback();

    /**
     * Maps only the ports check, with one httpd address, so a permissions check selected with it
     * has no parameters.
     */
    private static PreflightCheckRunParameters portsParameters(String httpd) {
        PreflightCheckParameters ports = new PreflightCheckParameters();
        ports.put("httpd", httpd);
        PreflightCheckRunParameters parameters = new PreflightCheckRunParameters();
        parameters.put(Check.ports, ports);
        return parameters;
    }

    @Test
    void portsCheckOnAFreePortRunsAndPasses() throws Exception {
        int port = freePort();

        // The name PORTS in capitals still selects the ports check.
        PreflightCheckRunnerResults results = new PreflightCheckRunner()
                .performPreflightChecks(Set.of("PORTS"), portsParameters("localhost:" + port), m_callback);

        assertEquals(1, results.getChecksRun());
        assertTrue(results.getChecksFailed().isEmpty());
        assertTrue(results.getChecksWarned().isEmpty());
        assertEquals(List.of("success: All ports checks successfully completed!"), m_callback.m_messages);
    }

    @Test
    void unknownCheckNameIsRefusedWithTheValidNames() {
        PreflightCheckNotFoundException ex = assertThrows(PreflightCheckNotFoundException.class,
                () -> new PreflightCheckRunner().performPreflightChecks(Set.of("disk"), new PreflightCheckRunParameters(), m_callback));

        // The message ends with the valid names, comma-separated, in the same form that the failed
        // and warned sets use.
        assertTrue(ex.getMessage().endsWith("Valid checks are: Permissions, Ports"), ex.getMessage());
    }

    @Test
    void everyCheckIsValidatedBeforeAnyRuns() throws Exception {
        int port = freePort();

        // No names selects every check; the permissions check lacks its parameters.
        MissingRequiredParameterException ex = assertThrows(MissingRequiredParameterException.class,
                () -> new PreflightCheckRunner().performPreflightChecks(Set.of(), portsParameters("localhost:" + port), m_callback));

        assertEquals("RunAs user not specified in parameters", ex.getMessage());
        assertTrue(m_callback.m_messages.isEmpty());
    }

    @Test
    void win32ExceptionIsCountedAsWarnedAndReachesTheCallback() throws Exception {
        // Holding the port makes the ports check look up its listener; Kernel32Util's static
        // methods return Mockito defaults during the test.
        try (ServerSocket held = new ServerSocket(0);
             MockedStatic<Kernel32Util> kernel32 = mockStatic(Kernel32Util.class)) {
            // Win32 error 5, which appears as HRESULT 0x80070000 | 5 = 0x80070005.
            Win32Exception accessDenied = new Win32Exception(5);
            PreflightCheckRunnerResults results;
            try (MockedConstruction<WindowsPortHelper> portHelper = mockConstruction(WindowsPortHelper.class,
                    (mock, context) -> when(mock.getPidOfProcessListeningAtPort(anyInt())).thenThrow(accessDenied))) {
                results = new PreflightCheckRunner()
                        .performPreflightChecks(Set.of("ports"), portsParameters("localhost:" + held.getLocalPort()), m_callback);
            }

            assertEquals(1, results.getChecksRun());
            assertTrue(results.getChecksFailed().isEmpty());
            // A Win32Exception puts the check in the warned set rather than the failed one, and
            // the run count still includes it.
            assertEquals(Set.of("Ports"), results.getChecksWarned());
            String error = m_callback.of("error").get(0);
            assertTrue(error.startsWith("(HRESULT 0x80070005): com.sun.jna.platform.win32.Win32Exception"), error);
            // The error text carries the stack trace, one tab-indented "at" line per frame, so the
            // callback sees where the exception began.
            assertTrue(error.contains("\tat com.elverel.pfc.checks.ports.PortChecker.getNameOfProcessListeningAtPort"), error);
        }
    }
}
