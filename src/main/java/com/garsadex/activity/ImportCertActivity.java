/*
 * Lets the user browse external storage and copies the chosen file into the certificate directory
 * under its own name, returning the new path in the pathname extra. If a file of that name already
 * exists, the source path is kept in selectedPath and an overwrite dialog is shown; copySelected
 * then copies that path. A failed copy ends the activity with RESULT_CANCELED.
 */
package com.garsadex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;

import com.garsadex.activity.view.DisplayUtils;
import com.garsadex.activity.view.FileBrowserListener;
import com.garsadex.activity.view.FileBrowserView;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.vpn.common.IoUtils;
import com.garsadex.ssl.vpn.common.LocaleResources;
import com.garsadex.ssl.vpn.common.VersionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**导入证书activity
 */
public class ImportCertActivity extends BaseAuthActivity implements FileBrowserListener
{
    private File rootDir;
    FileBrowserView browser;
    /**
     * Source path waiting for the overwrite answer; set only when the destination already exists.
     */
    private String selectedPath = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        applyTheme();
        DisplayUtils.updateDisplay(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Browsing starts at the root of external storage.
        rootDir = Environment.getExternalStorageDirectory();
        browser = new FileBrowserView(this, rootDir);
        browser.setOnBrowserListener(this);
        setContentView(browser);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // An active login makes importing pointless, so the screen closes.
        if (vpnSession.isLoggedIn())
        {
            finish();
            return;
        }
    }

    /** Copies the file; a failed copy leaves no partial file behind and answers false. */
    private boolean copyFile(String src, String dst)
    {
        boolean copySucceeded = false;
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[2048];
            int len;
            // Stops at end of stream, where read returns -1.
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
            // Set only after every byte is written, so any exception leaves it false.
            copySucceeded = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
            // out is non-null only once the destination was opened, and FileOutputStream truncates
            // an existing file on opening. So if the source cannot be opened, an existing
            // certificate stays intact, while a failure during writing removes the destination.
            if (!copySucceeded && out != null)
            {
                new File(dst).delete();
            }
        }
        return copySucceeded;
    }

    /** Ends the import without a certificate when the copy failed. */
    private void cancelImport()
    {
        Log.error("ImportCert", "Copy file failed!");
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onFileSelected(File source)
    {
        if (null == source)
        {
            Log.error("ImportCert", "Copy file is Empty!");
            return;
        }
        // The destination keeps the source's file name, so different sources with the same name
        // map to the same certificate file.
        String dst = VersionUtils.getCertDirectory() + "/" + source.getName();
        File df = new File(dst);
        if (df.exists())
        {
            // The copy waits for the user's answer in the overwrite dialog.
            selectedPath = source.getAbsolutePath();
            createOverwriteDialog().show();
        }
        else
        {
            if (!copyFile(source.getAbsolutePath(), dst))
            {
                cancelImport();
                return;
            }
            Intent it = new Intent();
            // pathname is the key CertManageActivity reads in onActivityResult.
            it.putExtra("pathname", dst);
            setResult(RESULT_OK, it);
            finish();
        }
    }

    final void copySelected()
    {
        // Copies the file saved in selectedPath over the existing certificate of the same name;
        // onFileSelected must have set selectedPath first.
        File source = new File(selectedPath);
        String dst = VersionUtils.getCertDirectory() + "/" + source.getName();
        if (!copyFile(source.getAbsolutePath(), dst))
        {
            cancelImport();
            return;
        }
        Intent it = new Intent();
        it.putExtra("pathname", dst);
        setResult(RESULT_OK, it);
        finish();
    }

    private Dialog createOverwriteDialog()
    {
        // Not cancelable, so the user must choose Yes or No.
        return new AlertDialog.Builder(this).setTitle(LocaleResources.resources.certExistsTitle).setIcon(
                android.R.drawable.ic_dialog_info).setMessage(LocaleResources.resources.certExistsMessage).setCancelable(false)
                .setPositiveButton(LocaleResources.resources.btnYes, new ImportCertDismissListener(this)).setNegativeButton(
                        LocaleResources.resources.btnNo, new ImportCertCancelListener(this)).create();
    }

    @Override
    public void onBackRequested()
    {
        // Finishes without setResult, so the caller receives RESULT_CANCELED.
        finish();
    }

}
