package mobile.ReadFace;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * A YMFaceTrack as an app holds it, released with an empty album after each test, and the frames
 * the tests make: a dark background with bright square faces, each {x, y, size, eyeRow} with two
 * dark eyes in row y + eyeRow.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackerTestBase {
    protected final YMFaceTrack track = new YMFaceTrack();

    @After
    public void releaseAndReset() {
        track.resetAlbum();
        track.onRelease();
    }

    protected boolean start() {
        return track.initTrack(RuntimeEnvironment.getApplication(), YMFaceTrack.FACE_0, YMFaceTrack.RESIZE_WIDTH_NONE);
    }

    protected static int[] luma(int w, int h, int[]... faces) {
        int[] luma = new int[w * h];
        Arrays.fill(luma, 20);
        for (int[] f : faces) {
            for (int y = f[1]; y < f[1] + f[2]; y++) {
                Arrays.fill(luma, y * w + f[0], y * w + f[0] + f[2], 200);
            }
            luma[(f[1] + f[3]) * w + f[0] + f[2] / 4] = 20;
            luma[(f[1] + f[3]) * w + f[0] + 3 * f[2] / 4] = 20;
        }
        return luma;
    }

    /** NV21: the luma plane, then a grey chroma plane. */
    protected static byte[] nv21(int w, int h, int[]... faces) {
        int[] luma = luma(w, h, faces);
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int i = 0; i < luma.length; i++) frame[i] = (byte) luma[i];
        return frame;
    }

    protected static Bitmap bitmap(int w, int h, int[]... faces) {
        int[] pixels = luma(w, h, faces);
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | pixels[i] * 0x010101;
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
