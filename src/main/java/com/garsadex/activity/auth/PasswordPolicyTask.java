/*
 * Background task that fetches the password-policy page, scrapes two script variables from it into
 * errorMask and minLength, and hands the raw response to the listener. Parsing happens in
 * doInBackground before the result is delivered, so the getters hold parsed values by the time
 * onResult runs. Until a parse succeeds, both fields stay at -1.
 */
package com.garsadex.activity.auth;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.vpn.utils.network.SSLHttpRequest;
import com.garsadex.ssl.vpn.utils.network.SSLHttpRequest.HttpRequestResult;

public class PasswordPolicyTask extends AsyncTask<Void, Void, String>
{
    private PasswordPolicyListener  listener = null;
    private int errorMask = -1;
    private int minLength = -1;

    public PasswordPolicyTask(PasswordPolicyListener listener)
    {
        this.listener = listener;
    }

    /**
     * Only a positive parsed mask counts; 0 and the initial -1 both read as invalid.
     */
    public boolean isMaskValid()
    {
        return errorMask > 0;
    }

    public int getErrorMask()
    {
        return errorMask;
    }

    public int getMinLength()
    {
        return minLength;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        if(listener !=null)
            listener.onStart(this);
    }

    @Override
    protected String doInBackground(Void... params)
    {
        
        return fetchPolicy(params);
    }

    protected String fetchPolicy(Void... params)
    {
        String  response = null;
        HttpRequestResult  result = SSLHttpRequest.sendRequest(
                "/por/perinfo.csp?pwp_errorcode=1&ischangepwd=1&rnd=lckccgcfhdf",
                null, 0, null, 10);
        // Parsing is skipped for a null or empty body, but an empty body is still returned as is;
        // a null request result yields null.
        if (result != null && !TextUtils.isEmpty(result.mResponse))
        {
            parsePolicy(result.mResponse);
        }
        if (result != null)
            return result.mResponse;
        else
            return response;
    }
    
    @Override
    protected void onPostExecute(String result)
    {
        deliverResult(result);
    }
    
    protected void deliverResult(String response)
    {
        super.onPostExecute(response);
        if (isCancelled())
        {
            return;
        }
        
        if(listener !=null)
            listener.onResult(this, response);
    }

    private void parsePolicy(String response)
    {
        if (TextUtils.isEmpty(response))
        {
            Log.error("PasswordPolicy", "Request password policy config failed.");
            return;
        }

        String passwordErrCode;
        String passwordLen = "";

        // The mask is the text between this marker and the next double quote, so a page containing
        // var g_all_pwp = parseInt("7") gives "7".
        int startIndex = response.indexOf("var g_all_pwp = parseInt(\"");
        if (startIndex < 0)
        {
            Log.error("PasswordPolicy", "Policy match fail.");
            return;
        }
        startIndex+="var g_all_pwp = parseInt(\"".length();
        passwordErrCode = response.substring(startIndex,
                response.indexOf("\"", startIndex));

        // The minimum length is optional in the page; without its marker passwordLen stays empty.
        startIndex = response.indexOf("var g_pwd_minlen = \"");
        if (startIndex >= 0)
        {
            startIndex+="var g_pwd_minlen = \"".length();
            passwordLen = response.substring(startIndex,
                    response.indexOf("\"", startIndex));
        }

        Log.info("PasswordPolicy", "Password min length:" + passwordLen + ", Error code:" + passwordErrCode);

        // Both parses share one try, so an empty or non-numeric length throws after errorMask is
        // already set, leaving minLength at -1 while the mask is kept.
        try
        {
            errorMask = Integer.parseInt(passwordErrCode);
            minLength = Integer.parseInt(passwordLen);
        }
        catch(Exception e)
        {
            Log.error("PasswordPolicy", "Error password mask parse fail.");
        }
    }
}
