/*
 * Runs the selected preflight checks for the current platform and counts the outcomes. The factory
 * picks the check set. Every check's parameters are then validated before any check runs. Each
 * check whose canRun is true then runs and reports through the callback. A false result counts as
 * a failure. A thrown exception is logged, sent to the callback as an error with its stack trace,
 * and counted as a warning rather than a failure.
 */
package com.elverel.pfc.framework;

import com.sun.jna.platform.win32.Win32Exception;
import com.elverel.pfc.interfaces.PreflightCheckBase;
import com.elverel.pfc.shared.PreflightCheckRunParameters;
import com.elverel.pfc.shared.PreflightCheckRunnerResults;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreflightCheckRunner {
    static final Logger S_LOGGER = LoggerFactory.getLogger(PreflightCheckRunner.class);

    public PreflightCheckRunnerResults performPreflightChecks(Set<String> checksToRun, PreflightCheckRunParameters parameters, PreflightCheckBase.ICallback callback) throws Exception {
        // A null callback is replaced here so later calls such as callback.error never need a null
        // test.
        if (callback == null) {
            callback = new NoOpCallback();
        }

        PreflightChecks preFlightChecks;
        // Null and empty both mean all checks, because the factory then passes an empty set, which
        // PreflightChecks expands to every Check value.
        if (checksToRun == null || checksToRun.isEmpty()) {
            preFlightChecks = PreflightChecksFactory.createPreflightChecks(parameters);
        } else {
            preFlightChecks = PreflightChecksFactory.createPreflightChecksWithChecksToRun(checksToRun, parameters);
        }

        // Validating in a separate first pass makes a bad parameter throw before any check has
        // run. getChecks is called again below and builds new check objects.
        for (PreflightCheckBase check : preFlightChecks.getChecks()) {
            check.validateParams();
        }

        int checksRun = 0;
        Set<String> checksFailed = new HashSet<>();
        Set<String> checksWarned = new HashSet<>();

        for (PreflightCheckBase check : preFlightChecks.getChecks()) {
            if (check.canRun()) {
                S_LOGGER.info("Starting check '{}'", check.getName());

                try {
                    if (check.run(callback)) {
                        S_LOGGER.info("Check '{}' succeeded", check.getName());
                    } else {
                        S_LOGGER.error("Check '{}' failed", check.getName());
                        checksFailed.add(check.getName());
                    }

                } catch (Exception ex) {
                    S_LOGGER.error("Check '" + check.getName() + "' threw an exception:", ex);

                    StringBuilder builder = new StringBuilder();

                    // For Win32 errors the HRESULT is prefixed as eight hex digits, so an int of
                    // -1 becomes "(HRESULT 0xFFFFFFFF): ".
                    if (ex instanceof Win32Exception) {
                        builder.append(
                                String.format("(HRESULT 0x%08X): ", ((Win32Exception)ex).getHR().intValue()));

                    }
                    StringWriter stringWriter = new StringWriter();
                    ex.printStackTrace(new PrintWriter(stringWriter));
                    builder.append(stringWriter.toString());

                    callback.error(check.getName(), builder.toString());
                    checksWarned.add(check.getName());
                }

                // This counts every check that started, whether it passed, failed or threw.
                ++checksRun;
            }
        }
        return new PreflightCheckRunnerResults(checksRun, checksFailed, checksWarned);
    }
}
