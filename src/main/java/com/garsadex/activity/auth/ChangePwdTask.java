/*
 * Background task that posts the new and old password to the server's change-password page and
 * turns the numeric reply into a ChangePwdResult. The listener gets onStart before the request and
 * onResult afterwards unless the task was cancelled. A missing or non-numeric reply becomes code
 * -1.
 */
package com.garsadex.activity.auth;

import android.os.AsyncTask;

import com.garsadex.ssl.vpn.utils.network.SSLHttpRequest;
import com.garsadex.ssl.vpn.utils.network.SSLHttpRequest.HttpRequestResult;

import java.net.URLEncoder;

public class ChangePwdTask extends AsyncTask<Void, Void, ChangePwdResult>
{
    private final ChangePwdListener listener;
    private final String oldPwd;
    private final String newPwd;
    
    public ChangePwdTask(ChangePwdListener listener, String oldPassword, String newPassword)
    {
        this.listener = listener;
        this.oldPwd = oldPassword;
        this.newPwd = newPassword;
    }
    
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        if(listener !=null)
            listener.onStart(this);
    }
    
    @Override
    protected ChangePwdResult doInBackground(Void... params)
    {
        return requestChange(params);
    }
    
    protected ChangePwdResult requestChange(Void... params)
    {
        // newPwd is URL-encoded without a null check, so the task needs a non-null new password.
        HttpRequestResult  result = SSLHttpRequest.sendRequest(
            "/por/changepwd.csp?cknote=0&type=cs" , null, 1,
                String.format("newpsw=%s&pripsw=%s", URLEncoder.encode(newPwd),
                        oldPwd == null ? "" : URLEncoder.encode(oldPwd)), -1); // no old-password field: null
        // -1 stands for no response at all and becomes a non-fatal failure in ChangePwdResult.
        int errcode =  -1;
        if (result != null)
            errcode = parseResultCode(result.mResponse);
        return new ChangePwdResult(errcode);
    }
    private static int parseResultCode(String raw)
    {
        if (raw == null)
            return -1;
        // Whitespace at both ends and any CR or LF are stripped before the digits-only check: "
        // 12" followed by CR LF gives 12, while "12a", "-3" or an empty body gives -1.
        raw = raw.trim();
        raw = raw.replaceAll("\\r", "");
        raw = raw.replaceAll("\\n", "");
         
        if (! raw.matches("^\\d+$"))
            return -1;
        return  Integer.parseInt(raw);
    }
    
    @Override
    protected void onPostExecute(ChangePwdResult result)
    {
        deliverResult(result);
    }
    
    protected void deliverResult(ChangePwdResult result)
    {
        // A cancelled task delivers nothing, so the listener never sees onResult for it.
        if (isCancelled())
        {
            return;
        }
        
        if(listener !=null)
            listener.onResult(this, result);
    }

}
