package com.norvatia.ml.timeseries.stl;

import com.norvatia.ml.timeseries.forecast.ForecastParameters.STLModel;

/**
 * The fitted and forecast components of an STL forecast.
 */
public class STLForecastFitDetails {

  private final double[] trend;
  private final double[] seasonal;
  private final double[] residual;
  private final STLModel stlModel;
  private double[] logTransformedSeries = null;

  public STLForecastFitDetails(double[] trend, double[] seasonal, double[] residual,
      STLModel stlModel) {
    this.trend = trend;
    this.seasonal = seasonal;
    this.residual = residual;
    this.stlModel = stlModel;
  }

  /** The series in log space that the multiplicative model decomposed. */
  public STLForecastFitDetails setLogTransformedSeries(double[] logTransformedSeries) {
    this.logTransformedSeries = logTransformedSeries;
    return this;
  }

  public STLModel getSTLModel() {
    return stlModel;
  }

}
