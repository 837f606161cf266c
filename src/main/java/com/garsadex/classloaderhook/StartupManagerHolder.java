/*
 * Class initialization creates the single StartupManager when getInstance first reads it.
 */
package com.garsadex.classloaderhook;

class StartupManagerHolder {
    static final StartupManager instance = new StartupManager();
}
