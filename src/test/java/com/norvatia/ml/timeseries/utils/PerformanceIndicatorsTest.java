/*
 * Checks every accuracy indicator on four actual values against five estimates, where only the
 * fourth estimate misses, by 0.5.
 */
package com.norvatia.ml.timeseries.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PerformanceIndicatorsTest {

  @Test
  public void indicatorsOverTheCommonLength() {
    // The fifth estimate is a forecast with no actual value.
    PerformanceIndicators indicators = new PerformanceIndicators(new double[] {1, 2, 3, 4},
        new double[] {1, 2, 3, 3.5, 9}, true, 1);

    // The mean squared error is 0.25 / 4 = 0.0625, whose root is 0.25.
    assertEquals(0.25, indicators.getRMSE(), 0);
    // The second 2 matches the small-sample correction 2·1·2/(4−1−1) for one parameter.
    assertEquals(4 * Math.log(0.0625) + 2 + 2, indicators.getAICc(), 1e-4);
    assertEquals(4 * Math.log(0.0625) + Math.log(4), indicators.getBIC(), 1e-4);
    // A total absolute error of 0.5 over a total actual of 10 is 5%.
    assertEquals(95, indicators.getMAPDBasedAccuracy(), 0);
    // F(3.5) = F(3) = 0.75, F(4) = 1.
    assertEquals(0.0625, indicators.getLEPS(), 0);
    assertEquals("GOOD", indicators.getForecastQuality());
    // 0.245 = 1.96 × 0.25 / √4, and prediction widens it by √(1 + 1/4) to 0.5478.
    assertEquals(0.245, indicators.getConfidenceMargins(), 0);
    assertEquals(0.5478, indicators.getPredictionMargins(), 0);
  }

}
