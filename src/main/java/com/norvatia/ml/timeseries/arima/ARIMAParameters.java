package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;

/**
 * Parameters of the ARIMA models; none are set yet.
 */
public class ARIMAParameters extends AlgorithmParameters {

}
