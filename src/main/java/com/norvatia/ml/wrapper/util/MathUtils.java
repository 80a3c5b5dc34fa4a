/*
 * Rounds values to two or four decimals for reporting, by scaling, applying Math.round and scaling
 * back.
 */
package com.norvatia.ml.wrapper.util;

/**
 * Rounding of reported values.
 */
public final class MathUtils {

  private MathUtils() {
  }

  public static double twoDecimalFormat(double value) {
    // Math.round rounds halves upward, so 0.125 gives 13 / 100.0 = 0.13 but -0.125 gives -12 /
    // 100.0 = -0.12.
    return Math.round(value * 100.0) / 100.0;
  }

  public static double fourDecimalFormat(double value) {
    return Math.round(value * 10000.0) / 10000.0;
  }

  public static double[] fourDecimalFormat(double[] values) {
    double[] rounded = new double[values.length];
    for (int index = 0; index < values.length; index++) {
      rounded[index] = fourDecimalFormat(values[index]);
    }
    return rounded;
  }

}
