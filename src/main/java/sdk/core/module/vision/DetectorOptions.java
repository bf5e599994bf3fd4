/*
 * Holds three face-detector settings written through setters; until set they keep Java defaults,
 * so tracking and smoothing are off and the interval is 0.
 */
package sdk.core.module.vision;

/**
 * Settings of the face detector: tracking between frames, smoothing and detection interval.
 */
public class DetectorOptions {
    private boolean tracking;
    private boolean smoothing;
    private int interval;

    public void enableTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public void enableSmoothing(boolean smoothing) {
        this.smoothing = smoothing;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }
}
