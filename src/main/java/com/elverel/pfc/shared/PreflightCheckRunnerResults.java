package com.elverel.pfc.shared;

import java.util.Set;

/**
 * Result object used to report the results of the checks.
 */
public class PreflightCheckRunnerResults
{
    /**
     * Constructor.
     * @param checksRun Number of checks run.
     * @param checksFailed The checks that failed.
     * @param checksWarned The checks that warned.
     */
    public PreflightCheckRunnerResults(int checksRun, Set<String> checksFailed, Set<String> checksWarned)
    {
        // The sets are kept as given, not copied, so the getters return the caller's own sets and
        // later changes show through. Null sets are not rejected.
        m_checksRun = checksRun;
        m_checksFailed = checksFailed;
        m_checksWarned = checksWarned;
    }

    public int getChecksRun()
    {
        return m_checksRun;
    }

    public Set<String> getChecksFailed()
    {
        return m_checksFailed;
    }

    public Set<String> getChecksWarned()
    {
        return m_checksWarned;
    }

    /**
     * Number of checks run.
     */
    private final int m_checksRun;

    /**
     * The checks that failed.
     */
    private final Set<String> m_checksFailed;

    /**
     * The checks that warned.
     */
    private final Set<String> m_checksWarned;

}
