package com.norvatia.ml.timeseries.trendline;

import com.norvatia.ml.algo.regression.ols.ComputePredictions;
import com.norvatia.ml.algo.regression.ols.FitRegressionModel;
import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.algo.regression.ols.QueryResult;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.wrapper.exception.MLException;

/**
 * The linear trend of a series over its positions 1..n, its removal and its restoration.
 */
public class TrendHandler {

  private static final double SIGNIFICANCE = 0.05;

  private final QueryResult line;
  private final boolean trendDetected;

  /** The trend of the refined series, tested for significance. */
  public TrendHandler(RefineTimeSeries refineTimeSeries) throws MLException {
    this(refineTimeSeries.getSeries(), true);
  }

  /**
   * @param testTrend true: a trend is detected when the slope is significant at 5%; false: the
   *                  trend is taken as given
   */
  public TrendHandler(double[] series, boolean testTrend) throws MLException {
    double[][] positions = new double[series.length][1];
    for (int index = 0; index < series.length; index++) {
      positions[index][0] = index + 1;
    }
    this.line = new FitRegressionModel().fit(series, positions, new OLSRegressionParameters());
    this.trendDetected = !testTrend || line.getPValue() < SIGNIFICANCE;
  }

  public boolean isTrendDetected() {
    return trendDetected;
  }

  /** The values less the line, in units of the residual standard deviation of the fit. */
  public double[] detrend(double[] values) {
    double[] detrended = detrendWithoutScaling(values);
    for (int index = 0; index < detrended.length; index++) {
      detrended[index] /= line.getResidualStdev();
    }
    return detrended;
  }

  public double[] detrendWithoutScaling(double[] values) {
    double[] trend = trend(values.length);
    for (int index = 0; index < trend.length; index++) {
      trend[index] = values[index] - trend[index];
    }
    return trend;
  }

  /** Adds the line back, extended past the series when values is longer. */
  public double[] retrendWithoutScaling(double[] values) {
    double[] trend = trend(values.length);
    for (int index = 0; index < trend.length; index++) {
      trend[index] += values[index];
    }
    return trend;
  }

  private double[] trend(int length) {
    double[] positions = new double[length];
    for (int index = 0; index < length; index++) {
      positions[index] = index + 1;
    }
    return new ComputePredictions().predict(positions, line);
  }

}
