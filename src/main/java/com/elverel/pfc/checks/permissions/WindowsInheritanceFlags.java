package com.elverel.pfc.checks.permissions;

import java.util.EnumSet;

enum WindowsInheritanceFlags {

   // Note: The OBJECT_INHERIT_ACE flag only controls whether the ACE is inherited,
   // not whether it is effective. That is the purpose of the INHERIT_ONLY_ACE flag.
   // If this flag is set, the ACE inherited by the object is not effective in access
   // checks for the object.

   OBJECT_INHERIT_ACE(0x01),        // Noncontainer child objects, such as files, will inherit the ACE as an effective ACE.
   CONTAINER_INHERIT_ACE(0x02),     // Child objects that are containers, such as directories, will inherit the ACE as an effective ACE. The inherited ACE is inheritable unless the NO_PROPAGATE_INHERIT_ACE bit flag is also set.
   NO_PROPAGATE_INHERIT_ACE(0x04),  // If the ACE is inherited by a child object, the system clears the OBJECT_INHERIT_ACE and CONTAINER_INHERIT_ACE flags in the inherited ACE. This prevents the ACE from being inherited by subsequent generations of objects.
   INHERIT_ONLY_ACE(0x08),          // Indicates an inherit-only ACE which does not control access to the object to which it is attached. If this flag is not set, the ACE is an effective ACE which controls access to the object to which it is attached.
   INHERITED_ACE(0x10);             // Indicates that the ACE was inherited.

   private final int m_value;

   WindowsInheritanceFlags(int value) {
      m_value = value;
   }

   int getValue() {
      return m_value;
   }

   /**
    * Decodes ACE header flags into constants. Bits above 0x10 have no constant and are dropped.
    * Example: 0x13 gives OBJECT_INHERIT_ACE, CONTAINER_INHERIT_ACE and INHERITED_ACE, which is an
    * ACE taken from a parent that passes on to both files and subdirectories.
    */
   static EnumSet<WindowsInheritanceFlags> getWindowsInheritanceFlags(int mask) {
      EnumSet<WindowsInheritanceFlags> windowsInheritanceFlags = EnumSet.noneOf(WindowsInheritanceFlags.class);
      for (WindowsInheritanceFlags flag : values()) {
         // Each constant is one positive bit, so a result above zero means that bit is set.
         if ((flag.getValue() & mask) > 0) {
            windowsInheritanceFlags.add(flag);
         }
      }
      return windowsInheritanceFlags;
   }
}
