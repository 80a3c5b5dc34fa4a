package com.norvatia.ml.timeseries.ets;

/**
 * Fit details of an ETS forecast; the project holds no ETS model, so nothing sets them.
 */
public class ETSFitDetails {

  private String etsModel = null;

  public String getETSModel() {
    return etsModel;
  }

}
