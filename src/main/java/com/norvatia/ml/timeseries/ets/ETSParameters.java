package com.norvatia.ml.timeseries.ets;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;

/**
 * Parameters of the exponential smoothing (ETS) models; none are set yet.
 */
public class ETSParameters extends AlgorithmParameters {

}
