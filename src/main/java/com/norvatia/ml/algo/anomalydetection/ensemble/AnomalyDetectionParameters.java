package com.norvatia.ml.algo.anomalydetection.ensemble;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingParameters;

/**
 * Parameters of the ensemble anomaly detector: those of matrix sketching plus the RPCA flags.
 */
public class AnomalyDetectionParameters extends MatrixSketchingParameters {

  private boolean doADFT = RPCA_DOADFT;
  private boolean forceDiff = RPCA_FORCEDIFF;

  public boolean doADFT() {
    return doADFT;
  }

  /**
   * Set true to test the series for stationarity (ADF test) before RPCA.
   */
  public AnomalyDetectionParameters setDoADFT(boolean doADFT) {
    this.doADFT = doADFT;
    return this;
  }

  public boolean isForceDiff() {
    return forceDiff;
  }

  /**
   * Set true to difference the series before RPCA whatever the ADF test says.
   */
  public AnomalyDetectionParameters setForceDiff(boolean forceDiff) {
    this.forceDiff = forceDiff;
    return this;
  }

}
