package com.norvatia.ml.timeseries.spectralanalysis;

import com.norvatia.ml.timeseries.trendline.TrendHandler;
import com.norvatia.ml.wrapper.exception.MLException;

import org.apache.commons.math3.stat.StatUtils;

/**
 * Periodogram of a series. The dominant period is the whole number of points whose frequency
 * carries the most power; the series is seasonal when Fisher's g test finds the largest peak of
 * the Fourier frequencies significant at 5%.
 */
public class FourierTransform {

  private static final double SIGNIFICANCE = 0.05;

  protected final int length;
  private final int fundamentalFrequency;
  private final boolean seasonal;

  /**
   * @param detrend whether the linear trend is removed before the analysis
   */
  public FourierTransform(double[] series, boolean detrend) throws MLException {
    double[] values = detrend ? new TrendHandler(series, false).detrendWithoutScaling(series)
        : series.clone();
    this.length = values.length;
    double mean = StatUtils.mean(values);
    for (int index = 0; index < length; index++) {
      values[index] -= mean;
    }

    int bestPeriod = 2;
    double bestPower = -1;
    for (int period = 2; period <= length; period++) {
      double power = power(values, 1.0 / period);
      if (power > bestPower) {
        bestPower = power;
        bestPeriod = period;
      }
    }
    this.fundamentalFrequency = bestPeriod;

    int frequencies = (length - 1) / 2;
    double maxPower = 0;
    double totalPower = 0;
    for (int k = 1; k <= frequencies; k++) {
      double power = power(values, (double) k / length);
      maxPower = Math.max(maxPower, power);
      totalPower += power;
    }
    double g = maxPower / totalPower;
    this.seasonal = frequencies * Math.pow(1 - g, frequencies - 1) < SIGNIFICANCE;
  }

  /** |sum x(t) e^(-2 pi i f t)|^2 */
  private static double power(double[] values, double frequency) {
    double real = 0;
    double imaginary = 0;
    for (int t = 0; t < values.length; t++) {
      real += values[t] * Math.cos(2 * Math.PI * frequency * t);
      imaginary -= values[t] * Math.sin(2 * Math.PI * frequency * t);
    }
    return real * real + imaginary * imaginary;
  }

  public boolean isSeasonal() {
    return seasonal;
  }

  /** The dominant period, in points. */
  public int getFundamentalFrequency() {
    return fundamentalFrequency;
  }

}
