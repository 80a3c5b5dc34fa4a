/*
 * Produces one forecast for a series. singleSeriesForecast refines the raw points, fixes a season
 * length, and gathers candidate forecasts from STL decomposition and from regressionForecast. It
 * returns the candidate with the lowest RMSE, carrying the refined series and the last timestamp.
 * A family that fails is skipped rather than failing the call; only an empty candidate list raises
 * an error.
 */
package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.algo.regression.ols.ComputePredictions;
import com.norvatia.ml.algo.regression.ols.FitRegressionModel;
import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.algo.regression.ols.QueryResult;
import com.norvatia.ml.timeseries.arima.ARIMAParameters;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.timeseries.spectralanalysis.FrequencyDomainOperations;
import com.norvatia.ml.timeseries.stl.STLDecomposition;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Forecasts one series with the model families of the project and keeps the best fit.
 */
public class ForecastHandler {

  /** Season length used when the periodogram gives no valid one. */
  private static final int DEFAULT_FREQUENCY = 7;

  /**
   * Refines the series, then fits the chosen family: ENSEMBLE_MODEL competes STL (when the series
   * holds two seasons) with a regression on time, and the lowest RMSE wins. A frequency of -1 is
   * detected from the periodogram of the series (detrended first when detrend is set).
   */
  public Forecast singleSeriesForecast(ArrayList<Long> time, ArrayList<Double> series, Long interval,
      boolean smoothenAnomalies, boolean detrend, int forecastPoints, int frequency,
      ForecastModel forecastModel, ForecastParameters.STLModel stlModel,
      OLSRegressionParameters olsParameters, ETSParameters etsParameters,
      ARIMAParameters arimaParameters, Set<DayOfWeek> holidays, ZoneId zoneId,
      int[] businessMinutes) throws MLException {
    RefineTimeSeries refine = new RefineTimeSeries(time, series, interval, smoothenAnomalies);
    double[] dummyTime = refine.getDummyTime();
    double[] refinedSeries = refine.getSeries();
    // The last refined timestamp anchors the future keys; an empty refined time array would throw
    // here.
    long lastTimestamp = refine.getTime()[refine.getTime().length - 1];
    boolean ensemble = forecastModel == ForecastModel.ENSEMBLE_MODEL;
    List<Forecast> candidates = new ArrayList<>();

    if (frequency == -1) {
      // DEFAULT_FREQUENCY is passed as the fallback for when no valid season is found.
      frequency = new FrequencyDomainOperations(refinedSeries, detrend).getTopValidFrequency(DEFAULT_FREQUENCY);
    }

    // STL needs two full seasons; with frequency 7 that means at least 14 refined points, and
    // shorter series leave STL out even when it was the only family asked for.
    if ((ensemble || forecastModel == ForecastModel.STL_MODELS) && refinedSeries.length >= 2 * frequency) {
      STLDecomposition stl = new STLDecomposition(refinedSeries.length, frequency);
      try {
        // Values other than ADDITIVE and MULTIPLICATIVE go to bestSTLModel; a null stlModel would
        // throw a NullPointerException on reaching this switch.
        switch (stlModel) {
          case ADDITIVE:
            candidates.add(stl.additiveModel(dummyTime, refinedSeries, frequency, forecastPoints,
                lastTimestamp, interval, holidays, zoneId, businessMinutes));
            break;
          case MULTIPLICATIVE:
            candidates.add(stl.multiplicativeModel(dummyTime, refinedSeries, frequency, forecastPoints,
                lastTimestamp, interval, holidays, zoneId, businessMinutes));
            break;
          default:
            candidates.add(stl.bestSTLModel(dummyTime, refinedSeries, frequency, forecastPoints,
                lastTimestamp, interval, holidays, zoneId, businessMinutes));
        }
      } catch (MLException stlFailure) {
        // The other family still competes.
      }
    }
    if (ensemble || forecastModel == ForecastModel.REGRESSION_MODELS) {
      try {
        // interval unboxes to long here, so a null interval throws a NullPointerException, which
        // this catch does not handle.
        candidates.add(regressionForecast(dummyTime, refinedSeries, frequency, forecastPoints,
            lastTimestamp, interval, olsParameters, holidays, zoneId, businessMinutes));
      } catch (MLException regressionFailure) {
        // A singular design leaves the regression out.
      }
    }
    // Reached when every chosen family was skipped or failed, or when forecastModel names none of
    // the handled families.
    if (candidates.isEmpty()) {
      throw new MLException(StatusCode.BAD_REQUEST, "No " + forecastModel + " fits the series", null);
    }
    // Stream.min keeps the first of equal elements, so on an RMSE tie the STL candidate wins
    // because it was added first; only the winner gets the refined series and the last timestamp.
    return candidates.stream()
        .min(Comparator.comparingDouble(forecast -> forecast.getPerformanceIndicators().getRMSE())).get()
        .setRefinedSeries(refinedSeries).setLastTimestamp(lastTimestamp);
  }

  /** Regression of the series on the dummy time 1..n, extended over the forecast points. */
  private Forecast regressionForecast(double[] dummyTime, double[] series, int frequency,
      int forecastPoints, long lastTimestamp, long interval, OLSRegressionParameters olsParameters,
      Set<DayOfWeek> holidays, ZoneId zoneId, int[] businessMinutes) throws MLException {
    double[][] independentVariables = new double[dummyTime.length][];
    for (int instant = 0; instant < dummyTime.length; instant++) {
      independentVariables[instant] = new double[] {dummyTime[instant]};
    }
    QueryResult fit = new FitRegressionModel().fit(series, independentVariables, olsParameters);
    // Predictions run over 1..n + forecastPoints; for example, n = 10 with 3 forecast points gives
    // 1..13, with estimates[10..12] as the forecast. These values line up with the fit only when
    // dummyTime holds 1..n.
    double[] predictFor = new double[dummyTime.length + forecastPoints];
    for (int instant = 0; instant < predictFor.length; instant++) {
      predictFor[instant] = instant + 1;
    }
    double[] estimates = new ComputePredictions().predict(predictFor, fit);

    JSONObject forecast = new JSONObject();
    // With a zone, TimeSeriesUtils builds the JSON from the estimates instead.
    if (zoneId != null) {
      forecast = TimeSeriesUtils.businessHourHolidayOperations(holidays, zoneId, businessMinutes,
          forecastPoints, lastTimestamp, interval, estimates);
    } else {
      // Keys step forward from the last timestamp; a last timestamp of 1000 with interval 60 gives
      // keys 1060, 1120 and 1180.
      for (int point = 0; point < forecastPoints; point++) {
        forecast.put(String.valueOf(lastTimestamp + (point + 1) * interval), estimates[dummyTime.length + point]);
      }
    }
    // The indicators receive the series, the full estimates array with the forecast points
    // included, and the coefficient count with the intercept included.
    return new Forecast(frequency, ForecastModel.REGRESSION_MODELS,
        new PerformanceIndicators(series, estimates, true, fit.getCoefficients().length), forecast, estimates)
        .setRegressionFitDetails(fit);
  }

}
