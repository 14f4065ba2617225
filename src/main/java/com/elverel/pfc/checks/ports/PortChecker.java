package com.elverel.pfc.checks.ports;

import com.sun.jna.Platform;
import com.elverel.pfc.checks.ports.Windows.WindowsPortHelper;
import com.elverel.pfc.checks.ports.Windows.WindowsProcessHelper;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class that checks if a port is free and can recognize what process is listening on a port.
 *
 * The helpers used to find the listening process depend on the OS.
 */
public class PortChecker {
    /**
     * Both helpers are chosen once, by OS, in the constructor.
     */
    private final IPortsHelper m_portsHelper;
    private final IProcessHelper m_processHelper;
    private static final Logger LOGGER = LoggerFactory.getLogger(PortChecker.class);

    /**
     * Detect whether or not port scanning is supported on this machine and
     * if so, pick an appropriate method of scanning.
     * @throws UnsupportedOperationException So far we only support port scanning on Windows
     */
    public PortChecker() {
        // Any non-Windows OS throws here, so no PortChecker exists there.
        if (Platform.isWindows()) {
            m_portsHelper = new WindowsPortHelper();
            m_processHelper = new WindowsProcessHelper();
        }
        else {
            throw new UnsupportedOperationException("Ports check not supported for linux");
        }
    }

    /**
     * Check whether a port is free by opening a socket at this port on 2 different ways : ServerSocket and DatagramSocket.
     *
     * @param port port to check
     * @return false if the port is already in use or unavailable, true otherwise
     */
    public boolean checkPortOpen(int port) throws Exception {
        ServerSocket ss = null;
        DatagramSocket ds = null;
        try {
            // If the TCP bind fails, the UDP bind is never attempted. Port 0 binds an ephemeral
            // port, so it always looks free. A port outside 0-65535 throws
            // IllegalArgumentException, which is not caught here.
            ss = new ServerSocket(port);
            ds = new DatagramSocket(port);
        } catch (IOException e) {
            LOGGER.debug("", e);
            LOGGER.info("Port {} is occupied with a server or datagram socket", port);
            return false;
        } finally {
            // Both sockets are released on every path, including success, so the port is free
            // again before the connection probe below. Null is passed for a socket that was never
            // created.
            closeQuietly(ss);
            closeQuietly(ds);
        }

        // Minor possibility that someone was able to bind a socket to this port
        // after we closed our sockets.
        return !makeSocketConnectionToService(InetAddress.getLocalHost(), port);
    }

    /**
     * Try to make a client connection to a service.
     *
     * @param hostname host to connecte to
     * @param port port to connect to
     * @return true if we could make a successful connection, false otherwise
     */
    public boolean makeSocketConnectionToService(InetAddress hostname, int port) {
        Socket socket = null;
        try {
            // A refused connection, an unknown host and a timeout all arrive as IOException and
            // give false.
            socket = new Socket(hostname, port);

            LOGGER.info("Port {} is in use and we can connect a socket", port);

            return true;
        } catch (IOException e) {
            LOGGER.debug("", e);
            return false;
        } finally {
            closeQuietly(socket);
        }
    }

    /**
     * Accepts null. Close failures are only logged, so cleanup in a finally block cannot replace
     * the result already being returned.
     */
    private void closeQuietly(Closeable socket) {
        if (socket != null)
            try {
                socket.close();
            } catch (IOException e) {
                LOGGER.info("Ignoring exception closing socket: {}", e.getMessage());
            }
    }

    /**
     * Get the name of the process listening at a port.
     *
     * @param port port to check
     * @return name of the process, or Optional.empty if no process is listening at the port
     */
    public Optional<String> getNameOfProcessListeningAtPort(int port) throws Exception {
        // No listening pid and a pid with no known process both end as empty.
        Optional<Integer> pid = m_portsHelper.getPidOfProcessListeningAtPort(port);
        if (pid.isPresent()) {
            return m_processHelper.findProcessNameFromPid(pid.get());
        }
        return Optional.empty();
    }

}
