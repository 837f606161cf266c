package com.garsadex.sso2;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.garsadex.awork.WorkConfig;
import com.garsadex.bugreport.easyapp.logger.Log;

/**
 * OAuth2授权请求：打开带client_id和response_type参数链接的Intent。
 * 应用在aWork中的发布状态和OAuth2信息按client_id查询。
 */
public class OAuth2Intents {

    public static OAuth2Intents getInstance() {
        return OAuth2IntentsHolder.instance;
    }

    public boolean isOAuth2Intent(Intent intent) {
        String url = getUrl(intent);
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        Uri uri = Uri.parse(url);
        return uri.isHierarchical()
                && !TextUtils.isEmpty(uri.getQueryParameter("client_id"))
                && !TextUtils.isEmpty(uri.getQueryParameter("response_type"));
    }

    public String getUrl(Intent intent) {
        return intent == null ? null : intent.getDataString();
    }

    // 应用已在aWork中撤销发布时不允许授权
    public boolean isBlocked(String url) {
        return WorkConfig.getInstance().getH5AppState(getClientId(url)) == PublishState.UNPUBLISHED;
    }

    public OAuth2Info getInfo(String url) {
        return WorkConfig.getInstance().getOauth2Info(getClientId(url));
    }

    // H5应用：改为打开token地址，并带上要提交的数据
    public void modifyIntent(Intent intent, OAuth2Info info) {
        if (!TextUtils.isEmpty(info.tokenUrl)) {
            intent.setData(Uri.parse(info.tokenUrl));
        }
        if (info.h5OAuth2PostData != null) {
            intent.putExtras(info.h5OAuth2PostData);
        }
        Log.info("OAuth2Intents", "intent modified: " + info);
    }

    final void onDismissed() {
        Log.info("OAuth2Intents", "oauth2 dialog dismissed");
    }

    private String getClientId(String url) {
        return Uri.parse(url).getQueryParameter("client_id");
    }
}
