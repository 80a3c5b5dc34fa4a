/*
 * Runs matrix sketching anomaly detection on data passed in with the call, without loading a
 * stored model. The two numeric overloads check the point count and bring the data into the
 * features-by-points layout. They then call detect, which trains a new sketch on that data and
 * scores the same matrix against it. The string overload trains on comma-separated training
 * records and then scores each query record on its own, merging the per-record results. No state
 * is kept between calls, because each call builds its own MatrixSketching.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.linear.MatrixUtils;

public class MatrixSketchingExecutor extends Executor {

    public QueryResult executeAlgorithm(List<List<Double>> data,
            MatrixSketchingParameters parameters) throws MLException {

        if (data != null && !data.isEmpty() && data.size() >= MatrixSketchingParameters.MIN_OBSERVATIONS) {
            // The list holds one inner list per point, as its size check shows, so it is
            // transposed into the features x points layout that detect and the array overload
            // expect.
            double[][] dataArrayTransposed = StreamingAnomalyDetector.getTransposedMatrix(data);
            return detect(dataArrayTransposed, parameters);
        } else {
            throw new MLException(StatusCode.BAD_REQUEST, "Insufficient observations !", null);
        }
    }

    public QueryResult executeAlgorithm(double[][] data,
            MatrixSketchingParameters parameters) throws MLException {

        // Unlike the list overload, this array is passed on without transposition, so callers must
        // supply it already in the transposed layout (features x points): at least 7 points.
        if (data != null && data.length > 0 && data[0].length >= MatrixSketchingParameters.MIN_OBSERVATIONS) {
            return detect(data, parameters);
        } else {
            throw new MLException(StatusCode.BAD_REQUEST, "Insufficient observations !", null);
        }
    }

    private QueryResult detect(double[][] data, MatrixSketchingParameters parameters) throws MLException {

        // Training and detection use the same matrix, so every point is scored against a sketch
        // built from it, and the training type is fixed to SKETCH_UPDATE instead of coming from
        // the parameters.
        MatrixSketching matrixSketch = new MatrixSketching();

        // Giving access to normal behaviour and subsequent deviations from this norm 
        // from this mode of execution we explain the identified anomalies
        matrixSketch.train(
                data,
                StreamingAnomalyDetector.MatrixSketchingType.SKETCH_UPDATE,
                parameters.isDeepExplain(),
                parameters.isCausalExplain(),
                parameters.isCustomSplit(),
                parameters.preScale(),
                parameters.getCDIdentificationWindow(),
                parameters.getMinDataPointsForPCMCI(),
                parameters.getLag(),
                parameters.getConceptDriftTolerance(),
                parameters.getCurrentGranularity(),
                parameters.getAttributeOrder()
        );

        // Detection here gets no past-week matrix, a time instance built from timestamp 0 in the
        // parameters' zone, and STATIC granularity.
        matrixSketch.detect(
                MatrixUtils.createRealMatrix(data),
                parameters.isCausalExplain(),
                false,
                false,
                parameters.isCount(),
                parameters.isPercentage(),
                parameters.reportAsInteger(),
                parameters.isSuppressNegatives(),
                MatrixSketchingParameters.RPCA_LEAST_SEASON,
                parameters.getCriterionValue(),
                parameters.getCausalThreshold(),
                parameters.getCriterion(),
                null,
                StreamingAnomalyDetector.getCurrentTimeInstance(0, parameters.getTimeZoneId()),
                StreamingAnomalyDetector.Granularity.STATIC,
                parameters.getAttributeOrder()
        );

        // The drift flag is read from the concept drift tracker of the sketch built during this
        // call.
        return new QueryResult(
                matrixSketch.getSketch().getConceptDriftTracker().isDriftIdentified(),
                matrixSketch.getNormalIndices(),
                matrixSketch.getAnomalyIndices(),
                matrixSketch.getExplanation(),
                matrixSketch.getDeepExplanation()
        );
    }

    public QueryResult executeAlgorithm(List<String> trainData, List<String> queryData,
            MatrixSketchingParameters parameters) throws MLException {

        QueryResult result = null;

        // Training needs at least MIN_OBSERVATIONS records and querying at least one; the training
        // check runs first, so when both are short only the training error is reported.
        if (trainData != null && !trainData.isEmpty() && trainData.size() >= MatrixSketchingParameters.MIN_OBSERVATIONS) {
            if (queryData == null || queryData.isEmpty()) {
                throw new MLException(StatusCode.BAD_REQUEST, "Insufficient observations in queryData , atleast 1 record is required !", null);
            }
        } else {
            throw new MLException(StatusCode.BAD_REQUEST, "Insufficient observations in trainData, atleast 7 records are required !", null);
        }

        boolean deepExplain = parameters.isDeepExplain();
        // The feature count comes only from the first training record's comma-separated fields, so
        // "1.0,2.5,3.1" gives 3, and every query record is later parsed into that many features.
        int featureSpace = trainData.get(0).split(",").length;

        // Unlike detect, this path trains with the sketching algorithm chosen in the parameters.
        MatrixSketching matrixSketch = new MatrixSketching();

        // Giving access to normal behaviour and subsequent deviations from this norm 
        // from this mode of execution we explain the identified anomalies
        matrixSketch.train(
                StreamingAnomalyDetector.getDataMatrix(trainData),
                parameters.getSketchingAlgorithm(),
                deepExplain,
                parameters.isCausalExplain(),
                parameters.isCustomSplit(),
                parameters.preScale(),
                parameters.getCDIdentificationWindow(),
                parameters.getMinDataPointsForPCMCI(),
                parameters.getLag(),
                parameters.getConceptDriftTolerance(),
                parameters.getCurrentGranularity(),
                parameters.getAttributeOrder()
        );

        int queryPoints = queryData.size();

        List<Integer> normalIndices = new ArrayList<>();
        List<Integer> anomalyIndices = new ArrayList<>();
        List<Integer> eachAnomalyIndicesList = null;

        // Exactly one of the two maps is created, chosen by deepExplain, and the other one stays
        // null in the returned result.
        Map<Integer, Map<String, Double>> explanation = deepExplain ? null : new HashMap<>();
        Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation = deepExplain ? new HashMap<>() : null;

        // Each query record becomes its own one-point matrix and is detected separately against
        // the same trained sketch, so each call's anomaly list is either empty or points at that
        // single point.
        for (int eachRecord = 0; eachRecord < queryPoints; eachRecord++) {

            matrixSketch.detect(
                    MatrixUtils.createRealMatrix(StreamingAnomalyDetector.getTransposedDataMatrix(queryData.get(eachRecord), featureSpace)),
                    parameters.isCausalExplain(),
                    false,
                    false,
                    parameters.isCount(),
                    parameters.isPercentage(),
                    parameters.reportAsInteger(),
                    parameters.isSuppressNegatives(),
                    MatrixSketchingParameters.RPCA_LEAST_SEASON,
                    parameters.getCriterionValue(),
                    parameters.getCausalThreshold(),
                    parameters.getCriterion(),
                    null,
                    StreamingAnomalyDetector.getCurrentTimeInstance(0, parameters.getTimeZoneId()),
                    StreamingAnomalyDetector.Granularity.STATIC,
                    parameters.getAttributeOrder()
            );

            eachAnomalyIndicesList = matrixSketch.getAnomalyIndices();

            if (eachAnomalyIndicesList.isEmpty()) {
                normalIndices.add(eachRecord);
            } else {
                // The explanation is read at key 0, the only point in the one-point matrix, and
                // stored under the record's position in queryData; if the third record is
                // anomalous, anomalyIndices gets 2 and the explanation is keyed 2.
                anomalyIndices.add(eachRecord);
                if (deepExplain) {
                    deepExplanation.put(eachRecord, matrixSketch.getDeepExplanation().get(0));
                } else {
                    explanation.put(eachRecord, matrixSketch.getExplanation().get(0));
                }
            }
        }

        // This path always reports no drift and returns only the merged per-record indices and
        // explanations.
        result = new QueryResult(false, normalIndices, anomalyIndices, explanation, deepExplanation);

        return result;
    }

    @Override
    protected QueryResponse executeAlgorithm(Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException {
        return null;
    }

    @Override
    protected void preExecutorProcess(Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException {

    }
}
