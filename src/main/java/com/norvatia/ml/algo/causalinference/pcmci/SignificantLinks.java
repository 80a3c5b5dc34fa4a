package com.norvatia.ml.algo.causalinference.pcmci;

/**
 * A lagged causal link found by PCMCI: the cause variable, its lag, the partial correlation and
 * its p-value. Kept with the stored sketch, so it has a no-arg constructor for Kryo.
 */
public class SignificantLinks {

  private String variable;
  private int lag;
  private double value;
  private double pValue;

  public SignificantLinks() {
    // used by Kryo
  }

  public SignificantLinks(String variable, int lag, double value, double pValue) {
    this.variable = variable;
    this.lag = lag;
    this.value = value;
    this.pValue = pValue;
  }

  public String getVariable() {
    return variable;
  }

  public int getLag() {
    return lag;
  }

  public double getValue() {
    return value;
  }

  public double getPValue() {
    return pValue;
  }

}
