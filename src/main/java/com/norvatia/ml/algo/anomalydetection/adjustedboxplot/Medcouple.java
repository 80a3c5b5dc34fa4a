package com.norvatia.ml.algo.anomalydetection.adjustedboxplot;

import java.util.Arrays;

import org.apache.commons.math3.stat.descriptive.rank.Median;

/**
 * Medcouple, a robust measure of skewness (Brys, Hubert and Struyf), in its plain O(n^2) form.
 */
public class Medcouple {

  /**
   * The median of the kernel h(xi, xj) = ((xj - m) - (m - xi)) / (xj - xi) over the pairs with
   * xi <= m <= xj, where m is the median of the sorted samples. For xi = xj = m the kernel is the
   * sign of k - 1 - i - j, where k values equal m and i, j count them from the median outwards.
   */
  public double evaluate(double[] sortedSamples) {

    double median = new Median().evaluate(sortedSamples);

    // Values at or below the median (read below from the median down) and at or above it.
    double[] lower = Arrays.stream(sortedSamples).filter(value -> value <= median).toArray();
    double[] upper = Arrays.stream(sortedSamples).filter(value -> value >= median).toArray();
    int nOfTies = (int) Arrays.stream(sortedSamples).filter(value -> value == median).count();

    double[] kernels = new double[lower.length * upper.length];
    int nOfKernels = 0;
    for (int i = 0; i < lower.length; i++) {
      double xi = lower[lower.length - 1 - i];
      for (int j = 0; j < upper.length; j++) {
        double xj = upper[j];
        if (xi == median && xj == median) {
          kernels[nOfKernels++] = Math.signum((double) (nOfTies - 1 - i - j));
        } else {
          kernels[nOfKernels++] = ((xj - median) - (median - xi)) / (xj - xi);
        }
      }
    }

    return new Median().evaluate(kernels);

  }

}
