package com.garsadex.activity;

class EasyappUtilCallback implements EasyappStepCallback
{
    final EasyappUtil util;
    
    EasyappUtilCallback(EasyappUtil util)
    {
        this.util = util;
    }

    @Override
    public void onStepSucceeded()
    {
        util.checkPermissions();
    }

    @Override
    public void onStepFailed()
    {
        util.showPermissionSettingsDialog();
    }
}
