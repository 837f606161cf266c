/*
 * Callback for the two permission steps a caller can trigger: asking for the permission, or
 * showing its settings.
 */
package com.garsadex.activity;

public interface EasyappStepCallback{
    void onRequestPermission();

    void onShowPermissionSettings();
}
