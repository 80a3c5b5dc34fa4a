package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.Granularity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Collects the normal points of each non-static granularity's current time window (hour, day,
 * week, month). When a window closes, its mean is the update for that granularity's sketch.
 */
public class GranularityHandler {

    private HashMap<Granularity, GranularityTracker> tracker = new HashMap<>();

    public GranularityHandler() {
        for (Granularity granularity : Granularity.values()) {
            if (!granularity.equals(Granularity.STATIC)) {
                tracker.put(granularity, new GranularityTracker());
            }
        }
    }

    /**
     * Adds the points to each tracker's window of the given time.
     *
     * @return the granularities whose update matrix is ready: those whose window closed, or all of
     *         them with querySync (the points themselves are then the update)
     */
    public HashSet<Granularity> trackForUpdates(Calendar timeInstance, RealMatrix normalPoints, boolean querySync) {
        HashSet<Granularity> updates = new HashSet<>();
        for (Granularity granularity : tracker.keySet()) {
            GranularityTracker eachTracker = tracker.get(granularity);
            if (querySync) {
                eachTracker.updateMatrix = normalPoints.getData();
                updates.add(granularity);
                continue;
            }
            long window = windowOf(granularity, timeInstance);
            if (eachTracker.count > 0 && window != eachTracker.window) {
                double[][] mean = new double[eachTracker.sum.length][1];
                for (int feature = 0; feature < mean.length; feature++) {
                    mean[feature][0] = eachTracker.sum[feature] / eachTracker.count;
                }
                eachTracker.updateMatrix = mean;
                eachTracker.sum = null;
                eachTracker.count = 0;
                updates.add(granularity);
            }
            eachTracker.window = window;
            if (eachTracker.sum == null) {
                eachTracker.sum = new double[normalPoints.getRowDimension()];
            }
            for (int column = 0; column < normalPoints.getColumnDimension(); column++) {
                for (int feature = 0; feature < eachTracker.sum.length; feature++) {
                    eachTracker.sum[feature] += normalPoints.getEntry(feature, column);
                }
                eachTracker.count++;
            }
        }
        return updates;
    }

    private static long windowOf(Granularity granularity, Calendar time) {
        long year = time.get(Calendar.YEAR);
        switch (granularity) {
            case HOURLY:
                return (year * 1000 + time.get(Calendar.DAY_OF_YEAR)) * 100 + time.get(Calendar.HOUR_OF_DAY);
            case DAILY:
                return year * 1000 + time.get(Calendar.DAY_OF_YEAR);
            case WEEKLY:
                return time.getWeekYear() * 100L + time.get(Calendar.WEEK_OF_YEAR);
            default:
                return year * 100 + time.get(Calendar.MONTH);
        }
    }

    public HashMap<Granularity, GranularityTracker> getTracker() {
        return tracker;
    }

    public void setTracker(HashMap<Granularity, GranularityTracker> tracker) {
        this.tracker = tracker;
    }

    public GranularityTracker getGranularityTracker(Granularity granularity) {
        return tracker.get(granularity);
    }

    /**
     * The running sum and count of one granularity's current window, and its last update.
     */
    public static class GranularityTracker {

        private long window;
        private int count;
        private double[] sum;
        private double[][] updateMatrix;

        /**
         * @return the update for the sketch, features x points
         */
        public RealMatrix getUpdateMatrix() {
            return MatrixUtils.createRealMatrix(updateMatrix);
        }
    }

}
