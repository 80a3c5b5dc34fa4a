package com.norvatia.ml.timeseries.arima;

/**
 * Fit details of an ARIMA forecast; the project holds no ARIMA model, so there is none to name.
 */
public class ArimaFitDetails {

  public String getSimpleArimaModelString() {
    return null;
  }

}
