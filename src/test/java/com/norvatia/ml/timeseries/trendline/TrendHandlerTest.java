/*
 * Checks on 30-point synthetic lines that a slope is flagged as a trend, that detrending and
 * retrending undo each other, that the fitted line extrapolates linearly, and that scaled
 * residuals have unit spread.
 */
package com.norvatia.ml.timeseries.trendline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvatia.ml.wrapper.exception.MLException;

import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.junit.Test;

public class TrendHandlerTest {

  private static double[] series(double slope) {
    double[] series = new double[30];
    for (int index = 0; index < 30; index++) {
      // The noise term cycles -1, 0, 1, -0.5, 0.5 every five points and sums to zero over each
      // cycle.
      series[index] = 5 + slope * (index + 1) + ((index * 7) % 5 - 2) * 0.5;
    }
    return series;
  }

  @Test
  public void significantSlopeIsATrendThatDetrendRemovesAndRetrendRestores() throws MLException {
    double[] series = series(0.3);
    TrendHandler trend = new TrendHandler(series, true);
    assertTrue(trend.isTrendDetected());
    assertFalse(new TrendHandler(series(0), true).isTrendDetected());
    // With the second argument false, the flat series still counts as trended.
    assertTrue(new TrendHandler(series(0), false).isTrendDetected());

    assertArrayEquals(series, trend.retrendWithoutScaling(trend.detrendWithoutScaling(series)), 1e-9);

    // Retrending zeros returns the fitted line itself, two points longer than the 30 fitted
    // values.
    double[] line = trend.retrendWithoutScaling(new double[32]);
    assertEquals(line[29] + 2 * (line[1] - line[0]), line[31], 1e-9);
    // Commons Math's default StandardDeviation is bias-corrected, so the scaled residuals must
    // have unit sample deviation.
    assertEquals(1, new StandardDeviation().evaluate(trend.detrend(series)), 1e-9);
  }

}
