/*
 * Timer job: each run adds two to the util's shared migrationProgress while it is below 90, then
 * posts a PercentUpdateTask to lineSelectHandler.
 */
package com.garsadex.activity;

import java.util.TimerTask;

class ProgressTimerTask extends TimerTask
{
    final EasyappUtil util;
    
    ProgressTimerTask(EasyappUtil util)
    {
        super();
        this.util = util;
    }

    @Override
    public void run()
    {
        if (util.migrationProgress < 90)
        {
            ++util.migrationProgress;
            ++util.migrationProgress;
        }
        util.lineSelectHandler.post(new PercentUpdateTask(this));
    }
}
