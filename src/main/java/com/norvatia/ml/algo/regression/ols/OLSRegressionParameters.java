package com.norvatia.ml.algo.regression.ols;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;

/**
 * Choice of the least squares model: linear, or polynomial of a degree in each regressor.
 */
public class OLSRegressionParameters extends AlgorithmParameters {

  public enum RegressionModel {
    LINEAR, POLYNOMIAL
  }

  private RegressionModel regressionModel = RegressionModel.LINEAR;
  private int degree = 2;

  public RegressionModel getRegressionModel() {
    return regressionModel;
  }

  public OLSRegressionParameters setRegressionModel(RegressionModel regressionModel) {
    this.regressionModel = regressionModel;
    return this;
  }

  public int getDegree() {
    return degree;
  }

  public OLSRegressionParameters setDegree(int degree) {
    this.degree = degree;
    return this;
  }

}
