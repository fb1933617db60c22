/*
 * Wraps the FaceAnalyze singleton as a face detector and tracker for YUV byte frames and Bitmaps,
 * plus calls on the person album. initTrack must run first: it saves the context, frame
 * orientation and resize width, then starts the native library, and every later call must pass
 * checkInit before touching native code. Detect and track calls build an empty YMFace or list and
 * pass it, with the saved orientation and resize width, to a native call. They return the holder
 * only when the code is 0, else null, and album calls return -1 when not initialized.
 */
package mobile.ReadFace;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 人脸检测器, 支持YUV字节数据与Bitmap两种输入
 */
public class YMFaceTrack {
    private static final String TAG = "YMDetector";

    /**
     * Taken when the object is built; onRelease sets it to null, and initTrack fetches the
     * singleton again in that case.
     */
    private FaceAnalyze mFaceAnalyze = FaceAnalyze.getInstance();
    private final int RETRUN_OK = 0;
    private final int RETRUN_ERROR = -1;
    /**
     * Saved by initTrack and used only to create the attribute detector on the first attribute
     * request.
     */
    private Context mContext;

    /**
     * Rotation in degrees, passed to native calls as the sensor argument through the orientation
     * field.
     */
    public static final int FACE_0 = 0;
    public static final int FACE_90 = 90;
    public static final int FACE_180 = 180;
    public static final int FACE_270 = 270;

    /**
     * Widths passed to native calls as scale through resizeScale; 0 means no resizing.
     */
    public static final int RESIZE_WIDTH_NONE = 0;   // 不拉伸
    public static final int RESIZE_WIDTH_160 = 160;
    public static final int RESIZE_WIDTH_240 = 240;
    public static final int RESIZE_WIDTH_320 = 320;
    public static final int RESIZE_WIDTH_480 = 480;
    public static final int RESIZE_WIDTH_640 = 640;
    public static final int RESIZE_WIDTH_1080 = 1080;
    public static final int RESIZE_WIDTH_1920 = 1920;
    public static final int RESIZE_WIDTH_2560 = 2560;

    /***
     * 图像数据格式
     */
    public static final int FA_FORMAT_GRAY8 = 0;      // 灰度
    /**
     * Only BGRA8888 is used in this class, for Bitmap input.
     */
    public static final int FA_FORMAT_NV21 = 1;      // NV21
    public static final int FA_FORMAT_BGRA8888 = 2;      // 4通道数据 BGRA
    public static final int FA_FORMAT_BGR888 = 3;        // 3通道数据 BGR

    /**
     * 图像帧方向
     */
    private int orientation;
    /**
     * 缩小图片的宽度
     */
    private int resizeScale;

    /**
     * 初始化检测器
     *
     * @param context
     * @param orientation 图像方向
     * @param resizeScale 缩小图片的宽度
     * @return 是否初始化成功
     */
    public
    boolean initTrack(Context context, int orientation, int resizeScale) {
        this.mContext = context;
        this.orientation = orientation;
        this.resizeScale = resizeScale;
        if (mFaceAnalyze == null) {
            mFaceAnalyze = FaceAnalyze.getInstance();
        }
        // If the library is already initialized, initJniLib returns true at once, so a repeat
        // initTrack only updates the context, orientation and resize width.
        boolean initSucess = mFaceAnalyze.initJniLib(context, "appid", "appsecret");
        return initSucess;
    }


    /**
     * 是否处于初始化状态
     *
     * @return true 初始化成功
     */
    private boolean checkInit() {
        // Both conditions are needed: the field is null after onRelease, and init is false before
        // a successful initJniLib and again after release.
        if (mFaceAnalyze != null && mFaceAnalyze.init) {
            return true;
        }
        YMUtil.i(TAG, "检测器未启动，请检查并重新启动");
        return false;

    }

    /**
     * 属性检测器是否处于初始化状态
     *
     * @return true 初始化成功
     */
    private boolean checkAttr() {
        if (mFaceAnalyze != null && mFaceAnalyze.initAttribute) {
            return true;
        }
        YMUtil.i(TAG, "属性检测器未启动，请检查并重新启动");
        return false;

    }

    /**
     * 检测图片 : 输入yuv图
     *
     * @param iw 图片宽
     * @param ih 图片高
     */
    public List<YMFace> faceDetect(byte[] datas, int iw, int ih) {
        if (!checkInit()) return null;
        List<YMFace> faceList = new ArrayList<>();
        long code = mFaceAnalyze.nativeFaceDetect(datas, iw, ih, resizeScale, orientation, faceList);
        // Any nonzero code discards the list, so callers get null both when not initialized and
        // when native fails; a non-null list means success.
        if (code != RETRUN_OK) {
            faceList.clear();
            faceList = null;
        }
        return faceList;
    }

    /**
     * 多人脸跟踪 : 输入yuv图
     *
     * @param iw 图片宽
     * @param ih 图片高
     */
    public List<YMFace> trackMulti(byte[] datas, int iw, int ih) {
        if (!checkInit()) return null;
        List<YMFace> faceList = new ArrayList<>();
        long code = mFaceAnalyze.nativeMultiFaceTrack(datas, iw, ih, resizeScale, orientation, faceList);
        if (code != RETRUN_OK) {
            faceList.clear();
            faceList = null;
        }
        return faceList;
    }

    /**
     * 单人脸跟踪 : 输入yuv图
     *
     * @param iw 图片宽
     * @param ih 图片高
     */
    public YMFace track(byte[] datas, int iw, int ih) {
        if (!checkInit()) return null;
        YMFace face = new YMFace();
        long code = mFaceAnalyze.nativeFaceTrack(datas, iw, ih, resizeScale, orientation, face);
        if (code != RETRUN_OK) {
            face = null;
        }
        return face;
    }

    /**
     * 单人脸跟踪 : 输入Bitmap
     *
     * @param image 图片
     */
    public YMFace track(Bitmap image) {
        if (!checkInit()) return null;
        // The bitmap is replaced by the resized one before width and height are read, so the sizes
        // given to native match the pixel array.
        image = YMUtil.cv_size_image(image);
        int width = image.getWidth();
        int hight = image.getHeight();
        int[] resizeData = YMUtil.getBGRAImageByte(image);

        YMFace face = new YMFace();
        long code = FaceAnalyze.nativeFaceTrack2(resizeData, FA_FORMAT_BGRA8888, width, hight, resizeScale, orientation, face);
        if (code != RETRUN_OK) {
            face = null;
        }
        return face;
    }

    /**
     * 多人脸跟踪 : 输入Bitmap
     *
     * @param image 图片
     */
    public List<YMFace> trackMulti(Bitmap image) {
        if (!checkInit()) return null;
        // Unlike track(Bitmap), there is no YMUtil.cv_size_image step here, and the bitmap goes to
        // native at its own size.
        int width = image.getWidth();
        int hight = image.getHeight();
        int[] resizeData = YMUtil.getBGRAImageByte(image);

        List<YMFace> faceList = new ArrayList<>();
        long code = FaceAnalyze.nativeMultiFaceTrack2(resizeData, FA_FORMAT_BGRA8888, width, hight, resizeScale, orientation, faceList);
        if (code != RETRUN_OK) {
            faceList = null;
        }
        return faceList;
    }

    /**
     * 人脸属性检测
     *
     * @param bytes    YUV图片数据
     * @param iw       原始图片宽度
     * @param ih       原始图片高度
     * @param rect     人脸区域
     * @return 属性结果, 失败时为null
     */
    public YMFaceAttribute onDetectorAttribute(byte[] bytes, int iw, int ih, float[] rect) {
        if (!checkInit()) return null;
        // The attribute detector is created on the first attribute request, using the context
        // saved by initTrack. If it can't be created, no detect call is made.
        if (!mFaceAnalyze.initAttribute) {
            mFaceAnalyze.initAttr(mContext);
        }
        if (!checkAttr()) return null;
        YMFaceAttribute attribute = new  YMFaceAttribute();
        // orientation is used here, but resizeScale is not.
        long code = FaceAnalyze.nativeFaceAttributeDetect(bytes, iw, ih, orientation, rect, attribute);
        if (code != RETRUN_OK) {
            attribute = null;
        }
        return attribute;
    }


    /**
     * 添加一个人脸
     *
     * @param faceId 人脸图对应的trackId, 返回personId
     */
    public int addPerson(int faceId) {
        // Returns -1 before any native call when not initialized; otherwise the cast keeps the low
        // 32 bits of the native long.
        if (!checkInit()) return RETRUN_ERROR;
        return (int) mFaceAnalyze.addPerson(faceId);
    }

    /**
     * 根据一个已存在的人脸更新这个人的人脸特征
     *
     * @param faceId 人脸图对应的trackId
     */
    public int updatePerson(int personId, int faceId) {
        if (!checkInit()) return RETRUN_ERROR;
        return (int) mFaceAnalyze.updatePerson(personId, faceId);
    }


    /**
     * 只做识别，不会建模
     *
     * @param faceId 人脸图对应的trackId
     */
    public int identifyPerson(int faceId) {
        if (!checkInit()) return RETRUN_ERROR;
        // Only looks up the face of this trackId in the album; unlike addPerson and updatePerson,
        // it builds no new model.
        return (int) mFaceAnalyze.identifyPerson(faceId);
    }


    /**
     * 删除一个人脸
     *
     * @param personId 人的id
     */
    public int deletePerson(int personId) {
        if (!checkInit()) return RETRUN_ERROR;
        return  (int) mFaceAnalyze.deletePerson(personId);
    }

    /**
     * 重置人脸特征库
     */
    public int resetAlbum() {
        if (!checkInit()) return RETRUN_ERROR;
        return (int) mFaceAnalyze.resetAlbum();
    }

    /**
     * 获取人脸特征库的大小
     */
    public int getAlbumSize() {
        if (!checkInit()) return RETRUN_ERROR;
        return (int) mFaceAnalyze.getAlbumSize();
    }

    /**
     * 获取特定人包含人脸的个数
     *
     * @param personId 人的id
     * @return 人脸个数
     */
    public int getFaceCountByPersonId(int personId) {
        if (!checkInit()) return RETRUN_ERROR;
        return (int) mFaceAnalyze.getFaceCountByPersonId(personId);
    }

    /**
     * 获取人脸识别的阈值
     *
     * @return 阈值, 未初始化时为-1
     */
    public int getRecognitionConfidence() {
        if (!checkInit()) return RETRUN_ERROR;
        return (int) mFaceAnalyze.getRecognitionConfidence();
    }

    /**
     * 设置人脸识别的阈值
     */
    public void setRecognitionConfidence(int level) {
        // The native return code is dropped, so a failed set is not reported.
        if (!checkInit()) return;
        mFaceAnalyze.setRecognitionConfidence(level);
    }


    /**
     * 释放检测器
     */
    public void onRelease() {
        // Skipped when not initialized, so a second onRelease does nothing.
        if (!checkInit()) return;
        // release clears the singleton's init flags and its static instance, so any other
        // YMFaceTrack still holding the old object fails checkInit. Dropping this reference makes
        // the next initTrack fetch a fresh singleton.
        mFaceAnalyze.release();
        mFaceAnalyze = null;
    }

    /**
     * Takes effect on the next detect, track or attribute call, and the value is not checked
     * against the FACE_ constants.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Used by the next detect or track call, and any int is accepted, not just the RESIZE_WIDTH_
     * values.
     */
    public void setResizeScale(int resizeScale) {
        this.resizeScale = resizeScale;
    }
}
