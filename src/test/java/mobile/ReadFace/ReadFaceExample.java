/*
 * Runs the tracker end to end on a PNG named by a system property and prints the results. It
 * decodes the file to a Bitmap and starts the tracker, then lists each face's track id and rect.
 * It enrols the first face, then tracks again and prints each face's person, confidence, age and
 * gender. Every early exit prints its reason and returns, so missing or unreadable input does not
 * make the test fail.
 */
package mobile.ReadFace;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Runs the library on the PNG named by -Dimage as an app would and prints what comes
 * back. mvn -q test -Dtest=ReadFaceExample -Dimage=path/to/picture.png
 */
@RunWith(RobolectricTestRunner.class)
public class ReadFaceExample {
    @Test
    public void run() throws IOException {
        String image = System.getProperty("image");
        if (image == null || image.isEmpty()) {
            System.out.println("Name a PNG: -Dimage=path/to/picture.png");
            return;
        }
        // Robolectric's BitmapFactory makes up a bitmap for a file that it can't decode.
        File file = new File(image);
        // ImageIO.read returns null when no reader knows the format, so such a file is reported
        // instead of being decoded.
        Bitmap bitmap = file.isFile() && ImageIO.read(file) != null ? BitmapFactory.decodeFile(image) : null;
        if (bitmap == null) {
            System.out.println("Can't read " + image + " as a picture");
            return;
        }
        YMFaceTrack track = new YMFaceTrack();
        if (!track.initTrack(RuntimeEnvironment.getApplication(), YMFaceTrack.FACE_0, YMFaceTrack.RESIZE_WIDTH_NONE)) {
            System.out.println("The face tracker did not start");
            return;
        }
        try {
            List<YMFace> faces = track.trackMulti(bitmap);
            System.out.println(faces.size() + " face(s) in " + image);
            for (YMFace face : faces) {
                System.out.println("trackId " + face.getTrackId() + " rect " + Arrays.toString(face.getRect()));
            }
            // This return still passes through the finally block, so the tracker is released.
            if (faces.isEmpty()) return;
            System.out.println("Enrolled trackId " + faces.get(0).getTrackId() + " as personId "
                    + track.addPerson(faces.get(0).getTrackId()));

            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int[] pixels = YMUtil.getBGRAImageByte(bitmap);
            byte[] luma = new byte[w * h];
            for (int i = 0; i < luma.length; i++) {
                int p = pixels[i];
                // Each 0xAARRGGBB pixel becomes one luma byte using the BT.601 weights 0.299,
                // 0.587 and 0.114; pure white gives 255, which is stored as byte -1.
                luma[i] = (byte) ((299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000);
            }
            // This second pass over the same bitmap runs after enrolment, and its faces supply the
            // person ids and confidences that are printed.
            for (YMFace face : track.trackMulti(bitmap)) {
                YMFaceAttribute attribute = track.onDetectorAttribute(luma, w, h, face.getRect());
                System.out.println("trackId " + face.getTrackId() + ": personId " + face.getPersonId()
                        + " confidence " + face.getConfidence() + ", age " + attribute.getAge()
                        + " gender " + Arrays.toString(attribute.getGender()));
            }
        } finally {
            // The album is emptied before release, as in the tests' teardown.
            track.resetAlbum();
            track.onRelease();
        }
    }
}
