/*
 * Binds, through JNA, the IP Helper call GetTcpTable2, along with structures that mirror its
 * native TCP table and rows, and an enum of the numeric TCP states used to test each row's state
 * field.
 */
package com.elverel.pfc.checks.ports.Windows;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

/**
 * The functions implemented in iphlpapi.dll are IP Helper API functions that retrieve the
 * general TCP/IP network configuration information for a local computer.
 * This class just gets the subset of those functions that we need.
 */
public interface IPHlpAPI extends Library {
    /**
     * Loaded once when the interface initialises, and shared by every caller; the default Win32
     * options pick the string mapping for the native library.
     */
    IPHlpAPI INSTANCE = Native.load("IPHlpAPI", IPHlpAPI.class, W32APIOptions.DEFAULT_OPTIONS);

    @Structure.FieldOrder({ "dwNumEntries", "table"})
    public static class MIB_TCPTABLE2 extends Structure {
        public int dwNumEntries;
        public MIB_TCPROW2[] table = new MIB_TCPROW2[1];

        // The array length sets how much memory JNA reserves for rows, so the table can receive at
        // most tableSize rows of 28 bytes each.
        public MIB_TCPTABLE2(int tableSize) {
            table = new MIB_TCPROW2[tableSize];
        }
    }

    @Structure.FieldOrder({ "dwState", "dwLocalAddr", "dwLocalPort", "dwRemoteAddr", "dwRemotePort", "dwOwningPid", "dwOffloadState" })
    class MIB_TCPROW2 extends Structure {
        public int dwState;
        public int dwLocalAddr;
        public int dwLocalPort;
        public int dwRemoteAddr;
        public int dwRemotePort;
        public int dwOwningPid;
        public int dwOffloadState;
    }

    enum TCPState {
        MIB_TCP_STATE_CLOSED(1),
        MIB_TCP_STATE_LISTEN(2),
        MIB_TCP_STATE_SYN_SENT(3),
        MIB_TCP_STATE_SYN_RCVD(4),
        MIB_TCP_STATE_ESTAB(5),
        MIB_TCP_STATE_FIN_WAIT1(6),
        MIB_TCP_STATE_FIN_WAIT2(7),
        MIB_TCP_STATE_CLOSE_WAIT(8),
        MIB_TCP_STATE_CLOSING(9),
        MIB_TCP_STATE_LAST_ACK(10),
        MIB_TCP_STATE_TIME_WAIT(11),
        MIB_TCP_STATE_DELETE_TCB(12);

        private int m_value;

        TCPState(final int value) {
            m_value = value;
        }

        public int getIntValue() {
            return m_value;
        }

        /**
         * Compares with the raw native state: a listening row has dwState 2, so
         * MIB_TCP_STATE_LISTEN.doesCodeMatch(2) is true.
         */
        public boolean doesCodeMatch(final int dwState) {
            return m_value == dwState;
        }
    }

    /**
     * bufferSize is in and out: it passes the bytes available and, on ERROR_INSUFFICIENT_BUFFER,
     * holds the size required; bOrder true requests a sorted table, and 0 means success.
     */
    int GetTcpTable2(MIB_TCPTABLE2 tcpTable, IntByReference bufferSize, boolean bOrder);
}
