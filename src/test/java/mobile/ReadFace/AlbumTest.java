/*
 * Tests the tracker's album of persons and the face attributes, using synthetic 64×48 frames.
 * Faces found by trackMulti are enrolled by track id, then identified, updated, deleted and reset.
 * Each test starts the tracker first and relies on the base class to empty the album afterwards,
 * which lets every test expect its first person id to be 1.
 */
package mobile.ReadFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

/** Attributes, and the album of persons that tracking recognises. */
public class AlbumTest extends TrackerTestBase {
    /**
     * Faces are given as {x, y, size, eyeRow}: A's eyes sit 4 rows below the top of its 16 rows,
     * while C's sit 12 rows down.
     */
    private static final int W = 64, H = 48;
    /** A and B have their eyes high up; C, unlike any, low down. */
    private static final int[] A = {4, 4, 16, 4}, B = {36, 20, 12, 3}, C = {40, 24, 16, 12};

    @Before
    public void startTrack() {
        assertTrue(start());
    }

    private List<YMFace> trackMulti(int[]... faces) {
        return track.trackMulti(nv21(W, H, faces), W, H);
    }

    @Test
    public void addAndUpdatePersonsAreCounted() {
        List<YMFace> faces = trackMulti(A, B);
        int a = faces.get(0).getTrackId();
        assertEquals(1, track.addPerson(a));
        assertEquals(2, track.addPerson(faces.get(1).getTrackId()));
        // Updating person 1 with the same track id gives it a second face, so the album counts 2 +
        // 1 = 3 faces.
        assertEquals(0, track.updatePerson(1, a));
        assertEquals(2, track.getFaceCountByPersonId(1));
        assertEquals(3, track.getAlbumSize());
    }

    @Test
    public void aKnownFaceIsRecognisedInALaterFrame() {
        track.addPerson(trackMulti(A).get(0).getTrackId());
        // This is A moved by (2, 1), so it still overlaps its earlier rect, while C's low eyes
        // make it unlike A.
        List<YMFace> faces = trackMulti(new int[]{6, 5, 16, 4}, C);
        YMFace known = faces.get(0), unknown = faces.get(1);
        assertEquals(1, track.identifyPerson(known.getTrackId()));
        assertEquals(1, known.getPersonId());
        assertEquals(100, known.getConfidence());
        assertEquals(0, track.identifyPerson(unknown.getTrackId()));
        assertEquals(0, unknown.getPersonId());
    }

    @Test
    public void deletePersonAndResetAlbumEmptyWhatTheyShould() {
        List<YMFace> faces = trackMulti(A, B);
        track.addPerson(faces.get(0).getTrackId());
        track.addPerson(faces.get(1).getTrackId());
        assertEquals(0, track.deletePerson(1));
        assertEquals(0, track.getFaceCountByPersonId(1));
        assertEquals(1, track.getAlbumSize());
        // Deleting an id that is already gone answers -1.
        assertEquals(-1, track.deletePerson(1));
        assertEquals(0, track.resetAlbum());
        assertEquals(0, track.getAlbumSize());
    }

    @Test
    public void recognitionConfidenceDecidesWhatIsRecognised() {
        assertEquals(75, track.getRecognitionConfidence());
        track.addPerson(trackMulti(A).get(0).getTrackId());
        int unlike = trackMulti(C).get(0).getTrackId();
        // At threshold 0 even the unlike face C matches person 1.
        track.setRecognitionConfidence(0);
        assertEquals(1, track.identifyPerson(unlike));
        // 101 lies outside 0..100, and the getter still reports 0, the value set before it.
        track.setRecognitionConfidence(101);
        assertEquals(0, track.getRecognitionConfidence());
        track.setRecognitionConfidence(75);
        assertEquals(0, track.identifyPerson(unlike));
    }

    @Test
    public void attributesOfAFaceRect() {
        byte[] frame = nv21(W, H, A);
        YMFaceAttribute attribute = track.onDetectorAttribute(frame, W, H, track.track(frame, W, H).getRect());
        // A's 16 × 16 rect holds 254 pixels at 200 and two eye pixels at 20, a mean near 198.6, so
        // the expected age is that mean scaled to 0..100, about 77.9. Gender[0] equals 2/256, the
        // share of eye pixels.
        float mean = (254 * 200 + 2 * 20) / 256f;
        assertEquals(mean * 100 / 255, attribute.getAge(), 1e-3);
        assertEquals(2 / 256f, attribute.getGender()[0], 1e-6);
        assertEquals(1, attribute.getGender()[0] + attribute.getGender()[1], 1e-6);
    }

    @Test
    public void unknownFacesPersonsAndRectsAreRefused() {
        int a = trackMulti(A).get(0).getTrackId();
        // a + 100 is not a track id from this frame, and person 7 was never added.
        assertEquals(-1, track.addPerson(a + 100));
        assertEquals(-1, track.identifyPerson(a + 100));
        assertEquals(-1, track.updatePerson(7, a));
        assertNull(track.onDetectorAttribute(nv21(W, H, A), W, H, null));
    }
}
