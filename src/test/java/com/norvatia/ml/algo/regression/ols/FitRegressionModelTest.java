/*
 * Checks FitRegressionModel on five points with x = 1..5. A linear fit's coefficients and
 * statistics are compared with hand-computed values. A second test picks between the LINEAR and
 * POLYNOMIAL models and predicts through ComputePredictions. It also checks the failure raised
 * when the design has collinear columns.
 */
package com.norvatia.ml.algo.regression.ols;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters.RegressionModel;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;

public class FitRegressionModelTest {

  private static final double[][] X = {{1}, {2}, {3}, {4}, {5}};

  @Test
  public void linearFitStatistics() throws MLException {
    QueryResult fit = new FitRegressionModel().fit(new double[] {2, 4, 5, 4, 5}, X,
        new OLSRegressionParameters());

    // With means x 3 and y 4, Sxy = 6 and Sxx = 10, so the slope is 0.6 and the intercept is 4 -
    // 0.6 * 3 = 2.2.
    assertArrayEquals(new double[] {2.2, 0.6}, fit.getCoefficients(), 1e-9);
    // The total sum of squares is 6 and the explained part is 0.6^2 * 10 = 3.6, so R squared is
    // 0.6.
    assertEquals(0.6, fit.getRSquared(), 1e-9);
    // The adjusted R squared scales 1 - R squared by (n - 1) / (n - 2) = 4 / 3.
    assertEquals(1 - 0.4 * 4 / 3, fit.getAdjustedRSquared(), 1e-9);
    // F = 3.6 / (2.4 / 3) = 4.5, using the residual sum of squares 2.4 over 3 degrees of freedom.
    assertEquals(4.5, fit.getFStatistic(), 1e-9);
    assertEquals(0.1241, fit.getPValue(), 1e-4);
    assertEquals(84, fit.getAccuracy(), 1e-9);
  }

  @Test
  public void bestModelAndSingularDesign() throws MLException {
    double[] squares = {1, 4, 9, 16, 25};
    QueryResult best = new FitRegressionModel().fit(squares, X,
        new LinkedHashSet<>(Arrays.asList(RegressionModel.LINEAR, RegressionModel.POLYNOMIAL)),
        null, true, false);
    // The y values are exactly x squared, so the polynomial model wins and extrapolates to 36 and
    // 49.
    assertEquals(RegressionModel.POLYNOMIAL, best.getRegressionModel());
    assertArrayEquals(new double[] {36, 49}, new ComputePredictions().predict(new double[] {6, 7}, best), 1e-6);

    // The second column is exactly twice the first, so the fit must fail.
    double[][] twice = {{1, 2}, {2, 4}, {3, 6}, {4, 8}, {5, 10}};
    try {
      new FitRegressionModel().fit(squares, twice, new OLSRegressionParameters());
      fail("collinear columns");
    } catch (MLException expected) {
      assertTrue(expected.getMessage().startsWith("Could not fit"));
    }
  }

}
