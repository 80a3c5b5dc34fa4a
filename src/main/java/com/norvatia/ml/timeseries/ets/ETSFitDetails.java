package com.norvatia.ml.timeseries.ets;

/**
 * Fit details of an ETS forecast; the project holds no ETS model, so there is none to name.
 */
public class ETSFitDetails {

  public String getETSModel() {
    return null;
  }

}
