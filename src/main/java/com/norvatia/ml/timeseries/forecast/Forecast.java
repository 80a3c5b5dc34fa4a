/*
 * Carries one model's forecast result: the chosen model, its performance indicators, the future
 * values and the estimates. It also holds fit details and the refined series, which
 * ForecastHandler attaches later through chained setters. The getters hand back the stored
 * references. The two model checks derive trend and seasonality from the model type alone.
 */
package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.algo.regression.ols.QueryResult;
import com.norvatia.ml.timeseries.arima.ArimaFitDetails;
import com.norvatia.ml.timeseries.ets.ETSFitDetails;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.timeseries.stl.STLForecastFitDetails;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;

import org.json.JSONObject;

/**
 * One model's forecast of a series: future values keyed by timestamp, the fitted and forecast
 * estimates, the performance indicators and the model's fit details.
 */
public class Forecast {

  /**
   * Fields that a constructor leaves unset keep these defaults, so frequency reads 0 and the
   * objects read null until they are set.
   */
  private int frequency = 0;
  private ForecastModel forecastModel = null;
  private PerformanceIndicators performanceIndicators = null;
  private JSONObject forecast = null;
  private double[] estimates = null;
  private QueryResult regressionFitDetails = null;
  private STLForecastFitDetails stlForecastFitDetails = null;
  private double[] refinedSeries = null;
  private long lastTimestamp = 0L;

  public Forecast(int frequency, ForecastModel forecastModel,
      PerformanceIndicators performanceIndicators, JSONObject forecast, double[] estimates) {
    this.frequency = frequency;
    this.forecastModel = forecastModel;
    this.performanceIndicators = performanceIndicators;
    this.forecast = forecast;
    this.estimates = estimates;
  }

  /** A regression model's fit, as in each equation of a VAR. */
  public Forecast(PerformanceIndicators performanceIndicators, QueryResult regressionFitDetails) {
    this.forecastModel = ForecastModel.REGRESSION_MODELS;
    this.performanceIndicators = performanceIndicators;
    this.regressionFitDetails = regressionFitDetails;
  }

  /**
   * Each setter returns this, so ForecastHandler can attach the refined series and the last
   * timestamp to the winning candidate in one chain.
   */
  public Forecast setSTLForecastFitDetails(STLForecastFitDetails stlForecastFitDetails) {
    this.stlForecastFitDetails = stlForecastFitDetails;
    return this;
  }

  public Forecast setRegressionFitDetails(QueryResult regressionFitDetails) {
    this.regressionFitDetails = regressionFitDetails;
    return this;
  }

  public Forecast setRefinedSeries(double[] refinedSeries) {
    this.refinedSeries = refinedSeries;
    return this;
  }

  public Forecast setLastTimestamp(long lastTimestamp) {
    this.lastTimestamp = lastTimestamp;
    return this;
  }

  public PerformanceIndicators getPerformanceIndicators() {
    return performanceIndicators;
  }

  public QueryResult getRegressionFitDetails() {
    return regressionFitDetails;
  }

  /** STL and regression models carry a trend. */
  public boolean hasTrendGivenModel() {
    // The answer rests only on the model type, not on fitted values; for example, a regression
    // reports a trend even when its slope is zero.
    return forecastModel == ForecastModel.STL_MODELS
        || forecastModel == ForecastModel.REGRESSION_MODELS;
  }

  /** STL models carry a seasonal component. */
  public boolean isSeasonalGivenModel() {
    return forecastModel == ForecastModel.STL_MODELS;
  }

  public int getFrequency() {
    return frequency;
  }

  public ForecastModel getForecastModel() {
    return forecastModel;
  }

  /**
   * Returns the stored object itself, so changes a caller makes show up in this Forecast.
   */
  public JSONObject getForecast() {
    return forecast;
  }

  public double[] getEstimates() {
    return estimates;
  }

  public STLForecastFitDetails getSTLForecastFitDetails() {
    return stlForecastFitDetails;
  }

  /** The project holds no ETS model: always null. */
  public ETSFitDetails getETSFitDetails() {
    return null;
  }

  /** The project holds no ARIMA model: always null. */
  public ArimaFitDetails getArimaFitDetails() {
    return null;
  }

  public double[] getRefinedSeries() {
    return refinedSeries;
  }

  public long getLastTimestamp() {
    return lastTimestamp;
  }

}
