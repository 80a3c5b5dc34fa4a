package com.norvatia.ml.statistics;

import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;

/**
 * Descriptive statistics of a sample.
 */
public class BasicStatistics {

  private final double[] samples;

  public BasicStatistics(double[] samples) {
    this.samples = samples;
  }

  /**
   * Sample standard deviation (divides by n - 1).
   */
  public double getStandardDeviation() {
    return new StandardDeviation(true).evaluate(samples);
  }

}
