package com.elverel.pfc;

import static org.mockito.Mockito.mockStatic;

import com.sun.jna.Platform;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.mockito.MockedStatic;

/**
 * Makes the library's Windows gate, Platform.isWindows, answer true for each test.
 */
public abstract class WindowsPlatformStandIn {
    private MockedStatic<Platform> m_platform;

    @BeforeEach
    void standInWindowsPlatform() {
        m_platform = mockStatic(Platform.class);
        m_platform.when(Platform::isWindows).thenReturn(true);
    }

    @AfterEach
    void closeWindowsPlatform() {
        m_platform.close();
    }

    /**
     * A loopback port that nothing holds.
     */
    protected static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
