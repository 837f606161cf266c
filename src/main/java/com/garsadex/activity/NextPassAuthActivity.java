/*
 * Collects a user name and password, optionally gets a random code from RandCodeActivity, and
 * starts a VPN login with them. The auth listener is added in onCreate and removed on cancel, on
 * back, or when onResume finds the session already logged in. Submitted credentials are kept in
 * fields so they survive the round trip to RandCodeActivity before performLogin sends them as
 * login parameters.
 */
package com.garsadex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.garsadex.activity.event.AuthEventListener;
import com.garsadex.activity.view.DisplayUtils;
import com.garsadex.activity.view.NextPassAuthView;
import com.garsadex.auth.AuthListener;
import com.garsadex.ssl.vpn.AuthKeys;
import com.garsadex.ssl.vpn.common.LocaleResources;

/**密码登录activity
 */
public class NextPassAuthActivity extends BaseAuthActivity implements AuthEventListener
{
    private NextPassAuthView authView = null;
    private String username = null;
    private String password = null;
    /**
     * When true, onSubmit first starts RandCodeActivity, and login waits for its result; the field
     * is package-private.
     */
    boolean useRandCode = false;
    /**
     * Empty by default, so a login without a code sends an empty string.
     */
    private String randCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        applyTheme();
        DisplayUtils.updateDisplay(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        authView = new NextPassAuthView(this);
        authView.setEventListener(this);
        setContentView(authView);
        // Keeps the soft keyboard open for typing credentials.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        authManager.addListener(authListener);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (vpnSession.isLoggedIn())
        {
            authManager.removeListener(authListener);
            finish();
            return;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Routed through onCancel so the listener is removed before finishing.
        onCancel();
    }

    @Override
    public void onCancel()
    {
        authManager.removeListener(authListener);
        finish();
    }

    @Override
    public void onSubmit(String username, String password)
    {
        // A null or empty name stops with a toast; an empty password is allowed.
        if (null == username || username.length() == 0)
        {
            Toast.makeText(this, LocaleResources.resources.usernameEmpty, Toast.LENGTH_SHORT).show();
        }
        else
        {
            this.username = username;
            this.password = password;
            if (useRandCode)
            {
                Intent it = new Intent(this, RandCodeActivity.class);
                // Request code 2 is the one onActivityResult checks.
                startActivityForResult(it, 2);
            }
            else
            {
                performLogin();
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled code entry does nothing, leaving the form open for another submit.
        if ((resultCode == RESULT_OK) && (requestCode == 2))
        {
            Bundle bd = data.getExtras();
            randCode = bd.getString("randcode");
            performLogin();
        }
    }
    
    private void performLogin()
    {
        showProgress(LocaleResources.resources.loginProgressTitle, LocaleResources.resources.loginProgressMessage);
        vpnSession.setLoginParam(AuthKeys.LOGIN_OPTION_FLAG, "false");
        vpnSession.setLoginParam(AuthKeys.USER_NAME, username);
        vpnSession.setLoginParam(AuthKeys.PASSWORD, password);
        // The code parameter is sent on every login, even when no code was requested.
        vpnSession.setLoginParam("NamePasswordAuth.svpn_rand_code", randCode);
        vpnSession.vpnLogin(1);
    }

    /**
     * Built at construction, so it exists before onCreate adds it to the auth manager.
     */
    private final AuthListener authListener = new NextPassAuthCallback(this);
}
