/*
 * Lifecycle stages of the auth activity that StartupManager tracks.
 */
package com.garsadex.classloaderhook;

enum StartupState {
    NONE,
    STARTING,
    CREATED,
    DESTROYED,
}
