package sdk.common.core.stats;

import android.os.SystemClock;

/**
 * Counts frames while started and gives the average frames per second since start.
 */
public class FrameRateCounter {
    private long startTime;
    private int frames;
    private boolean started;

    public void start() {
        startTime = SystemClock.elapsedRealtime();
        frames = 0;
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void onFrame() {
        if (started) {
            frames++;
        }
    }

    public float getFrameRate() {
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        return elapsed > 0 ? frames * 1000f / elapsed : 0;
    }
}
