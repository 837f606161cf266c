package com.garsadex.sec.policyupdate;

/**
 * Holds the single manager, created when this class is first used.
 */
final class InstanceHolder {
    final static EMMPolicyUpdateManager instance = new EMMPolicyUpdateManager();
}
