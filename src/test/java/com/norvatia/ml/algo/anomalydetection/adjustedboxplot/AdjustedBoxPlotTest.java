/*
 * Tests the adjusted box plot, whose fences widen on the skewed side according to the medcouple,
 * and tests the medcouple itself on symmetric, mirrored and tied samples.
 */
package com.norvatia.ml.algo.anomalydetection.adjustedboxplot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AdjustedBoxPlotTest {

  @Test
  public void adjustedBoxPlotOfSkewedSample() throws Exception {
    // Sorted: 1 2 2 3 3 3 4 | 4 5 6 8 11 15 40, so q1 = 3 and q3 = 8.
    double[] samples = {1, 2, 2, 3, 3, 3, 4, 4, 5, 6, 8, 11, 15, 40};
    QueryResult result = new AdjustedBoxPlot().adjustedBoxPlot(samples);

    // A right-skewed sample must give a positive medcouple, and the fence formulas below depend on
    // that sign.
    assertTrue(result.getMedcouple() > 0);
    double iqr = result.getQ3() - result.getQ1();
    // For a positive medcouple, the lower fence moves in by a factor of exp(-4 MC) and the upper
    // fence moves out by exp(3 MC), each applied to 1.5 times the interquartile range.
    assertEquals(result.getQ1() - 1.5 * Math.exp(-4 * result.getMedcouple()) * iqr,
        result.getLowerFence(), 1e-9);
    assertEquals(result.getQ3() + 1.5 * Math.exp(3 * result.getMedcouple()) * iqr,
        result.getUpperFence(), 1e-9);
    // The right skew stretches the upper fence past 40 and pulls the lower one in past 2.
    assertArrayEquals(new double[] {1, 2, 2}, result.getOutliers(), 0);
    // The outliers field of the first JSON entry holds the array in its string form.
    assertEquals("[1.0, 2.0, 2.0]", result.toJSON().getJSONObject(0).getString("outliers"));
  }

  @Test
  public void medcoupleSignAndTies() {
    Medcouple medcouple = new Medcouple();
    // An evenly spread sample has no skew.
    assertEquals(0.0, medcouple.evaluate(new double[] {1, 2, 3, 4, 5}), 1e-12);
    double rightSkew = medcouple.evaluate(new double[] {1, 2, 2, 3, 4, 7, 12, 30});
    assertTrue(rightSkew > 0);
    // Negating the values and reversing their order flips only the sign.
    assertEquals(-rightSkew, medcouple.evaluate(new double[] {-30, -12, -7, -4, -3, -2, -2, -1}), 1e-12);
    // Tied medians: the 6 x 6 tie kernels hold as many 1s as -1s; the pairs with 9 give 1.
    assertEquals(0.5, medcouple.evaluate(new double[] {5, 5, 5, 5, 5, 5, 9}), 1e-12);
  }

  @Test
  public void samplesOnTheFencesAreNotOutliers() throws Exception {
    // With five of the seven values at 5, q1 and q3 are both 5, so both fences sit on 5. The 5s
    // are kept and only 9 is flagged.
    QueryResult result = new AdjustedBoxPlot().adjustedBoxPlot(new double[] {5, 5, 5, 5, 5, 5, 9}, 1.5, 1.58);
    assertEquals(0.0, result.getInterQuartileRange(), 0);
    assertArrayEquals(new double[] {9}, result.getOutliers(), 0);
  }

}
