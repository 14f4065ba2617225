/*
 * Runs the permissions check through PreflightCheckRunner for user bob on a temporary folder tree.
 * Each path's ACEs come from WindowsStandIn's m_aces, or from its default list when the path is
 * not named there. The tests read the outcome from the set of failed check names and from the
 * callback's messages, grouped by kind.
 */
package com.elverel.pfc.checks.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.pfc.RecordingCallback;
import com.elverel.pfc.framework.PreflightCheckRunner;
import com.elverel.pfc.shared.Check;
import com.elverel.pfc.shared.PreflightCheckParameters;
import com.elverel.pfc.shared.PreflightCheckRunParameters;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowsPermissionsPreflightCheckTest extends WindowsStandIn {
    @TempDir
    Path m_root;
    private final RecordingCallback m_callback = new RecordingCallback();

    /**
     * All four keys go into the permissions entry only; verbose is passed as the text "true" or
     * "false".
     */
    private Set<String> runPermissions(Path installDir, Path dataDir, boolean verbose) throws Exception {
        PreflightCheckParameters permissions = new PreflightCheckParameters();
        permissions.put("runasuser", "bob");
        permissions.put("installdir", installDir.toString());
        permissions.put("datadir", dataDir.toString());
        permissions.put("verbose", String.valueOf(verbose));
        PreflightCheckRunParameters parameters = new PreflightCheckRunParameters();
        parameters.put(Check.permissions, permissions);
        return new PreflightCheckRunner().performPreflightChecks(Set.of("permissions"), parameters, m_callback).getChecksFailed();
    }

    @Test
    void systemNeedsFullControlAndTheOthersReadExecuteOnEachFolder() throws Exception {
        Path install = Files.createDirectory(m_root.resolve("install"));
        m_defaultAces.addAll(List.of(allow(SYSTEM, INHERITED_BY_ALL, FULL_CONTROL),
                allow(AUTHENTICATED_USERS, INHERITED_BY_ALL, READ_EXECUTE)));
        // SYSTEM gets only read and execute on the install folder, so its full-control rule fails
        // there, while the defaults, which do grant full control, still apply to m_root.
        m_aces.put(install, List.of(allow(SYSTEM, INHERITED_BY_ALL, READ_EXECUTE),
                allow(AUTHENTICATED_USERS, INHERITED_BY_ALL, READ_EXECUTE)));

        // The data folder does not exist yet, so its nearest existing parent is checked.
        Set<String> failed = runPermissions(install, m_root.resolve("data").resolve("new"), false);

        assertEquals(Set.of("Permissions"), failed);
        assertEquals(List.of("User '" + SYSTEM + "' does not have full control or full control is not inherited on '" + install + "'"),
                m_callback.of("rollup"));
        List<String> errors = m_callback.of("error");
        // WRITE_DAC is in FULL_CONTROL but not in READ_EXECUTE, so it is one of the rights
        // reported as missing.
        assertTrue(errors.contains("User '" + SYSTEM + "' permission 'WRITE_DAC' is not set (implicitly denied)"), errors.toString());
        // The per-folder verdict comes last, after the detailed errors.
        assertEquals("Permission validation for '" + install + "' failed", errors.get(errors.size() - 1));
        // The success names m_root because neither data nor data/new exists, which makes m_root
        // the nearest existing parent.
        assertEquals(List.of("Permission validation for '" + m_root + "' succeeded"), m_callback.of("success"));
    }

    @Test
    void verboseHandsTheAcesOfEveryFileAndFolderToTheCallback() throws Exception {
        Path sub = Files.createDirectories(m_root.resolve("sub"));
        Files.writeString(sub.resolve("a.txt"), "a");
        WindowsAce system = allow(SYSTEM, INHERITED_BY_ALL, FULL_CONTROL);
        WindowsAce users = allow(AUTHENTICATED_USERS, INHERITED_BY_ALL, READ_EXECUTE);
        // With m_aces empty, every file and folder gets these two ACEs.
        m_defaultAces.addAll(List.of(system, users));

        // The data folder lies inside the install folder, so it is not listed twice.
        assertTrue(runPermissions(m_root, m_root.resolve("data"), true).isEmpty());

        List<String> expected = new ArrayList<>();
        // Each path's header line is followed by the toString of each of its ACEs; the folder
        // comes before its subfolder, and the subfolder before its file.
        for (String entry : List.of("Directory '" + m_root, "Directory '" + sub, "File '" + sub.resolve("a.txt"))) {
            expected.addAll(List.of(entry + "'", system.toString(), users.toString()));
        }
        assertEquals(expected, m_callback.of("verbose"));
    }
}
