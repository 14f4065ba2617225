/*
 * Stand-in for the native LDAP binding's string vector, which can't be had here. Written from
 * WindowsLdap's calls alone: a plain list of strings.
 */
package com.elverel.winldap.dll;

import java.util.ArrayList;
import java.util.List;

public class StringVector {
    private final List<String> m_values = new ArrayList<>();

    public void add(String value) {
        m_values.add(value);
    }

    public String get(int index) {
        return m_values.get(index);
    }

    public int size() {
        return m_values.size();
    }

    public boolean isEmpty() {
        return m_values.isEmpty();
    }
}
