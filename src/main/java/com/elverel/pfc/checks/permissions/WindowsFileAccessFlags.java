package com.elverel.pfc.checks.permissions;

import java.util.EnumSet;

enum WindowsFileAccessFlags {
    /* standard access rules for files */
    FILE_READ_DATA(0x00000001),         // Read data from file or list contents of directory.
    FILE_WRITE_DATA(0x00000002),        // Write data to file or add file to directory.
    FILE_APPEND_DATA(0x00000004),       // Append data to file or create subdirectory.
    FILE_READ_EA(0x00000008),           // Read extended attributes.
    FILE_WRITE_EA(0x00000010),          // Write extended attributes.
    FILE_EXECUTE(0x00000020),           // Execute file or traverse directory.
    FILE_DELETE_CHILD(0x00000040),      // Delete child.
    FILE_READ_ATTRIBUTES(0x00000080),   // Read attributes.
    FILE_WRITE_ATTRIBUTES(0x00000100),  // Write attributes.
    DELETE(0x00010000),                 // Delete object.
    READ_CONTROL(0x00020000),           // Read object's security descriptor.
    WRITE_DAC(0x00040000),              // Write object's security descriptor.
    WRITE_OWNER(0x00080000),            // Change object ownership.
    SYNCHRONIZE(0x00100000);            // Can wait for object to enter signal state.

    private final int m_value;

    WindowsFileAccessFlags(int value) {
        m_value = value;
    }

    int getValue() {
        return m_value;
    }

    /**
     * Decodes an access mask into the constants whose bit is set. Bits with no constant here are
     * dropped, and a mask of 0 gives an empty set. Example: 0x00020089 yields FILE_READ_DATA,
     * FILE_READ_EA, FILE_READ_ATTRIBUTES and READ_CONTROL.
     */
    static EnumSet<WindowsFileAccessFlags> getWindowsFileAccessFlags(int mask) {
        EnumSet<WindowsFileAccessFlags> windowsFileAccessFlags = EnumSet.noneOf(WindowsFileAccessFlags.class);
        for (WindowsFileAccessFlags flag : values()) {
            // Each constant is one positive bit, so a result above zero means exactly that bit is
            // present in the mask.
            if ((flag.getValue() & mask) > 0) {
                windowsFileAccessFlags.add(flag);
            }
        }
        return windowsFileAccessFlags;
    }
}
