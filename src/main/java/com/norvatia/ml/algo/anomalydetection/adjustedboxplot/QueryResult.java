/*
 * Holds the statistics of one adjusted box plot, set once through the constructor and read back
 * through getters or as a one-element JSON array. toJSON writes every number as a string via
 * String.valueOf and the outliers as the text of Arrays.toString, so a JSON reader gets strings
 * rather than numbers.
 */
package com.norvatia.ml.algo.anomalydetection.adjustedboxplot;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Summary of one adjusted box plot.
 */
public class QueryResult implements QueryResponse {

  private double medcouple = 0.0;
  private double q1 = 0.0;
  private double q2 = 0.0;
  private double q3 = 0.0;
  private double lowerFence = 0.0;
  private double upperFence = 0.0;
  private double interQuartileRange = 0.0;
  private double notchMargin = 0.0;
  private double lowerNotch = 0.0;
  private double upperNotch = 0.0;
  private double[] outliers = null;

  /**
   * Protected, so instances are built only from this package or subclasses; the arguments are
   * stored as given, with no checks, and the outliers array is kept without a copy.
   */
  protected QueryResult(double medcouple, double q1, double q2, double q3, double lowerFence,
      double upperFence, double interQuartileRange, double notchMargin, double lowerNotch,
      double upperNotch, double[] outliers) {

    this.medcouple = medcouple;
    this.q1 = q1;
    this.q2 = q2;
    this.q3 = q3;
    this.lowerFence = lowerFence;
    this.upperFence = upperFence;
    this.interQuartileRange = interQuartileRange;
    this.notchMargin = notchMargin;
    this.lowerNotch = lowerNotch;
    this.upperNotch = upperNotch;
    this.outliers = outliers;

  }

  public double getMedcouple() {
    return medcouple;
  }

  public double getQ1() {
    return q1;
  }

  public double getQ2() {
    return q2;
  }

  public double getQ3() {
    return q3;
  }

  public double getLowerFence() {
    return lowerFence;
  }

  public double getUpperFence() {
    return upperFence;
  }

  public double getInterQuartileRange() {
    return interQuartileRange;
  }

  public double getNotchMargin() {
    return notchMargin;
  }

  public double getLowerNotch() {
    return lowerNotch;
  }

  public double getUpperNotch() {
    return upperNotch;
  }

  /**
   * Returns the stored array itself, so a caller who changes it changes this result too.
   */
  public double[] getOutliers() {
    return outliers;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JSONArray toJSON() {

    // Each value goes in as text: String.valueOf(0.5) gives "0.5", and a null outliers array
    // becomes the text "null" through Arrays.toString.
    JSONObject jsonObject = new JSONObject().put("medcouple", String.valueOf(medcouple))
        .put("Q1", String.valueOf(q1)).put("Q2", String.valueOf(q2)).put("Q3", String.valueOf(q3))
        .put("lowerFence", String.valueOf(lowerFence)).put("upperFence", String.valueOf(upperFence))
        .put("interQuartileRange", String.valueOf(interQuartileRange))
        .put("notchMargin", String.valueOf(notchMargin)).put("lowerNotch", String.valueOf(lowerNotch))
        .put("upperNotch", String.valueOf(upperNotch)).put("outliers", Arrays.toString(outliers));

    // The single object is wrapped in an array to match the JSONArray return type of toJSON.
    return new JSONArray().put(jsonObject);

  }

}
