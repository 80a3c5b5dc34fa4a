package com.norvatia.ml.algo.regression.ols;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters.RegressionModel;

/**
 * One least squares fit: coefficients (intercept first), fitted values, residuals and statistics.
 */
public class QueryResult {

  private final RegressionModel regressionModel;
  private final int degree;
  private final double[] coefficients;
  private final double[] predictions;
  private final double[] residuals;
  private final double rSquared;
  private final double adjustedRSquared;
  private final double residualStdError;
  private final double correctedRMSE;
  private final double residualStdev;
  private final double[] ySEAboutEstimates;
  private final double fStatistic;
  private final double pValue;
  private final double accuracy;

  QueryResult(RegressionModel regressionModel, int degree, double[] coefficients,
      double[] predictions, double[] residuals, double rSquared, double adjustedRSquared,
      double residualStdError, double correctedRMSE, double residualStdev,
      double[] ySEAboutEstimates, double fStatistic, double pValue, double accuracy) {
    this.regressionModel = regressionModel;
    this.degree = degree;
    this.coefficients = coefficients;
    this.predictions = predictions;
    this.residuals = residuals;
    this.rSquared = rSquared;
    this.adjustedRSquared = adjustedRSquared;
    this.residualStdError = residualStdError;
    this.correctedRMSE = correctedRMSE;
    this.residualStdev = residualStdev;
    this.ySEAboutEstimates = ySEAboutEstimates;
    this.fStatistic = fStatistic;
    this.pValue = pValue;
    this.accuracy = accuracy;
  }

  public RegressionModel getRegressionModel() {
    return regressionModel;
  }

  public int getDegree() {
    return degree;
  }

  public double[] getCoefficients() {
    return coefficients;
  }

  public double[] getPredictions() {
    return predictions;
  }

  public double[] getResiduals() {
    return residuals;
  }

  public double getRSquared() {
    return rSquared;
  }

  public double getAdjustedRSquared() {
    return adjustedRSquared;
  }

  /** The adjusted R squared, reported as 0 when it falls below 0. */
  public double getCorrectedAdjustedRSquared() {
    return Math.max(0, adjustedRSquared);
  }

  /** sqrt(RSS / (n - k)), k counting the intercept. */
  public double getResidualStdError() {
    return residualStdError;
  }

  /** The root mean square of the leave-one-out residuals e / (1 - h). */
  public double getCorrectedRMSE() {
    return correctedRMSE;
  }

  /** The sample standard deviation of the residuals. */
  public double getResidualStdev() {
    return residualStdev;
  }

  /** The standard error of each fitted value. */
  public double[] getYSEAboutEstimates() {
    return ySEAboutEstimates;
  }

  public double getFStatistic() {
    return fStatistic;
  }

  /** The p-value of the F statistic. */
  public double getPValue() {
    return pValue;
  }

  /** 100 x (1 - sum |residual| / sum |y|), at least 0. */
  public double getAccuracy() {
    return accuracy;
  }

}
