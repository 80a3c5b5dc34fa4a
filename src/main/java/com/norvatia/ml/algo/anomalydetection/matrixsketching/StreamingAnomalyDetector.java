package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Types of the streaming anomaly detector and the conversions of request data into the features x
 * points layout (a row per feature, a column per data point) that the sketch works on.
 */
public class StreamingAnomalyDetector {

    public enum MatrixSketchingType {
        SKETCH_UPDATE, SKETCH_SVD
    }

    public enum MatrixSketchingCriterion {
        AUTO_SET_THRESHOLD, PART_OF_ENERGY, MAX_RANK, FS_THROUGH_CORR, FS_THROUGH_RANDOM
    }

    public enum Granularity {
        STATIC, HOURLY, DAILY, WEEKLY, MONTHLY
    }

    public static double[][] getMatrixTranspose(double[][] matrix) {
        return MatrixUtils.createRealMatrix(matrix).transpose().getData();
    }

    /**
     * Records (one list of feature values per point) as features x points.
     */
    public static double[][] getTransposedMatrix(List<List<Double>> records) {
        return getMatrixTranspose(records.stream()
                .map(record -> record.stream().mapToDouble(Double::doubleValue).toArray()).toArray(double[][]::new));
    }

    /**
     * CSV records (one point per record) as features x points; the first record sets the width.
     */
    public static double[][] getDataMatrix(List<String> csvRecords) {
        int featureSpace = csvRecords.get(0).split(",").length;
        RealMatrix matrix = MatrixUtils.createRealMatrix(featureSpace, csvRecords.size());
        for (int point = 0; point < csvRecords.size(); point++) {
            matrix.setColumnMatrix(point, MatrixUtils.createRealMatrix(getTransposedDataMatrix(csvRecords.get(point), featureSpace)));
        }
        return matrix.getData();
    }

    public static double[][] getTransposedDataMatrix(List<String> csvRecords) {
        return getDataMatrix(csvRecords);
    }

    /**
     * One CSV record as a features x 1 matrix of its first featureSpace fields.
     */
    public static double[][] getTransposedDataMatrix(String csvRecord, int featureSpace) {
        String[] fields = csvRecord.split(",");
        double[][] column = new double[featureSpace][1];
        for (int feature = 0; feature < featureSpace; feature++) {
            column[feature][0] = Double.parseDouble(fields[feature].trim());
        }
        return column;
    }

    /**
     * The query as features x points in attribute order; scaling is left to detect. A JSON query
     * is one point. With drift in the feature space, the value of an attribute pending addition is
     * collected in pendingAdditions, and a missing attribute pending deletion is left NaN for detect
     * to take its last lookup value.
     */
    public static RealMatrix getMatrix(TimeSeriesData queryData, JSONArray attributeOrder,
            HashMap<String, Integer> pendingDeletions, HashMap<String, ArrayList<Double>> pendingAdditions,
            double[][] scalingRanges, boolean driftInFeatureSpace) throws MLException {
        if (!queryData.isQueryJSON()) {
            return MatrixUtils.createRealMatrix(getTransposedDataMatrix(queryData.getList()));
        }
        JSONObject query = queryData.getQueryJSON();
        double[][] point = new double[attributeOrder.length()][1];
        for (int feature = 0; feature < point.length; feature++) {
            String attribute = attributeOrder.getString(feature);
            if (query.has(attribute)) {
                point[feature][0] = query.getDouble(attribute);
            } else if (driftInFeatureSpace && pendingDeletions.containsKey(attribute)) {
                point[feature][0] = Double.NaN;
            } else {
                throw new MLException(StatusCode.BAD_REQUEST, "Attribute " + attribute + " missing in query !", null);
            }
        }
        if (driftInFeatureSpace) {
            for (String attribute : pendingAdditions.keySet()) {
                if (query.has(attribute)) {
                    pendingAdditions.get(attribute).add(query.getDouble(attribute));
                }
            }
        }
        return MatrixUtils.createRealMatrix(point);
    }

    /**
     * The given instant (epoch milliseconds, 0 = now) in the given time zone.
     */
    public static Calendar getCurrentTimeInstance(long timestampMillis, String timeZoneId) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        if (timestampMillis != 0) {
            calendar.setTimeInMillis(timestampMillis);
        }
        return calendar;
    }
}
