/*
 * Tests MatrixSketching directly on the correlated data set laid out as features by points. It
 * covers how each criterion picks a rank, features or a threshold, and how closely the SVD and
 * frequent-directions sketches keep the data's covariance. It also checks that pre-scaling hides a
 * feature's units, how the drift tracker counts anomalies, and what deep explanation reports. The
 * helpers train on the first columns and then detect on later ones with a fixed argument list.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import static com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.MatrixSketchingCriterion.*;
import static com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.MatrixSketchingType.*;
import static org.junit.Assert.*;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.*;
import com.norvatia.ml.algo.causalinference.pcmci.SignificantLinks;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.*;

import org.apache.commons.math3.linear.*;
import org.json.JSONArray;
import org.junit.Test;

public class MatrixSketchingTest {

    /** Features x points of the correlated records (feature 1 broken at point 30). */
    private static final RealMatrix DATA = MatrixUtils.createRealMatrix(
            StreamingAnomalyDetector.getTransposedMatrix(MatrixSketchingExecutorTest.correlatedRecords()));

    /**
     * Trains on the first points columns. The drift test's comment reads 100 and 0.5 as the drift
     * window and tolerance.
     */
    private static MatrixSketching train(RealMatrix data, MatrixSketchingType type, boolean deep, boolean scale, int points)
            throws MLException {
        MatrixSketching sketching = new MatrixSketching();
        sketching.train(data.getSubMatrix(0, data.getRowDimension() - 1, 0, points - 1).getData(), type, deep, false, false, scale,
                100, 20, 4, 0.5, Granularity.STATIC, null);
        return sketching;
    }

    private static void detect(MatrixSketching sketching, RealMatrix batch, MatrixSketchingCriterion criterion, double value,
            boolean causal, JSONArray order) throws MLException {
        // Detection runs at time 0 in UTC with a static granularity. The order, when given,
        // supplies the feature names.
        sketching.detect(batch, causal, false, false, false, false, false, false, 7, value, 0.3, criterion, null,
                StreamingAnomalyDetector.getCurrentTimeInstance(0, "UTC"), Granularity.STATIC, order);
    }

    /** Trains on the first 25 points and detects points 25 to 39 (the broken one at 5). */
    private static MatrixSketching detect(RealMatrix data, MatrixSketchingCriterion criterion, double value) throws MLException {
        MatrixSketching sketching = train(data, SKETCH_UPDATE, false, true, 25);
        detect(sketching, data.getSubMatrix(0, data.getRowDimension() - 1, 25, 39), criterion, value, false, null);
        return sketching;
    }

    /**
     * The sketch times its transpose stands in for the data times its transpose, which is a
     * features-by-features matrix.
     */
    private static RealMatrix gram(double[][] sketch) {
        RealMatrix matrix = MatrixUtils.createRealMatrix(sketch);
        return matrix.multiply(matrix.transpose());
    }

    @Test
    public void criteriaSetRankFeaturesAndThreshold() throws Exception {
        // A threshold of 100 flags none of the 15 points, and a threshold of 1e-9 flags all of
        // them.
        assertTrue(detect(DATA, AUTO_SET_THRESHOLD, 100).getAnomalyIndices().isEmpty());
        assertEquals(15, detect(DATA, AUTO_SET_THRESHOLD, 1e-9).getAnomalyIndices().size());
        // Rank 1 and 90 % of the energy both single out the broken point.
        assertEquals(List.of(5), detect(DATA, MAX_RANK, 1).getAnomalyIndices());
        assertEquals(List.of(5), detect(DATA, PART_OF_ENERGY, 0.9).getAnomalyIndices());

        // Adds a fourth feature of uniform values in [0, 20) that follows no signal.
        RealMatrix withNoise = MatrixUtils.createRealMatrix(4, 60);
        withNoise.setSubMatrix(DATA.getData(), 0, 0);
        withNoise.setRow(3, new Random(3).doubles(60, 0, 20).toArray());
        MatrixSketching correlated = detect(withNoise, FS_THROUGH_CORR, 0.9);
        assertEquals(List.of(5), correlated.getAnomalyIndices());
        // Correlation-based selection leaves the noise feature, index 3, out of the explanation.
        assertEquals(Set.of("0", "1", "2"), correlated.getExplanation().get(5).keySet());
        // Random selection with value 2 explains each anomaly by two features.
        detect(withNoise, FS_THROUGH_RANDOM, 2).getExplanation().values().forEach(shares -> assertEquals(2, shares.size()));
    }

    @Test
    public void svdKeepsTheCovarianceAndFrequentDirectionsStaysWithinItsBound() throws Exception {
        RealMatrix covariance = DATA.multiply(DATA.transpose());
        RealMatrix svd = gram(train(DATA, SKETCH_SVD, false, false, 60).getSketch().sketch);
        // On all 60 points, the SVD sketch reproduces the covariance within a relative 1e-9.
        assertEquals(0, covariance.subtract(svd).getNorm(), 1e-9 * covariance.getNorm());

        // Each eigenvalue of the covariance minus the frequent-directions Gram matrix must lie
        // between about 0 and a third of the squared Frobenius norm, so the sketch only
        // understates, and by a bounded amount.
        RealMatrix fd = gram(train(DATA, SKETCH_UPDATE, false, false, 60).getSketch().sketch);
        double bound = Math.pow(DATA.getFrobeniusNorm(), 2) / 3;
        for (double error : new EigenDecomposition(covariance.subtract(fd)).getRealEigenvalues()) {
            assertTrue(error > -1e-6 && error <= bound);
        }
    }

    @Test
    public void preScalingIgnoresTheUnitsOfAFeature() throws Exception {
        RealMatrix inGrams = DATA.copy();
        // Scales feature 2 by 1000, as if its unit had changed.
        inGrams.setRow(2, DATA.getRowVector(2).mapMultiply(1000).toArray());
        // With pre-scaling on, the explanations stay identical.
        assertEquals(detect(DATA, MAX_RANK, 1).getExplanation(), detect(inGrams, MAX_RANK, 1).getExplanation());
    }

    @Test
    public void driftFlagAndDetectedAttributesGoToTheTracker() throws Exception {
        // Window 100, tolerance 0.5: more than 50 anomalies among the tracked points is a drift.
        MatrixSketching everything = detect(DATA, AUTO_SET_THRESHOLD, 1e-9);
        // The 15 flagged points are not more than 50 of the window of 100, so there is no drift
        // yet.
        assertEquals(false, everything.getSketch().getConceptDriftTracker().isDriftIdentified());
        // Detecting all 60 points again at the same threshold pushes the tracked anomaly count
        // past 50.
        detect(everything, DATA, AUTO_SET_THRESHOLD, 1e-9, false, null);
        assertEquals(true, everything.getSketch().getConceptDriftTracker().isDriftIdentified());

        ConceptDriftTracker tracker = detect(DATA, MAX_RANK, 1).getSketch().getConceptDriftTracker();
        // For point 5, the tracker records the one feature that explains it.
        assertEquals(Set.of("1"), tracker.getDetectedAttributesChronology().get(5));
    }

    @Test
    public void deepExplanationDrillsDownAndNamesCauses() throws Exception {
        // Without deep training there is no deep explanation.
        assertNull(detect(DATA, MAX_RANK, 1).getDeepExplanation());

        MatrixSketching deep = train(DATA, SKETCH_UPDATE, true, true, 25);
        HashMap<String, List<SignificantLinks>> links = new HashMap<>();
        // Two causal links into feature 1, one from feature 0 and one from feature 2.
        links.put("1", List.of(new SignificantLinks("0", 1, 0.8, 0.001), new SignificantLinks("2", 2, 0.1, 0.001)));
        deep.getSketch().setCausalLinks(links);
        // Detects on all three rows with the names a, b and c, so feature 1 is reported as b.
        detect(deep, DATA.getSubMatrix(0, 2, 25, 39), MAX_RANK, 1, true, new JSONArray("[\"a\",\"b\",\"c\"]"));
        Map<String, Map<String, Double>> drillDown = deep.getDeepExplanation().get(5).get("b");
        // The drill-down for b is a rise, so the actual value exceeds the expected one.
        assertTrue(drillDown.get("Rise").get("actual") > drillDown.get("Rise").get("expected"));
        // Only the link from feature 0, named a, is reported as a cause, with its 0.8.
        assertEquals(Map.of("a", 0.8), drillDown.get("Cause"));
    }
}
