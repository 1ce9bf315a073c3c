package com.galtario.flutterkymzz3.subsidiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CountTest {
    private Application app;

    @Before
    public void setUp() {
        nu.pattern.OpenCV.loadLocally();
        app = RuntimeEnvironment.getApplication();
        MyGlobalVar.mDir = app.getExternalFilesDir(null).getAbsolutePath() + "/";
    }

    /** Draws dark discs of the radius on a light 640x480 image, in rows, and returns its path. */
    public static String drawDiscs(File dir, int count, int radius) {
        return drawDiscs(dir, count, radius, 0);
    }

    /** The same, each disc with a light hole of the given radius (none for 0). */
    public static String drawDiscs(File dir, int count, int radius, int hole) {
        Mat image = new Mat(480, 640, CvType.CV_8UC3, new Scalar(225, 225, 225));
        int step = radius * 3;
        for (int i = 0; i < count; i++) {
            Point center = new Point(step + (i % (600 / step - 1)) * step, step + (i / (600 / step - 1)) * step);
            Imgproc.circle(image, center, radius, new Scalar(30, 30, 30), -1);
            if (hole > 0) {
                Imgproc.circle(image, center, hole, new Scalar(225, 225, 225), -1);
            }
        }
        String path = new File(dir, "discs.png").getAbsolutePath();
        Imgcodecs.imwrite(path, image);
        return path;
    }

    private void assertCounted(Map result, int count) {
        assertEquals(count, result.get("num"));
        assertEquals("640*480", result.get("pixel"));
        String imgUrl = (String) result.get("imgUrl");
        assertTrue(imgUrl.startsWith(MyGlobalVar.mDir) && new File(imgUrl).length() > 0);
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
    }

    @Test
    public void smallCountsEachDisc() {
        String image = drawDiscs(app.getFilesDir(), 7, 12);
        assertCounted(new MyalgorithmSmallNmb(app, image, "3", "").imgDealNew(), 7);
    }

    @Test
    public void bigCountsEachDisc() {
        String image = drawDiscs(app.getFilesDir(), 7, 12);
        assertCounted(new MyalgorithmBigNmb(app, image, "5", "").imgDealNew(), 7);
    }

    @Test
    public void outlineCountsEachDisc() {
        String image = drawDiscs(app.getFilesDir(), 5, 40);
        assertCounted(new MyalgorithmJgx(app, image, "5", "").imgDealNew(), 5);
    }

    @Test
    public void outlineCountsNoHoleAndNothingWithoutAReference() {
        String rings = drawDiscs(app.getFilesDir(), 3, 50, 35);
        assertCounted(new MyalgorithmJgx(app, rings, "5", "").imgDealNew(), 3);
        // Outlines under 200 give no reference length.
        String small = drawDiscs(app.getFilesDir(), 3, 12);
        assertEquals(0, new MyalgorithmJgx(app, small, "5", "").imgDealNew().get("num"));
    }

    @Test
    public void nonNumericThresholdIsRecorded() throws Exception {
        String image = drawDiscs(app.getFilesDir(), 3, 12);
        Map result = new MyalgorithmSmallNmb(app, image, "abc", "").imgDealNew();
        assertFalse(result.containsKey("num"));
        String record = new String(Files.readAllBytes(new File(app.getFilesDir(), MyErrorText.FILE_NAME).toPath()));
        assertTrue(record, record.contains("imgdealnew1--java.lang.NumberFormatException"));
    }
}
