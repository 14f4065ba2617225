package com.elverel.pfc.checks.permissions;

import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

class WindowsPermissions {

    /**
     * Returns the allow and deny entries of the file's DACL in ACL order. Entries of any other ACE
     * type, and entries whose account can't be looked up, such as a deleted one, are skipped.
     */
    static List<WindowsAce> getFileAces(Path path) {

        File file = new File(path.toString());
        // false leaves out the SACL, so no audit information is requested.
        WinNT.SECURITY_DESCRIPTOR_RELATIVE desc = Advapi32Util.getFileSecurityDescriptor(file, false);
        WinNT.ACL acl = desc.getDiscretionaryACL();

        // Generic-to-specific access mask mapping for file objects.
        WinNT.GENERIC_MAPPING mapping = new WinNT.GENERIC_MAPPING();
        // Standard file mappings. Example: GENERIC_READ expands to 0x00120089, which is
        // SYNCHRONIZE, READ_CONTROL, FILE_READ_ATTRIBUTES, FILE_READ_EA and FILE_READ_DATA.
        mapping.genericAll = new WinDef.DWORD(0x001F01FF);
        mapping.genericRead = new WinDef.DWORD(0x00120089);
        mapping.genericWrite = new WinDef.DWORD(0x00120116);
        mapping.genericExecute = new WinDef.DWORD(0x001200A0);

        List<WindowsAce> windowsAces = new ArrayList<>();

        for (WinNT.ACE_HEADER aceHeader : acl.getACEs()) {

            if (!(aceHeader instanceof WinNT.ACCESS_ACEStructure)) {
                continue;
            }

            WinNT.ACCESS_ACEStructure ace = (WinNT.ACCESS_ACEStructure) aceHeader;
            Advapi32Util.Account account;
            try {
                account = Advapi32Util.getAccountBySid(ace.getSID());
            } catch (Win32Exception e) {
                continue;
            }

            // Extract the generic access mask bits to specific mask bits.
            WinDef.DWORDByReference mask = new WinDef.DWORDByReference(new WinDef.DWORD(ace.Mask));
            // Generic bits are cleared and replaced by specific ones, so the mask can be decoded
            // by WindowsFileAccessFlags.
            Advapi32.INSTANCE.MapGenericMask(mask, mapping);

            String principalName;
            // Accounts without a domain are named by their bare account name.
            if (account.domain != null) {
                principalName = String.format("%s\\%s", account.domain, account.name);
            } else {
                principalName = account.name;
            }

            windowsAces.add(new WindowsAce(principalName, WindowsAceType.fromInt(ace.AceType), ace.AceFlags, mask.getValue().intValue()));
        }

        return windowsAces;
    }
}
