package com.elverel.pfc.checks.permissions;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.Netapi32Util;

/**
 * Holder class for normalized and otherwise processed Windows username/domain information.
 */
class WindowsUserIdentity {
  // DsGetDcName flags selecting the form of the returned domain name
  private static final int DS_RETURN_DNS_NAME  = 0x40000000;
  private static final int DS_RETURN_FLAT_NAME = 0x80000000;

  private String  m_domainDNSName;
  private String  m_domainNetBIOSName;
  private String  m_username;
  private boolean m_isLocal;

  WindowsUserIdentity(String domainUserName) { populate(domainUserName); }

  String  getDomainDNSUsername(){ return m_domainDNSName + "\\" + m_username;}
  String  getDomainNetBIOSUsername(){ return m_domainNetBIOSName + "\\" + m_username;}
  String  getDomainDNS() { return m_domainDNSName; }
  String  getDomainNetBIOS() { return m_domainNetBIOSName; }
  String  getUsername() { return m_username; }
  boolean isLocal() { return m_isLocal; }

  private void populate(String domainUserName){
    int    index = 0;
    String domain;
    String username;
    String localhost = Kernel32Util.getComputerName();

    domainUserName = normalizeNetworkService(domainUserName);

    // "@" is tested before "\", using its last position, so "a@b@corp" gives user "a@b" and domain
    // "corp".
    if((index = domainUserName.lastIndexOf("@")) >= 0){
        username = domainUserName.substring(0, index);
        domain   = domainUserName.substring(index + 1);
    } else if ((index = domainUserName.indexOf("\\")) >= 0){
        domain   = domainUserName.substring(0, index);
        username = domainUserName.substring(index + 1);
    } else {
        // A name with no separator is taken as an account on this machine.
        username = domainUserName;
        domain   = localhost;
    }

    m_username = username;

    // A domain of "." refers to the local machine
    if(domain.equals(".")){
      domain = localhost;
    }

    // The built-in check gets the whole normalized input, not the split username.
    if ( BuiltInAccount.isBuiltInAccount(domainUserName) || domain.equalsIgnoreCase(localhost)) {
        m_isLocal           = true;
        m_domainDNSName     = domain;
        m_domainNetBIOSName = domain;
    } else {
        m_isLocal           = false;

        Netapi32Util.DomainController dc;
        // Each form of the domain name needs its own lookup with its own flag.
        dc                  = WindowsDomain.getDomainController(domain, DS_RETURN_DNS_NAME);
        m_domainDNSName     = dc.domainName;

        dc                  = WindowsDomain.getDomainController(domain, DS_RETURN_FLAT_NAME);
        m_domainNetBIOSName = dc.domainName;
    }
  }

  private String normalizeNetworkService(String domainUserName){
    Advapi32Util.Account account;
    try {
        account = Advapi32Util.getAccountByName(domainUserName);
    } catch(Exception ex) {
                    /*
                     * Assume that if we can't resolve this name as a
                     * local/domain account that it isn't one.
                     */
        return domainUserName;
    }
    // The SID is matched, not the name, so any name that resolves to the network service account
    // maps to the same result.
    if (account.sidString.equalsIgnoreCase(BuiltInAccount.NETWORK_SERVICE.getAccountSid())) {
        return BuiltInAccount.NETWORK_SERVICE.getAccountName();
    }
      return domainUserName;
  }
}
