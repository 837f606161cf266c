/*
 * Adds chainable setters for the enabled and locked flags to LockModel.
 */
package com.garsadex.activitylock.model;

public interface EditableLockModel extends LockModel {

    EditableLockModel setEnabled(boolean enabled);
    EditableLockModel setLocked(boolean locked);

}
