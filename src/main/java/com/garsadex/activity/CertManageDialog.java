package com.garsadex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garsadex.activity.view.CertEventListener;
import com.garsadex.activity.view.CertManageView;
import com.garsadex.activity.view.DisplayUtils;
import com.garsadex.activity.view.FileBrowserListener;
import com.garsadex.activity.view.FileBrowserView;
import com.garsadex.auth.AuthCallback;
import com.garsadex.auth.AuthManager;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.vpn.AuthKeys;
import com.garsadex.ssl.vpn.PasswordInputListener;
import com.garsadex.ssl.vpn.VpnAuthenticator;
import com.garsadex.ssl.vpn.common.IoUtils;
import com.garsadex.ssl.vpn.common.LocaleResources;
import com.garsadex.ssl.vpn.common.VersionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Certificate management dialog. Lists locally stored certificates,
 * lets the user add new certificates by browsing the file system, and
 * either hands the selected certificate back to the caller or logs in
 * with it.
 * <p>
 * When {@code fromLogin} is true the dialog registers its own callback on
 * the {@link AuthManager} and logs in with the selected certificate itself.
 */
public class CertManageDialog extends Dialog implements CertEventListener,
        FileBrowserListener, PasswordInputListener {

    /** File browser start path. */
    private File externalDir;

    /** Enclosing login activity. */
    BaseAuthActivity activity = null;

    /** Layout embedding the cert list and file browser. */
    private LinearLayout layout = null;

    /** Certificate list view. */
    private CertManageView certView = null;

    /** On-device file browser view. */
    private FileBrowserView fileBrowserView = null;

    /** Current mode: 0 = cert list, 1 = file browser. */
    private int mode = 0;

    /** Path of the certificate selected by the user. */
    private String selectedCertName = null;

    /** Source path of the file the user is about to copy. */
    private String pendingFilePath = null;

    /** Receives the chosen certificate when not logging in directly. */
    private LoginParamsCallback listener = null;

    /** Auth manager used by this dialog (only set when fromLogin). */
    private AuthManager authManager = null;

    /** VPN client bound to {@link #authManager}. */
    VpnAuthenticator vpnManager = null;

    /** When true, the dialog logs in with the chosen certificate itself. */
    private boolean fromLogin = false;

    /** Auth callback installed on {@link #authManager} when {@code fromLogin}. */
    private final AuthCallback authCallback = new DialogCertAuthCallback(
            this);

    /**
     * Builds the dialog. When {@code fromLogin} is true, the auth callback
     * is registered so this dialog can log in directly.
     *
     * @param activity  enclosing login activity
     * @param listener  credentials callback (used when not fromLogin)
     * @param fromLogin true to log in directly with the chosen certificate
     */
    @SuppressWarnings("deprecation")
    public CertManageDialog(BaseAuthActivity activity,
            LoginParamsCallback listener, boolean fromLogin) {
        super(activity, DisplayUtils.getDialogTheme(activity));

        this.fromLogin = fromLogin;

        if (fromLogin) {
            authManager = AuthManager.getInstance();
            authManager.addListener(authCallback);
            vpnManager = authManager.getVpnSession();
        }

        this.activity = activity;
        this.listener = listener;

        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.setCancelable(false);

        layout = new LinearLayout(activity);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        setContentView(layout);

        certView = new CertManageView(activity);
        layout.addView(certView);
        certView.setCertEventListener(this);

        DisplayUtils.configureDialog(activity, this);

        // initialize cert list
        refreshCertList((String) null);
    }

    /**
     * Dismisses the dialog and unregisters the auth callback when it was
     * registered.
     */
    @Override
    public void dismissAndUnregister() {
        this.cancel();

        if (fromLogin) {
            authManager.removeListener(authCallback);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCertSelected(String certName, Object obj) {
        selectedCertName = ((File) obj).getAbsolutePath();

        // prompt for certificate password
        new PasswordPromptDialog(activity, this).show();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onImportCert() {
        if (fileBrowserView == null) {
            externalDir = Environment.getExternalStorageDirectory();

            // add new browser view to dialog
            fileBrowserView = new FileBrowserView(activity, externalDir);
            fileBrowserView.setOnBrowserListener(this);
            layout.addView(fileBrowserView);
        }

        certView.setVisibility(View.GONE);
        fileBrowserView.setVisibility(View.VISIBLE);

        mode = 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCertDeleted(String certName, Object obj) {
        if (obj != null) {
            ((File) obj).delete();
        }
    }

    /**
     * Dispatches credentials either back to the caller (listener path) or
     * directly to the VPN client (when fromLogin is true).
     *
     * @param loginId  certificate path
     * @param loginPsw certificate password
     */
    public void submitCredentials(String loginId, String loginPsw) {
        if (fromLogin == false) {
            // hand the certificate back to the caller
            cancel();

            if (listener != null) {
                listener.onLoginParams(loginId, loginPsw);
            }
        } else {
            vpnManager.setLoginParam(AuthKeys.LOGIN_OPTION_FLAG, "false");
            vpnManager.setLoginParam(AuthKeys.CERT_PATH, loginId);
            vpnManager.setLoginParam(AuthKeys.CERT_PASSWORD, loginPsw);
            activity.showProgress(LocaleResources.resources.PROGRESS_TITLE,
                    LocaleResources.resources.LOGIN_PROGRESS_MESSAGE);
            vpnManager.vpnLogin(0);
        }
    }

    /**
     * Copies the pending file after the user confirms the overwrite.
     */
    final void confirmCopy() {
        String fileName = new File(pendingFilePath).getName();
        String targetPath = VersionUtils.getCertDir() + "/" + fileName;

        copyFile(pendingFilePath, targetPath);
        fileBrowserView.setVisibility(View.GONE);
        certView.setVisibility(View.VISIBLE);

        mode = 0;
        refreshCertList(targetPath);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFileSelected(File file) {
        if (file == null) {
            Log.error("CertManageDialog", "Copy file is Empty!");
            return;
        }

        String targetPath = VersionUtils.getCertDir() + "/" + file.getName();

        // warning if file exists
        if (new File(targetPath).exists()) {
            pendingFilePath = file.getAbsolutePath();
            Dialog dialog = buildOverwriteDialog();
            dialog.show();
        } else {
            copyFile(file.getAbsolutePath(), targetPath);

            fileBrowserView.setVisibility(View.GONE);
            certView.setVisibility(View.VISIBLE);
            mode = 0;

            refreshCertList(targetPath);
        }
    }

    /**
     * Reloads the list of certificates from the data directory.
     *
     * @param selectedCertPath path to select, or null
     */
    private void refreshCertList(final String selectedCertPath) {
        String dataDir = VersionUtils.getCertDir();

        if (null == dataDir) {
            return;
        }

        File saveDir = new File(dataDir);
        File[] fileList = saveDir.listFiles(new CertFileFilter(this));

        if (null == fileList) {
            return;
        }

        certView.clearCerts();

        for (int i = 0; i < fileList.length; i++) {
            String name = fileList[i].getName();
            certView.addCert(name, fileList[i]);

            // highlight the newly copied cert
            if (fileList[i].getAbsolutePath().equals(selectedCertPath)) {
                certView.setSelectedItem(i);
            }
        }

        certView.refresh();
    }

    /**
     * Copies a file to the given target location.
     *
     * @param fromPath source path
     * @param toPath   destination path
     */
    private void copyFile(String fromPath, String toPath) {
        int buffSize = 2048;

        InputStream is = null;
        OutputStream os = null;
        int len = -1;
        byte[] buff = new byte[buffSize];

        try {
            is = new FileInputStream(fromPath);
            os = new FileOutputStream(toPath);

            while ((len = is.read(buff)) > 0) {
                os.write(buff, 0, len);
            }

            is.close();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (os != null) {
                IoUtils.closeQuietly(os);
                new File(toPath).delete();
            }
            Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
        } finally {
            IoUtils.closeQuietly(is);
            IoUtils.closeQuietly(os);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        if (mode == 0) {
            // cert list mode
            dismissAndUnregister();
        } else {
            // file browser mode
            fileBrowserView.setVisibility(View.GONE);
            certView.setVisibility(View.VISIBLE);
            mode = 0;
        }

        super.onBackPressed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPasswordEntered(String inputPsw) {
        if (null == inputPsw) {
            inputPsw = "";
        }

        if (VersionUtils.checkCertPassword(selectedCertName, inputPsw)) {
            // login
            submitCredentials(selectedCertName, inputPsw);
        } else {
            Toast.makeText(activity,
                    LocaleResources.resources.PASSWORD_ERROR,
                    Toast.LENGTH_SHORT).show();

            // retry input password
            new PasswordPromptDialog(activity, this).show();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackRequested() {
        // cancel file browser
        onBackPressed();
    }

    private Dialog buildOverwriteDialog() {
        return new AlertDialog.Builder(activity)
                .setTitle(LocaleResources.resources.COPY)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(LocaleResources.resources.CERT_EXIST_NOTICE)
                .setCancelable(false)
                .setPositiveButton(LocaleResources.resources.CONFIRM,
                        new CertConfirmListener(this))
                .setNegativeButton(LocaleResources.resources.CANCEL,
                        new CertCancelListener(this)).create();
    }

}
