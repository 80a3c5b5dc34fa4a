package com.norvatia.ml.timeseries.arima;

/**
 * Fit details of an ARIMA forecast; the project holds no ARIMA model, so nothing sets them.
 */
public class ArimaFitDetails {

  private String simpleArimaModelString = null;

  public String getSimpleArimaModelString() {
    return simpleArimaModelString;
  }

}
