package com.norvatia.ml.algo.anomalydetection.ensemble;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result of the ensemble anomaly detector: the standard deviation of each feature, the expected
 * values (points x features) and the drill-down of each anomaly. The setters return this so they
 * can be chained.
 */
public class QueryResult implements QueryResponse {

  private double[] stdevVector;
  private double[][] expectedValues;
  private Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation;

  public double[] getStdevVector() {
    return stdevVector;
  }

  public QueryResult setStdevVector(double[] stdevVector) {
    this.stdevVector = stdevVector;
    return this;
  }

  public double[][] getExpectedValues() {
    return expectedValues;
  }

  public QueryResult setExpectedValues(double[][] expectedValues) {
    this.expectedValues = expectedValues;
    return this;
  }

  public Map<Integer, Map<String, Map<String, Map<String, Double>>>> getDeepExplanation() {
    return deepExplanation;
  }

  public QueryResult setDeepExplanation(
      Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation) {
    this.deepExplanation = deepExplanation;
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JSONArray toJSON() {
    JSONObject jsonObject = new JSONObject().put("stdevVector", new JSONArray(stdevVector))
        .put("expectedValues", new JSONArray(expectedValues))
        .put("deepExplanation", new JSONObject(deepExplanation));
    return new JSONArray().put(jsonObject);
  }

}
