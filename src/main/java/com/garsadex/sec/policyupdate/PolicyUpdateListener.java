package com.garsadex.sec.policyupdate;

/**
 * Called with no arguments after each accepted or replayed policy update.
 */
public interface PolicyUpdateListener {
    void onPolicyUpdated();
}
