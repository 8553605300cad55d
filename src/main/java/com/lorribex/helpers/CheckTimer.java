/*
 * Polls a check callback at a fixed rate until the summed elapsed time exceeds a timeout budget,
 * then stops and fires a timeout callback. The four-argument startTimer stores the intervals and
 * callbacks, the no-argument startTimer restarts with the stored values, and clearTimerSettings
 * resets everything. Both callbacks run on the java.util.Timer background thread, not the UI
 * thread.
 */
package com.lorribex.helpers;

import java.util.Timer;
import java.util.TimerTask;

import trikita.log.Log;

public class CheckTimer {

    private static final String TAG = "CheckTimer";

    private Timer timer = null;

    private int repeatInterval = 0;
    private CompletionCallback checkClosure = null;

    private int timeoutInterval = 0;
    private CompletionCallback timeoutClosure = null;

    private int totalInterval = 0;

    public boolean isChecking = false;
    public boolean isTimeout = false;

    /**
     * Restarts using the stored settings and resets the elapsed count. It does nothing before
     * settings exist, that is, with no check callback or a zero interval.
     */
    public void startTimer() {
        if (checkClosure == null) {
            return;
        }

        if (repeatInterval == 0) {
            return;
        }

        totalInterval = 0;

        // Cancelling the old Timer keeps a single schedule running; the first tick comes one full
        // interval after the start.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                performCheck();
            }
        }, this.repeatInterval, repeatInterval);
    }

    public void startTimer(int repeatInterval, CompletionCallback checkClosure, int timeoutInterval, CompletionCallback timeoutClosure) {
        Log.d(TAG, "startTimer");

        this.repeatInterval = repeatInterval;
        this.checkClosure = checkClosure;
        this.timeoutInterval = timeoutInterval;
        this.timeoutClosure = timeoutClosure;
        totalInterval = 0;
        isChecking = true;

        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                performCheck();
            }
        }, this.repeatInterval, repeatInterval);
    }

    public void stopTimer() {
        Log.d(TAG, "stopTimer");
        if (this.timer != null) {
            timer.cancel();
        }
        isChecking = false;
    }

    public void clearTimerSettings() {
        if (timer != null) timer.cancel();
        timer = null;
        isChecking = false;
        isTimeout = false;
        repeatInterval = 0;
        checkClosure = null;
        timeoutInterval = 0;
        timeoutClosure = null;
        totalInterval = 0;
    }

    private void performCheck() {
        Log.d(TAG, "performCheck");

        // Elapsed time is counted in ticks times interval, not read from the clock.
        totalInterval += repeatInterval;
        Log.d(TAG, "totalInterval=" + totalInterval);

        // Example with repeat 1000 and timeout 5000: the ticks at 1000 through 5000 call the check
        // callback five times, and the tick at 6000 stops the timer and fires the timeout. A
        // timeout of 0 times out on the first tick.
        if (totalInterval > timeoutInterval) {
            stopTimer();

            isTimeout = true;
            if (this.timeoutClosure != null) {
                this.timeoutClosure.onCompletion(true, null);
            }
        } else {
            if (this.checkClosure != null) {
                this.checkClosure.onCompletion(true, null);
            }
        }
    }
}
