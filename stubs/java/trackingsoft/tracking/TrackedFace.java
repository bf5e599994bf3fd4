// Stand-in for the face tracking engine's face record (the engine and its models cannot be had).
package trackingsoft.tracking;

/** A face's box in frame pixels: left and right edges, width and height. */
public class TrackedFace {
    public int left;
    public int right;
    public int width;
    public int height;
}
