package com.elverel.pfc.shared;

import java.util.HashMap;

/**
 * Parameter helper class for preflight checks.
 */
public class PreflightCheckParameters extends HashMap<String, String>
{
}
