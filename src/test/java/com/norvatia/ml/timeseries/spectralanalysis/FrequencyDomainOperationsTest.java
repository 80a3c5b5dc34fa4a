/*
 * Checks period detection on seeded sine series. FrequencyDomainOperations and FourierTransform
 * both find period 12, with and without a linear trend. getTopValidFrequency returns the value
 * passed in when the found period is too long for the series. Uniform noise is not reported as
 * seasonal.
 */
package com.norvatia.ml.timeseries.spectralanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Random;

import org.junit.Test;

public class FrequencyDomainOperationsTest {

  private static double[] seasonal(int n, int period, double slope) {
    Random random = new Random(7);
    double[] series = new double[n];
    for (int index = 0; index < n; index++) {
      // A sine of amplitude 10 with the given period, plus a slope * index trend and unit Gaussian
      // noise.
      series[index] = 10 * Math.sin(2 * Math.PI * index / period) + slope * index
          + random.nextGaussian();
    }
    return series;
  }

  @Test
  public void dominantPeriodAndItsValidityForSTL() throws MLException {
    FrequencyDomainOperations twelve = new FrequencyDomainOperations(seasonal(64, 12, 0), false);
    assertTrue(twelve.isSeasonal());
    assertEquals(12, twelve.getFundamentalFrequency());

    // Above half the series: no use to STL.
    assertEquals(7, new FrequencyDomainOperations(seasonal(20, 12, 0), false).getTopValidFrequency(7));
    // A slope of 3 adds a trend of up to 189 over 64 points, yet period 12 is still found.
    assertEquals(12, new FourierTransform(seasonal(64, 12, 3), true).getFundamentalFrequency());
    // Uniform values in [0, 1) from a fixed seed carry no period.
    assertFalse(new FourierTransform(new Random(3).doubles(64).toArray(), false).isSeasonal());
  }

}
