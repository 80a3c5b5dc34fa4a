/*
 * Covers two rules behind the sketching model. The first is how feature-space adaptation counts
 * missing and new attributes, including across a Kryo round trip. The second is which time windows
 * close when a point arrives and what column each closed window hands over.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import static org.junit.Assert.*;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.Granularity;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.TimeZone;

import org.apache.commons.math3.linear.MatrixUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MatrixSketchingRulesTest {

    @Test
    public void adaptationTracksNewAndMissingAttributesThroughKryo() throws MLException {
        // The sketch knows a and b.
        SketchMatrix sketch = new SketchMatrix().setAttributeOrder(new JSONArray("[\"a\",\"b\"]"));
        // b is missing and c is new.
        JSONObject withoutB = new JSONObject().put("a", 1).put("c", 2);
        new DynamicFeatureSpaceAdaptation(sketch, withoutB);
        // The pending counts must survive Kryo serialization.
        sketch = (SketchMatrix) KryoWrapper.bytesToObject(KryoWrapper.objectToBytes(sketch), SketchMatrix.class);
        new DynamicFeatureSpaceAdaptation(sketch, withoutB);
        // b has been missing twice, once before the round trip and once after it.
        assertEquals(Integer.valueOf(2), sketch.getPendingDeletions().get("b"));
        // c is held under pending additions with an empty list.
        assertTrue(sketch.getPendingAdditions().get("c").isEmpty());
        // put changes withoutB in place, so b is back and its pending deletion is dropped.
        new DynamicFeatureSpaceAdaptation(sketch, withoutB.put("b", 3));
        assertTrue(sketch.getPendingDeletions().isEmpty());
    }

    /**
     * Asserts that trackForUpdates returns exactly the given closed granularities. Returns the
     * update column of the first one, or null when none closed. Each point is a column holding the
     * value and ten times the value.
     */
    private static double[] track(GranularityHandler handler, Calendar time, double value, boolean sync, Granularity... closed) {
        assertEquals(closed.length == 0 ? EnumSet.noneOf(Granularity.class) : EnumSet.of(closed[0], closed),
                handler.trackForUpdates(time, MatrixUtils.createColumnRealMatrix(new double[] {value, 10 * value}), sync));
        return closed.length == 0 ? null : handler.getGranularityTracker(closed[0]).getUpdateMatrix().getColumn(0);
    }

    @Test
    public void granularityWindowsCloseOnNewPeriod() {
        GranularityHandler handler = new GranularityHandler();
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        time.set(2024, Calendar.JANUARY, 31, 10, 10);
        // The first point opens every window and closes none.
        track(handler, time, 1, false);
        time.set(Calendar.HOUR_OF_DAY, 11);
        // The next hour closes only the hourly window, which hands over the single earlier point.
        assertArrayEquals(new double[] {1, 10}, track(handler, time, 3, false, Granularity.HOURLY), 0);
        time.set(2024, Calendar.FEBRUARY, 1, 0, 5);
        // The next day also starts a new month but not a new week. Monthly, daily and hourly
        // close, and the monthly column is the mean of 1 and 3.
        assertArrayEquals(new double[] {2, 20}, track(handler, time, 5, false, Granularity.MONTHLY, Granularity.DAILY, Granularity.HOURLY), 0);
        // With sync on, all four windows close at the same time, and the weekly window takes only
        // the current point, 7.
        assertArrayEquals(new double[] {7, 70}, track(handler, time, 7, true, Granularity.WEEKLY, Granularity.HOURLY, Granularity.DAILY, Granularity.MONTHLY), 0);
    }
}
