/*
 * Holds the single WorkConfig, created when this class is first initialized.
 */
package com.garsadex.awork;

class WorkConfigHolder {

    final static WorkConfig instance = new WorkConfig();
}
