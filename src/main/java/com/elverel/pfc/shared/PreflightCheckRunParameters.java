package com.elverel.pfc.shared;

import java.util.HashMap;

/**
 * Preflight check parameter helper.
 */
public class PreflightCheckRunParameters extends HashMap<Check, PreflightCheckParameters>
{
}
