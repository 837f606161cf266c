/*
 * Click listener on the activity's code image. It disables the image and schedules
 * RandCodeEnableTask to re-enable it after 5000 ms, then requests a new image, so refreshes are
 * limited to one every five seconds.
 */
package com.garsadex.activity;

import android.view.View;

class RandCodeRefreshListener implements View.OnClickListener {
    final RandCodeActivity activity;

    RandCodeRefreshListener(RandCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        v.setEnabled(false);
        v.postDelayed(new RandCodeEnableTask(this, v), 5000);
        RandCodeActivity.vpnClient.vpnGetRndCode();
    }
}
