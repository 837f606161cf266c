/*
 * Routes the two EasyappStepCallback steps to EasyappUtil. A permission request becomes a
 * phone-state permission check, and the settings step shows the permission settings dialog.
 */
package com.garsadex.activity;

class EasyappStateCallback implements EasyappStepCallback{
    final EasyappUtil util;

    EasyappStateCallback(EasyappUtil util) {
        this.util = util;
    }

    @Override
    public void onRequestPermission() {
        util.checkPhoneStatePermission();
    }
    
    @Override
    public void onShowPermissionSettings() {
        util.showPermissionSettingsDialog();
    }
}
