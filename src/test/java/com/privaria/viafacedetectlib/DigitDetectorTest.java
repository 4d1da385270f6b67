package com.privaria.viafacedetectlib;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DigitDetectorTest {
    // PhotoActivity creates a DigitDetector as a field: its native libraries must not stop it, and a
    // picture without faces must come back as it was given.
    @Test
    public void picture_without_faces_passes_through_unchanged() {
        DigitDetector detector = new DigitDetector();
        Bitmap picture = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);

        DigitDetector.ImageInfo info = detector.Facebeauty_Bitmap(picture, detector.new Facebeauty_paras());

        assertSame(picture, info.bitmap_filter);
        assertNull(info.face_datas);
    }
}
