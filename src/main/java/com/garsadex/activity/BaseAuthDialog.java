package com.garsadex.activity;

import android.content.Context;

import com.garsadex.activity.view.BaseAuthDlgViewImpl;
import com.garsadex.ssl.vpn.common.LocaleResources;

/**
 * Default generic authentication dialog hosting the built-in authentication
 * page supplied by {@link BaseAuthDlgViewImpl}.
 */
public class BaseAuthDialog extends AuthDialog {
    /**
     * Builds the generic auth dialog with the default authentication view.
     *
     * @param context context
     */
    public BaseAuthDialog(Context context) {
        super(context, new BaseAuthDlgViewImpl(context,
                LocaleResources.resources.AUTH_TYPE_NORMAL));
    }
}
