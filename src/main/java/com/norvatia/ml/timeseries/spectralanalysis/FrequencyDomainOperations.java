package com.norvatia.ml.timeseries.spectralanalysis;

import com.norvatia.ml.wrapper.exception.MLException;

/**
 * The periodogram analysis, with the choice of a period fit for STL.
 */
public class FrequencyDomainOperations extends FourierTransform {

  public FrequencyDomainOperations(double[] series, boolean detrend) throws MLException {
    super(series, detrend);
  }

  /** The dominant period (at least 2) when it is at most half the series, else fallback. */
  public int getTopValidFrequency(int fallback) {
    int period = getFundamentalFrequency();
    return period <= length / 2 ? period : fallback;
  }

}
