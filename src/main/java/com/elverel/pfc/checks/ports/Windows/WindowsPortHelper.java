package com.elverel.pfc.checks.ports.Windows;

import com.sun.jna.platform.win32.WinError;
import com.sun.jna.ptr.IntByReference;
import com.elverel.pfc.checks.ports.IPortsHelper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsPortHelper implements IPortsHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsPortHelper.class);

    @Override
    public Optional<Integer> getPidOfProcessListeningAtPort(int port) throws Exception {
        final IPHlpAPI.MIB_TCPROW2[] table = getTCPTable().table;

        // First listening row on the port wins; empty if nothing listens there.
        return Arrays.stream(table)
                .filter(row -> IPHlpAPI.TCPState.MIB_TCP_STATE_LISTEN.doesCodeMatch(row.dwState)
                        && port == convertPortToRegularIntegers(row.dwLocalPort))
                .map(row -> row.dwOwningPid)
                .findFirst();
    }

    private IPHlpAPI.MIB_TCPTABLE2 getTCPTable() throws Exception {
        // Serves as the first table's row count, the byte size first passed in, and the growth
        // step for each retry.
        int initialBufferSize = 1024;

        IPHlpAPI.MIB_TCPTABLE2 tcpTable = new IPHlpAPI.MIB_TCPTABLE2(initialBufferSize);
        IntByReference bufferSize = new IntByReference(initialBufferSize);

        int result = IPHlpAPI.INSTANCE.GetTcpTable2(tcpTable, bufferSize, true);

        // while not enough memory allocated for the returned structure:
        while (result == WinError.ERROR_INSUFFICIENT_BUFFER) {
            LOGGER.debug("Buffer size: {}", bufferSize.getValue());
            // increase the size of the buffer allocated
            // (this is necessary as we don't know in advance the size of the buffer needed,
            // but we can guess in approximate, to avoid making many calls to the function):
            final int updatedBufferSize = bufferSize.getValue() + initialBufferSize;
            // Required size plus 1024 bytes, e.g. 30000 becomes 31024, which is 1108 rows of 28
            // bytes.
            bufferSize = new IntByReference(updatedBufferSize);
            // each MIB_TCPROW2 row takes 28 bytes
            tcpTable = new IPHlpAPI.MIB_TCPTABLE2(
                updatedBufferSize / 28
            );
            // call the function again:
            result = IPHlpAPI.INSTANCE.GetTcpTable2(tcpTable, bufferSize, true);
        }

        // Any code other than success or a short buffer is fatal.
        if (result != 0) {
            LOGGER.warn("Exit Code: {}", result);
            // Logs the name of every public int WinError constant equal to the code; constants
            // sharing a value all get logged.
            for (final Field error : WinError.class.getFields()) {
                if ((error.getType() == int.class)
                    && (result == error.getInt(WinError.class))) {
                    LOGGER.warn(error.getName());
                }
            }
            throw new RuntimeException("Error retrieving TCP table: " + result);
        }
        return tcpTable;
    }

    /**
     * The port sits in network byte order, so the two low bytes are swapped: 8080 is stored as
     * 36895, and 144 + 31 * 256 gives 8080.
     */
    private int convertPortToRegularIntegers(final int port) {
        return port / 256 + port % 256 * 256;
    }
}
