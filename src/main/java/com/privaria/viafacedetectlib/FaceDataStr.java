/*
 * Holds a rectangle (x, y, width, height) plus integer-coded attributes, an optional name and a
 * point array, all as public mutable fields with getters and setters. The status methods turn each
 * integer code into a short text label and fall back to "unknown" for any code they do not list.
 * getTranslateAge maps an age bucket to a representative number of years.
 */
package com.privaria.viafacedetectlib;

public class FaceDataStr
{
    /**
     * Rectangle position and size; neither the constructors nor the setters check their range, so
     * negative values pass through unchanged.
     */
    public int x;
    public int y;
    public int width;
    public int height;

    public int getEyeOpen()
    {
        return eye_open;
    }

    public void setEyeOpen(int eye_open)
    {
        this.eye_open = eye_open;
    }

    /**
     * Eye code: 0 is closed and 1 is open for getEyeStatus; any other value reads as unknown
     * there.
     */
    public int eye_open;
    public int gender;
    public int age;
    public int gaze;
    public int glasses;
    public int emotion;
    public String facename;
    /**
     * Neither constructor allocates this array, so it stays null unless assigned directly.
     */
    public int[][] points;

    /**
     * Every integer attribute starts at zero, which the status methods read as closed eyes, no
     * gaze, female and angry, and which getTranslateAge maps to 0; facename and points stay null.
     */
    public FaceDataStr()
    {
        x = 0;
        y = 0;
        width = 0;
        height = 0;
        eye_open = 0;
        gender = 0;
        age = 0;
        gaze = 0;
        glasses = 0;
        emotion = 0;
    }

    /**
     * Copies field by field; facename shares the same immutable String, points is not copied so
     * the copy's points is null, and a null argument throws NullPointerException at the first
     * field read.
     */
    public FaceDataStr(FaceDataStr c)
    {
        this.x = c.x;
        this.y = c.y;
        this.width = c.width;
        this.height = c.height;
        this.eye_open = c.eye_open;

        this.gender = c.gender;
        this.age = c.age;
        this.gaze = c.gaze;
        this.glasses = c.glasses;
        this.emotion = c.emotion;
        this.facename = c.facename;
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public String getEyeStatus()
    {
        String eyestr = "";
        switch (this.eye_open)
        {
            case 0:
                eyestr = "close";
                break;
            case 1:
                eyestr = "open";
                break;
            default:
                eyestr = "unknown";
                break;
        }
        return eyestr;
    }

    /**
     * The labels for known codes end with a colon, while the "unknown" fallback does not.
     */
    public String getGazeStatus()
    {
        String gazestr = "";
        switch (this.gaze)
        {
            case 0:
                gazestr = "no-gaze:";
                break;
            case 1:
                gazestr = "gaze:";
                break;
            default:
                gazestr = "unknown";
                break;
        }
        return gazestr;
    }

    public String getGenderStatus()
    {
        String genderstr = "";
        switch (this.gender)
        {
            case 0:
                genderstr = "female:";
                break;
            case 1:
                genderstr = "male:";
                break;
            default:
                genderstr = "unknown";
                break;
        }
        return genderstr;
    }

    public String getEmotionStatus()
    {
        String emotstr = "";
        switch (this.emotion)
        {
            case 0:
                emotstr = "angry:";
                break;
            case 1:
                emotstr = "laugh:";
                break;
            case 2:
                emotstr = "neutral:";
                break;
            case 3:
                emotstr = "smile:";
                break;

            default:
                emotstr = "unknown";
                break;
        }
        return emotstr;
    }

    /**
     * True only for code 0; codes other than 0 and 1 count as not closed even though getEyeStatus
     * reports them as unknown.
     */
    public boolean isEyeClose()
    {
        return (eye_open == 0);
    }

    /**
     * Buckets 1 through 9 map to fixed ages, so bucket 5 gives 25; 0, negative values and anything
     * above 9 fall to the default and return 0.
     */
    public int getTranslateAge()
    {
        int trAge = 0;
        switch (age)
        {
            case 1:
                trAge = 4;
                break;
            case 2:
                trAge = 9;
                break;
            case 3:
                trAge = 14;
                break;
            case 4:
                trAge = 18;
                break;
            case 5:
                trAge = 25;
                break;
            case 6:
                trAge = 31;
                break;
            case 7:
                trAge = 41;
                break;
            case 8:
                trAge = 55;
                break;
            case 9:
                trAge = 65;
                break;

            default:
                break;
        }
        return trAge;
    }

    public int getGaze()
    {
        return gaze;
    }

    /**
     * Flips the stored code around 1: stored 0 gives 1 and stored 1 gives 0; other values are not
     * clamped, so stored 2 gives -1.
     */
    public int getGlasses()
    {
        return 1 - glasses;
    }

    public String getFaceName()
    {
        return facename;
    }

    public int getEmotion()
    {
        return emotion;
    }

    public void setX(int x)
    {
        this.x = x;
    }

    public void setY(int y)
    {
        this.y = y;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public void setGender(int gender)
    {
        this.gender = gender;
    }

    public void setAge(int age)
    {
        this.age = age;
    }

    public int getGender()
    {
        return gender;
    }

    public int getAge()
    {
        return age;
    }
}
