/*
 * Immutable record of one access control entry: the principal's name, the allow or deny type, and
 * the raw inheritance-flag and access-mask integers. isAllow and isDeny classify the entry for
 * EffectiveAccess, and toString renders it as principal:type:rights:inheritance for
 * PermissionLogger.
 */
package com.elverel.pfc.checks.permissions;

class WindowsAce
{
    private final String m_principalName;
    private final WindowsAceType m_type;
    private final int m_flags;
    private final int m_mask;

    WindowsAce( String principalName, WindowsAceType type, int flags, int mask )
    {
        m_principalName = principalName;
        m_type = type;
        m_flags = flags;
        m_mask = mask;
    }

    String getPrincipalName()
    {
        return m_principalName;
    }

    WindowsAceType getType()
    {
        return m_type;
    }

    int getFlags()
    {
        return m_flags;
    }

    int getMask()
    {
        return m_mask;
    }

    boolean isAllow()
    {
        return m_type == WindowsAceType.ACCESS_ALLOWED_ACE;
    }

    boolean isDeny()
    {
        return m_type == WindowsAceType.ACCESS_DENIED_ACE;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        builder.append( m_principalName + ":");

        // A null type, which WindowsAceType.fromInt returns for unrecognised codes, prints as
        // Unknown.
        if ( m_type == null )
            builder.append( "Unknown:" );
        else switch ( m_type )
        {
            case ACCESS_ALLOWED_ACE:
                builder.append( "Allow:" );
                break;
            case ACCESS_DENIED_ACE:
                builder.append( "Deny:" );
                break;
            default:
                builder.append( String.format( "0x%x:", m_type ) );
        }

        // The mask and flag integers are passed through their enums' decoders instead of being
        // printed raw.
        builder.append( WindowsFileAccessFlags.getWindowsFileAccessFlags( m_mask ) + ":");
        builder.append( WindowsInheritanceFlags.getWindowsInheritanceFlags( m_flags )) ;

        return builder.toString();
    }
}
