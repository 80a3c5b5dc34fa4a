/*
 * Detects anomalies in a stream of points by keeping a sketch of normal data, a features x points
 * matrix with one column per point. train builds the sketch, by Frequent Directions or truncated
 * SVD, from the data (min-max scaled when asked) and keeps the last RETAIN raw columns as a
 * lookup. detect projects scaled points off the sketch's top left singular directions, scores each
 * point by its residual norm, flags those over a threshold and explains them. All state between
 * calls lives in the SketchMatrix, so train or setSketch must run before detect, addToSketch or
 * triggerIncrementalFeatureSpaceSketchUpdate.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import static com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingParameters.*;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.Granularity;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.MatrixSketchingCriterion;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.MatrixSketchingType;
import com.norvatia.ml.algo.anomalydetection.rpca.OutlierDetector;
import com.norvatia.ml.algo.causalinference.pcmci.PCMCI;
import com.norvatia.ml.algo.causalinference.pcmci.PCMCI.CondTest;
import com.norvatia.ml.algo.causalinference.pcmci.SignificantLinks;
import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Streaming anomaly detection through matrix sketching. The sketch keeps the principal directions
 * of normal data (features x points, a column per point); a point is scored by the norm of its
 * residual off the top directions, and each feature's share of that residual explains it.
 */
public class MatrixSketching {

    /**
     * Holds every piece of state kept between calls: the sketch, the raw lookup, the scaling
     * ranges, the attribute order, the pending feature changes and the causal links.
     */
    private SketchMatrix sketch;
    /**
     * These four hold the results of the latest detect call and are replaced on each call; they
     * stay null until the first one.
     */
    private List<Integer> normalIndices;
    private List<Integer> anomalyIndices;
    private Map<Integer, Map<String, Double>> explanation;
    private Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation;

    /**
     * Builds the sketch of data (features x points): Frequent Directions for SKETCH_UPDATE, the
     * truncated SVD for SKETCH_SVD, with as many sketch columns as features. With customSplit only
     * the first half of the points builds the sketch. The lookup keeps the last RETAIN points.
     */
    public SketchMatrix train(double[][] data, MatrixSketchingType sketchingType, boolean deepExplain,
            boolean causalExplain, boolean customSplit, boolean preScale, int cdIdentificationWindow,
            int minDataPointsForPCMCI, int lag, double conceptDriftTolerance, Granularity granularity,
            JSONArray attributeOrder) throws MLException {

        // Rows are features and columns are points; data with no rows fails here on data[0],
        // before the checks below.
        int features = data.length;
        int points = data[0].length;
        if (features > MAX_FEATURE_SPACE) {
            throw new MLException(StatusCode.BAD_REQUEST, "Currently supports only " + MAX_FEATURE_SPACE + " features !", null);
        }
        if (points < MIN_OBSERVATIONS) {
            throw new MLException(StatusCode.BAD_REQUEST, "Insufficient observations !", null);
        }

        // Each call starts a new sketch, so any earlier sketch, lookup, pending changes and links
        // are dropped.
        sketch = new SketchMatrix(new ConceptDriftTracker(cdIdentificationWindow, conceptDriftTolerance));
        sketch.setAttributeOrder(attributeOrder == null ? new JSONArray() : attributeOrder)
                .setCustomSplit(customSplit)
                .setCausalExplain(causalExplain);
        sketch.sketchingType = sketchingType;
        sketch.deepExplain = deepExplain;
        // Ranges come from all training points, even under customSplit, and stay fixed afterwards;
        // a constant feature has width 0, which scale treats as 1.
        if (preScale) {
            sketch.scalingRanges = new double[features][];
            for (int feature = 0; feature < features; feature++) {
                sketch.scalingRanges[feature] = new double[] {StatUtils.min(data[feature]), StatUtils.max(data[feature])};
            }
        }

        RealMatrix matrix = MatrixUtils.createRealMatrix(data);
        // With customSplit and 11 points, points / 2 is 5, so columns 0 to 4 build the sketch.
        RealMatrix sketchPoints = matrix.getSubMatrix(0, features - 1, 0, (customSplit ? points / 2 : points) - 1);
        // An all-zero square matrix: every column starts free for Frequent Directions, and its
        // column count sets the sketch size for both types.
        sketch.sketch = new double[features][features];
        // false keeps these points out of the lookup, which the next line sets from the unscaled
        // training data instead.
        addToSketch(sketchPoints, false);
        // The lookup holds raw values; detect scales it each time it uses it.
        sketch.lookUp = lastColumns(matrix, RETAIN).getData();

        // The point count must exceed minDataPointsForPCMCI strictly, otherwise no links are set
        // here. PCMCI receives the lookup transposed, with one row per point.
        if (causalExplain && points > minDataPointsForPCMCI) {
            // Links are kept whatever their strength; detect filters them by its causal threshold.
            PCMCI pcmci = new PCMCI(sketch.getGranularitySpecificLookUp().transpose().getData(), CondTest.PAR_CORR, null);
            sketch.setCausalLinks(pcmci.runPCMCI(PCMCI_MIN_LAG, lag, PCMCI_MAX_CONDITION_DIMENSION, PCMCI_MAX_CONDITIONS_PX,
                    PCMCI_MAX_CONDITIONS_PY, PCMCI_MAX_COMBINATIONS, null, PCMCI_ALPHA, null, 0));
        }
        return sketch;
    }

    /**
     * Detects anomalies among the points of data (features x points) against the sketch, explains
     * them, updates the concept drift tracker and, for STATIC, adds the normal points to the sketch.
     */
    public void detect(RealMatrix data, boolean causalExplain, boolean doADFT, boolean forceDiff, boolean count,
            boolean percentage, boolean reportAsInteger, boolean suppressNegatives, int leastSeason,
            double criterionValue, double causalThreshold, MatrixSketchingCriterion criterion,
            RealMatrix pastWeek, Calendar timeInstance, Granularity granularity, JSONArray attributeOrder)
            throws MLException {

        int features = data.getRowDimension();
        int batch = data.getColumnDimension();
        RealMatrix lookUp = sketch.getGranularitySpecificLookUp();
        // Works on a copy, so filling NaNs below leaves the caller's matrix unchanged.
        RealMatrix points = data.copy();
        // A missing attribute (NaN) takes its last lookup value.
        for (int feature = 0; feature < features; feature++) {
            for (int point = 0; point < batch; point++) {
                if (Double.isNaN(points.getEntry(feature, point))) {
                    // Uses the lookup's last column, so the lookup must have a row for every
                    // feature in data.
                    points.setEntry(feature, point, lookUp.getEntry(feature, lookUp.getColumnDimension() - 1));
                }
            }
        }

        // The sketch holds scaled values, so every matrix projected below is scaled first to match
        // it.
        SingularValueDecomposition svd = new SingularValueDecomposition(MatrixUtils.createRealMatrix(sketch.sketch));
        double[] singularValues = svd.getSingularValues();
        // The default rank always leaves at least one direction out; with a single feature it is
        // 0, and the whole scaled point is residual.
        int rank = Math.min(DEFAULT_REDUCED_DIMENSION, features - 1);
        List<Integer> scored = new ArrayList<>();
        for (int feature = 0; feature < features; feature++) {
            scored.add(feature);
        }
        // The first two criteria change only the rank; the FS_ criteria change only which features
        // are scored and keep the default rank. MAX_RANK truncates, so 2.7 gives rank 2.
        switch (criterion) {
            case PART_OF_ENERGY:
                rank = energyRank(singularValues, criterionValue);
                break;
            case MAX_RANK:
                rank = (int) criterionValue;
                break;
            case FS_THROUGH_CORR:
                scored = correlatedFeatures(lookUp, criterionValue);
                break;
            case FS_THROUGH_RANDOM:
                // Random selection uses the default randomness, so two calls on the same data may
                // score different features.
                Collections.shuffle(scored);
                scored = scored.subList(0, Math.min(features, (int) criterionValue));
                break;
            default:
                break;
        }
        // Caps the rank at the number of singular values, so the column range taken from U below
        // stays in bounds.
        rank = Math.min(rank, singularValues.length);

        RealMatrix projector = MatrixUtils.createRealIdentityMatrix(features);
        // With rank 0 the projector stays the identity, and each residual equals its scaled point.
        if (rank > 0) {
            RealMatrix directions = svd.getU().getSubMatrix(0, features - 1, 0, rank - 1);
            projector = projector.subtract(directions.multiply(directions.transpose()));
        }
        RealMatrix residuals = projector.multiply(scale(points));
        // Only the scored features count toward a point's score; an empty list gives all-zero
        // scores.
        double[] scores = scores(residuals, scored);
        double threshold = criterionValue;
        // AUTO_SET_THRESHOLD takes criterionValue as the threshold itself. Every other criterion
        // sets it to the mean plus three standard deviations of the lookup's own scores, so lookup
        // scores averaging 0.2 with deviation 0.05 give 0.35.
        if (criterion != MatrixSketchingCriterion.AUTO_SET_THRESHOLD) {
            double[] lookUpScores = scores(projector.multiply(scale(lookUp)), scored);
            threshold = StatUtils.mean(lookUpScores) + 3 * new BasicStatistics(lookUpScores).getStandardDeviation();
        }

        normalIndices = new ArrayList<>();
        anomalyIndices = new ArrayList<>();
        // A TreeMap keeps the explanations in ascending batch index.
        explanation = new TreeMap<>();
        for (int point = 0; point < batch; point++) {
            // The test is strictly greater, so a score equal to the threshold counts as normal.
            if (scores[point] > threshold) {
                anomalyIndices.add(point);
                Map<String, Double> shares = new HashMap<>();
                for (int feature : scored) {
                    double residual = residuals.getEntry(feature, point);
                    // A point's shares over the scored features sum to 1 before rounding:
                    // residuals 3 and 4 give score 5 and shares 0.36 and 0.64.
                    shares.put(name(attributeOrder, feature), MathUtils.fourDecimalFormat(residual * residual / (scores[point] * scores[point])));
                }
                explanation.put(point, shares);
            } else {
                normalIndices.add(point);
            }
        }

        // Reset on every call, so a drill-down from an earlier batch never carries over.
        deepExplanation = null;
        if (sketch.deepExplain) {
            deepExplanation = new TreeMap<>();
            // Every anomaly gets an entry, even if no feature adds details to it.
            for (int anomaly : anomalyIndices) {
                deepExplanation.put(anomaly, new HashMap<>());
            }
            // With no anomalies the feature loop has nothing to iterate over, and RPCA is never
            // called.
            for (int feature : anomalyIndices.isEmpty() ? new ArrayList<Integer>() : scored) {
                // Each feature's series is the past week (when given), then the lookup, then the
                // batch; history counts the values that come before the batch.
                List<Double> series = new ArrayList<>();
                if (pastWeek != null) {
                    Arrays.stream(pastWeek.getRow(feature)).forEach(series::add);
                }
                Arrays.stream(lookUp.getRow(feature)).forEach(series::add);
                int history = series.size();
                Arrays.stream(points.getRow(feature)).forEach(series::add);
                // RPCA runs on one feature at a time; its upper and lower anomalies are looked up
                // below by each anomaly's index within the batch.
                com.norvatia.ml.algo.anomalydetection.rpca.QueryResult rpcaResult = new OutlierDetector().detectOutlier(series,
                        doADFT, forceDiff, count, percentage, reportAsInteger, suppressNegatives, history, batch,
                        RPCA_RECENT_POINTS, leastSeason, RPCA_THRESHOLD, RPCA_FILTER_ANOMALIES_BELOW,
                        RPCA_FILTER_LOWER_ANOMALIES_BELOW, RPCA_FILTER_UPPER_ANOMALIES_BELOW);
                // Causes depend only on the feature, so one map is shared by all anomalies of this
                // feature.
                Map<String, Double> causes = causes(feature, causalExplain, causalThreshold, attributeOrder);
                for (int anomaly : anomalyIndices) {
                    Map<String, Map<String, Double>> detail = new HashMap<>();
                    if (rpcaResult.getUpperAnomalies().containsKey(anomaly)) {
                        detail.put("Rise", rpcaResult.getUpperAnomalies().get(anomaly));
                    }
                    if (rpcaResult.getLowerAnomalies().containsKey(anomaly)) {
                        detail.put("Fall", rpcaResult.getLowerAnomalies().get(anomaly));
                    }
                    // A feature is recorded only when it has a Rise or a Fall; a Cause never
                    // appears on its own.
                    if (!detail.isEmpty()) {
                        if (!causes.isEmpty()) {
                            detail.put("Cause", causes);
                        }
                        deepExplanation.get(anomaly).put(name(attributeOrder, feature), detail);
                    }
                }
            }
        }

        // An attribute holding at least an even share of the residual is recorded as detected.
        ConceptDriftTracker tracker = sketch.getConceptDriftTracker();
        tracker.update(anomalyIndices, batch);
        for (int anomaly : anomalyIndices) {
            HashSet<String> detected = new HashSet<>();
            explanation.get(anomaly).forEach((attribute, share) -> {
                // The cutoff is an even share of the point's scored features: with 4 features it
                // is 0.25, so shares 0.5, 0.3, 0.15 and 0.05 mark the first two.
                if (share >= 1.0 / explanation.get(anomaly).size()) {
                    detected.add(attribute);
                }
            });
            tracker.updateDetectedAttributesChronology(anomaly, batch, detected);
        }
        // timeInstance is read here for every granularity, so it must not be null.
        sketch.setLastUpdatedWeekDay(timeInstance.get(Calendar.DAY_OF_WEEK));

        // Only STATIC adds normal points to the sketch here; they go in with NaNs already filled
        // and are also appended to the lookup.
        if (granularity == Granularity.STATIC && !normalIndices.isEmpty()) {
            int[] rows = new int[features];
            // Selects every row and only the normal columns.
            Arrays.setAll(rows, row -> row);
            addToSketch(points.getSubMatrix(rows, normalIndices.stream().mapToInt(Integer::intValue).toArray()));
        }
    }

    /**
     * Streams the points (features x points, raw values) into the sketch and the lookup.
     */
    public void addToSketch(RealMatrix points) {
        // Unlike the training path, this one also appends the raw points to the lookup.
        addToSketch(points, true);
    }

    private void addToSketch(RealMatrix points, boolean toLookUp) {
        // The sketch takes scaled values, while the lookup takes raw ones.
        RealMatrix scaled = scale(points);
        // The column count set at training stays fixed across later updates and feature changes.
        int sketchSize = sketch.sketch[0].length;
        if (sketch.sketchingType == MatrixSketchingType.SKETCH_SVD) {
            // The SVD path appends the whole batch and reduces back to sketchSize columns without
            // shrinking, which keeps the top directions of the sketch and the batch together.
            sketch.sketch = reduce(append(MatrixUtils.createRealMatrix(sketch.sketch), scaled), sketchSize, false);
        } else {
            for (int point = 0; point < scaled.getColumnDimension(); point++) {
                // Frequent Directions: each point takes the first all-zero column; when none is
                // left, the shrinking reduce zeroes at least the last kept column and so frees it.
                int free = freeColumn(sketch.sketch);
                if (free < 0) {
                    sketch.sketch = reduce(MatrixUtils.createRealMatrix(sketch.sketch), sketchSize, true);
                    free = freeColumn(sketch.sketch);
                }
                for (int feature = 0; feature < sketch.sketch.length; feature++) {
                    sketch.sketch[feature][free] = scaled.getEntry(feature, point);
                }
            }
        }
        if (toLookUp) {
            sketch.lookUp = lastColumns(append(sketch.getGranularitySpecificLookUp(), points), RETAIN).getData();
        }
    }

    /**
     * A pending addition with MIN_OBSERVATIONS values joins the sketch, and an attribute missing
     * for MIN_OBSERVATIONS queries in a row leaves it. Nothing to do for CSV queries (null).
     */
    public void triggerIncrementalFeatureSpaceSketchUpdate(JSONObject queryJSON) {
        if (queryJSON == null) {
            return;
        }
        JSONArray order = sketch.getAttributeOrder();
        HashMap<String, ArrayList<Double>> pendingAdditions = sketch.getPendingAdditions();
        // Iterates over a copy of the keys because entries are removed inside the loop, which on
        // the live key set would throw ConcurrentModificationException.
        for (String attribute : new ArrayList<>(pendingAdditions.keySet())) {
            ArrayList<Double> values = pendingAdditions.get(attribute);
            if (values.size() >= MIN_OBSERVATIONS) {
                pendingAdditions.remove(attribute);
                double[] history = values.stream().mapToDouble(Double::doubleValue).toArray();
                // The new row has the lookup's width: a 5-column lookup and history [1, 2, 3] give
                // mean 2 and the row [2, 2, 1, 2, 3], with the known values filling the right end.
                double[] lookUpRow = new double[sketch.lookUp[0].length];
                Arrays.fill(lookUpRow, StatUtils.mean(history));
                int known = Math.min(lookUpRow.length, history.length);
                System.arraycopy(history, history.length - known, lookUpRow, lookUpRow.length - known, known);
                // Called before order.put, so order.length() is the index of a new last row,
                // matching the attribute's place at the end of the order.
                changeFeature(order.length(), lookUpRow, new double[] {StatUtils.min(history), StatUtils.max(history)});
                order.put(attribute);
            }
        }
        HashMap<String, Integer> pendingDeletions = sketch.getPendingDeletions();
        for (String attribute : new ArrayList<>(pendingDeletions.keySet())) {
            // An attribute is dropped once its count of missing queries reaches MIN_OBSERVATIONS;
            // its index is read from the order before either structure changes.
            if (pendingDeletions.get(attribute) >= MIN_OBSERVATIONS) {
                int index = order.toList().indexOf(attribute);
                pendingDeletions.remove(attribute);
                changeFeature(index, null, null);
                // Removed from the order only after changeFeature, so the index still refers to
                // the same attribute's rows.
                order.remove(index);
            }
        }
    }

    /**
     * Inserts a feature's rows at index, or removes them when lookUpRow is null.
     */
    private void changeFeature(int index, double[] lookUpRow, double[] range) {
        // An added feature gets a zero sketch row as wide as the sketch; a range row is added only
        // when ranges exist.
        sketch.sketch = withRow(sketch.sketch, index, lookUpRow == null ? null : new double[sketch.sketch[0].length]);
        sketch.lookUp = withRow(sketch.lookUp, index, lookUpRow);
        if (sketch.scalingRanges != null) {
            sketch.scalingRanges = withRow(sketch.scalingRanges, index, range);
        }
    }

    /**
     * Builds a new outer array whose remaining rows are the same row arrays, not copies. Inserting
     * at index shifts the rows from there down by one.
     */
    private static double[][] withRow(double[][] matrix, int index, double[] row) {
        List<double[]> rows = new ArrayList<>(Arrays.asList(matrix));
        if (row == null) {
            rows.remove(index);
        } else {
            rows.add(index, row);
        }
        return rows.toArray(new double[0][]);
    }

    /**
     * Min-max scaling with the ranges kept in the sketch (none when not pre-scaled).
     */
    private RealMatrix scale(RealMatrix points) {
        RealMatrix scaled = points.copy();
        double[][] ranges = sketch.scalingRanges;
        if (ranges != null) {
            for (int feature = 0; feature < scaled.getRowDimension(); feature++) {
                double width = ranges[feature][1] - ranges[feature][0];
                for (int point = 0; point < scaled.getColumnDimension(); point++) {
                    // Values outside the training range leave [0, 1]: the range [10, 20] maps 25
                    // to 1.5. A zero width maps x to x minus the minimum.
                    scaled.setEntry(feature, point, (scaled.getEntry(feature, point) - ranges[feature][0]) / (width == 0 ? 1 : width));
                }
            }
        }
        return scaled;
    }

    /**
     * Left singular vectors scaled by the singular values, in sketchSize columns; with shrink every
     * squared singular value is lowered by the smallest kept one (Frequent Directions).
     */
    private static double[][] reduce(RealMatrix matrix, int sketchSize, boolean shrink) {
        SingularValueDecomposition svd = new SingularValueDecomposition(matrix);
        double[] values = svd.getSingularValues();
        RealMatrix u = svd.getU();
        int kept = Math.min(values.length, sketchSize);
        // With shrink, singular values 5, 3 and 2 and sketchSize 3 give delta 4 and new values
        // sqrt(21), sqrt(5) and 0, so the last column comes back all zero.
        double delta = shrink ? values[kept - 1] * values[kept - 1] : 0;
        // Columns from kept onward stay zero, so a matrix with fewer rows than sketchSize still
        // leaves free columns.
        double[][] reduced = new double[matrix.getRowDimension()][sketchSize];
        for (int column = 0; column < kept; column++) {
            double value = Math.sqrt(Math.max(values[column] * values[column] - delta, 0));
            for (int row = 0; row < reduced.length; row++) {
                reduced[row][column] = u.getEntry(row, column) * value;
            }
        }
        return reduced;
    }

    /**
     * Returns the first column whose entries are all exactly zero, or -1 when every column holds
     * data.
     */
    private static int freeColumn(double[][] matrix) {
        for (int column = 0; column < matrix[0].length; column++) {
            int row = 0;
            while (row < matrix.length && matrix[row][column] == 0) {
                row++;
            }
            if (row == matrix.length) {
                return column;
            }
        }
        return -1;
    }

    /**
     * Returns the smallest rank whose running sum of squared singular values reaches share of the
     * total: values 3, 2 and 1 give a total of 14, so share 0.6 needs 8.4 and gives rank 1, while
     * 0.7 needs 9.8 and gives rank 2.
     */
    private static int energyRank(double[] singularValues, double share) {
        double total = StatUtils.sumSq(singularValues);
        double energy = 0;
        for (int rank = 0; rank < singularValues.length; rank++) {
            energy += singularValues[rank] * singularValues[rank];
            if (energy >= share * total) {
                return rank + 1;
            }
        }
        // Reached when share is above 1, or when rounding leaves the sum just short of the target.
        return singularValues.length;
    }

    /**
     * Features whose largest absolute correlation with another feature in the lookup reaches
     * the given value.
     */
    private static List<Integer> correlatedFeatures(RealMatrix lookUp, double correlation) {
        // The transpose gives one row per point, because PearsonsCorrelation treats rows as
        // observations.
        RealMatrix correlations = new PearsonsCorrelation(lookUp.transpose()).getCorrelationMatrix();
        List<Integer> selected = new ArrayList<>();
        for (int feature = 0; feature < correlations.getRowDimension(); feature++) {
            for (int other = 0; other < correlations.getColumnDimension(); other++) {
                // A feature is selected once, at the first other feature whose correlation reaches
                // the bound.
                if (other != feature && Math.abs(correlations.getEntry(feature, other)) >= correlation) {
                    selected.add(feature);
                    break;
                }
            }
        }
        return selected;
    }

    private static double[] scores(RealMatrix residuals, List<Integer> scored) {
        double[] scores = new double[residuals.getColumnDimension()];
        for (int point = 0; point < scores.length; point++) {
            for (int feature : scored) {
                scores[point] += residuals.getEntry(feature, point) * residuals.getEntry(feature, point);
            }
            scores[point] = Math.sqrt(scores[point]);
        }
        return scores;
    }

    /**
     * Causes of the feature among the stored links whose strength reaches the threshold.
     */
    private Map<String, Double> causes(int feature, boolean causalExplain, double causalThreshold, JSONArray attributeOrder) {
        // Links are keyed by the feature's index as a string, and each link's variable is parsed
        // as a feature index.
        Map<String, Double> causes = new HashMap<>();
        HashMap<String, List<SignificantLinks>> links = sketch.getCausalLinks();
        if (causalExplain && links != null && links.containsKey(String.valueOf(feature))) {
            for (SignificantLinks link : links.get(String.valueOf(feature))) {
                String cause = name(attributeOrder, Integer.parseInt(link.getVariable()));
                // For each cause, the link with the largest absolute strength at or above the
                // threshold wins, and its signed value is kept.
                if (Math.abs(link.getValue()) >= causalThreshold && Math.abs(link.getValue()) > Math.abs(causes.getOrDefault(cause, 0.0))) {
                    causes.put(cause, link.getValue());
                }
            }
        }
        return causes;
    }

    private static String name(JSONArray attributeOrder, int feature) {
        // Without an attribute order, the feature's index serves as its name.
        return (attributeOrder == null || attributeOrder.isEmpty()) ? String.valueOf(feature) : attributeOrder.getString(feature);
    }

    private static RealMatrix append(RealMatrix left, RealMatrix right) {
        // Both matrices must have the same row count; right's columns follow left's.
        RealMatrix joined = MatrixUtils.createRealMatrix(left.getRowDimension(), left.getColumnDimension() + right.getColumnDimension());
        joined.setSubMatrix(left.getData(), 0, 0);
        joined.setSubMatrix(right.getData(), 0, left.getColumnDimension());
        return joined;
    }

    private static RealMatrix lastColumns(RealMatrix matrix, int count) {
        int columns = matrix.getColumnDimension();
        // With fewer columns than count, the whole matrix is returned.
        return matrix.getSubMatrix(0, matrix.getRowDimension() - 1, Math.max(0, columns - count), columns - 1);
    }

    public SketchMatrix getSketch() {
        return sketch;
    }

    public void setSketch(SketchMatrix sketch) {
        this.sketch = sketch;
    }

    public List<Integer> getNormalIndices() {
        return normalIndices;
    }

    public List<Integer> getAnomalyIndices() {
        return anomalyIndices;
    }

    public Map<Integer, Map<String, Double>> getExplanation() {
        return explanation;
    }

    public Map<Integer, Map<String, Map<String, Map<String, Double>>>> getDeepExplanation() {
        return deepExplanation;
    }
}
