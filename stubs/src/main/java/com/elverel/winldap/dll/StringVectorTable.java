/*
 * Stand-in for the native LDAP binding's search result, which can't be had here. Written from
 * WindowsLdap's calls alone: one directory entry, attribute name to its values.
 */
package com.elverel.winldap.dll;

import java.util.HashMap;
import java.util.Map;

public class StringVectorTable {
    private final Map<String, StringVector> m_attributes = new HashMap<>();

    /**
     * Gives the values of the attribute, or an empty vector when the entry lacks it.
     */
    public StringVector get(String attribute) {
        return m_attributes.computeIfAbsent(attribute, k -> new StringVector());
    }
}
