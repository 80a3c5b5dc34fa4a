package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;

/**
 * Choices of a forecast: the model families and the settings of the multivariate (VAR) forecast.
 */
public class ForecastParameters extends AlgorithmParameters {

  public enum ForecastModel {
    ENSEMBLE_MODEL, STL_MODELS, ETS_MODELS, ARIMA_MODELS, REGRESSION_MODELS
  }

  public enum STLModel {
    COMPETE, ADDITIVE, MULTIPLICATIVE
  }

  private Integer optimalLag = null;
  private Integer maxLag = null;
  private Long interval = null;
  private boolean smoothenAnomalies = false;
  private boolean trendDifferencing = true;
  private boolean allowUnivariateModel = true;
  private boolean multivariate = true;
  private int forecast = 10;
  private int trainSplit = 0;

  /** The VAR lag; null lets the forecast choose it. */
  public Integer getOptimalLag() {
    return optimalLag;
  }

  public ForecastParameters setOptimalLag(Integer optimalLag) {
    this.optimalLag = optimalLag;
    return this;
  }

  /** The largest lag tried; null lets the forecast compute it. */
  public Integer getmaxLag() {
    return maxLag;
  }

  public ForecastParameters setMaxLag(Integer maxLag) {
    this.maxLag = maxLag;
    return this;
  }

  /** The step between timestamps in ms; null derives it from the data. */
  public Long getInterval() {
    return interval;
  }

  public ForecastParameters setInterval(long interval) {
    this.interval = interval;
    return this;
  }

  public boolean isSmoothenAnomalies() {
    return smoothenAnomalies;
  }

  public ForecastParameters setSmoothenAnomalies(boolean smoothenAnomalies) {
    this.smoothenAnomalies = smoothenAnomalies;
    return this;
  }

  public boolean isTrendDifferencing() {
    return trendDifferencing;
  }

  public ForecastParameters setTrendDifferencing(boolean trendDifferencing) {
    this.trendDifferencing = trendDifferencing;
    return this;
  }

  public boolean isAllowUnivariateModel() {
    return allowUnivariateModel;
  }

  public ForecastParameters setAllowUnivariateModel(boolean allowUnivariateModel) {
    this.allowUnivariateModel = allowUnivariateModel;
    return this;
  }

  public boolean isMultivariate() {
    return multivariate;
  }

  public ForecastParameters setMultivariate(boolean multivariate) {
    this.multivariate = multivariate;
    return this;
  }

  /** The number of points to forecast. */
  public int getForecast() {
    return forecast;
  }

  public ForecastParameters setForecast(int forecast) {
    this.forecast = forecast;
    return this;
  }

  public int getTrainSplit() {
    return trainSplit;
  }

  public ForecastParameters setTrainSplit(int trainSplit) {
    this.trainSplit = trainSplit;
    return this;
  }

}
