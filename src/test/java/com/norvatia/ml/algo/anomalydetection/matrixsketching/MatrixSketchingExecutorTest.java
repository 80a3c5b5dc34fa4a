/*
 * Tests that the matrix sketching executor finds the point that breaks a three-feature
 * correlation. Records may come as lists, as a features-by-points matrix, or as CSV lines split
 * into training and query parts. The tests also check that the executor refuses too little data
 * and out-of-range parameters. The other sketching tests reuse correlatedRecords as their fixed
 * data set.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import static org.junit.Assert.*;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.*;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class MatrixSketchingExecutorTest {

    /** 60 points of three features driven by one signal; at point 30 feature 1 rises by 8. */
    public static List<List<Double>> correlatedRecords() {
        // The fixed seed makes the records, and therefore the expected indices, the same on every
        // run.
        Random random = new Random(7);
        List<List<Double>> records = new ArrayList<>();
        for (int point = 0; point < 60; point++) {
            // One slow sine drives all three features, and each feature adds Gaussian noise with a
            // deviation of 0.1, which keeps the correlation tight.
            double signal = 10 + 5 * Math.sin(point / 3.0) + random.nextGaussian() * 0.1;
            // Feature 1 is 2 * signal + 5, plus 8 only at point 30. Features 0 and 2 follow the
            // signal with factors 1 and 3.
            records.add(Arrays.asList(signal + random.nextGaussian() * 0.1,
                    2 * signal + 5 + random.nextGaussian() * 0.1 + (point == 30 ? 8 : 0),
                    3 * signal - 1 + random.nextGaussian() * 0.1));
        }
        return records;
    }

    static void assertFeatureOneExplains(Map<String, Double> shares) {
        // Explanation shares are keyed by feature index as a string and sum to 1 within 0.001.
        // Feature "1" must hold the largest share.
        assertEquals(1.0, shares.values().stream().mapToDouble(Double::doubleValue).sum(), 1e-3);
        assertEquals("1", Collections.max(shares.entrySet(), Map.Entry.comparingByValue()).getKey());
    }

    @Test
    public void everyOverloadFindsThePointBreakingTheCorrelation() throws Exception {
        List<List<Double>> records = correlatedRecords();
        List<String> csv = new ArrayList<>();
        // The same records written as comma-separated lines.
        records.forEach(record -> csv.add(record.get(0) + "," + record.get(1) + "," + record.get(2)));

        MatrixSketchingParameters parameters = new MatrixSketchingParameters(false, MatrixSketchingType.SKETCH_SVD, MatrixSketchingCriterion.MAX_RANK, 1, null);
        QueryResult fromList = new MatrixSketchingExecutor().executeAlgorithm(records, parameters);
        // Only point 30 is anomalous, and a single shifted point is not reported as drift.
        assertEquals(Arrays.asList(30), fromList.getAnomalyIndices());
        assertFalse(fromList.isDriftIdentified());
        assertFeatureOneExplains(fromList.getExplanation().get(30));

        // The features-by-points matrix form must find the same point.
        assertEquals(Arrays.asList(30), new MatrixSketchingExecutor()
                .executeAlgorithm(StreamingAnomalyDetector.getTransposedMatrix(records), parameters).getAnomalyIndices());

        // Trained on the first 25 records; positions are reported within queryData.
        QueryResult fromCsv = new MatrixSketchingExecutor().executeAlgorithm(csv.subList(0, 25), csv.subList(25, 40), parameters);
        // Point 30 is position 5 of the query slice 25..39.
        assertEquals(Arrays.asList(5), fromCsv.getAnomalyIndices());
        assertFeatureOneExplains(fromCsv.getExplanation().get(5));
    }

    @Test
    public void badInputIsRefusedAndParametersRoundTripThroughJson() throws Exception {
        MatrixSketchingParameters parameters = new MatrixSketchingParameters();
        // Six records are refused under default parameters in every input form.
        List<List<Double>> records = correlatedRecords().subList(0, 6);
        List<String> csv = Collections.nCopies(6, "1,2,3");
        assertRefused(() -> new MatrixSketchingExecutor().executeAlgorithm(records, parameters));
        assertRefused(() -> new MatrixSketchingExecutor().executeAlgorithm(StreamingAnomalyDetector.getTransposedMatrix(records), parameters));
        assertRefused(() -> new MatrixSketchingExecutor().executeAlgorithm(csv, csv, parameters));
        // A criterionValue of 0 and a conceptDriftTolerance of 2 are both out of range.
        assertRefused(() -> new MatrixSketchingParameters(new JSONObject().put("criterionValue", 0)));
        assertRefused(() -> new MatrixSketchingParameters(new JSONObject().put("conceptDriftTolerance", 2)));

        JSONObject written = new MatrixSketchingParameters(new JSONObject().put("criterion", "PART_OF_ENERGY")
                .put("criterionValue", 0.8).put("deepExplain", true).put("attributeOrder", "[\"a\"]")).toJSON();
        // criterionValue is written as a JSON string. Writing, reading and writing again must give
        // identical JSON.
        assertEquals("0.8", written.getString("criterionValue"));
        assertEquals(written.toString(), new MatrixSketchingParameters(written).toJSON().toString());
    }

    private static void assertRefused(ThrowingRunnable call) {
        assertEquals(StatusCode.BAD_REQUEST, assertThrows(MLException.class, call).getStatusCode());
    }
}
