/*
 * Lists the certificate files in the certificate directory and lets the user pick one, delete one
 * or import a new one through ImportCertActivity. Picking a file asks for its password, which
 * VersionUtils.checkCertPassword verifies before anything else happens. When started with the
 * NextAuth.Cert extra, the activity registers an auth listener and logs in directly with the
 * chosen certificate. Otherwise it returns the path and password to its caller as the result. An
 * imported path is held in pendingPath until onResume reloads the list with that file selected.
 */
package com.garsadex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.garsadex.activity.view.CertEventListener;
import com.garsadex.activity.view.CertManageView;
import com.garsadex.activity.view.DisplayUtils;
import com.garsadex.auth.AuthListener;
import com.garsadex.ssl.vpn.AuthKeys;
import com.garsadex.ssl.vpn.PasswordInputListener;
import com.garsadex.ssl.vpn.common.LocaleResources;
import com.garsadex.ssl.vpn.common.VersionUtils;

import java.io.File;

/**证书管理activity
 */
public class CertManageActivity extends BaseAuthActivity implements CertEventListener, PasswordInputListener
{
    private CertManageView certView = null;
    /**
     * Absolute path of the certificate last tapped; the answer from the password dialog is applied
     * to it.
     */
    private String selectedPath = null;
    /**
     * Set by onActivityResult and used once in onResume.
     */
    private String pendingPath = null;
    private boolean nextAuth = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        applyTheme();
        DisplayUtils.updateDisplay(this);
        // The same flag later tells onDestroy and dismissAndUnregister whether the listener must
        // be removed.
        nextAuth = getIntent().getBooleanExtra("NextAuth.Cert", false);
        if (nextAuth)
        {
            authManager.addListener(authListener);
        }
        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        certView = new CertManageView(this);
        setContentView(certView);
        certView.setCertEventListener(this);
        loadCertList(null);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // An active login leaves nothing to choose, so the screen closes at once.
        if (vpnSession.isLoggedIn())
        {
            finish();
            return;
        }
        if (pendingPath != null)
        {
            // onActivityResult runs before onResume, so the list is rebuilt here with the newly
            // imported file selected.
            loadCertList(pendingPath);
            pendingPath = null;
        }
    }

    @Override
    public void onDestroy()
    {
        if (nextAuth)
        {
            authManager.removeListener(authListener);
        }
        super.onDestroy();
    }

    private void loadCertList(String activePath)
    {
        String path = VersionUtils.getCertDirectory();
        if (null == path)
        {
            return;
        }
        File folder = new File(path);
        File[] fileArr = folder.listFiles(new CertFileFilter(this));
        // If the directory cannot be listed, the list currently shown stays unchanged.
        if (fileArr == null)
        {
            return;
        }
        certView.clearCerts();
        // Indexes match view positions because the view was cleared first; the entry whose path
        // equals activePath is selected, and a null activePath selects nothing.
        for (int i = 0; i < fileArr.length; ++i)
        {
            String name = fileArr[i].getName();
            certView.addCert(name, fileArr[i]);
            if (fileArr[i].getAbsolutePath().equals(activePath))
            {
                certView.setSelectedItem(i);
            }
        }
        certView.refresh();
    }

    @Override
    public void dismissAndUnregister()
    {
        if (nextAuth)
        {
            authManager.removeListener(authListener);
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCertSelected(String name, Object context)
    {
        // The context object is the File that loadCertList passed to addCert.
        selectedPath = ((File) context).getAbsolutePath();
        new PasswordPromptDialog(this, this).show();
    }

    @Override
    public void onImportCert()
    {
        Intent it = new Intent(this, ImportCertActivity.class);
        startActivityForResult(it, 291);
    }

    @Override
    public void onCertDeleted(String name, Object context)
    {
        // Removes the certificate file from disk; a null context deletes nothing.
        if (null != context)
        {
            ((File) context).delete();
        }
    }

    private void returnCertificate(String filepath, String password)
    {
        // Without nextAuth, the path and password go back to the caller under pathname and
        // password. With nextAuth, they are stored as login parameters and the login starts behind
        // a progress dialog.
        if (!nextAuth)
        {
            Intent it = new Intent();
            Bundle bd = new Bundle();
            bd.putString("pathname", filepath);
            bd.putString("password", password);
            it.putExtras(bd);
            setResult(RESULT_OK, it);
            finish();
        }
        else
        {
            vpnSession.setLoginParam(AuthKeys.LOGIN_OPTION_FLAG, "false");
            vpnSession.setLoginParam(AuthKeys.CERT_PATH, filepath);
            vpnSession.setLoginParam(AuthKeys.CERT_PASSWORD, password);
            showProgress(LocaleResources.resources.loginProgressTitle, LocaleResources.resources.loginProgressMessage);
            vpnSession.vpnLogin(0);
        }
    }

    @Override
    public void onPasswordEntered(String password)
    {
        // A null password becomes empty before the check.
        if (null == password)
        {
            password = "";
        }
        if (VersionUtils.checkCertPassword(selectedPath, password))
        {
            returnCertificate(selectedPath, password);
        }
        else
        {
            // A wrong password shows a toast and reopens the prompt for the same file.
            Toast.makeText(this, LocaleResources.resources.certPasswordError, Toast.LENGTH_SHORT).show();
            new PasswordPromptDialog(this, this).show();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 291 is the request code used in onImportCert.
        if (requestCode == 291 && resultCode == RESULT_OK)
        {
            Bundle bd = data.getExtras();
            pendingPath = bd.getString("pathname");
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Created at construction, so it already exists when onCreate registers it.
     */
    private final AuthListener authListener = new ActivityCertAuthCallback(this);
}
