/*
 * Decides whether one user holds a required set of file rights on a directory, both on the
 * directory itself and as inherited by files and subdirectories. checkAccess keeps only the ACEs
 * whose principal names the user or one of the user's groups. calculateEffectiveAccess walks those
 * ACEs in list order and records an allowed, denied or unset state for each right and scope. Each
 * required right that is not allowed in all three scopes is logged and sent to the error consumer.
 * The per-right results stay in m_permissionDetails across calls on the same instance.
 */
package com.elverel.pfc.checks.permissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EffectiveAccess
{

    static final Logger S_LOGGER = LoggerFactory.getLogger( EffectiveAccess.class );

    /**
     * Fourteen rights that a user must hold in every scope to count as having full control.
     */
    public static Set<WindowsFileAccessFlags> FULL_CONTROL = new HashSet<> ( Arrays.asList( WindowsFileAccessFlags.FILE_READ_DATA,
                                                              WindowsFileAccessFlags.FILE_WRITE_DATA,
                                                              WindowsFileAccessFlags.FILE_APPEND_DATA,
                                                              WindowsFileAccessFlags.FILE_READ_EA,
                                                              WindowsFileAccessFlags.FILE_WRITE_EA,
                                                              WindowsFileAccessFlags.FILE_EXECUTE,
                                                              WindowsFileAccessFlags.FILE_DELETE_CHILD,
                                                              WindowsFileAccessFlags.FILE_READ_ATTRIBUTES,
                                                              WindowsFileAccessFlags.FILE_WRITE_ATTRIBUTES,
                                                              WindowsFileAccessFlags.DELETE,
                                                              WindowsFileAccessFlags.READ_CONTROL,
                                                              WindowsFileAccessFlags.WRITE_DAC,
                                                              WindowsFileAccessFlags.WRITE_OWNER,
                                                              WindowsFileAccessFlags.SYNCHRONIZE ) );

    /**
     * Six read-and-execute rights, all also in FULL_CONTROL, so a user who passes the full-control
     * check on this instance passes this one too.
     */
    public static Set<WindowsFileAccessFlags> READ_EXECUTE = new HashSet<> ( Arrays.asList( WindowsFileAccessFlags.FILE_READ_DATA,
                                                              WindowsFileAccessFlags.FILE_READ_EA,
                                                              WindowsFileAccessFlags.FILE_READ_ATTRIBUTES,
                                                              WindowsFileAccessFlags.FILE_EXECUTE,
                                                              WindowsFileAccessFlags.READ_CONTROL,
                                                              WindowsFileAccessFlags.SYNCHRONIZE ) );

    /**
     * Per-right outcome filled by calculateEffectiveAccess; a right with no entry was never
     * granted or denied by a matching ACE.
     */
    private final Map<WindowsFileAccessFlags, Details> m_permissionDetails = new HashMap<>();

    private final List<WindowsAce> m_aces;
    private final WindowsUser m_user;
    private final Consumer<String> m_errorConsumer;

    private enum State
    {
        ALLOWED,
        DENIED,
        NOTSET
    };

    /**
     * Outcome for one right in three scopes: this directory, files below it and subdirectories
     * below it. Each scope moves from NOTSET to ALLOWED or DENIED at most once, because both
     * setters only write scopes that are still NOTSET.
     */
    private class Details {
        private State m_childObjectsInherit = State.NOTSET;
        private State m_childContainersInherit = State.NOTSET;
        private State m_thisContainerAccess = State.NOTSET;

        /**
         * Access needs all three scopes ALLOWED; e.g. an allow ACE carrying only
         * OBJECT_INHERIT_ACE leaves subdirectories NOTSET, so the right fails.
         */
        boolean hasAccess() { return m_childObjectsInherit == State.ALLOWED && m_childContainersInherit == State.ALLOWED && m_thisContainerAccess == State.ALLOWED; }
        boolean objectInheritanceDenied() { return m_childObjectsInherit == State.DENIED; }
        boolean containerInheritanceDenied() { return m_childContainersInherit == State.DENIED; }
        boolean thisAccessDenied() { return m_thisContainerAccess == State.DENIED; }
    }

    EffectiveAccess( List<WindowsAce> aces, WindowsUser user, Consumer<String> errorConsumer) throws Exception
    {
        m_aces = aces;
        m_user = user;
        m_errorConsumer = errorConsumer;
    }

    boolean isFullControlAndInherited() throws Exception
    {
        return checkAccess(FULL_CONTROL);
    }

    boolean isReadExecuteAndInherited() throws Exception
    {
        return checkAccess(READ_EXECUTE);
    }

    private boolean checkAccess(Set<WindowsFileAccessFlags> requiredAccess) throws Exception
    {
        boolean result = true;
        // Matching compares names, not SIDs, so an ACE counts only if its principal spells the
        // same account or group name as the user's identity or memberships, ignoring case.
        List<WindowsAce> filteredAces = m_aces.stream().filter( ace -> principalMatchesUserOrGroup( ace.getPrincipalName(), m_user ) ).collect( Collectors.toList());

        // With no matching ACE nothing is added, so every required right is reported as not set
        // unless an earlier call on this instance already filled it.
        if(filteredAces.size() > 0)
        {
            calculateEffectiveAccess(filteredAces);
        }

        // Every missing right is reported rather than stopping at the first, so one call can emit
        // several error lines.
        for (WindowsFileAccessFlags right : requiredAccess)
        {
            Details details = m_permissionDetails.get( right );
            if ( null == details || !details.hasAccess() )
            {
                String message = String.format( "User '%s' permission '%s' %s", m_user.getUsername(), right.toString(), generateFailureString( details ) );
                S_LOGGER.error( message );
                m_errorConsumer.accept( message );
                result = false;
            }
        }

        return result;
    }

    private void calculateEffectiveAccess(List<WindowsAce> filteredAces) throws Exception
    {
        for (WindowsAce ace: filteredAces)
        {
            // ACE types other than allow and deny are ignored.
            if(ace.isDeny() || ace.isAllow())
            {
                for( WindowsFileAccessFlags accessFlag : WindowsFileAccessFlags.values())
                {
                    // A right is updated when its bit overlaps the mask; e.g. a mask holding
                    // FILE_READ_DATA and FILE_EXECUTE updates both of those entries.
                    if((accessFlag.getValue() & ace.getMask()) != 0)
                    {
                        Details details = m_permissionDetails.computeIfAbsent(accessFlag, k->new Details());

                        // If we have already allowed up the tree, skip the ACES
                        // If we have already denied up the tree, skip the ACES
                        if(!details.hasAccess() && !details.containerInheritanceDenied() && !details.objectInheritanceDenied() && !details.thisAccessDenied())
                        {
                            if(ace.isDeny())
                            {
                                setStatesToDenied(ace, details);
                            }
                            else
                            {
                                setStatesToAllowed(ace, details);
                            }

                            m_permissionDetails.put(accessFlag, details);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills only NOTSET scopes from the ACE's inheritance flags: OBJECT_INHERIT_ACE grants files,
     * CONTAINER_INHERIT_ACE grants subdirectories, and the directory itself is granted unless
     * INHERIT_ONLY_ACE is set. For example, CONTAINER_INHERIT_ACE plus INHERIT_ONLY_ACE grants
     * subdirectories only.
     */
    private void setStatesToAllowed(WindowsAce ace, Details details)
    {
        // Children only inherit when propagation is not restricted
        if (( ace.getFlags() & WindowsInheritanceFlags.NO_PROPAGATE_INHERIT_ACE.getValue()) == 0)
        {
            if( (ace.getFlags() & WindowsInheritanceFlags.OBJECT_INHERIT_ACE.getValue()) > 0 && details.m_childObjectsInherit == State.NOTSET)
            {
                details.m_childObjectsInherit = State.ALLOWED;
            }

            if( (ace.getFlags() & WindowsInheritanceFlags.CONTAINER_INHERIT_ACE.getValue()) > 0 && details.m_childContainersInherit == State.NOTSET)
            {
                details.m_childContainersInherit = State.ALLOWED;
            }
        }

        if(((ace.getFlags() & WindowsInheritanceFlags.INHERIT_ONLY_ACE.getValue()) == 0) && details.m_thisContainerAccess == State.NOTSET)
        {
            details.m_thisContainerAccess = State.ALLOWED;
        }
    }

    /**
     * Mirrors setStatesToAllowed but writes DENIED; here the child scopes follow the inherit bits
     * alone, with no NO_PROPAGATE_INHERIT_ACE test.
     */
    private void setStatesToDenied(WindowsAce ace, Details details)
    {
        // If we have not set yet...
        if( (ace.getFlags() & WindowsInheritanceFlags.OBJECT_INHERIT_ACE.getValue()) > 0 && details.m_childObjectsInherit == State.NOTSET)
        {
            details.m_childObjectsInherit = State.DENIED;
        }

        // If we have not set yet...
        if( (ace.getFlags() & WindowsInheritanceFlags.CONTAINER_INHERIT_ACE.getValue()) > 0 && details.m_childContainersInherit == State.NOTSET)
        {
            details.m_childContainersInherit = State.DENIED;
        }

        if(((ace.getFlags() & WindowsInheritanceFlags.INHERIT_ONLY_ACE.getValue()) == 0) && details.m_thisContainerAccess == State.NOTSET)
        {
            details.m_thisContainerAccess = State.DENIED;
        }
    }

    /**
     * Tries both name forms of the user's identity first, then scans every group name, ignoring
     * case; the first hit returns true.
     */
    private boolean principalMatchesUserOrGroup( String principalName, WindowsUser user )
    {
        // If the principal explicitly targets the user
        if ( principalName.equalsIgnoreCase( user.getIdentity().getDomainDNSUsername() ) || principalName.equalsIgnoreCase( user.getIdentity().getDomainNetBIOSUsername() ) )
        {
            return true;
        }
        // Else if the principal matches the user's group membership
        else
        {
            for ( String groupName : user.getGroupMembership() )
            {
                if ( principalName.equalsIgnoreCase( groupName ) )
                    return true;
            }

            return false;
        }
    }

    /**
     * Builds the end of an error line from the scopes that are not ALLOWED, in the order
     * directory, files, subdirectories. E.g. directory NOTSET, files DENIED and subdirectories
     * ALLOWED give "is not allowed on the directory, and is explicitly denied for files".
     */
    private String generateFailureString(Details details)
    {
        if(null == details)
        {
            return "is not set (implicitly denied)";
        }
        // This list is never empty here, because callers only pass details that failed hasAccess,
        // so at least one scope is not ALLOWED.
        List<String> strings = new ArrayList<>();

        if(details.m_thisContainerAccess.equals( State.NOTSET ))
        {
            strings.add( "is not allowed on the directory" );
        }
        else if(details.m_thisContainerAccess.equals( State.DENIED ))
        {
            strings.add( "is explicitly denied on the directory" );
        }

        if(details.m_childObjectsInherit.equals( State.NOTSET ))
        {
            strings.add( "is not inherited by files" );
        }
        else if(details.m_childObjectsInherit.equals( State.DENIED ))
        {
            strings.add( "is explicitly denied for files" );
        }

        if(details.m_childContainersInherit.equals( State.NOTSET ))
        {
            strings.add( "is not inherited by subdirectories" );
        }
        else if(details.m_childContainersInherit.equals( State.DENIED ))
        {
            strings.add( "is explicitly denied for subdirectories" );
        }

        StringBuilder builder = new StringBuilder();

        // Joins the parts with commas and puts "and " before the last part when there are two or
        // more: three parts become "a, b, and c", and a single part is left as is.
        for(int index=0;index<strings.size(); index++)
        {
            if(index!=0 && index == strings.size() - 1)
            {
                builder.append("and ");
            }

            builder.append( strings.get( index ));

            if(strings.size()>1 && index < strings.size() - 1)
            {
                builder.append(", ");
            }
        }

        return builder.toString();
    }
}
