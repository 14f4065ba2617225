/*
 * Looks up a process name for a PID by running WMIC and reading its standard output.
 * findProcessNameFromPid first resolves the WMIC executable through findWMIC, then builds a query
 * filtered on the PID. It takes the first meaningful output line and returns it only if WMIC exits
 * with code 0 within five minutes; every failure path logs and yields an empty Optional.
 */
package com.elverel.pfc.checks.ports.Windows;

import com.elverel.pfc.checks.ports.IProcessHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsProcessHelper implements IProcessHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsProcessHelper.class);

    @Override
    public Optional<String> findProcessNameFromPid(final int pid) {
        final String wmicPath = findWMIC();
        final List<String> args = new ArrayList<>();
        args.add(wmicPath);
        args.add("process");
        args.add("where");
        args.add("processId=" + pid);
        args.add("get");
        args.add("name");
        LOGGER.debug("Args: {}", args);
        final ProcessBuilder wmicProcess = new ProcessBuilder().command(args);
        Process p = null;
        // The reader is closed as the try ends.
        try (BufferedReader outReader = new BufferedReader(new InputStreamReader((p = wmicProcess.start()).getInputStream()))) {

            // Skips blank lines and the header, so output "Name", "", "notepad.exe" yields
            // "notepad.exe", and the result is empty if nothing remains.
            Optional<String> processName = outReader.lines()
                    .map(String::trim)
                .filter(line -> !line.isEmpty() && !line.contains("Name"))
                .findFirst();
            boolean exited = p.waitFor(5, TimeUnit.MINUTES);
            if (exited) {
                if (p.exitValue() == 0) {
                    return processName;
                } else {
                    LOGGER.warn("Failed to get name for PID: {}. Error code: {}", pid, p.exitValue());
                }
            } else {
                LOGGER.warn("Timed out waiting for WMIC process {}. Returning empty name", args);
                p.destroyForcibly();
            }

        } catch (IOException e) {
            LOGGER.warn("Failed to run command {} with error: {}", args, e.getMessage());
        } catch (InterruptedException e) {
            LOGGER.warn("Command interrupted, exiting.");
            // p is non-null here because only waitFor throws this exception; the interrupt flag is
            // restored so callers can still see it.
            p.destroyForcibly();
            Thread.currentThread().interrupt();
        }

        return Optional.empty();

    }

    /**
     * Tries the two standard locations in order and falls back to the bare name, which leaves
     * resolution to the system search path.
     */
    private String findWMIC() {
        final String system32 = "C:\\Windows\\System32\\WMIC.exe";
        final String wbem = "C:\\Windows\\System32\\wbem\\WMIC.exe";

        if (new File(system32).exists()) {
            return system32;
        }
        if (new File(wbem).exists()) {
            return wbem;
        }

        LOGGER.warn("WMIC doesn't exist in System32 or System32\\wdem. This will likely cause the process name lookup to fail.");
        return "wmic";
    }
}
