package com.norvatia.ml.algo.regression.ols;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters.RegressionModel;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Collections;
import java.util.LinkedHashSet;

import org.apache.commons.math3.distribution.FDistribution;
import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * Ordinary least squares fits (commons-math QR) of y on the rows of x.
 */
public class FitRegressionModel {

  /** A pivot of the QR decomposition at or below this marks a singular design matrix. */
  private static final double SINGULARITY_THRESHOLD = 1e-10;

  /**
   * Fits the model of the parameters, with an intercept.
   */
  public QueryResult fit(double[] y, double[][] x, OLSRegressionParameters parameters)
      throws MLException {
    return fit(y, x, new LinkedHashSet<>(Collections.singleton(parameters.getRegressionModel())),
        parameters.getDegree(), true, true);
  }

  /**
   * Fits each of the models and returns the one with the highest adjusted R squared.
   *
   * @param degree      degree of the polynomial model, null for the default
   * @param intercept   whether the fit has an intercept
   * @param failOnError true: any failing model throws; false: failing models are skipped and the
   *                    call throws only when none fits
   */
  public QueryResult fit(double[] y, double[][] x, LinkedHashSet<RegressionModel> models,
      Integer degree, boolean intercept, boolean failOnError) throws MLException {
    int polynomialDegree = degree == null ? new OLSRegressionParameters().getDegree() : degree;
    QueryResult best = null;
    MLException failure = null;
    for (RegressionModel model : models) {
      try {
        QueryResult fit = fitModel(y, x, model, polynomialDegree, intercept);
        if (best == null || fit.getAdjustedRSquared() > best.getAdjustedRSquared()) {
          best = fit;
        }
      } catch (MLException exception) {
        if (failOnError) {
          throw exception;
        }
        failure = exception;
      }
    }
    if (best == null) {
      throw failure;
    }
    return best;
  }

  private QueryResult fitModel(double[] y, double[][] x, RegressionModel model, int degree,
      boolean intercept) throws MLException {
    int n = y.length;
    double[][] design = new double[n][];
    for (int row = 0; row < n; row++) {
      design[row] = expand(x[row], model, degree);
    }
    try {
      OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression(SINGULARITY_THRESHOLD);
      ols.setNoIntercept(!intercept);
      ols.newSampleData(y, design);
      double[] coefficients = ols.estimateRegressionParameters();
      double[] residuals = ols.estimateResiduals();
      int k = coefficients.length;
      int regressors = k - (intercept ? 1 : 0);
      double rss = ols.calculateResidualSumOfSquares();
      double tss = ols.calculateTotalSumOfSquares();
      double stdError = ols.estimateRegressionStandardError();
      RealMatrix inverse = MatrixUtils.createRealMatrix(ols.estimateRegressionParametersVariance());

      double[] predictions = new double[n];
      double[] ySE = new double[n];
      double pressSum = 0;
      double absResiduals = 0;
      double absY = 0;
      for (int row = 0; row < n; row++) {
        predictions[row] = y[row] - residuals[row];
        double[] point = intercept ? prependOne(design[row]) : design[row];
        double leverage = MatrixUtils.createRealVector(point)
            .dotProduct(inverse.operate(MatrixUtils.createRealVector(point)));
        ySE[row] = stdError * Math.sqrt(leverage);
        pressSum += Math.pow(residuals[row] / (1 - leverage), 2);
        absResiduals += Math.abs(residuals[row]);
        absY += Math.abs(y[row]);
      }
      double fStatistic = ((tss - rss) / regressors) / (rss / (n - k));
      double pValue = 1 - new FDistribution(regressors, n - k).cumulativeProbability(fStatistic);

      return new QueryResult(model, degree, coefficients, predictions, residuals,
          ols.calculateRSquared(), ols.calculateAdjustedRSquared(), stdError,
          Math.sqrt(pressSum / n), new StandardDeviation().evaluate(residuals), ySE, fStatistic,
          pValue, Math.max(0, 1 - absResiduals / absY) * 100);
    } catch (MathIllegalArgumentException exception) {
      throw new MLException(StatusCode.INTERNAL_SERVER_ERROR,
          "Could not fit the regression model: " + exception.getMessage(), exception);
    }
  }

  /** The regressors of one sample: the sample itself, or each value's powers 1..degree. */
  static double[] expand(double[] sample, RegressionModel model, int degree) {
    if (model == RegressionModel.LINEAR) {
      return sample;
    }
    double[] terms = new double[sample.length * degree];
    for (int index = 0; index < sample.length; index++) {
      for (int power = 1; power <= degree; power++) {
        terms[index * degree + power - 1] = Math.pow(sample[index], power);
      }
    }
    return terms;
  }

  private static double[] prependOne(double[] values) {
    double[] point = new double[values.length + 1];
    point[0] = 1;
    System.arraycopy(values, 0, point, 1, values.length);
    return point;
  }

}
