/*
 * Provides a callback that ignores every success, error, verbose and rollup message, so the runner
 * can call it without checking for null.
 */
package com.elverel.pfc.framework;

import com.elverel.pfc.interfaces.PreflightCheckBase;

class NoOpCallback implements PreflightCheckBase.ICallback {

    @Override
    public void success(String checkName, String message) {

    }

    @Override
    public void error(String checkName, String message) {

    }

    @Override
    public void verbose(String checkName, String message) {

    }

    @Override
    public void errorRollup(String checkName, String message) {

    }
}
