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
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define MAX_FACES 32
#define GRID 4
#define FEATURE (GRID * GRID)
#define FA_FORMAT_BGRA8888 2

typedef struct {
    int trackId;
    float rect[4]; /* x, y, w, h in full-size upright pixels */
    float feature[FEATURE];
} Face;

/* Between nativeCreateAttributeDetector and nativeDestroyAttributeDetector. */
static int attribute_detector = 0;
/* The last tracked frame's faces, and the next new trackId. */
static Face last[MAX_FACES];
static int last_count = 0;
static int next_track_id = 1;

/* The album: one entry a face, by personId. */
typedef struct {
    int personId;
    float feature[FEATURE];
} Entry;

static Entry *album = NULL;
static int album_size = 0, album_capacity = 0;
static int confidence = 75;

/* The luma of the first iw*ih bytes, or of the BGRA ints; NULL when the frame is bad. */
static unsigned char *read_luma(JNIEnv *env, jarray data, int is_int, jint type, jint iw, jint ih) {
    if (data == NULL || iw < 1 || ih < 1 || (is_int && type != FA_FORMAT_BGRA8888)) return NULL;
    long long n = (long long) iw * ih;
    if ((*env)->GetArrayLength(env, data) < n) return NULL;
    unsigned char *luma = malloc(n);
    if (!is_int) {
        (*env)->GetByteArrayRegion(env, (jbyteArray) data, 0, (jsize) n, (jbyte *) luma);
        return luma;
    }
    jint *pixels = malloc(n * sizeof(jint));
    (*env)->GetIntArrayRegion(env, (jintArray) data, 0, (jsize) n, pixels);
    for (long long i = 0; i < n; i++) {
        unsigned int p = (unsigned int) pixels[i];
        luma[i] = (unsigned char) ((299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000);
    }
    free(pixels);
    return luma;
}

/* The frame turned clockwise by sensor degrees into *w x *h; NULL on a bad frame or sensor. */
static unsigned char *upright(JNIEnv *env, jarray data, int is_int, jint type, jint iw, jint ih, jint sensor,
        int *w, int *h) {
    if (sensor != 0 && sensor != 90 && sensor != 180 && sensor != 270) return NULL;
    unsigned char *src = read_luma(env, data, is_int, type, iw, ih);
    if (src == NULL || sensor == 0) {
        *w = iw;
        *h = ih;
        return src;
    }
    int turned = sensor != 180;
    *w = turned ? ih : iw;
    *h = turned ? iw : ih;
    unsigned char *dst = malloc((size_t) iw * ih);
    for (int y = 0; y < *h; y++) {
        for (int x = 0; x < *w; x++) {
            int sx = sensor == 90 ? y : sensor == 180 ? iw - 1 - x : iw - 1 - y;
            int sy = sensor == 90 ? ih - 1 - x : sensor == 180 ? ih - 1 - y : x;
            dst[(size_t) y * *w + x] = src[(size_t) sy * iw + sx];
        }
    }
    free(src);
    return dst;
}

/* The mean luma of each grid cell over the rect, less their mean, divided by their norm. */
static void feature_of(const unsigned char *luma, int w, Face *face) {
    int x = (int) face->rect[0], y = (int) face->rect[1], fw = (int) face->rect[2], fh = (int) face->rect[3];
    double mean = 0, norm = 0;
    for (int i = 0; i < FEATURE; i++) {
        int x0 = x + (i % GRID) * fw / GRID, x1 = x + (i % GRID + 1) * fw / GRID;
        int y0 = y + (i / GRID) * fh / GRID, y1 = y + (i / GRID + 1) * fh / GRID;
        double sum = 0;
        for (int yy = y0; yy < y1; yy++)
            for (int xx = x0; xx < x1; xx++) sum += luma[(size_t) yy * w + xx];
        face->feature[i] = (float) (sum / ((double) (x1 - x0) * (y1 - y0)));
        mean += face->feature[i] / FEATURE;
    }
    for (int i = 0; i < FEATURE; i++) {
        face->feature[i] -= (float) mean;
        norm += face->feature[i] * face->feature[i];
    }
    norm = sqrt(norm);
    for (int i = 0; i < FEATURE; i++) face->feature[i] = norm == 0 ? 0 : (float) (face->feature[i] / norm);
}

/* Whether the n-th pixel of the frame sampled every step pixels (sw wide) is bright. */
static int bright(const unsigned char *luma, int w, int sw, int step, int n) {
    return luma[(size_t) (n / sw) * step * w + (n % sw) * step] >= 128;
}

/* Bright 4-connected regions of at least 4 x 4 in the frame sampled every step pixels, in scan order. */
static int detect(const unsigned char *luma, int w, int h, int scale, Face *faces) {
    int step = scale > 0 && scale < w ? w / scale : 1;
    int sw = w / step, sh = h / step, count = 0;
    int *seen = calloc((size_t) sw * sh, sizeof(int));
    int *stack = malloc((size_t) sw * sh * sizeof(int));
    for (int start = 0; start < sw * sh && count < MAX_FACES; start++) {
        if (seen[start] || !bright(luma, w, sw, step, start)) continue;
        int top = 0, x0 = sw, y0 = sh, x1 = -1, y1 = -1;
        seen[start] = 1;
        stack[top++] = start;
        while (top > 0) {
            int at = stack[--top], x = at % sw, y = at / sw;
            if (x < x0) x0 = x;
            if (x > x1) x1 = x;
            if (y < y0) y0 = y;
            if (y > y1) y1 = y;
            int next[4] = {x > 0 ? at - 1 : -1, x < sw - 1 ? at + 1 : -1, y > 0 ? at - sw : -1, y < sh - 1 ? at + sw : -1};
            for (int k = 0; k < 4; k++) {
                int n = next[k];
                if (n >= 0 && !seen[n] && bright(luma, w, sw, step, n)) {
                    seen[n] = 1;
                    stack[top++] = n;
                }
            }
        }
        if (x1 - x0 + 1 < 4 || y1 - y0 + 1 < 4) continue;
        Face *face = &faces[count++];
        face->rect[0] = (float) (x0 * step);
        face->rect[1] = (float) (y0 * step);
        face->rect[2] = (float) ((x1 - x0 + 1) * step);
        face->rect[3] = (float) ((y1 - y0 + 1) * step);
        feature_of(luma, w, face);
    }
    free(seen);
    free(stack);
    return count;
}

static float overlap(const float *a, const float *b) {
    float w = fminf(a[0] + a[2], b[0] + b[2]) - fmaxf(a[0], b[0]);
    float h = fminf(a[1] + a[3], b[1] + b[3]) - fmaxf(a[1], b[1]);
    return w > 0 && h > 0 ? w * h : 0;
}

/* Each face takes the trackId of the old face that it overlaps most, each old face given once. */
static void assign_track_ids(Face *faces, int count) {
    int given[MAX_FACES] = {0};
    for (int i = 0; i < count; i++) {
        int best = -1;
        float most = 0;
        for (int j = 0; j < last_count; j++) {
            float area = given[j] ? 0 : overlap(faces[i].rect, last[j].rect);
            if (area > most) {
                most = area;
                best = j;
            }
        }
        if (best >= 0) given[best] = 1;
        faces[i].trackId = best >= 0 ? last[best].trackId : next_track_id++;
    }
    memcpy(last, faces, sizeof(Face) * count);
    last_count = count;
}

static int similarity(const float *a, const float *b) {
    double dot = 0;
    for (int i = 0; i < FEATURE; i++) dot += a[i] * b[i];
    int score = (int) lround(100 * dot);
    return score > 0 ? score : 0;
}

/* The personId of the album's best match that reaches the confidence, 0 when none does. */
static int best_match(const float *feature, int *score) {
    int person = 0;
    *score = 0;
    for (int i = 0; i < album_size; i++) {
        int s = similarity(feature, album[i].feature);
        if (s >= confidence && (person == 0 || s > *score)) {
            person = album[i].personId;
            *score = s;
        }
    }
    return person;
}

static const Face *last_face(int trackId) {
    for (int i = 0; i < last_count; i++) {
        if (last[i].trackId == trackId) return &last[i];
    }
    return NULL;
}

static int faces_of(int personId) {
    int count = 0;
    for (int i = 0; i < album_size; i++) count += album[i].personId == personId;
    return count;
}

static void album_add(int personId, const Face *face) {
    if (album_size == album_capacity) {
        album_capacity = album_capacity ? 2 * album_capacity : 16;
        album = realloc(album, sizeof(Entry) * album_capacity);
    }
    album[album_size].personId = personId;
    memcpy(album[album_size++].feature, face->feature, sizeof(face->feature));
}

/* Fills a YMFace through its setters; a tracked face also gets its trackId and, when the album
 * knows it, its person. */
static void fill(JNIEnv *env, jclass cls, jobject holder, const Face *face, int tracked) {
    jfloatArray rect = (*env)->NewFloatArray(env, 4);
    (*env)->SetFloatArrayRegion(env, rect, 0, 4, face->rect);
    (*env)->CallVoidMethod(env, holder, (*env)->GetMethodID(env, cls, "setRect", "([F)V"), rect);
    (*env)->DeleteLocalRef(env, rect);
    if (tracked) {
        (*env)->CallVoidMethod(env, holder, (*env)->GetMethodID(env, cls, "setTrackId", "(I)V"), face->trackId);
        int score, person = best_match(face->feature, &score);
        if (person) {
            (*env)->CallVoidMethod(env, holder, (*env)->GetMethodID(env, cls, "setIdentifiedPerson", "(II)V"),
                    person, score);
        }
    }
}

/* Detection (mode 0), multi-face tracking (mode 1) or tracking of the largest face (mode 2). */
static jlong run(JNIEnv *env, jarray data, int is_int, jint type, jint iw, jint ih, jint scale, jint sensor,
        jobject out, int mode) {
    int w, h;
    Face faces[MAX_FACES];
    unsigned char *luma = upright(env, data, is_int, type, iw, ih, sensor, &w, &h);
    if (luma == NULL) return -1;
    int count = detect(luma, w, h, scale, faces);
    free(luma);
    jclass cls = (*env)->FindClass(env, "mobile/ReadFace/YMFace");
    if (mode == 2) {
        int largest = -1;
        for (int i = 0; i < count; i++) {
            float area = faces[i].rect[2] * faces[i].rect[3];
            if (largest < 0 || area > faces[largest].rect[2] * faces[largest].rect[3]) largest = i;
        }
        if (largest < 0) {
            last_count = 0;
            return -1;
        }
        assign_track_ids(&faces[largest], 1);
        fill(env, cls, out, &faces[largest], 1);
        return 0;
    }
    if (mode == 1) assign_track_ids(faces, count);
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "add", "(Ljava/lang/Object;)Z");
    for (int i = 0; i < count; i++) {
        jobject holder = (*env)->NewObject(env, cls, init);
        fill(env, cls, holder, &faces[i], mode);
        (*env)->CallBooleanMethod(env, out, add, holder);
        (*env)->DeleteLocalRef(env, holder);
    }
    return 0;
}

JNIEXPORT jlong JNICALL Java_mobile_ReadFace_FaceAnalyze_nativeCreateObject(JNIEnv *env, jobject thiz,
        jobject context, jstring appId, jstring appSecret, jstring modelpath) {
    return 0;
}

JNIEXPORT void JNICALL Java_mobile_ReadFace_FaceAnalyze_nativeDestroyObject(JNIEnv *env, jobject thiz) {
    last_count = 0;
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

JNIEXPORT jlong JNICALL Java_mobile_ReadFace_FaceAnalyze_nativeFaceDetect(JNIEnv *env, jobject thiz,
        jbyteArray yuv, jint iw, jint ih, jint scale, jint sensor, jobject holders) {
    return run(env, yuv, 0, 0, iw, ih, scale, sensor, holders, 0);
}

JNIEXPORT jlong JNICALL Java_mobile_ReadFace_FaceAnalyze_nativeMultiFaceTrack(JNIEnv *env, jobject thiz,
        jbyteArray yuv, jint iw, jint ih, jint scale, jint sensor, jobject holders) {
    return run(env, yuv, 0, 0, iw, ih, scale, sensor, holders, 1);
}

JNIEXPORT jlong JNICALL Java_mobile_ReadFace_FaceAnalyze_nativeFaceTrack(JNIEnv *env, jobject thiz,
        jbyteArray yuv, jint iw, jint ih, jint scale, jint sensor, jobject holder) {
    return run(env, yuv, 0, 0, iw, ih, scale, sensor, holder, 2);
}

JNIEXPORT jlong JNICALL Java_mobile_ReadFace_FaceAnalyze_nativeFaceTrack2(JNIEnv *env, jclass clazz,
        jintArray pixels, jint imgdatatype, jint iw, jint ih, jint scale, jint sensor, jobject holder) {
    return run(env, pixels, 1, imgdatatype, iw, ih, scale, sensor, holder, 2);
}

JNIEXPORT jlong JNICALL Java_mobile_ReadFace_FaceAnalyze_nativeMultiFaceTrack2(JNIEnv *env, jclass clazz,
        jintArray pixels, jint imgdatatype, jint iw, jint ih, jint scale, jint sensor, jobject holders) {
    return run(env, pixels, 1, imgdatatype, iw, ih, scale, sensor, holders, 1);
}

static int clip(double v, int hi) {
    return v < 0 ? 0 : v > hi ? hi : (int) v;
}

JNIEXPORT jlong JNICALL Java_mobile_ReadFace_FaceAnalyze_nativeFaceAttributeDetect(JNIEnv *env, jclass clazz,
        jbyteArray bytes, jint iw, jint ih, jint sersor, jfloatArray rect, jobject holder) {
    int w, h;
    float r[4];
    if (!attribute_detector || rect == NULL || (*env)->GetArrayLength(env, rect) < 4) return -1;
    unsigned char *luma = upright(env, bytes, 0, 0, iw, ih, sersor, &w, &h);
    if (luma == NULL) return -1;
    (*env)->GetFloatArrayRegion(env, rect, 0, 4, r);
    int x0 = clip(r[0], w), y0 = clip(r[1], h), x1 = clip((double) r[0] + r[2], w), y1 = clip((double) r[1] + r[3], h);
    if (x1 <= x0 || y1 <= y0) {
        free(luma);
        return -1;
    }
    double n = (double) (x1 - x0) * (y1 - y0), sum = 0, darker = 0;
    for (int y = y0; y < y1; y++)
        for (int x = x0; x < x1; x++) sum += luma[(size_t) y * w + x];
    double mean = sum / n;
    for (int y = y0; y < y1; y++)
        for (int x = x0; x < x1; x++) darker += luma[(size_t) y * w + x] < mean;
    free(luma);
    jclass cls = (*env)->GetObjectClass(env, holder);
    (*env)->CallVoidMethod(env, holder, (*env)->GetMethodID(env, cls, "setAge", "(F)V"), (jfloat) (mean * 100 / 255));
    jfloat shares[2] = {(jfloat) (darker / n), (jfloat) ((n - darker) / n)};
    jfloatArray gender = (*env)->NewFloatArray(env, 2);
    (*env)->SetFloatArrayRegion(env, gender, 0, 2, shares);
    (*env)->CallVoidMethod(env, holder, (*env)->GetMethodID(env, cls, "setGender", "([F)V"), gender);
    return 0;
}

JNIEXPORT jlong JNICALL Java_mobile_ReadFace_FaceAnalyze_identifyPerson(JNIEnv *env, jobject thiz, jint trackId) {
    int score;
    const Face *face = last_face(trackId);
    return face ? best_match(face->feature, &score) : -1;
}

JNIEXPORT jlong JNICALL Java_mobile_ReadFace_FaceAnalyze_addPerson(JNIEnv *env, jobject thiz, jint trackId) {
    const Face *face = last_face(trackId);
    if (face == NULL) return -1;
    int person = 0;
    for (int i = 0; i < album_size; i++) {
        if (album[i].personId > person) person = album[i].personId;
    }
    album_add(++person, face);
    return person;
}

JNIEXPORT jlong JNICALL Java_mobile_ReadFace_FaceAnalyze_updatePerson(JNIEnv *env, jobject thiz, jint person,
        jint trackId) {
    const Face *face = last_face(trackId);
    if (face == NULL || faces_of(person) == 0) return -1;
    album_add(person, face);
    return 0;
}

JNIEXPORT jlong JNICALL Java_mobile_ReadFace_FaceAnalyze_deletePerson(JNIEnv *env, jobject thiz, jint person) {
    if (faces_of(person) == 0) return -1;
    int kept = 0;
    for (int i = 0; i < album_size; i++) {
        if (album[i].personId != person) album[kept++] = album[i];
    }
    album_size = kept;
    return 0;
}

JNIEXPORT jlong JNICALL Java_mobile_ReadFace_FaceAnalyze_resetAlbum(JNIEnv *env, jobject thiz) {
    album_size = 0;
    return 0;
}

JNIEXPORT jlong JNICALL Java_mobile_ReadFace_FaceAnalyze_getAlbumSize(JNIEnv *env, jobject thiz) {
    return album_size;
}

JNIEXPORT jlong JNICALL Java_mobile_ReadFace_FaceAnalyze_getFaceCountByPersonId(JNIEnv *env, jobject thiz,
        jint personId) {
    return faces_of(personId);
}

JNIEXPORT jlong JNICALL Java_mobile_ReadFace_FaceAnalyze_getRecognitionConfidence(JNIEnv *env, jobject thiz) {
    return confidence;
}

JNIEXPORT jlong JNICALL Java_mobile_ReadFace_FaceAnalyze_setRecognitionConfidence(JNIEnv *env, jobject thiz,
        jint level) {
    if (level < 0 || level > 100) return -1;
    confidence = level;
    return 0;
}
