/*
 * Checks the tracker's life cycle through the Android log that Robolectric captures. A second
 * start answers true and logs that it was already started. Each checked call made before start or
 * after release answers null or -1 and logs the not-started message. A restart brings back the
 * default confidence of 75. The last test checks how cv_size_image rounds odd sides down.
 */
package mobile.ReadFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Start and release, and YMUtil's even-size rule that track(Bitmap) rests on. */
public class StartReleaseTest extends TrackerTestBase {
    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void initTrackStartsOnceAndAnswersTrueAgain() {
        assertTrue(start());
        assertTrue(FaceAnalyze.getInstance().init);
        assertTrue(start());
        assertTrue(logged("alreadly init instance"));
    }

    private void assertRefused() {
        byte[] frame = new byte[16 * 16];
        assertNull(track.faceDetect(frame, 16, 16));
        assertNull(track.trackMulti(frame, 16, 16));
        assertNull(track.track(frame, 16, 16));
        assertNull(track.onDetectorAttribute(frame, 16, 16, new float[]{0, 0, 4, 4}));
        assertEquals(-1, track.addPerson(1));
        assertEquals(-1, track.getAlbumSize());
        assertEquals(-1, track.getRecognitionConfidence());
        assertTrue(logged("检测器未启动"));
    }

    @Test
    public void callsAreRefusedBeforeStartAndAfterReleaseUntilStartedAgain() {
        assertRefused();
        assertTrue(start());
        track.onRelease();
        // The log is cleared so that the second check cannot pass on messages left by the first.
        ShadowLog.clear();
        assertRefused();
        assertTrue(start());
        assertEquals(75, track.getRecognitionConfidence());
    }

    @Test
    public void cvSizeImageKeepsEvenBitmapsAndShrinksOddOnesToEven() {
        Bitmap even = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        assertSame(even, YMUtil.cv_size_image(even));
        // 7 & ~1 = 6 and 5 & ~1 = 4, so each odd side drops its lowest bit.
        Bitmap odd = YMUtil.cv_size_image(Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888));
        assertEquals(6, odd.getWidth());
        assertEquals(4, odd.getHeight());
    }
}
