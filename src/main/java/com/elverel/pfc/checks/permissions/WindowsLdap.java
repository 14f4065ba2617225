package com.elverel.pfc.checks.permissions;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.elverel.pfc.checks.exceptions.InvalidSIDException;
import com.elverel.pfc.exceptions.PreflightCheckException;
import com.elverel.winldap.dll.StringVector;
import com.elverel.winldap.dll.StringVectorTable;
import com.elverel.winldap.dll.TabWinLDAP;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one connection to a single domain controller. Every search starts at the domain's base DN.
 */
class WindowsLdap {

   static final Logger S_LOGGER = LoggerFactory.getLogger(WindowsLdap.class);

   final String m_domainControllerHostname;
   final String m_domainName;
   final String m_baseDN;
   final TabWinLDAP m_ldap;

   WindowsLdap(String domainControllerHostname, String domainName){
      // Remove the leading \\ if present
      if(domainControllerHostname.startsWith("\\\\")) {
         domainControllerHostname = domainControllerHostname.substring(2);
      }
      m_domainControllerHostname = domainControllerHostname;
      m_domainName = domainName;
      m_baseDN = createDN();

      // 389 and 636 are the standard LDAP and LDAPS ports.
      m_ldap = new TabWinLDAP(m_domainControllerHostname, 389L, 636L, "", "", false);
     S_LOGGER.debug("Connected to {}, DN {}", m_domainControllerHostname, m_baseDN);
   }

   /**
    * Get the list of the active-directory groups the user (by name) belongs to
    * @param sAMAccountName Username in shorthand form (sAMAccountName)
    * @return List of group names
    * @throws InvalidSIDException If SID for primary group is invalid
    * @throws PreflightCheckException If the directory holds no such user
    */
   Set<String> getUserGroups(String sAMAccountName) throws PreflightCheckException {
      // A set, so a group reached both through the user and through the primary group is listed
      // once.
      Set<String> groups = Sets.newHashSet();

      // Query user information
      WindowsLdapUserInfo userInfo = getUserInfo(sAMAccountName);
      if (userInfo.m_userDN == null) {
         throw new PreflightCheckException(String.format("User '%s' was not found in the directory", sAMAccountName));
      }

      // Get the groups normal member groups for user
      search(
         getNestedUserGroupsSearchString(userInfo.m_userDN),
         Sets.newHashSet("sAMAccountName"),
         table -> {
            groups.add(readAttribute(table, "sAMAccountName"));
            // Returning true keeps reading until every result has been handled.
            return true;
         }
      );

      // Get the primary group the user belongs to
      String primaryGroupDN = getPrimaryGroupDN(userInfo);

      // Get the nested group the primary belongs to
      search(
         getNestedUserGroupsSearchString(primaryGroupDN),
         Sets.newHashSet("sAMAccountName"),
         table -> {
            // These are the groups that contain the primary group, directly or through nesting.
            groups.add(readAttribute(table, "sAMAccountName"));
            return true;
         }
      );

      return groups;
   }

   @SuppressWarnings("checkstyle:InnerTypeLast")
   private class WindowsLdapUserInfo {
      private String m_userDN;
      private String m_userSid;
      private String m_primaryGroupId;
   }

   /**
    * Only the first matching entry is read. If nothing matches, every field stays null.
    */
   private WindowsLdapUserInfo getUserInfo(String sAMAccountName) {
      WindowsLdapUserInfo userInfo = new WindowsLdapUserInfo();
      search(
         getUserSearchString(sAMAccountName),
         Sets.newHashSet("distinguishedName", "primaryGroupID", "objectSid"),
         table -> {
            userInfo.m_userDN = readAttribute(table, "distinguishedName");
            userInfo.m_primaryGroupId = readAttribute(table, "primaryGroupID");
            userInfo.m_userSid = readAttribute(table, "objectSid");
            // Returning false stops after the first entry; sAMAccountName is unique within a
            // domain.
            return false;
         }
      );
      return userInfo;
   }

   @SuppressWarnings("checkstyle:InnerTypeLast")
   private class WindowsLdapGroupInfo {
      private String m_groupAccountName;
      private Integer m_groupType;
   }

   /**
    * A primary group's SID is the user's SID with its last subauthority replaced by
    * primaryGroupID. Example: S-1-5-21-1-2-3-1105 with primaryGroupID 513 gives
    * S-1-5-21-1-2-3-513.
    */
   private String getPrimaryGroupDN(WindowsLdapUserInfo userInfo) throws InvalidSIDException {
      // Replace the last group of digits with the primary group ID
      AtomicReference<String> primaryGroupDN = new AtomicReference<>();
      String primaryGroupSid = userInfo.m_userSid.replaceAll("\\d+$", userInfo.m_primaryGroupId);
      search(
         getObjectSidSearchString(bytesToLdapQuery(stringSidToBytes(primaryGroupSid))),
         Sets.newHashSet("distinguishedName"),
         table -> {
            primaryGroupDN.set(readAttribute(table, "distinguishedName"));
            return false;
         }
      );
      // Null when no group carries that SID.
      return primaryGroupDN.get();
   }

   private String getUserSearchString(String sAMAccountName) {
      return String.format("(sAMAccountName=%s)", escapeFilterValue(sAMAccountName));
   }

   private String getNestedUserGroupsSearchString(String distinguishedName) {
      // Rule 1.2.840.113556.1.4.1941 follows membership through nested groups. Rule
      // 1.2.840.113556.1.4.803 is a bitwise AND, so only groups with bit 0x80000000, the security
      // groups, match.
      return String.format(
         "(&" +
         "(member:1.2.840.113556.1.4.1941:=%s)" +
         "(objectClass=group)" +
         "(objectCategory=group)" +
         "(groupType:1.2.840.113556.1.4.803:=2147483648)" +
         ")",
         escapeFilterValue(distinguishedName));
   }

   private String getObjectSidSearchString(String sid) {
      // The value is inserted unescaped; callers pass the output of bytesToLdapQuery, which is
      // already in escaped form.
      return String.format("(objectSid=%s)", sid);
   }

   // Escapes the characters that have a special meaning in an LDAP search filter value
   private static String escapeFilterValue(String value) {
      // Example: "a(b)*" becomes "a\28b\29\2a". Each character is handled once, so the order of
      // the cases does not matter.
      if (value == null) {
         return null;
      }
      StringBuilder builder = new StringBuilder();
      for (char c : value.toCharArray()) {
         switch (c) {
            case '\\': builder.append("\\5c"); break;
            case '*': builder.append("\\2a"); break;
            case '(': builder.append("\\28"); break;
            case ')': builder.append("\\29"); break;
            case '\0': builder.append("\\00"); break;
            default: builder.append(c);
         }
      }
      return builder.toString();
   }

   private String readAttribute(StringVectorTable result, String attr) {

      StringVector values = result.get(attr);
      // When the attribute has several values, the last one is used
      return values.isEmpty() ? null : values.get(values.size() - 1);
   }

   /**
    * The action runs once per result until it returns false. An empty result never calls it.
    */
   private void search(String searchFilter, Set<String> attributes, Function<StringVectorTable, Boolean> resultsAction) {
     S_LOGGER.debug("Executing search with filter '{}'", searchFilter);
      StringVector sv = new StringVector();
      attributes.forEach(attr -> sv.add(attr));

      // Request the attributes we want with a whole subtree search
      m_ldap.Search(2L, m_baseDN, searchFilter, sv, "");

      // Iterate over the results and apply the action until it returns false
      if (!m_ldap.HasNextSearchResult()) {
         return;
      }

      while (m_ldap.HasNextSearchResult()) {
         StringVectorTable table = m_ldap.GetNextSearchResult();
         if (!resultsAction.apply(table)) {
            break;
         }
      }
   }

   private String createDN() {

      // Example: "sales.example.com" becomes "DC=sales,DC=example,DC=com".
      String[] domainComponents = m_domainName.split("\\.");
      List<String> parts = Lists.newArrayList();

      for (String dcPart : domainComponents) {
         parts.add("DC=" + dcPart);
      }

      return Joiner.on(',').join(parts);
   }

   /**
    * Converts a string SID to its binary form.
    * @param sid string SID in the "S-revision-authority-subauthorities" form
    * @return The binary SID
    * @throws InvalidSIDException If the SID cannot be parsed
    */
   @VisibleForTesting
   static byte[] stringSidToBytes(String sid) throws InvalidSIDException{

      // Example: "S-1-5-21-10-20-30-500" splits into 8 parts, so there are 5 subauthorities and
      // the buffer holds 8 + 5 * 4 = 28 bytes.
      Queue<String> sidParts = Queues.newArrayDeque(Lists.newArrayList(sid.split("-")));

      // Subtract the S, the revision and the authority parts
      int subAuthorityCount = sidParts.size() - 3;
      // Layout: a revision byte, a count byte, a 6-byte authority, then 4 bytes per subauthority.
      int bufferSize = 8 + subAuthorityCount * 4;
      ByteBuffer result = ByteBuffer.allocate(bufferSize);

      String part = sidParts.remove();
      if (!part.equalsIgnoreCase("S")) {
         throw new InvalidSIDException(String.format("SID is invalid, does not start with 'S':'%s", sid));
      }

      // Revision is 8-bit integer, the string is decimal
      part = sidParts.remove();
      Integer revision = Integer.parseUnsignedInt(part);
      if (revision >= 255) {
         throw new InvalidSIDException(String.format("SID is invalid, revision is larger than a 8-bits:'%s", sid));
      }
      result.put((byte) (revision & 0xFF));
      result.put((byte) (subAuthorityCount & 0xFF));

      // The mainAuthority is a 48-bit big-endian integer so we need a temporary buffer to put it on
      // to slice out the important part.
      part = sidParts.remove();
      // Non-numeric text fails here with NumberFormatException, not InvalidSIDException.
      Long mainAuthority = Long.parseUnsignedLong(part);

      // Reject authorities wider than 48 bits
      if ((mainAuthority & ~0xFFFF_FFFF_FFFFL) != 0) {
         throw new InvalidSIDException(String.format("SID is invalid, main authority is using more than 48-bits:'%s", sid));
      }

      // Store the mainAuthority in a 64-bit long and then skip the first two bytes because the
      // mainAuthority is stored in a big-endian fashion and we want to slice the right bytes out
      // from it.
      ByteBuffer temp = ByteBuffer.allocate(8);
      temp.order(ByteOrder.BIG_ENDIAN);
      temp.putLong(mainAuthority & 0x0000_FFFF_FFFF_FFFFL);
      // Skipping the top two bytes leaves the low six, so authority 5 is written as 00 00 00 00 00
      // 05.
      temp.position(2);
      result.put(temp);

      // And the rest of the SubAuthorities are in little-endian mode since the rest of the SID is
      // stored like this.
      result.order(ByteOrder.LITTLE_ENDIAN);

      // Parse the sub authorities as unsigned 32-bit integers
      while ((part = sidParts.poll()) != null) {
         Integer subAuthority;
         try {
            // Values up to 4294967295 are accepted. Values above 2^31 become negative ints, but
            // putInt still writes the same bits. Example: 500 is written as F4 01 00 00.
            subAuthority = Integer.parseUnsignedInt(part);
         } catch (Exception ex) {
            throw new InvalidSIDException("SID is invalid, exception thrown when parsing sub authority", ex);
         }
         result.putInt(subAuthority);
      }
      return result.array();
   }

   /**
    * Each byte becomes a backslash followed by two lower-case hex digits, the form an LDAP filter
    * uses for binary values. Example: bytes 01 F4 become "\01\f4".
    */
   private String bytesToLdapQuery(byte[] data) {
      StringBuilder builder = new StringBuilder();
      for (byte b : data) {
         // A byte can only contain up to FF but we need to be sure we have the byte correctly signed
         // since Java does not have a 8-bit unsigned byte type. Do the binary-and to assure Java
         // the byte is positive number
         builder.append(String.format("\\%02x", b & 0xFF));
      }

      return builder.toString();
   }
}
