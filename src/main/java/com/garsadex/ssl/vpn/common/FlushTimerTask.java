package com.garsadex.ssl.vpn.common;

import java.util.TimerTask;

/**
 * Timer task of RecordTimer: notes when the period started again and runs the timer's job.
 */
class FlushTimerTask extends TimerTask {

	private final RecordTimer owner;

	FlushTimerTask(RecordTimer owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// after the first run the remaining time counts from the period, not the first delay
		owner.paused = true;
		owner.setStartTime(System.currentTimeMillis());
		Releasable listener = owner.listener;
		if (listener != null) {
			listener.lockAndLoad();
		}
	}
}
