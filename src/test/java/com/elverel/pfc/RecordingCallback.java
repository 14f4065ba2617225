package com.elverel.pfc;

import com.elverel.pfc.interfaces.PreflightCheckBase;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Records every message a check reports, each as "kind: text".
 */
public class RecordingCallback implements PreflightCheckBase.ICallback {
    public final List<String> m_messages = new ArrayList<>();

    @Override
    public void success(String labelText, String tooltipText) {
        m_messages.add("success: " + tooltipText);
    }

    @Override
    public void error(String labelText, String tooltipText) {
        m_messages.add("error: " + tooltipText);
    }

    @Override
    public void errorRollup(String labelText, String tooltipText) {
        m_messages.add("rollup: " + tooltipText);
    }

    @Override
    public void verbose(String labelText, String tooltipText) {
        m_messages.add("verbose: " + tooltipText);
    }

    /**
     * The texts of one kind of message, in the order they came.
     */
    public List<String> of(String kind) {
        return m_messages.stream().filter(m -> m.startsWith(kind + ": "))
                .map(m -> m.substring(kind.length() + 2)).collect(Collectors.toList());
    }
}
