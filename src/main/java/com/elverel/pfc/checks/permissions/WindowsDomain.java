/*
 * Thin JNA wrappers over Netapi32. getDomainController calls DsGetDcName for a domain, copies the
 * returned DOMAIN_CONTROLLER_INFO fields into a Netapi32Util.DomainController and then frees the
 * native buffer. isDomainJoined reads the local machine's join status. A non-zero result code from
 * either Netapi32 call in getDomainController is raised as Win32Exception.
 */
package com.elverel.pfc.checks.permissions;

import com.sun.jna.platform.win32.DsGetDC;
import com.sun.jna.platform.win32.Netapi32;
import com.sun.jna.platform.win32.Netapi32Util;
import com.sun.jna.platform.win32.Win32Exception;

class WindowsDomain
{
    /**
     * NetSetupDomainName join status; the other statuses mean unknown, unjoined or workgroup.
     */
    private static final int NET_SETUP_DOMAIN_NAME = 3;

    /**
     * DsGetDcName flags that choose whether the domain name comes back in DNS or flat NetBIOS
     * form; the second one is a negative int in Java but keeps the same bit pattern.
     */
    static final int DS_RETURN_DNS_NAME = 0x4000_0000;
    static final int DS_RETURN_FLAT_NAME = 0x8000_0000;

    static Netapi32Util.DomainController getDomainController( String domainName, int flags )
    {
        DsGetDC.PDOMAIN_CONTROLLER_INFO pDomainControllerInfo = new DsGetDC.PDOMAIN_CONTROLLER_INFO();
        // A null computer name means the local machine, and null GUID and site name leave those
        // unconstrained.
        int resultCode = Netapi32.INSTANCE.DsGetDcName( null, domainName, null, null, flags, pDomainControllerInfo );

        if ( 0 != resultCode )
            throw new Win32Exception( resultCode );

        Netapi32Util.DomainController domainController = new Netapi32Util.DomainController();
        domainController.address = pDomainControllerInfo.dci.DomainControllerAddress;
        domainController.addressType = pDomainControllerInfo.dci.DomainControllerAddressType;
        domainController.clientSiteName = pDomainControllerInfo.dci.ClientSiteName;
        domainController.dnsForestName = pDomainControllerInfo.dci.DnsForestName;
        domainController.domainGuid = pDomainControllerInfo.dci.DomainGuid;
        domainController.domainName = pDomainControllerInfo.dci.DomainName;
        domainController.flags = pDomainControllerInfo.dci.Flags;
        domainController.name = pDomainControllerInfo.dci.DomainControllerName;

        // Every field is copied out first, because the structure lives in the buffer being
        // released.
        resultCode = Netapi32.INSTANCE.NetApiBufferFree( pDomainControllerInfo.dci.getPointer() );

        if ( 0 != resultCode )
            throw new Win32Exception( resultCode );

        return domainController;
    }

    static boolean isDomainJoined()
    {
        // A null server name asks about the local computer.
        return ( NET_SETUP_DOMAIN_NAME == Netapi32Util.getJoinStatus( null ) );
    }
}
