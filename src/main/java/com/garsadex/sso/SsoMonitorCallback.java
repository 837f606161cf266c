/*
 * Hands a fetched SSO info snapshot to the monitor only when the result is non-null and the
 * monitor's runMode is still 0; otherwise it logs and drops the result.
 */
package com.garsadex.sso;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.sso.ResultCallback;

class SsoMonitorCallback implements SsoFetchCallback {

    final SsoMonitor monitor;

    SsoMonitorCallback(SsoMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onResult(Object result) {
        String tag = "SSOMonitor";
        if (result == null) {
            Log.error(tag, "sso result is null");
        } else if (this.monitor.runMode != 0) {
            Log.warn(tag, "RunMode changed during get sso info");
        } else {
            Log.info(tag, "sso info got");
            this.monitor.setSsoInfo((SsoInfoSnapshot) result);
        }
    }
}
