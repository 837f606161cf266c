package com.garsadex.sso.web;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.sso.ActionPerformer;
import com.garsadex.sso.SsoControl;

/**
 * An {@link ActionPerformer} implementation for WebView controls.
 * <p>
 * It retrieves the latest {@link WebPage} snapshot for the target
 * {@link WebView}, finds the matching {@link WebElement} by
 * matching the control's signature, and delegates the actual
 * action to {@link WebViewSSOMonitor#performOnElement(SsoControl, WebView, WebElement)}.
 *
 * @see ActionPerformer
 * @see WebViewSSOMonitor
 */
public class WebViewActionPerformer implements ActionPerformer {

    private final WebViewSSOMonitor registry;

    public WebViewActionPerformer(WebViewSSOMonitor webViewRegistry) {
        this.registry = webViewRegistry;
    }

    @Override
    public boolean performAction(Activity activity, SsoControl control, View view) {
        if(!(view instanceof WebView)) {
            Log.error("WebViewActionPerformer", "find control web view failed!  web view:" + view + " control:" + control);
            return false;
        }

        WebView webView = (WebView) view;
        WebPage webPage = registry.getCurrentPage(webView);
        if (webPage == null) {
            Log.info("WebViewActionPerformer", "SSOWebPage is not ready.  web view:" + view + " control:" + control);
            return false;
        }

        WebElement webElement = webPage.findMatchingElement(control);
        if (webElement == null) {
            Log.info("WebViewActionPerformer", "not find control on SSOWebPage.  webPage:" + webPage + " web view:" + view + " control:" + control + " " + control.getExtraData());
            return false;
        }

        Log.info("WebViewActionPerformer", "find web control element: " + webElement + " web view:" + view + " control:" + control + " " + control.getExtraData());

        return registry.performOnElement(control, webView, webElement);
    }
}
