/*
 * Three stages of an authentication flow: idle, or waiting on one of two AWORK steps.
 */
package com.garsadex.activity;

enum AuthState {
    NONE,
    WAITING_AWORK_STARTED,
    WAITING_AWORK_ENTER_WORK_AREA
}
