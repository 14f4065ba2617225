/*
 * Checks that WindowsPermissions.getFileAces leaves out an ACE whose SID can no longer be mapped
 * to an account. Mockito replaces the JNA calls that read a file's security descriptor and resolve
 * SIDs.
 */
package com.elverel.pfc.checks.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

class WindowsPermissionsTest {
    @Test
    void anEntryOfAnAccountThatNoLongerResolvesIsSkipped() {
        // The DACL that Windows gives holds one ACE, of an account that has been deleted.
        WinNT.ACL acl = mock(WinNT.ACL.class);
        // The ACE mock's fields keep Mockito defaults; only the account lookup below decides how
        // the ACE is handled.
        when(acl.getACEs()).thenReturn(new WinNT.ACE_HEADER[] { mock(WinNT.ACCESS_ALLOWED_ACE.class) });
        WinNT.SECURITY_DESCRIPTOR_RELATIVE descriptor = mock(WinNT.SECURITY_DESCRIPTOR_RELATIVE.class);
        when(descriptor.getDiscretionaryACL()).thenReturn(acl);
        try (MockedStatic<Kernel32Util> kernel32 = mockStatic(Kernel32Util.class);
             MockedStatic<Advapi32Util> advapi32 = mockStatic(Advapi32Util.class)) {
            Win32Exception noneMapped = new Win32Exception(WinError.ERROR_NONE_MAPPED);
            advapi32.when(() -> Advapi32Util.getFileSecurityDescriptor(any(), anyBoolean())).thenReturn(descriptor);
            // The cast picks the PSID overload of getAccountBySid; ERROR_NONE_MAPPED is the error
            // for a SID that maps to no account.
            advapi32.when(() -> Advapi32Util.getAccountBySid((WinNT.PSID) any())).thenThrow(noneMapped);

            // The path is never read from disk, because the descriptor call is stubbed for any
            // arguments.
            assertEquals(List.of(), WindowsPermissions.getFileAces(Path.of("install")));
        }
    }
}
