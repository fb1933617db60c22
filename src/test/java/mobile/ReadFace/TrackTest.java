/*
 * Checks detection and tracking on synthetic 64×48 frames given as NV21 arrays and as Bitmaps. The
 * tests cover each face's rect, the largest face returned by track, track ids kept across frames,
 * and how orientation, resize scale and bad input change the answer. Each test starts the tracker,
 * and the base class releases it.
 */
package mobile.ReadFace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

/** Detection and tracking in YUV frames and Bitmaps, turned and shrunk. */
public class TrackTest extends TrackerTestBase {
    private static final int W = 64, H = 48;
    private static final int[] BIG = {4, 4, 16, 4}, SMALL = {36, 20, 12, 3};

    @Before
    public void startTrack() {
        assertTrue(start());
    }

    /**
     * Rects are {x, y, width, height} of a square face and must match exactly.
     */
    private static void assertRect(float x, float y, float size, YMFace face) {
        assertArrayEquals(new float[]{x, y, size, size}, face.getRect(), 0);
    }

    @Test
    public void faceDetectFindsEachFaceWithItsRect() {
        List<YMFace> faces = track.faceDetect(nv21(W, H, BIG, SMALL), W, H);
        assertEquals(2, faces.size());
        assertRect(4, 4, 16, faces.get(0));
        assertRect(36, 20, 12, faces.get(1));
    }

    @Test
    public void trackMultiKeepsTrackIdWhileAFaceOverlapsItself() {
        int first = track.trackMulti(nv21(W, H, BIG), W, H).get(0).getTrackId();
        // BIG, moved by (2, 1), overlaps its last rect and keeps its id, while SMALL is new.
        List<YMFace> faces = track.trackMulti(nv21(W, H, new int[]{6, 5, 16, 4}, SMALL), W, H);
        assertEquals(first, faces.get(0).getTrackId());
        assertRect(6, 5, 16, faces.get(0));
        assertNotEquals(first, faces.get(1).getTrackId());
    }

    @Test
    public void trackGivesTheLargestFace() {
        // The 20-pixel face wins over the 8-pixel one.
        YMFace face = track.track(nv21(W, H, new int[]{2, 2, 8, 2}, new int[]{30, 10, 20, 5}), W, H);
        assertRect(30, 10, 20, face);
    }

    @Test
    public void trackBitmapGivesTheLargestFace() {
        assertRect(4, 4, 16, track.track(bitmap(W, H, BIG, SMALL)));
    }

    @Test
    public void trackMultiBitmapGivesEachFace() {
        List<YMFace> faces = track.trackMulti(bitmap(W, H, BIG, SMALL));
        assertEquals(2, faces.size());
        assertRect(36, 20, 12, faces.get(1));
    }

    @Test
    public void orientationTurnsRectsAndResizeScaleLosesSmallFaces() {
        track.setOrientation(YMFaceTrack.FACE_90);
        // Turned by 90 degrees, x becomes H - y - size = 48 - 4 - 16 = 28, and y becomes the old
        // x, 4.
        assertRect(28, 4, 16, track.faceDetect(nv21(W, H, BIG), W, H).get(0));
        track.setOrientation(YMFaceTrack.FACE_0);
        // At resize scale 16 the 12-pixel SMALL face is lost, while the 16-pixel BIG face is still
        // found at its full-size rect.
        track.setResizeScale(16);
        List<YMFace> faces = track.faceDetect(nv21(W, H, BIG, SMALL), W, H);
        assertEquals(1, faces.size());
        assertRect(4, 4, 16, faces.get(0));
    }

    @Test
    public void badFramesAndFramesWithoutFacesGiveNull() {
        // The three frames are one byte short of the luma plane, turned by 45 degrees, which is
        // none of the FACE_ turns, and empty of faces.
        assertNull(track.faceDetect(new byte[W * H - 1], W, H));
        track.setOrientation(45);
        assertNull(track.trackMulti(nv21(W, H, BIG), W, H));
        track.setOrientation(YMFaceTrack.FACE_0);
        assertNull(track.track(nv21(W, H), W, H));
    }
}
