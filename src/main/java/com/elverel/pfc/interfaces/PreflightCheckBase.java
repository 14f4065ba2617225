package com.elverel.pfc.interfaces;

import com.elverel.pfc.shared.PreflightCheckParameters;

/**
 * Base class that all preflight checks helpers should extend.
 */
public abstract class PreflightCheckBase
{
    /**
     * The preflight check parameters.
     */
    protected PreflightCheckParameters m_parameters;

    /**
     * The verbose flag parameter name.
     */
    public static final String VERBOSE = "verbose";

    /**
     * Constructor.
     * 
     * @param parameters The parameters to be used for the run operation.
     */
    protected PreflightCheckBase(PreflightCheckParameters parameters)
    {
        // The map is kept by reference, not copied, so entries the caller adds or changes
        // afterwards are seen by subclasses reading m_parameters. A null map is not rejected here.
        m_parameters = parameters;
    }

    /**
     * Callback Interface used to log messages from checks.
     */
    public interface ICallback
    {
        /**
         * A message describing a successful check.
         * @param labelText The label text.
         * @param tooltipText The tooltip text.
         */
        public void success(String labelText, String tooltipText);

        /**
         * A message describing a failed check.
         * @param labelText The label text.
         * @param tooltipText The tooltip text.
         */
        public void error(String labelText, String tooltipText);

        /**
         * A message contributing to the total roll-up error message.
         * @param labelText The label text.
         * @param tooltipText The tooltip text.
         */
        public void errorRollup(String labelText, String tooltipText);

        /**
         * Logs verbose messages.
         * @param labelText The label text.
         * @param tooltipText The tooltip text.
         */
        public void verbose(String labelText, String tooltipText);
    }

    /**
     * Determines if this preflight check can run in the current command run mode.
     *  
     * @return True if this preflight check can run in this command run mode. False otherwise.
     */
    public abstract boolean canRun();
    
    /**
     * Validates the parameters being used for the preflight checks.
     * 
     * @throws Exception Exception raised if validation fails. 
     */
    public abstract void validateParams() throws Exception;

    /**
     * Run the preflight check.
     *
     * @param callback The callback to log the results.
     * @return True if the preflight check succeeded. False if it failed but did not throw an exception.
     * @throws Exception The exception to raise if the preflight check failed.
     */
    public abstract boolean run(ICallback callback) throws Exception;

    /**
     * Returns the name of this preflight check.
     * 
     * @return The name of this preflight check.
     */
    public abstract String getName();

}
