/*
 * Runs anomaly detection on a matrix whose rows are observations and whose columns are features,
 * choosing the path by feature count. A single column goes to the RPCA OutlierDetector, whose
 * lower and upper anomalies are rebuilt into a per-index explanation map. Two or more columns are
 * trained and checked by MatrixSketching on the transposed data, and each feature is then run
 * through RPCA separately for expected values. Both paths put a population-by-feature matrix of
 * expected values and a per-feature standard deviation vector into the result.
 */
package com.norvatia.ml.algo.anomalydetection.ensemble;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketching;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingParameters;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector;
import com.norvatia.ml.algo.anomalydetection.rpca.OutlierDetector;
import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONArray;

public class AnomalyDetectionExecutor extends Executor {

  /**
   * Anomaly detection wrapper. <br>
   * <br>
   * For 2 features or more, internally uses MatrixSketching algorithm. <br>
   * <br>
   * for 1 feature, internally uses RPCA algorithm (Robust principal component analysis based
   * anomaly detection).
   * 
   */
  public QueryResponse executeAlgorithm(double[][] data, AnomalyDetectionParameters parameters)
      throws MLException {

    // Rejects null input and inputs with fewer rows than the sketching minimum; only the row count
    // is checked here.
    if (data == null || data.length < MatrixSketchingParameters.MIN_OBSERVATIONS) {
      throw new MLException(StatusCode.BAD_REQUEST, "Insufficient observations !", null);
    }

    /*
     * Parameters segregated as per intent
     */
    boolean ADFT = parameters.doADFT();
    // These flags pass unchanged to every RPCA call and to MatrixSketching.detect, so both paths
    // apply them alike.
    boolean forceDiff = parameters.isForceDiff();
    boolean count = parameters.isCount();
    boolean percentage = parameters.isPercentage();
    boolean reportAsInteger = parameters.reportAsInteger();
    boolean suppressNegatives = parameters.isSuppressNegatives();
    JSONArray attributeOrder = parameters.getAttributeOrder();

    // The width of the first row is taken as the feature count for every row.
    int featureDimension = data[0].length;
    int population = data.length;
    // Filled column by column: one column per feature and one row per observation.
    RealMatrix expectedValues = MatrixUtils.createRealMatrix(population, featureDimension);

    if (featureDimension == 1) {

      double[] singleColumnData = MatrixUtils.createRealMatrix(data).getColumn(0);

      List<Double> rpcaData =
          Arrays.stream(singleColumnData).boxed().collect(Collectors.toList());

      // The trailing numeric arguments are the same fixed values used in the per-feature loop
      // below; editing one call without the other makes the two paths diverge.
      com.norvatia.ml.algo.anomalydetection.rpca.QueryResult rpcaResult =
          new OutlierDetector().detectOutlier(rpcaData, ADFT, forceDiff, count, percentage,
              reportAsInteger, suppressNegatives, 0, population, 10, 7, 0.0, 0.2, 0.0, 0.0);

      // ---------------------------------------------Drilled down data

      Map<Integer, Map<String, Double>> lowerAnomalies = rpcaResult.getLowerAnomalies();
      Map<Integer, Map<String, Double>> upperAnomalies = rpcaResult.getUpperAnomalies();
      Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation =
          new TreeMap<Integer, Map<String, Map<String, Map<String, Double>>>>();

      Map<String, Map<String, Map<String, Double>>> attributeMap = null;
      Map<String, Map<String, Double>> coreMap = null;
      // Anomalies are labelled with the first name in attributeOrder, or "0" when no order is
      // given.
      String attributeName =
          (attributeOrder == null || attributeOrder.isEmpty()) ? "0" : attributeOrder.getString(0);

      // Keyed by observation index in a TreeMap, so the explanation comes out in index order;
      // lower anomalies are labelled Fall and upper ones Rise.
      for (Integer eachAnomalyIndex : lowerAnomalies.keySet()) {

        coreMap = new HashMap<String, Map<String, Double>>();
        coreMap.put("Fall", lowerAnomalies.get(eachAnomalyIndex));
        attributeMap = new HashMap<String, Map<String, Map<String, Double>>>();
        attributeMap.put(attributeName, coreMap);
        deepExplanation.put(eachAnomalyIndex, attributeMap);
      }

      // Runs after the Fall loop, so an index present in both maps keeps only its Rise entry,
      // because put replaces the whole attribute map for that index.
      for (Integer eachAnomalyIndex : upperAnomalies.keySet()) {

        coreMap = new HashMap<String, Map<String, Double>>();
        coreMap.put("Rise", upperAnomalies.get(eachAnomalyIndex));
        attributeMap = new HashMap<String, Map<String, Map<String, Double>>>();
        attributeMap.put(attributeName, coreMap);
        deepExplanation.put(eachAnomalyIndex, attributeMap);
      }

      // ---------------------------------------------Drill down end


      expectedValues.setColumn(0, rpcaResult.getExpectedValues());

      // The standard deviation vector has a single entry, computed over the raw column values.
      return new QueryResult().setStdevVector(
          new double[] {new BasicStatistics(rpcaData.stream().mapToDouble(d -> d).toArray())
              .getStandardDeviation()}).setExpectedValues(expectedValues.getData()).setDeepExplanation(deepExplanation);
    }
    
    // The sketching path uses default MatrixSketchingParameters; apart from the flags and
    // attribute order, only the criterion and its value come from the caller.
    MatrixSketchingParameters msParameters = new MatrixSketchingParameters();
    
    MatrixSketching matrixSketch = new MatrixSketching();
    // Training and detection both receive the transposed data, with features as rows and
    // observations as columns.
    matrixSketch.train(StreamingAnomalyDetector.getMatrixTranspose(data), StreamingAnomalyDetector.MatrixSketchingType.SKETCH_UPDATE, true,
        msParameters.isCausalExplain(), msParameters.isCustomSplit(), msParameters.preScale(),
        data[0].length, msParameters.getMinDataPointsForPCMCI(), msParameters.getLag(),
        msParameters.getConceptDriftTolerance(), StreamingAnomalyDetector.Granularity.STATIC,
        attributeOrder);

    RealMatrix matrix =
        MatrixUtils.createRealMatrix(StreamingAnomalyDetector.getMatrixTranspose(data));

    matrixSketch.detect(matrix, msParameters.isCausalExplain(),
        ADFT, forceDiff, count, percentage, reportAsInteger, suppressNegatives, MatrixSketchingParameters.RPCA_LEAST_SEASON,
        parameters.getCriterionValue(), msParameters.getCausalThreshold(),
        parameters.getCriterion(), null,
        StreamingAnomalyDetector.getCurrentTimeInstance(0L, msParameters.getTimeZoneId()),
        StreamingAnomalyDetector.Granularity.STATIC, attributeOrder);

    List<Double> rpcaData = null;
    double[] stdev = new double[featureDimension];

    // Each feature row goes through RPCA on its own, apart from the sketch, to give that feature's
    // expected values and standard deviation.
    for (int eachFeature = 0; eachFeature < featureDimension; eachFeature++) {

      rpcaData = Arrays.stream(matrix.getRow(eachFeature)).boxed().collect(Collectors.toList());

      expectedValues.setColumn(eachFeature,
          new OutlierDetector().detectOutlier(rpcaData, ADFT, forceDiff, count, percentage,
              reportAsInteger, suppressNegatives, 0, population, 10, 7, 0.0, 0.2, 0.0, 0.0)
              .getExpectedValues());

      stdev[eachFeature] =
          new BasicStatistics(rpcaData.stream().mapToDouble(d -> d).toArray()).getStandardDeviation();

    }

    // The explanation comes from the sketch's detect run, not from the per-feature RPCA calls.
    return new QueryResult().setStdevVector(stdev).setExpectedValues(expectedValues.getData()).setDeepExplanation(matrixSketch.getDeepExplanation());

  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void preExecutorProcess(Data data, AlgorithmParameters algorithmParameters,
      String modelType) throws MLException {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected QueryResponse executeAlgorithm(Data data, AlgorithmParameters algorithmParameters,
      String modelType) throws MLException {
    // This Data-based entry point yields null; results come from the double[][] overload above.
    return null;
  }


}
