/*
 * Holds one face result: rect, landmarks, emotion, AU, head pose, head orientation and facial
 * action arrays, plus track id, person id and confidence. YMFaceTrack creates an empty instance,
 * or a list of them, and hands it to a FaceAnalyze native detect or track call as the result
 * holder. It returns that holder only when the call returns 0.
 */
package mobile.ReadFace;

public class YMFace {
    /**
     * Sets only the person id, and confidence keeps its earlier value, unlike setIdentifiedPerson,
     * which sets both together.
     */
    public void setPersonId(int personId) {
        this.personId = personId;
    }
    public int getTrackId() {
        return trackId;
    }

    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }

    /**
     * 设置识别出的身份
     * @param personId
     * @param confidence
     */
    public void setIdentifiedPerson(int personId, int confidence) {
        this.personId = personId;
        this.confidence = confidence;
    }
    /**
     * 人脸的区域
     */
    public void setRect(float[] rect) {
        // Stores the caller's array itself, not a copy, so later writes to that array show through
        // getRect; the same holds for every array setter here.
        this.rect = rect;
    }

    /**
     * 人脸关键点
     * @param landmarks
     */
    public void setLandmarks(float[] landmarks) {
        this.landmarks = landmarks;
    }

    /**
     * 表情数据
     * @param emotions
     */
    public void setEmotions(float[] emotions) {
        this.emotions = emotions;
    }

    /**
     * AU数据
     * @param aus
     */
    public void setAUs(float[] aus) {
        this.aus = aus;
    }

    /**
     * 设置头部姿态: pitch, yaw, roll
     * @param headpose
     */
    public void setHeadPose(float[] headpose) {
        this.headpose = headpose;
    }

    /**
     * 设置头部方位
     * @param headOrientations
     */
    public void setHeadOrientations(float[] headOrientations) {
        this.headOrientations = headOrientations;
    }

    /**
     * 面部动作
     * @param facialActions
     */
    public void setFacialAction(float[] facialActions) {
        this.facialActions = facialActions;
    }


    /**
     * Every field stays 0 or null until its setter runs, and the getters hand out the stored
     * arrays directly.
     */
    private int personId;
    private int confidence;
    private float rect[];
    private float landmarks[];
    private float emotions[];
    private float aus[];
    private float headpose[];
    private float headOrientations[];
    private float facialActions[];
    private int trackId;

    public float[] getLandmarks() {
        return landmarks;
    }

    public float[] getRect() {
        return rect;
    }

    public float[] getEmotions() {
        return emotions;
    }

    public float[] getAus() {
        return aus;
    }

    public float[] getHeadpose() {
        return headpose;
    }

    public int getPersonId() {
        return personId;
    }

    public int getConfidence() {
        return confidence;
    }

    public float[] getHeadOrientations() {
        return headOrientations;
    }

    public float[] getFacialActions() {
        return facialActions;
    }
}
