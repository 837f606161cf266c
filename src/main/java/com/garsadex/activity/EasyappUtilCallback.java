/*
 * Adapts the step callback onto an EasyappUtil, forwarding the permission request to
 * checkPermissions and the settings request to showPermissionSettingsDialog.
 */
package com.garsadex.activity;

class EasyappUtilCallback implements EasyappStepCallback
{
    final EasyappUtil util;
    
    EasyappUtilCallback(EasyappUtil util)
    {
        this.util = util;
    }

    @Override
    public void onRequestPermission()
    {
        util.checkPermissions();
    }

    @Override
    public void onShowPermissionSettings()
    {
        util.showPermissionSettingsDialog();
    }
}
