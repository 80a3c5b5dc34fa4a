/*
 * Declares the two steps of an in-memory run: a preparation step and the run that returns the
 * response. Each step gets the data, the algorithm parameters and a model type string.
 */
package com.norvatia.ml.wrapper.api.execute;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;

/**
 * Runs an algorithm in memory, without a stored model.
 */
public abstract class Executor {

  protected abstract void preExecutorProcess(Data data, AlgorithmParameters algorithmParameters,
      String modelType) throws MLException;

  protected abstract QueryResponse executeAlgorithm(Data data,
      AlgorithmParameters algorithmParameters, String modelType) throws MLException;

}
