package com.elverel.pfc.shared;

/**
 * Class to hold preflight check parameter information.
 */
public class ParameterConstants
{
    /**
     * The verbose flag parameter name.
     */
    public static final String VERBOSE = "verbose";

    /**
     * The run-as user parameter name.
     */
    public static final String RUNASUSER = "runasuser";

    /**
     * The installation directory parameter name.
     */
    public static final String INSTALLDIR = "installdir";

    /**
     * The data directory parameter name.
     */
    public static final String DATADIR = "datadir";

    /**
     * The gateway port
     */
    public static final String GATEWAY = "httpd";

    /**
     * The PGSQL port
     */
    public static final String PGSQL = "postgres";

    /**
     * The TabadminAgent port
     */
    public static final String TABADMIN_AGENT = "tabadminagent";

    /**
     * The TabadminController port
     */
    public static final String TABADMIN_CONTROLLER = "tabadmincontroller";
}
