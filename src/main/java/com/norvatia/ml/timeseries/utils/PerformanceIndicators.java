package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.wrapper.util.MathUtils;

import java.util.Arrays;

/**
 * Error measures of estimates against the actual values, over their common length.
 */
public class PerformanceIndicators {

  private static final double Z_95 = 1.96;

  private final double rmse;
  private final double aicc;
  private final double bic;
  private final double mapdBasedAccuracy;
  private final double leps;
  private final double confidenceMargins;
  private final double predictionMargins;
  private final boolean round;

  /**
   * @param round           whether the indicators are reported to four decimals
   * @param hyperparameters the number of fitted parameters (k of AICc and BIC)
   */
  public PerformanceIndicators(double[] actual, double[] estimates, boolean round,
      int hyperparameters) {
    int n = Math.min(actual.length, estimates.length);
    int k = hyperparameters;
    double squares = 0;
    double absErrors = 0;
    double absActual = 0;
    double lepsSum = 0;
    double[] sorted = Arrays.copyOf(actual, n);
    Arrays.sort(sorted);
    for (int index = 0; index < n; index++) {
      double error = actual[index] - estimates[index];
      squares += error * error;
      absErrors += Math.abs(error);
      absActual += Math.abs(actual[index]);
      lepsSum += Math.abs(cdf(sorted, actual[index]) - cdf(sorted, estimates[index]));
    }
    double logLikelihoodTerm = n * Math.log(squares / n);
    this.round = round;
    this.rmse = Math.sqrt(squares / n);
    this.aicc = logLikelihoodTerm + 2.0 * k + 2.0 * k * (k + 1) / (n - k - 1);
    this.bic = logLikelihoodTerm + k * Math.log(n);
    this.mapdBasedAccuracy = Math.max(0, 1 - absErrors / absActual) * 100;
    this.leps = lepsSum / n;
    this.confidenceMargins = Z_95 * rmse / Math.sqrt(n);
    this.predictionMargins = Z_95 * rmse * Math.sqrt(1 + 1.0 / n);
  }

  /** The share of the sorted actual values at or below value. */
  private static double cdf(double[] sorted, double value) {
    int count = 0;
    while (count < sorted.length && sorted[count] <= value) {
      count++;
    }
    return (double) count / sorted.length;
  }

  private double report(double value) {
    return round ? MathUtils.fourDecimalFormat(value) : value;
  }

  public double getRMSE() {
    return report(rmse);
  }

  /** n ln(RSS / n) + 2k + 2k(k + 1) / (n - k - 1). */
  public double getAICc() {
    return report(aicc);
  }

  /** n ln(RSS / n) + k ln n. */
  public double getBIC() {
    return report(bic);
  }

  /** 100 x (1 - sum |error| / sum |actual|), at least 0. */
  public double getMAPDBasedAccuracy() {
    return report(mapdBasedAccuracy);
  }

  /** Linear error in probability space: the mean |F(actual) - F(estimate)|, F the actuals' CDF. */
  public double getLEPS() {
    return report(leps);
  }

  public double getLEPSBasedAccuracy() {
    return report((1 - leps) * 100);
  }

  /** GOOD from 80% MAPD based accuracy, AVERAGE from 50%, else POOR. */
  public String getForecastQuality() {
    return mapdBasedAccuracy >= 80 ? "GOOD" : mapdBasedAccuracy >= 50 ? "AVERAGE" : "POOR";
  }

  /** Half width of the 95% confidence interval of the mean estimate. */
  public double getConfidenceMargins() {
    return report(confidenceMargins);
  }

  /** Half width of the 95% interval of a single new value. */
  public double getPredictionMargins() {
    return report(predictionMargins);
  }

}
