/*
 * Counts frames and decodes and reports both as per-second rates to a performance callback. One
 * timer reports every 1000 ms as count divided by the seconds since startTime. Another resets the
 * counts and startTime every 2050 ms, so each report covers at most about two seconds. The
 * counters and startTime are shared between the timer threads and callers of the increment
 * methods, and every access to them is synchronized on the instance. invalidateTimers stops both
 * timers.
 */
package com.syledex;

import com.syledex.interfaces.SyledexPerformanceCallback;

import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class BarcodeScannerStats {
    private SyledexPerformanceCallback callback;

    private Timer reportTimer;
    private Timer resetTimer;

    private Date startTime;

    private int frameCount;
    private int decodeCount;

    public BarcodeScannerStats(SoftReference<SyledexPerformanceCallback> callback) {
        // The reference is read once here; if it is already cleared, the callback stays null and
        // no reports are made.
        this.callback = callback.get();
        this.startTime = new Date();

        this.frameCount = 0;
        this.decodeCount = 0;

        startTimers();
    }

    public synchronized void incrementDPS() {
        this.decodeCount++;
    }

    public synchronized void incrementFPS() {
        this.frameCount++;
    }

    public void invalidateTimers() {
        if (this.reportTimer != null) {
            this.reportTimer.cancel();
            this.reportTimer.purge();
        }

        if (this.resetTimer != null) {
            this.resetTimer.cancel();
            this.resetTimer.purge();
        }

        this.reportTimer = null;
        this.resetTimer = null;
    }

    private void startTimers() {
        this.reportTimer = new Timer();
        this.reportTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                float seconds, fps, dps;
                synchronized (BarcodeScannerStats.this) {
                    seconds = elapsedSeconds();
                    // Example: 30 frames 1.5 s after a reset gives 30 / 1.5 = 20 fps.
                    fps = frameCount / seconds;
                    dps = decodeCount / seconds;
                }

                // Right after a restart no time has passed, so there is no rate to report yet.
                if (callback != null && seconds > 0) {
                    callback.performanceReceived(fps, dps);
                }
            }
        }, 0, 1000);

        this.resetTimer = new Timer();
        this.resetTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (BarcodeScannerStats.this) {
                    startTime = new Date();
                    frameCount = 0;
                    decodeCount = 0;
                }
            }
        }, 0, 2050);
    }

    private float elapsedSeconds() {
        return (new Date().getTime() - startTime.getTime()) / 1000.0F;
    }
}
