package com.elverel.pfc.shared;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * The preflight check enum.
 */
public enum Check
{
    /**
     * getCheck and exists match on the constant name (permissions, ports), not the display name,
     * ignoring case.
     */
    permissions("Permissions", false),
    ports("Ports", true);

    /**
     * Constructor.
     * 
     * @param displayName The preflight check name to display.
     * @param isBlocking True for blocking preflights checks, false for non-blocking. 
     */
    Check(String displayName, boolean isBlocking)
    {
        m_displayName = displayName;
        m_isBlocking = isBlocking;
    }

    /**
     * Gets the display name of this check.
     * @return The display name of this check.
     */
    public String getDisplayName()
    {
        return m_displayName;
    }

    /**
     * Gets whether this check is blocking.
     * @return True this check is blocking, false if it is not.
     */
    public boolean isBlocking()
    {
        return m_isBlocking;
    }

    /**
     * Gets the enum value based on an enum name.
     *
     * @param checkName The name of the check.
     * @return The preflight check info, or null if it could not be found.
     */
    public static Check getCheck(String checkName)
    {
        for (Check check : Check.values())
        {
            // A null name never matches, so getCheck(null) falls through and returns null.
            if (check.name().equalsIgnoreCase(checkName))
            {
                return check;
            }
        }
        return null;
    }

    /**
     * Gets the friendly names of the checks.
     * @return The friendly names of the checks.
     */
    public static String displayKnownValues()
    {
        // With the two checks defined, this returns "Permissions, Ports", in declaration order.
        return Arrays.stream(values()).map(Check::getDisplayName).collect(Collectors.joining(", "));
    }

    /**
     * Gets whether the proposed check name is in the list of known checks.
     *
     * @param proposedCheckName The check name to look for.
     *
     * @return True if the proposed check name exists.
     */
    public static boolean exists(String proposedCheckName)
    {
        // Uses the same case-insensitive rule as getCheck, so this is true exactly when getCheck
        // returns non-null.
        return Arrays.stream(values())
                .anyMatch(knownCheck -> knownCheck.name().equalsIgnoreCase(proposedCheckName));
    }

    /**
     * The display name of the check.
     */
    private String m_displayName;

    /**
     * True if this check is blocking.
     */
    private boolean m_isBlocking;
}
