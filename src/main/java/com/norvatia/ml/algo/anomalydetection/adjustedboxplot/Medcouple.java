package com.norvatia.ml.algo.anomalydetection.adjustedboxplot;

import java.util.Arrays;

/**
 * Medcouple, a robust measure of skewness (Brys, Hubert and Struyf), in its plain O(n^2) form.
 */
public class Medcouple {

  /**
   * The median of the kernel h(xi, xj) = ((xj - m) - (m - xi)) / (xj - xi) over the pairs with
   * xi <= m <= xj, where m is the median of the sorted samples. For xi = xj = m the kernel is -1,
   * 0 or 1 as i + 1 (the rank of xi among the values equal to m) is above, equal to or below
   * j + 1 (the rank of xj).
   */
  public double evaluate(double[] sortedSamples) {

    int nOfSamples = sortedSamples.length;
    double median = (nOfSamples % 2 == 0)
        ? (sortedSamples[nOfSamples / 2] + sortedSamples[nOfSamples / 2 - 1]) / 2
        : sortedSamples[nOfSamples / 2];

    // Values at or below the median in descending order, and at or above it in ascending order.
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
          // i and j count the ties from the median outwards on each side.
          kernels[nOfKernels++] = Math.signum((double) (nOfTies - 1 - i - j));
        } else {
          kernels[nOfKernels++] = ((xj - median) - (median - xi)) / (xj - xi);
        }
      }
    }

    Arrays.sort(kernels, 0, nOfKernels);
    return (nOfKernels % 2 == 0)
        ? (kernels[nOfKernels / 2] + kernels[nOfKernels / 2 - 1]) / 2
        : kernels[nOfKernels / 2];

  }

}
