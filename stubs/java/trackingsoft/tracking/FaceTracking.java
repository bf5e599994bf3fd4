// Stand-in for the face tracking engine (the engine and its models cannot be had). It reports one
// face, the bounding box of the pixels that differ from the frame's top-left colour, and none on a
// plain frame.
package trackingsoft.tracking;

import java.util.ArrayList;
import java.util.List;

public class FaceTracking {
    private TrackedFace face;

    /** modelDir holds the engine's models; the stand-in needs none. */
    public FaceTracking(String modelDir) {
    }

    public void initTracking(byte[] rgba, int height, int width, int pose) {
        updateTracking(rgba, height, width, pose);
    }

    /**
     * Finds the box in the first width * height * 4 RGBA bytes of rgba (the bytes after are stale).
     * pose is ignored: the box is in the frame's own pixels, and the callers handle rotation.
     */
    public void updateTracking(byte[] rgba, int height, int width, int pose) {
        int left = width, right = -1, top = height, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = (y * width + x) * 4;
                if (rgba[p] != rgba[0] || rgba[p + 1] != rgba[1] || rgba[p + 2] != rgba[2]
                        || rgba[p + 3] != rgba[3]) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            face = null;
            return;
        }
        face = new TrackedFace();
        face.left = left;
        face.right = right + 1;
        face.width = right + 1 - left;
        face.height = bottom + 1 - top;
    }

    /** The faces of the last frame, as a new list the caller may change. */
    public List<TrackedFace> getTrackedFaces() {
        List<TrackedFace> faces = new ArrayList<>();
        if (face != null) {
            faces.add(face);
        }
        return faces;
    }
}
