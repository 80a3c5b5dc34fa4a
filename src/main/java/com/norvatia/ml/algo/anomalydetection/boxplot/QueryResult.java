/*
 * Holds the figures of one box plot computation and renders them as JSON for the query layer.
 * BoxPlot fills it through the constructor. The protected setters each return the same instance,
 * so values can be changed in a chain. toJSON writes every field as a string inside a one-element
 * JSONArray.
 */
package com.norvatia.ml.algo.anomalydetection.boxplot;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryResult implements QueryResponse {

  /**
   * BoxPlot stores the whisker ends in q0 and q4, not the raw minimum and maximum, so they differ
   * from the extreme samples whenever outliers exist.
   */
  private double q0 = 0.0;
  private double q1 = 0.0;
  private double q2 = 0.0;
  private double q3 = 0.0;
  private double q4 = 0.0;
  private double interQuartileRange = 0.0;
  /**
   * The whisker coefficient times the IQR; the fences are q1 minus and q3 plus this margin.
   */
  private double whiskerMarginTukeyStyle = 0.0;
  private double notchMargin = 0.0;
  private double lowerNotch = 0.0;
  private double upperNotch = 0.0;
  /**
   * Null until set. The constructor and setter keep the given array reference, and getOutliers
   * hands back that same array, so changes made through it show in later toJSON output.
   */
  private double[] outliers = null;

  protected QueryResult(double q0, double q1, double q2, double q3, double q4,
      double interQuartileRange, double whiskerMargin, double notchMargin, double lowerNotch,
      double upperNotch, double[] outliers) {

    this.q0 = q0;
    this.q1 = q1;
    this.q2 = q2;
    this.q3 = q3;
    this.q4 = q4;
    this.interQuartileRange = interQuartileRange;
    this.whiskerMarginTukeyStyle = whiskerMargin;
    this.notchMargin = notchMargin;
    this.lowerNotch = lowerNotch;
    this.upperNotch = upperNotch;
    this.outliers = outliers;

  }

  public double getQ0() {
    return q0;
  }

  /**
   * Each setter returns this, so several fields can be overwritten in one chained expression.
   */
  protected QueryResult setQ0(double q0) {
    this.q0 = q0;
    return this;
  }

  public double getQ1() {
    return q1;
  }

  protected QueryResult setQ1(double q1) {
    this.q1 = q1;
    return this;
  }

  public double getQ2() {
    return q2;
  }

  protected QueryResult setQ2(double q2) {
    this.q2 = q2;
    return this;
  }

  public double getQ3() {
    return q3;
  }

  protected QueryResult setQ3(double q3) {
    this.q3 = q3;
    return this;
  }

  public double getQ4() {
    return q4;
  }

  protected QueryResult setQ4(double q4) {
    this.q4 = q4;
    return this;
  }

  public double getInterQuartileRange() {
    return interQuartileRange;
  }

  protected QueryResult setInterQuartileRange(double interQuartileRange) {
    this.interQuartileRange = interQuartileRange;
    return this;
  }

  public double getWhiskerMarginTukeyStyle() {
    return whiskerMarginTukeyStyle;
  }

  protected QueryResult setWhiskerMarginTukeyStyle(double whiskerMarginTukeyStyle) {
    this.whiskerMarginTukeyStyle = whiskerMarginTukeyStyle;
    return this;
  }

  public double getNotchMargin() {
    return notchMargin;
  }

  protected QueryResult setNotchMargin(double notchMargin) {
    this.notchMargin = notchMargin;
    return this;
  }

  public double getLowerNotch() {
    return lowerNotch;
  }

  protected QueryResult setLowerNotch(double lowerNotch) {
    this.lowerNotch = lowerNotch;
    return this;
  }

  public double getUpperNotch() {
    return upperNotch;
  }

  protected QueryResult setUpperNotch(double upperNotch) {
    this.upperNotch = upperNotch;
    return this;
  }

  public double[] getOutliers() {
    return outliers;
  }

  protected QueryResult setOutliers(double[] outliers) {
    this.outliers = outliers;
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JSONArray toJSON() {

    // Numbers are written as strings via String.valueOf, not as JSON numbers. Outliers become
    // Arrays.toString text such as "[1.0, 2.0]", or "null" when the array is null, rather than a
    // JSON array.
    JSONObject jsonObject = new JSONObject().put("Q0", String.valueOf(q0)).put("Q1",
        String.valueOf(q1)).put("Q2", String.valueOf(q2)).put("Q3", String.valueOf(q3)).put("Q4",
            String.valueOf(q4)).put("interQuartileRange", String.valueOf(interQuartileRange)).put(
                "whiskerMarginTukeyStyle", String.valueOf(whiskerMarginTukeyStyle)).put("notchMargin",
                    String.valueOf(notchMargin)).put("lowerNotch", String.valueOf(lowerNotch)).put(
                        "upperNotch",
                        String.valueOf(upperNotch)).put("outliers", Arrays.toString(outliers));

    // The single object is wrapped to fit the JSONArray return type of QueryResponse.toJSON.
    return new JSONArray().put(jsonObject);

  }

}
