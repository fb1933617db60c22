/*
 * Holds the age and gender array of one face, used as the result holder for
 * FaceAnalyze.nativeFaceAttributeDetect.
 */
package mobile.ReadFace;

public class YMFaceAttribute {
    public float getAge() {
        return age;
    }

    public void setAge(float age) {
        this.age = age;
    }

    public float[] getGender() {
        return gender;
    }

    public void setGender(float[] gender) {
        this.gender = gender;
    }

    private float age;
    private float gender[];
}
