/*
 * Exercises MultivariateForecastHandler. It covers VAR forecasts from CSV rows and from lists, lag
 * choice by AIC and its cap, and the lag sub-matrix helpers. It also covers request errors and the
 * univariate fallback when the VAR cannot be fitted. Finally it checks that the consolidated AIC
 * equals VARPerformanceIndicators computed from the regression's own residuals. SERIES is built
 * once with a fixed seed so that y at t is x at t - 1 plus tiny noise, and most forecast checks
 * rely on that one-step lead. The forecast helper reads the entry for step - 1, keyed by the
 * timestamp that many steps after point 199. The statistics helper reads column's object, keyed by
 * column + 1.
 */
package com.norvatia.ml.timeseries.multivariateforecast;

import static com.norvatia.ml.wrapper.exception.StatusCode.BAD_REQUEST;
import static com.norvatia.ml.wrapper.exception.StatusCode.INTERNAL_SERVER_ERROR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norvatia.ml.algo.regression.ols.QueryResult;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MultivariateForecastHandlerTest {

  private static final long STEP = 60000;
  /** x: AR(1) around 50; y: x one step earlier, plus a little noise. */
  private static final double[][] SERIES = new double[2][200];
  private final MultivariateForecastHandler handler = new MultivariateForecastHandler();

  static {
    Random random = new Random(7);
    for (int t = 0; t < 200; t++) {
      // x is AR(1) with coefficient 0.8 around 50, starting from 50, with noise of sd 5.
      SERIES[0][t] = 50 + 0.8 * ((t > 0 ? SERIES[0][t - 1] : 50) - 50) + random.nextGaussian() * 5;
      // y's noise has sd 0.05, well inside the 0.1 tolerance used when comparing y forecasts with
      // x.
      SERIES[1][t] = (t > 0 ? SERIES[0][t - 1] : 50) + random.nextGaussian() * 0.05;
    }
  }

  private static ArrayList<Long> time(int points) {
    ArrayList<Long> time = new ArrayList<>();
    for (int t = 0; t < points; t++) {
      time.add(STEP * t);
    }
    return time;
  }

  private static ArrayList<ArrayList<Double>> lists(double[]... series) {
    ArrayList<ArrayList<Double>> lists = new ArrayList<>();
    for (double[] values : series) {
      // The handler takes ArrayList<ArrayList<Double>>, so each array is boxed into a mutable
      // list.
      lists.add(new ArrayList<>(Arrays.stream(values).boxed().toList()));
    }
    return lists;
  }

  private void assertFails(ArrayList<ArrayList<Double>> series, ForecastParameters parameters,
      StatusCode status, String message) {
    try {
      // The time axis takes its length from the first series.
      handler.forecast(time(series.get(0).size()), series, parameters);
      fail(message);
    } catch (MLException expected) {
      assertEquals(status, expected.getStatusCode());
      assertTrue(expected.getMessage(), expected.getMessage().startsWith(message));
    }
  }

  private static JSONObject statistics(MultivariateForecast result, int column) {
    // toJSON is reparsed as a JSONArray; entry column holds one object whose key is column + 1.
    return new JSONArray(result.toJSON().toString()).getJSONObject(column).getJSONObject(String.valueOf(column + 1));
  }

  private static double forecast(MultivariateForecast result, int step, int column) {
    // Step 1 is keyed STEP * 200, one interval after the last point 199.
    return result.getForecastVsTime().getJSONObject(step - 1)
        .getJSONArray(String.valueOf(STEP * (199 + step))).getDouble(column);
  }

  @Test
  public void varForecastOfCsvRowsFollowsTheLeadLag() throws Exception {
    List<String> rows = new ArrayList<>();
    for (int t = 0; t < 200; t++) {
      rows.add((STEP * t) + "," + SERIES[0][t] + "," + SERIES[1][t]);
    }
    MultivariateForecast result = handler.forecast(new TimeSeriesData(rows), new ForecastParameters().setForecast(5));

    assertTrue(result.isMultivariate());
    // y copies x one step late, so y's first forecast is the last observed x.
    assertEquals(SERIES[0][199], forecast(result, 1, 1), 0.1);
    for (int step = 2; step <= 5; step++) {
      // Each later y forecast equals the x forecast one step earlier.
      assertEquals(forecast(result, step - 1, 0), forecast(result, step, 1), 0.1);
    }
    assertEquals(5, statistics(result, 0).getJSONArray("forecasts").length());
    assertEquals(result.getConsolidatedAIC(), statistics(result, 1).getDouble("ConsolidatedAIC"), 0);
    // Column 1 is y, which is almost exactly a lagged copy of x, so its R squared is near 1.
    assertEquals(1.0, statistics(result, 1).getDouble("rSquared"), 1e-2);
  }

  @Test
  public void forecastOfListsTakesTheCallersLags() throws Exception {
    // Without trend differencing the VAR is fitted on the refined series themselves.
    MultivariateForecast result = handler.forecast(time(200), lists(SERIES), new ForecastParameters()
        .setForecast(3).setOptimalLag(4).setTrendDifferencing(false).setAllowUnivariateModel(false));
    assertEquals(4, result.getOptimalLag());
    assertEquals(SERIES[0][199], forecast(result, 1, 1), 0.1);

    // The max lag given by the caller is reported back unchanged.
    assertEquals(3, handler.forecast(time(200), lists(SERIES), new ForecastParameters().setMaxLag(3)).getMaxLag());
  }

  @Test
  public void requestErrors() {
    // A single series, optimal lag 2 with max lag 3, and optimal lag 11 are each rejected with the
    // message prefix shown.
    assertFails(lists(SERIES[0]), new ForecastParameters(), BAD_REQUEST, "4301");
    assertFails(lists(SERIES), new ForecastParameters().setOptimalLag(2).setMaxLag(3), BAD_REQUEST, "MaxLag not");
    assertFails(lists(SERIES), new ForecastParameters().setOptimalLag(11), BAD_REQUEST, "4304");
  }

  @Test
  public void maxLagIsCappedByTheDesignMatrixSize() {
    // Both calls use two series; 40 points yield 12 and 200 points yield 10.
    assertEquals(12, handler.getMaxLag(40, 2));
    assertEquals(10, handler.getMaxLag(200, 2));
  }

  @Test
  public void flattenArrayAndSubMatrixOfLags() {
    double[][] rows = {{0, 0}, {1, 10}, {2, 20}, {3, 30}, {4, 40}};
    // Going back 3 rows from position 5 gives rows 4, 3 and 2, newest first, flattened row by row.
    assertArrayEquals(new double[] {4, 40, 3, 30, 2, 20},
        MultivariateForecastHandler.flattenArray(MultivariateForecastHandler.getSubMatrix(rows, 5, 3)), 0);
    // Mirrored below the lag.
    assertArrayEquals(new double[] {0, 0, 1, 10, 2, 20},
        MultivariateForecastHandler.flattenArray(MultivariateForecastHandler.getSubMatrix(rows, 1, 3)), 0);
  }

  @Test
  public void lagByAICStopsAtTheFirstLagThatDoesNotImprove() throws Exception {
    // The series are drawn at lag 1: the AIC is lowest there and rises at lag 2, ending the search.
    ForecastParameters parameters = new ForecastParameters();
    // Lags 1 and 2 are the only ones evaluated out of 8. The call also writes the chosen lag and
    // the train split into the parameters it is given.
    assertEquals(Set.of(1, 2), handler.getOptimalLagBasedOnAIC(SERIES, 8, 200, parameters).keySet());
    assertEquals(Integer.valueOf(1), parameters.getOptimalLag());
    assertEquals(200, parameters.getTrainSplit());
  }

  @Test
  public void univariateFallbackWhenTheVarIsSingular() throws Exception {
    ArrayList<ArrayList<Double>> twins = lists(SERIES[0], SERIES[0]);
    // Two identical columns cannot be fitted as a VAR; with the fallback disallowed, this is a
    // server error.
    assertFails(twins, new ForecastParameters().setOptimalLag(1).setAllowUnivariateModel(false),
        INTERNAL_SERVER_ERROR, "5301");

    // With the default parameters the fallback is allowed, and identical inputs give identical
    // per-column forecasts.
    MultivariateForecast result = handler.forecast(time(200), twins, new ForecastParameters().setForecast(4));
    assertFalse(result.isMultivariate());
    assertEquals(forecast(result, 4, 0), forecast(result, 4, 1), 0);
    for (int column = 0; column < 2; column++) {
      assertFalse(statistics(result, column).getBoolean("Multivariate"));
      assertTrue(statistics(result, column).has("bestFitForecastModel"));
    }
  }

  @Test
  public void varAICTakesTheLogDeterminantOnceAndTheFittedTrainSplit() throws Exception {
    // Orthogonal residuals over 12 - 2 = 10 rows give the covariance diag(4, 1): ln 4 + 2 * 10 / 10.
    double[][] residuals = new double[2][10];
    for (int t = 0; t < 10; t++) {
      residuals[0][t] = t % 2 == 0 ? 2 : -2;
      residuals[1][t] = t % 4 < 2 ? 1 : -1;
    }
    assertEquals(Math.log(4) + 2, new VARPerformanceIndicators(2, 12, residuals, 8, 2).getAIC(), 1e-4);

    // 800 points at lag 4: the regression keeps the last 516 points, not the 299 chosen for lag 7.
    double[][] series = new double[2][800];
    Random random = new Random(3);
    for (int t = 1; t < 800; t++) {
      // Same lead-lag shape as SERIES, but centred on 0 with unit noise and y's noise at sd 0.1.
      series[0][t] = 0.8 * series[0][t - 1] + random.nextGaussian();
      series[1][t] = series[0][t - 1] + random.nextGaussian() * 0.1;
    }
    MultivariateForecast result = handler.forecast(time(800), lists(series),
        new ForecastParameters().setOptimalLag(4).setTrendDifferencing(false));
    ForecastParameters fit = new ForecastParameters();
    // A fresh ForecastParameters receives the train split that the lag-4 regression sets.
    QueryResult[] fits = handler.fitRegressionModel(series, 4, 800, fit);
    assertEquals(516, result.getTrainSplit());
    // The AIC is rebuilt from both equations' residuals and that train split, and must match the
    // handler's exactly.
    assertEquals(new VARPerformanceIndicators(2, fit.getTrainSplit(),
        new double[][] {fits[0].getResiduals(), fits[1].getResiduals()}, 32, 4).getAIC(), result.getConsolidatedAIC(), 0);
  }

}
