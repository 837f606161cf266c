/*
 * Runs a repeating FlushTimerTask that can be paused and resumed without restarting its countdown.
 * state is 0 when stopped, 1 when running and 2 when paused. start is only accepted from 0, pause
 * from 1 and resume from 2. restart from any non-stopped state stops the timer and schedules it
 * afresh, and stop works from any state. Every scheduling creates a new daemon Timer and task and
 * records the start time. pause stores the elapsed time so resume can wait only for the remainder.
 */
package com.garsadex.ssl.vpn.common;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.util.Timer;
import java.util.TimerTask;

public class RecordTimer {

	private long initialDelay;
	private long period;
	private TimerTask task;
	private Timer timer;
	private int state;
	boolean paused;
	Releasable listener;
	
	private long lastStartMillis = 0;
	private long elapsedBeforePause = 0;
	
    public RecordTimer() {
    	setStartTime(0);
    	state = 0;
	}
    
    public void start(Releasable listener, long delay, long period) {
    	if (state != 0) {
    		Log.error("RecordTimer", "can not start an timer when it at state : " + state);
			return;
		}
    	
    	this.listener = listener;
    	startTimer(delay, period);
	}
    
    private void startTimer(long delay, long period){
    	// Clears any previous timer so two never run at once.
    	cancelTimer();
    	scheduleTimer(delay, period);
    	state = 1;
    }

	public void resume() {
		if (state != 2) {
			Log.error("RecordTimer", "can not resume an timer when it at state : " + state);
			return;
		}
		
		// For example, with initialDelay 5000 and a pause 2000 ms after scheduling, resume waits
		// 3000 ms and then fires every period.
		long remainingMillis = computeRemaining(); 
		// pause already cancelled the old timer, so no cancel is needed before rescheduling.
		scheduleTimer(remainingMillis, period);
		state = 1;
	}

	public void pause() {
		if (state != 1) {
			Log.error("RecordTimer", "can not pause an timer when it at state : " + state);
			return;
		}
		
		cancelTimer();
		recordPause();
		state = 2;
	}

	public void stop() {
		cancelTimer();
		// Resets both the start time and the stored elapsed time.
		setStartTime(0);
		state = 0;
	}
	
	public void restart(long initialDelay, long period) {
		if (state == 0) {
			Log.debug("RecordTimer", "must start timer at first");
			return;
		}
		
		stop();
		startTimer(initialDelay, period);
	}
	
	private void cancelTimer(){
		if (task != null) {
			task.cancel();
			task = null;
		}
		
		if (timer != null) {
			// purge drops cancelled tasks; cancel then ends the timer thread.
			timer.purge();
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * 开启一个定时器
	 * @param delay 定时器开始工作前延迟的时间，单位：毫秒
	 * @param period 定时器的间隔时间，单位：毫秒
	 */
	private void scheduleTimer(long delay, long period){
		this.initialDelay = delay;
		this.period = period;
		setStartTime(System.currentTimeMillis());
		// A daemon thread, so the timer does not keep the process alive.
		timer = new Timer(true);
		task = new FlushTimerTask(this);
		// Invalid values are only logged and nothing is scheduled, yet callers still set state to
		// 1.
		if (delay < 0 || period <= 0) {
			Log.error("RecordTimer", "illegal interval time : " + delay + "|" + period);
		}
		else{
			timer.scheduleAtFixedRate(task, delay, period);
			Log.info("RecordTimer", "set interval time : " + delay + "|" + period);
		}
	}
	
	final synchronized void setStartTime(long startTime) {
        // A zero or negative value means reset, which also clears the elapsed time kept from a
        // pause.
        if (startTime > 0) {
                lastStartMillis = startTime;
        } else {
                lastStartMillis = 0;
                elapsedBeforePause = 0;
        }
	}
	
	private synchronized void recordPause() {
		long elapsed = System.currentTimeMillis() - lastStartMillis;
		elapsedBeforePause = elapsed;
	}
	
	private synchronized long computeRemaining() {
		// Counts the remainder against period when paused is true, otherwise against initialDelay.
		// Overshoot is clamped to zero, so resume fires at once.
		long totalTime = paused ? period : initialDelay;
		long remainingTime = totalTime - elapsedBeforePause;
		
		return remainingTime < 0 ? 0 : remainingTime;
	}
}
