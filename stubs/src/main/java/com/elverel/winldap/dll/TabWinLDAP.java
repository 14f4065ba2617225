/*
 * Stand-in for the native LDAP binding, which can't be had here. Written from WindowsLdap's calls
 * alone, it hands the work on to the JDK's own LDAP client (JNDI).
 */
package com.elverel.winldap.dll;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class TabWinLDAP {
    private static final String OBJECT_SID = "objectSid";

    private final DirContext m_context;
    private String[] m_attributes = new String[0];
    private NamingEnumeration<SearchResult> m_results;

    /**
     * Connects to ldap://host:port, or ldaps://host:sslPort when useSsl. Binds simply when a user
     * is given and anonymously when not.
     */
    public TabWinLDAP(String host, long port, long sslPort, String user, String password, boolean useSsl) {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, useSsl ? "ldaps://" + host + ":" + sslPort : "ldap://" + host + ":" + port);
        // objectSid is binary on the wire; JNDI hands it back as bytes only when asked to.
        env.put("java.naming.ldap.attributes.binary", OBJECT_SID);
        if (user == null || user.isEmpty()) {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        } else {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, user);
            env.put(Context.SECURITY_CREDENTIALS, password);
        }
        try {
            m_context = new InitialDirContext(env);
        } catch (NamingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts a search; its entries are then read one at a time. The scope takes the values of
     * SearchControls (2 is a subtree search). The last argument is not used.
     */
    public void Search(long scope, String baseDN, String filter, StringVector attributes, String unused) {
        m_attributes = new String[attributes.size()];
        for (int i = 0; i < attributes.size(); i++) {
            m_attributes[i] = attributes.get(i);
        }
        SearchControls controls = new SearchControls();
        controls.setSearchScope((int) scope);
        controls.setReturningAttributes(m_attributes);
        try {
            m_results = m_context.search(baseDN, filter, controls);
        } catch (NamingException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean HasNextSearchResult() {
        try {
            return m_results != null && m_results.hasMore();
        } catch (PartialResultException e) {
            // The referrals that a directory returns beside its own entries end the results.
            return false;
        } catch (NamingException e) {
            throw new IllegalStateException(e);
        }
    }

    public StringVectorTable GetNextSearchResult() {
        StringVectorTable table = new StringVectorTable();
        try {
            SearchResult result = m_results.next();
            for (String name : m_attributes) {
                Attribute attribute = result.getAttributes().get(name);
                for (int i = 0; attribute != null && i < attribute.size(); i++) {
                    Object value = attribute.get(i);
                    table.get(name).add(value instanceof byte[] ? sidToString((byte[]) value) : value.toString());
                }
            }
        } catch (NamingException e) {
            throw new IllegalStateException(e);
        }
        return table;
    }

    /**
     * Binary SID to S-revision-authority-subauthorities: a revision byte, a count byte, a 6-byte
     * big-endian authority, then the count of 4-byte little-endian subauthorities.
     */
    private static String sidToString(byte[] sid) {
        long authority = 0;
        for (int i = 2; i < 8; i++) {
            authority = (authority << 8) | (sid[i] & 0xFF);
        }
        StringBuilder builder = new StringBuilder("S-").append(sid[0] & 0xFF).append('-').append(authority);
        for (int i = 0; i < (sid[1] & 0xFF); i++) {
            long subAuthority = 0;
            for (int b = 3; b >= 0; b--) {
                subAuthority = (subAuthority << 8) | (sid[8 + 4 * i + b] & 0xFF);
            }
            builder.append('-').append(subAuthority);
        }
        return builder.toString();
    }
}
