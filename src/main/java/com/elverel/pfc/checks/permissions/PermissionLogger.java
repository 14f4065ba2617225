/*
 * Walks the install directory tree, and also the data directory tree unless it lies inside the
 * install directory, writing each directory's and file's ACE list to the class logger and to a
 * verbose consumer. One anonymous FileVisitor serves both walks and always returns CONTINUE, so
 * entries that cannot be visited are logged and the walk goes on. log formats each message once
 * and sends the same text to both outputs.
 */
package com.elverel.pfc.checks.permissions;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PermissionLogger
{
    static final Logger S_LOGGER = LoggerFactory.getLogger( PermissionLogger.class );
    private final Path m_installDir;
    private final Path m_dataDir;
    private final Consumer<String> m_verboseConsumer;

    PermissionLogger(Path installDir, Path dataDir, Consumer<String> verboseConsumer)
    {
        m_installDir = installDir;
        m_dataDir = dataDir;
        m_verboseConsumer = verboseConsumer;
    }

    void logAllPermissions() throws Exception
    {
        List<Path> paths = new ArrayList<>();

        // Enumerate permissions for everything under the install and data directories
        paths.add( m_installDir );

        // Skipping a nested data directory keeps its entries from being listed twice; e.g. install
        // C:\app with data C:\app\data gives a single walk.
        if ( !isChildPath( m_installDir, m_dataDir ) )
            paths.add( m_dataDir );

        FileVisitor<Path> visitor = new FileVisitor<Path>()
        {
            @Override
            public FileVisitResult preVisitDirectory( Path dir, BasicFileAttributes attrs ) throws IOException
            {
                log( "Directory '%s'", dir );
                List<WindowsAce> windowsAces = WindowsPermissions.getFileAces( dir );
                for ( WindowsAce windowsAce : windowsAces) {
                    log( "%s", windowsAce );
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException
            {
                log( "File '%s'", file );
                List<WindowsAce> windowsAces = WindowsPermissions.getFileAces( file );
                for ( WindowsAce windowsAce : windowsAces)
                {
                    log( "%s", windowsAce );
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed( Path file, IOException exc ) throws IOException
            {
                // Returning CONTINUE lets the walk carry on past entries that cannot be opened,
                // such as folders the process may not read.
                log( "Failed to visit file '%s'.  Exception: %s", file, exc );
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory( Path dir, IOException exc ) throws IOException
            {
                return FileVisitResult.CONTINUE;
            }
        };

        for ( Path path : paths )
        {
            S_LOGGER.info( "Enumerating permissions for '{}' and subdirectories", path );
            // Without FileVisitOption.FOLLOW_LINKS, symbolic links are visited as files rather
            // than descended into.
            Files.walkFileTree( path, visitor );
            S_LOGGER.info( "Finished enumerating permissions for '{}'", path );
        }
    }

    private boolean isChildPath( Path parent, Path child )
    {
        Path absoluteParent = parent.toAbsolutePath();
        Path absoluteChild = child.toAbsolutePath();

        // Path.startsWith matches whole name elements, so /opt/app2 is not inside /opt/app, and an
        // identical path counts as a child. toAbsolutePath does not resolve ".." segments, so they
        // are compared literally.
        return absoluteChild.startsWith( absoluteParent );
    }

    private void log( String format, Object... args )
    {
        String message = String.format( format, args );
        S_LOGGER.info( message );
        // Also send the message to the verbose consumer
        m_verboseConsumer.accept( message );
    }
}
