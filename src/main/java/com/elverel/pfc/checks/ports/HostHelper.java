package com.elverel.pfc.checks.ports;

import java.net.InetAddress;

public class HostHelper {
  private static final String LOCALHOST = "localhost";
  private static final String LOOPBACK_ADDRESS_IPV4 = "127.0.0.1";
  private static final String LOOPBACK_ADDRESS_IPV6 = "::1";

  /**
   * We check Local Address against 3 possible values :
   * If the short name  ("localhost") is used, if the IPv4 ("127.0.0.1") is used and if the IPv6 ("::1") is used
   * @param hostName host to validate
   * @return true is the given hostname is trying to connect locally
   */
  public static boolean isHostLocal(String hostName) throws Exception {
    // The three literal loopback forms are matched as text, so they need no DNS lookup; only
    // "localhost" ignores case.
    if(LOCALHOST.equalsIgnoreCase(hostName) || LOOPBACK_ADDRESS_IPV4.equals(hostName) || LOOPBACK_ADDRESS_IPV6.equals(hostName)){
      return true;
    }
    // An unresolvable name throws here and propagates to the caller instead of returning false.
    InetAddress remoteAddress = InetAddress.getByName(hostName);
    InetAddress localAddress = InetAddress.getLocalHost();
    if(localAddress.equals(remoteAddress)){
      return true;
    }
    // Wildcard, loopback and link-local addresses also count as local.
    if(remoteAddress.isAnyLocalAddress() || remoteAddress.isLoopbackAddress() || remoteAddress.isLinkLocalAddress()){
      return true;
    }
    return false;
  }
}
