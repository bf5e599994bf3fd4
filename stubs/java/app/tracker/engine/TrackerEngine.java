// Stand-in for the tracking engine's start-up (the engine cannot be had); it holds nothing else.
package app.tracker.engine;

public class TrackerEngine {
    /** Starts the engine: the stand-in has nothing to start. */
    public void initialize() {
    }
}
