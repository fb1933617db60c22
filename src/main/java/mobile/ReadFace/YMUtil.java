package mobile.ReadFace;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * 工具类: 日志与Bitmap转换
 */
public class YMUtil {
    private static final String TAG = "ReadFace";

    private YMUtil() {
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * 宽高调整为偶数: both even returns the bitmap itself, else a copy scaled to the even width
     * and height just below.
     */
    public static Bitmap cv_size_image(Bitmap image) {
        int width = image.getWidth();
        int hight = image.getHeight();
        if (width % 2 == 0 && hight % 2 == 0) {
            return image;
        }
        return Bitmap.createScaledBitmap(image, width & ~1, hight & ~1, true);
    }

    /**
     * 像素数组: one int a pixel (0xAARRGGBB), which lies in memory as B, G, R, A, so it is
     * passed as {@link YMFaceTrack#FA_FORMAT_BGRA8888}.
     */
    public static int[] getBGRAImageByte(Bitmap image) {
        int width = image.getWidth();
        int hight = image.getHeight();
        int[] pixels = new int[width * hight];
        image.getPixels(pixels, 0, width, 0, 0, width, hight);
        return pixels;
    }
}
