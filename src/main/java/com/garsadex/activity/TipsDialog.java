package com.garsadex.activity;

import android.content.Context;

import com.garsadex.activity.view.BaseAuthDlgViewImpl;
import com.garsadex.ssl.vpn.common.LocaleResources;

/**
 * Generic tips-message dialog hosting the default authentication view and
 * showing the supplied tips string only.
 */
public class TipsDialog extends AuthDialog {
    /**
     * @param context context
     * @param tips    tips text
     */
    public TipsDialog(Context context, String tips) {
        super(context, new BaseAuthDlgViewImpl(context,
                LocaleResources.resources.AUTH_TYPE_MESSAGE));

        this.getAuthView().setTips(tips);
    }
}
