package com.norvatia.ml.algo.regression.ols;

/**
 * Predictions from the coefficients of a least squares fit.
 */
public class ComputePredictions {

  /**
   * coefficients . sample, with coefficients[0] as the intercept when intercept is set.
   */
  public double estimateLinear(double[] coefficients, double[] sample, boolean intercept) {
    int offset = intercept ? 1 : 0;
    double estimate = intercept ? coefficients[0] : 0;
    for (int index = 0; index < sample.length; index++) {
      estimate += coefficients[index + offset] * sample[index];
    }
    return estimate;
  }

  /**
   * The fit's predictions at each value of its single regressor.
   */
  public double[] predict(double[] x, QueryResult fit) {
    double[] predictions = new double[x.length];
    for (int index = 0; index < x.length; index++) {
      double[] sample = FitRegressionModel.expand(new double[] {x[index]},
          fit.getRegressionModel(), fit.getDegree());
      predictions[index] = estimateLinear(fit.getCoefficients(), sample,
          fit.getCoefficients().length > sample.length);
    }
    return predictions;
  }

}
