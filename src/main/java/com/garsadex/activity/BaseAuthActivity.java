/*
 * Base for the VPN authentication screens. In onCreate it takes the shared AuthManager and its VPN
 * session, attaches itself to the manager and registers with the ActivityMonitor; finish and
 * onDestroy undo these steps. It keeps at most one progress dialog and one alert dialog in fields,
 * replacing or dismissing them through helper methods. Alerts are built from a numeric type that
 * chooses the button labels. Subclasses call applyTheme and the dialog helpers, and use
 * classifyError to sort server error text.
 */
package com.garsadex.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.garsadex.activity.view.DisplayUtils;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.vpn.common.EmmErrorLog;
import com.garsadex.ssl.vpn.common.LocaleResources;

public class BaseAuthActivity extends BaseActivity
{

    /**
     * activity 关联的VPN session
     */
    public com.garsadex.ssl.vpn.VpnAuthenticator vpnSession = null;
    /**
     * activity 关联认证，用于VPN登录用户认证
     */
    public com.garsadex.auth.AuthManager authManager;

    /**
     * Set in onCreate; finish and onDestroy dereference it, so both rely on onCreate having run.
     */
    protected com.garsadex.activitylock.ActivityMonitor activityLock = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Filled here, so subclasses can use authManager and vpnSession only after calling
        // super.onCreate.
        authManager = com.garsadex.auth.AuthManager.getInstance();
        vpnSession = authManager.getVpnSession();
        authManager.attachActivity(this);
        activityLock = com.garsadex.activitylock.ActivityMonitor.getInstance();
        activityLock.addAuthActivity(this);
        DisplayUtils.updateDisplay((Context) this);
    }

    private Dialog progressDialog = null;

    protected void showProgress(final String title, final String message)
    {
        // Any progress dialog still showing is dismissed first, so only one is on screen and the
        // field always holds the latest.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(this, title, message);
    }

    public void dismissProgress()
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so a later call finds nothing to dismiss.
        progressDialog = null;
    }

    private Dialog alertDialog = null;

    //提示窗口
    protected void showAlert(int type, String title, String message, ActionCallback actionCallback)
    {
        // Types outside 0..9 are ignored because both label arrays have ten entries. The type
        // picks the negative label from buttonTypes (type 9 has none) and, for types 3 and up, a
        // positive label from errorMsgBtnTypes; types 0 to 2 get only the negative button.
        // Example: type 7 shows a Later negative button and an OK positive button.
        if (type < 0 || type > 9)
        {
            return;
        }
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        alertBuilder.setCancelable(false);

        String[] buttonTypes = {
                LocaleResources.resources.btnOk, LocaleResources.resources.btnCancel,
                LocaleResources.resources.btnConfirm, LocaleResources.resources.btnExit,
                LocaleResources.resources.btnCancel, LocaleResources.resources.btnExit,
                LocaleResources.resources.btnCancel, LocaleResources.resources.btnLater,
                LocaleResources.resources.btnLater, null};
        String[] errorMsgBtnTypes = {null, null, null, LocaleResources.resources.btnOk, LocaleResources.resources.btnOk, LocaleResources.resources.btnContinue,

                LocaleResources.resources.btnContinue, LocaleResources.resources.btnOk, LocaleResources.resources.btnConfirm,
                LocaleResources.resources.btnConfirm};

        String ok = buttonTypes[type];
        if (ok != null)
        {
            alertBuilder.setNegativeButton(ok, new CancelClickListener(this));
        }
        // The cancel and positive listeners both receive the callback and the type, so they can
        // tell which alert produced the answer.
        alertBuilder.setOnCancelListener(new CancelDialogListener(this, actionCallback, type));
        alertBuilder.setOnKeyListener(new BackKeyListener(this));

        if (type >= 3)
        {
            alertBuilder.setPositiveButton(errorMsgBtnTypes[type],
                    new ActionClickListener(this, actionCallback, type));
        }

        // Only the newest alert is kept in the field; a previous alert still showing is not
        // dismissed here.
        alertDialog = alertBuilder.show();
    }

    protected void dismissAlert()
    {
        if (alertDialog != null && alertDialog.isShowing())
        {
            alertDialog.dismiss();
        }
        alertDialog = null;
    }

    protected void clearDialogs()
    {
        dismissAlert();
        dismissProgress();
    }

    @Override
    public void finish()
    {
        // Only the progress dialog is closed here; the alert is dismissed in onDestroy.
        dismissProgress();
        activityLock.removeAuthActivity(this);
        super.finish();
    }

    // 分类错误: 0 未定义, 1 暴破登录, 2 校验码错误或过期, 4 包含个人信息页地址
    protected int classifyError(String errorMsg)
    {
        // The checks run in order, so text containing the personal-info page path returns 4 even
        // if it also matches a later pattern. Each later check accepts either the Chinese or the
        // English server wording. The value 3 is never returned. errorMsg must be non-null, or
        // contains throws.
        if (errorMsg.contains("/por/perinfo.csp"))
        {
            return 4;
        }
        if (errorMsg.contains("ip地址尝试暴破登录，启用图形校验码") || errorMsg.contains("brute-force"))
        {
            return 1;
        }
        if (errorMsg.contains("校验码错误或校验码已过期") || errorMsg.contains("incorrect or has expired"))
        {
            return 2;
        }

        return 0;
    }

    // 密码不合法提示
    protected void showPasswordError(final String errMessage)
    {
        // Logs error code 6912, then shows a type 7 alert with Later and OK buttons;
        // LoginErrorCallback receives the original error text.
        EmmErrorLog.logEmmError(6912, "password is illegal");
        showAlert(7, LocaleResources.resources.illegalPasswordTitle, LocaleResources.resources.illegalPasswordMessage, new LoginErrorCallback(this,
                this, errMessage));
    }

    protected void applyTheme() {
        // Holo Light exists only from Honeycomb onward, so older releases use Theme_Light.
        // setTheme affects only views created after it runs.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            setTheme(android.R.style.Theme_Holo_Light);
        } else {
            setTheme(android.R.style.Theme_Light);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Releases what onCreate registered, then closes both dialogs so none outlives the
        // activity.
        authManager.detachActivity(this);
        activityLock.removeAuthActivity(this);
        dismissProgress();
        dismissAlert();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);  
        int flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;  
        // Only when the new intent carries FLAG_ACTIVITY_REORDER_TO_FRONT is the whole task moved
        // to the front, together with the home screen beneath it.
        if ((intent.getFlags() & flags) > 0) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);  
            am.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME); 
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.debug("EasyApp.BaseAuthActivity", "onConfigurationChanged");
        // Display settings are refreshed before the superclass handles the change.
        DisplayUtils.updateDisplay((Context) this);
        super.onConfigurationChanged(newConfig);
    }
}
