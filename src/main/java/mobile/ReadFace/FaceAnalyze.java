package mobile.ReadFace;

import android.content.Context;

import java.util.List;

/**
 * native方法库,
 * 使用之前需要调用{@link FaceAnalyze#initJniLib(Context, String, String)}
 */
public class FaceAnalyze {
    /**
     * volatile so that a thread reading a non-null mInstance outside the lock also sees a fully
     * built object. The double-checked locking in getInstance depends on this.
     */
    private static volatile FaceAnalyze mInstance = null;

    static {
        // Every native method below is bound to this library, so it is loaded once when the class
        // is first used, before any instance or static native call.
        System.loadLibrary("readface");
    }

    /**
     * Only RETRUN_ERROR is compared in the create paths. Any other returned value, including
     * positive ones, counts as success.
     */
    private static final int RETRUN_OK = 0;
    private static final int RETRUN_ERROR = -1;

    private FaceAnalyze() {
    }

    /**
     * Double-checked locking. The outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from building two instances.
     */
    public static FaceAnalyze getInstance() {
        if (mInstance == null) {
            synchronized (FaceAnalyze.class) {
                if (mInstance == null) {
                    mInstance = new FaceAnalyze();
                }
            }
        }
        return mInstance;
    }

    /**
     * 返回是否加载了库
     */
    public boolean init = false;
    /**
     * Kept apart from init because the attribute detector is created on demand and destroyed on
     * its own in release.
     */
    public boolean initAttribute = false;

    /**
     * 初始化jni库
     */
    public boolean initJniLib(Context mContext, String appId, String appSecret) {
        /***
         * 防止重复初始化
         */
        if (init) {
            // A repeated call returns true without creating a second native object. The appId and
            // appSecret passed this time are not used.
            YMUtil.i("alreadly init instance");
            return init;
        }

        // The app cache directory's absolute path is handed to the native side as the model path.
        String modelDir = mContext.getCacheDir().getAbsolutePath();
        long code = nativeCreateObject(mContext, appId, appSecret, modelDir);
        if (code == RETRUN_ERROR) {
            YMUtil.i("init failed" + "-- code = " + code);
            init = false;
        } else {
            YMUtil.i("init success" + "-- code = " + code);
            init = true;
        }
        return init;
    }

    /**
     * 初始化属性检测器
     */
    public boolean initAttr(Context mContext) {
        /***
         * 防止重复初始化
         */
        if (initAttribute) {
            YMUtil.i("alreadly init Attribute");
            return initAttribute;
        }

        long code = nativeCreateAttributeDetector(mContext);
        if (code == RETRUN_ERROR) {
            YMUtil.i("init failed" + "-- code = " + code);
            initAttribute = false;
        } else {
            YMUtil.i("init success" + "-- code = " + code);
            initAttribute = true;
        }
        return initAttribute;
    }


    /**
     * 释放库
     */
    public void release() {
        // Each native destroy runs only if its create succeeded, and the flag is cleared first. A
        // second release destroys nothing.
        if (init) {
            init = false;
            nativeDestroyObject();
        }
        if (initAttribute) {
            initAttribute = false;
            nativeDestroyAttributeDetector();
        }
        // The next getInstance builds a fresh object with both flags false. References already
        // held elsewhere still point to this released object.
        mInstance = null;
    }

    /**
     * 创建detector
     */
    public native long nativeCreateObject(Context context, String appId, String appSecret, String modelpath);

    /**
     * 创建属性detector
     */
    public static native long nativeCreateAttributeDetector(Context context);

    /**
     * 释放detector
     */
    public native void nativeDestroyObject();

    /**
     * 释放属性detector
     */
    public static native long nativeDestroyAttributeDetector();

    /**
     * 人脸检测
     *
     * @param yuv     图像数据
     * @param iw      图像数据宽度
     * @param ih      图像数据高度
     * @param scale   缩小图片的宽度
     * @param sensor  图像方向
     * @param holders 检测结果
     * @return 0表示成功
     */
    public native long nativeFaceDetect(byte[] yuv, int iw, int ih, int scale, int sensor, List<YMFace> holders);

    /**
     * 多人脸跟踪
     *
     * @param yuv     图像数据
     * @param iw      图像数据宽度
     * @param ih      图像数据高度
     * @param scale   缩小图片的宽度
     * @param sensor  图像方向
     * @param holders 跟踪结果
     * @return 0表示成功
     */
    public native long nativeMultiFaceTrack(byte[] yuv, int iw, int ih, int scale, int sensor, List<YMFace> holders);

    /**
     * 单人脸跟踪
     *
     * @param yuv     图像数据
     * @param iw      图像数据宽度
     * @param ih      图像数据高度
     * @param scale   缩小图片的宽度
     * @param sensor  图像方向
     * @param holders 跟踪结果
     * @return 0表示成功
     */
    public native long nativeFaceTrack(byte[] yuv, int iw, int ih, int scale, int sensor, YMFace holders);

    /**
     * 单人脸跟踪, 输入像素数组
     *
     * @param pixels      像素数据
     * @param imgdatatype 像素数据格式
     * @param iw          图像数据宽度
     * @param ih          图像数据高度
     * @param scale       缩小图片的宽度
     * @param sensor      图像方向
     * @param holders     跟踪结果
     * @return 0表示成功
     */
    public static native long nativeFaceTrack2(int[] pixels, int imgdatatype, int iw, int ih, int scale, int sensor, YMFace holders);

    /**
     * 多人脸跟踪, 输入像素数组
     *
     * @param pixels      像素数据
     * @param imgdatatype 像素数据格式
     * @param iw          图像数据宽度
     * @param ih          图像数据高度
     * @param scale       缩小图片的宽度
     * @param sensor      图像方向
     * @param holders     跟踪结果
     * @return 0表示成功
     */
    public static native long nativeMultiFaceTrack2(int[] pixels, int imgdatatype, int iw, int ih, int scale, int sensor, List<YMFace> holders);

    /**
     * 人脸属性检测
     *
     * @param bytes   图像数据
     * @param iw      宽
     * @param ih      高
     * @param sersor  方向
     * @param rect    人脸区域
     * @param holders 属性结果
     * @return 0表示成功
     */
    public static native long nativeFaceAttributeDetect(byte[] bytes, int iw, int ih, int sersor, float[] rect, YMFaceAttribute holders);

    /**
     * 识别人脸返回身份
     */
    public native long identifyPerson(int trackId);

    /**
     * 添加人脸
     */
    public native long addPerson(int trackId);

    /**
     * 根据当前图片的特征更新特定person
     */
    public native long updatePerson(int person, int trackId);

    /**
     * 删除某人的所有图片信息
     */
    public native long deletePerson(int person);

    /**
     * 重置native层相册
     */
    public native long resetAlbum();

    /**
     * 获取本地相册中面孔特征的数量
     */
    public native long getAlbumSize();

    /**
     * 获取本地相册中特定人的人脸数量
     */
    public native long getFaceCountByPersonId(int personId);

    /**
     * 获取人脸识别的阀值
     */
    public native long getRecognitionConfidence();


    /**
     * 设置人脸识别的阀值
     */
    public native long setRecognitionConfidence(int level);
}
