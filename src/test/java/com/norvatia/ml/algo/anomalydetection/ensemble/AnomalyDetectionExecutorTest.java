/*
 * Checks that the ensemble executor handles a points-by-features matrix of three features and a
 * matrix of one feature by different routes. Both runs must explain the point where feature b
 * rises.
 */
package com.norvatia.ml.algo.anomalydetection.ensemble;

import static org.junit.Assert.*;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingExecutorTest;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.MatrixSketchingCriterion;

import java.util.Set;

import org.apache.commons.math3.linear.MatrixUtils;
import org.json.JSONArray;
import org.junit.Test;

public class AnomalyDetectionExecutorTest {

  @Test
  public void oneFeatureGoesThroughRpcaAndSeveralThroughTheSketch() throws Exception {
    // Points x features: three correlated features, feature "b" rises by 8 at point 30.
    double[][] data = StreamingAnomalyDetector.getMatrixTranspose(
        StreamingAnomalyDetector.getTransposedMatrix(MatrixSketchingExecutorTest.correlatedRecords()));
    AnomalyDetectionParameters parameters = new AnomalyDetectionParameters();
    // The MAX_RANK criterion is set with value 1, and the explanations name features a, b and c by
    // position.
    parameters.setCriterion(MatrixSketchingCriterion.MAX_RANK).setCriterionValue(1)
        .setAttributeOrder(new JSONArray("[\"a\",\"b\",\"c\"]"));

    QueryResult several = (QueryResult) new AnomalyDetectionExecutor().executeAlgorithm(data, parameters);
    // Expected values hold one entry per feature for each of the 60 points.
    assertEquals(3, several.getExpectedValues()[59].length);
    // At point 30, only b, the feature shifted by 8, is explained, and it is explained as a rise.
    assertEquals(Set.of("Rise"), several.getDeepExplanation().get(30).get("b").keySet());
    assertEquals(1, several.getDeepExplanation().get(30).size());

    // Takes column 1, which is feature b, as a 60 x 1 matrix.
    double[][] single = MatrixUtils.createColumnRealMatrix(MatrixUtils.createRealMatrix(data).getColumn(1)).getData();
    QueryResult one = (QueryResult) new AnomalyDetectionExecutor().executeAlgorithm(single, parameters);
    assertEquals(1, one.getExpectedValues()[0].length);
    // With one column, the explanation is keyed by the first name in the attribute order, a, even
    // though the data is feature b.
    assertTrue(one.getDeepExplanation().get(30).get("a").containsKey("Rise"));
  }

}
