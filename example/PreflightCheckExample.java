/*
 * Runs the library's preflight checks from the command line. Each argument without '=' names a
 * check, and each key=value argument becomes one parameter; one shared parameter set is mapped to
 * every Check. The runner reports each message through the console callback as the checks run, and
 * afterwards the program prints how many checks ran, failed and warned.
 */
import com.elverel.pfc.framework.PreflightCheckRunner;
import com.elverel.pfc.interfaces.PreflightCheckBase;
import com.elverel.pfc.shared.Check;
import com.elverel.pfc.shared.PreflightCheckParameters;
import com.elverel.pfc.shared.PreflightCheckRunParameters;
import com.elverel.pfc.shared.PreflightCheckRunnerResults;

import java.util.HashSet;
import java.util.Set;

/**
 * An example caller, not part of the library. Arguments are check names and key=value parameters,
 * for instance: ports postgres=5432 httpd=80 verbose=true. Every check is handed all parameters.
 */
public class PreflightCheckExample {
    public static void main(String[] args) throws Exception {
        Set<String> checks = new HashSet<>();
        PreflightCheckParameters checkParameters = new PreflightCheckParameters();
        for (String arg : args) {
            // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c", and "=x" gives an
            // empty key with value "x".
            int equals = arg.indexOf('=');
            if (equals < 0) {
                checks.add(arg);
            } else {
                checkParameters.put(arg.substring(0, equals), arg.substring(equals + 1));
            }
        }
        PreflightCheckRunParameters parameters = new PreflightCheckRunParameters();
        // Every Check maps to the same parameters object, so each check also sees the keys meant
        // for the others.
        for (Check check : Check.values()) {
            parameters.put(check, checkParameters);
        }

        // When no check name is given the set is empty, and the runner takes an empty set as every
        // check.
        PreflightCheckRunnerResults results = new PreflightCheckRunner().performPreflightChecks(checks, parameters,
                new PreflightCheckBase.ICallback() {
                    @Override
                    public void success(String labelText, String tooltipText) {
                        System.out.println("success: " + labelText + ": " + tooltipText);
                    }

                    @Override
                    public void error(String labelText, String tooltipText) {
                        System.out.println("error: " + labelText + ": " + tooltipText);
                    }

                    @Override
                    public void errorRollup(String labelText, String tooltipText) {
                        System.out.println("rollup: " + labelText + ": " + tooltipText);
                    }

                    @Override
                    public void verbose(String labelText, String tooltipText) {
                        System.out.println("verbose: " + labelText + ": " + tooltipText);
                    }
                });

        // getChecksRun is a count, while the failed and warned results are sets of check names,
        // printed as sets.
        System.out.println("Checks run: " + results.getChecksRun() + ", failed: " + results.getChecksFailed()
                + ", warned: " + results.getChecksWarned());
    }
}
