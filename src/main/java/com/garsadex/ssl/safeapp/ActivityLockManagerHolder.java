/*
 * Holds the singleton, built once when this class is first initialized.
 */
package com.garsadex.ssl.safeapp;

class ActivityLockManagerHolder {
    static final ActivityLockManager instance = new ActivityLockManager();
}
