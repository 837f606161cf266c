package com.garsadex.sso.web;

enum WebViewMethod {
    METHOD_NONE,
    METHOD_init,
    METHOD_setWebChromeClient,
    METHOD_setWebViewClient,
    METHOD_reload,
    METHOD_setJavaScriptEnabled,
    METHOD_destroy
}
