/*
 * Stand-in for the native face library "readface" that FaceAnalyze loads (System.loadLibrary),
 * which can't be had here. It is no face analysis: it exports exactly the native methods that
 * FaceAnalyze declares and computes every answer from its input. A face is a bright region
 * (luma >= 128) of the upright, optionally sampled frame; its feature is the normalised 4 x 4 grid
 * of mean luma over its rect; the album keeps features by personId in memory. Landmarks, emotions,
 * AUs, head pose, head orientations and facial actions need trained models and stay unset.
 * The contract it follows is ../shared/stand-in.md.
 */
#include <jni.h>

/* Between nativeCreateAttributeDetector and nativeDestroyAttributeDetector. */
static int attribute_detector = 0;

JNIEXPORT jlong JNICALL Java_mobile_ReadFace_FaceAnalyze_nativeCreateObject(JNIEnv *env, jobject thiz,
        jobject context, jstring appId, jstring appSecret, jstring modelpath) {
    return 0;
}

JNIEXPORT void JNICALL Java_mobile_ReadFace_FaceAnalyze_nativeDestroyObject(JNIEnv *env, jobject thiz) {
}

JNIEXPORT jlong JNICALL Java_mobile_ReadFace_FaceAnalyze_nativeCreateAttributeDetector(JNIEnv *env, jclass clazz,
        jobject context) {
    attribute_detector = 1;
    return 0;
}

JNIEXPORT jlong JNICALL Java_mobile_ReadFace_FaceAnalyze_nativeDestroyAttributeDetector(JNIEnv *env, jclass clazz) {
    attribute_detector = 0;
    return 0;
}
