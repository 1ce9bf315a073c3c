package com.galtario.flutterkymzz3.subsidiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.opencv.core.Point;

import java.util.ArrayList;
import java.util.Arrays;

/** The statistics and geometry that the counts rest on. */
public class MyalgorithmTest {
    private final Myalgorithm algorithm = new Myalgorithm(null, "/x/img.png", "5", "");

    private static ArrayList<Double> list(Double... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    @Test
    public void medianTakesTheMiddleOrTheLowerMiddle() {
        assertEquals(3.0, Myalgorithm.median(list(5.0, 1.0, 3.0, 4.0, 2.0)), 0);
        assertEquals(2.0, Myalgorithm.median(list(4.0, 1.0, 3.0, 2.0)), 0);
        assertEquals(0.0, Myalgorithm.median(list()), 0);
    }

    @Test
    public void spreadAndMean() {
        assertEquals(2.0 / 3, Myalgorithm.getVariance(new double[] {1, 2, 3}), 1e-12);
        assertEquals(Math.sqrt(2.0 / 3), Myalgorithm.getStandardDiviation(list(1.0, 2.0, 3.0)), 1e-12);
        assertEquals(2.0, algorithm.doubleArrage(list(1.0, 2.0, 3.0)), 1e-12);
    }

    @Test
    public void wDiffhIsTheRatioOfLargerToSmaller() {
        assertEquals(2.0, algorithm.wDiffh(6.0, 3.0), 0);
        assertEquals(2.0, algorithm.wDiffh(3.0, 6.0), 0);
        assertEquals(0.0, algorithm.wDiffh(6.0, 0.0), 0);
        assertEquals(0.0, algorithm.wDiffh(-1.0, 6.0), 0);
    }

    @Test
    public void distanceAndPointInRect() {
        assertEquals(5.0, algorithm.dist(new Point(0, 0), new Point(3, 4)), 0);
        Point[] rect = {new Point(10, 10), new Point(30, 10), new Point(30, 20), new Point(10, 20)};
        assertTrue(algorithm.checkPointInRectPoints(rect, new Point(30, 15)));
        assertFalse(algorithm.checkPointInRectPoints(rect, new Point(31, 15)));
        assertFalse(algorithm.checkPointInRectPoints(rect, new Point(20, 9)));
    }
}
