/*
 * Holds the single SafeConfigManager, built when getInstance first reads the field.
 */
package com.garsadex.sec.emmconf;

class SafeConfigManagerHolder {
    static final SafeConfigManager instance = new SafeConfigManager();
}
