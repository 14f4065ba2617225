/*
 * Checks that the install and data directories grant the required access to LocalService,
 * NetworkService, SYSTEM and the configured run-as user. SYSTEM is the only account created with
 * the full-permissions flag. Parameters are read once in the constructor. validateParams must pass
 * before run, because run dereferences both directory paths. run checks each directory in turn and
 * reports a success or an error through the callback. It returns false if any directory failed,
 * but it still checks every directory.
 */
package com.elverel.pfc.checks.permissions;

import com.elverel.pfc.exceptions.MissingRequiredParameterException;
import com.elverel.pfc.interfaces.PreflightCheckBase;
import com.elverel.pfc.shared.Check;
import com.elverel.pfc.shared.ParameterConstants;
import com.elverel.pfc.shared.PreflightCheckParameters;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsPermissionsPreflightCheck extends PreflightCheckBase {

    static final Logger S_LOGGER = LoggerFactory.getLogger(WindowsPermissionsPreflightCheck.class);

    /**
     * Each field keeps its default until parseParams finds the matching key.
     */
    private Boolean m_verbose = false;
    private String m_runAsUser = null;
    private Path m_installDir = null;
    private Path m_dataDir = null;

    public WindowsPermissionsPreflightCheck(PreflightCheckParameters parameters){
        super(parameters);
        parseParams();
    }

    public boolean canRun() {
        return true;
    }

    public String getName() {
        return Check.permissions.getDisplayName();
    }

    public boolean run(ICallback callback) throws Exception {

        if (m_verbose) {
            // Verbose lines are forwarded to the callback under this check's name.
            PermissionLogger permissionLogger = new PermissionLogger(m_installDir, m_dataDir, s -> callback.verbose(getName(), s));
            permissionLogger.logAllPermissions();
        }

        // A null directory here makes getNearestExistingDirectory throw IllegalArgumentException.
        List<Path> paths = new ArrayList<>(Arrays.asList(m_installDir, m_dataDir));

        // WindowsUser equality ignores name case but includes the full-permissions flag. A run-as
        // user named like LocalService collapses into one entry, while SYSTEM with the flag set
        // stays distinct.
        Set<WindowsUser> users = new HashSet<>();
        // Each WindowsUser resolves its group membership in its constructor, so building the set
        // performs the group lookups and can throw.
        users.add(new WindowsUser(BuiltInAccount.LOCAL_SERVICE.getAccountName(), false));
        users.add(new WindowsUser(BuiltInAccount.NETWORK_SERVICE.getAccountName(), false));
        users.add(new WindowsUser(BuiltInAccount.SYSTEM.getAccountName(), true));
        users.add(new WindowsUser(m_runAsUser, false));

        boolean result = true;
        for (Path path : paths) {
            // For example, if D:\app\data is missing but D:\app exists, the permissions of D:\app
            // are validated instead.
            Path dir = getNearestExistingDirectory(path);

            if (!dir.equals(path)) {
                S_LOGGER.info("Using parent path '" + dir + "'");
            }

            S_LOGGER.info("Validating permissions for '" + dir + "'");
            PermissionValidator permissionValidator = new PermissionValidator(dir, users);
            // The validator reports individual errors and rollups itself. A failure then adds one
            // summary error per directory.
            if (!permissionValidator.validatePermissions(error -> callback.error(getName(), error), rollup -> callback.errorRollup(getName(), rollup))) {
                String message = "Permission validation for '" + dir + "' failed";
                S_LOGGER.error(message);
                callback.error(getName(), message);
                // The loop goes on, so later directories are still checked and reported.
                result = false;
            } else {
                String message = "Permission validation for '" + dir + "' succeeded";
                S_LOGGER.info(message);
                callback.success(getName(), message);
            }
        }

        return result;
    }

    public void validateParams() throws Exception {
        // Parameters are checked in a fixed order, and only the first missing one is reported.
        if (m_runAsUser == null){
            throw new MissingRequiredParameterException("RunAs user not specified in parameters");
        }
        if (m_installDir == null){
            throw new MissingRequiredParameterException("Installation directory not specified in parameters");
        }
        if (m_dataDir == null){
            throw new MissingRequiredParameterException("Data directory not specified in parameters");
        }
    }

    private void parseParams(){
        if (m_parameters.containsKey(ParameterConstants.VERBOSE)) {
            // Any value other than a case-insensitive "true" turns verbose output off.
            m_verbose = Boolean.parseBoolean(m_parameters.get(ParameterConstants.VERBOSE));
        }
        if (m_parameters.containsKey(ParameterConstants.RUNASUSER)) {
            m_runAsUser = m_parameters.get(ParameterConstants.RUNASUSER);
        }
        if (m_parameters.containsKey(ParameterConstants.INSTALLDIR)) {
            m_installDir = Paths.get(m_parameters.get(ParameterConstants.INSTALLDIR));
        }
        if (m_parameters.containsKey(ParameterConstants.DATADIR)) {
            m_dataDir = Paths.get(m_parameters.get(ParameterConstants.DATADIR));
        }
    }

    /**
     * Finds the first (leaf to root order) existing directory in the path.
     * @param path The path
     * @return The first existing directory in the path or path itself if it exists
     * @throws Exception If an existing directory cannot be found or the path is null
     */
    private Path getNearestExistingDirectory(Path path) throws Exception {
        if (path == null) {
            throw new IllegalArgumentException("path cannot be null");
        }

        // Making the path absolute lets getParent walk all the way to the root. A relative path
        // such as "data" would otherwise have a null parent at once.
        Path temp = path.toAbsolutePath();
        // The do-while tests the given path before any parent. The loop ends when the root's
        // parent is null, for example on a drive that does not exist.
        do {
            if (directoryExists(temp)) {
                return temp;
            }
        } while((temp = temp.getParent()) != null);

        throw new RuntimeException(String.format("Could not find existing parent for path '%s'", path));
    }

    private boolean directoryExists(Path path) {
        return Files.exists(path) && Files.isDirectory(path);
    }
}
