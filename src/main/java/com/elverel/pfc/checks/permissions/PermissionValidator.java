/*
 * Checks one path's ACEs against each user in a set: the ACE list is read once, and a new
 * EffectiveAccess evaluates it for each user. Users that need full permissions are tested for full
 * control first, and any user not rejected there is tested for read and execute. Per-right
 * failures reach the error consumer through EffectiveAccess, each failing user adds one summary
 * line to the rollup consumer, and the result is false if any user fails.
 */
package com.elverel.pfc.checks.permissions;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PermissionValidator
{
    static final Logger S_LOGGER = LoggerFactory.getLogger( PermissionValidator.class );
    private final Path m_path;
    private final Set<WindowsUser> m_userSet;

    PermissionValidator(Path path, Set<WindowsUser> userList) {
        m_path = path;
        m_userSet = userList;
    }


    boolean validatePermissions( Consumer<String> errorConsumer, Consumer<String> rollupConsumer ) throws Exception
    {
        boolean result = true;
        List<WindowsAce> windowsAces = WindowsPermissions.getFileAces( m_path);

        for ( WindowsUser user : m_userSet)
        {
            EffectiveAccess effectiveAccess = new EffectiveAccess(windowsAces, user, errorConsumer);

            if( user.requiresFullPermissions() && !effectiveAccess.isFullControlAndInherited() )
            {
                rollupConsumer.accept(String.format("User '%s' does not have full control or full control is not inherited on '%s'", user.getUsername(), m_path));
                result = false;
                // Moving to the next user keeps a user who lacks full control to a single rollup
                // line.
                continue;
            }

            if( !effectiveAccess.isReadExecuteAndInherited() )
            {
                rollupConsumer.accept(String.format("User '%s' does not have read execute or read execute is not inherited on '%s'", user.getUsername(), m_path));
                result = false;
            }
        }
        return result;
    }
}
