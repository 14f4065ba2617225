/*
 * Base for per-account group sets: the constructor stores the identity and then calls the subclass
 * populate, so m_groups is already filled when the object is returned.
 */
package com.elverel.pfc.checks.permissions;

import com.google.common.collect.Sets;

import java.util.Set;

abstract class GroupMembership
{
    protected final Set<String> m_groups = Sets.newHashSet();
    protected final WindowsUserIdentity m_identity;

    GroupMembership( WindowsUserIdentity identity ) throws Exception
    {
        m_identity = identity;
        populate();
    }

    Set<String> getGroups()
    {
        return m_groups;
    }

    abstract protected void populate() throws Exception;
}
