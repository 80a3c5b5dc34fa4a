/*
 * Tests the classic box plot: quartiles taken from sorted slices, whisker ends, notch margin,
 * outliers and JSON output. Also tests midMean and mode, and checks that both box plot kinds
 * refuse null input or too few samples.
 */
package com.norvatia.ml.algo.anomalydetection.boxplot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.norvatia.ml.algo.anomalydetection.adjustedboxplot.AdjustedBoxPlot;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import org.json.JSONObject;
import org.junit.Test;

public class BoxPlotTest {

  @Test
  public void boxPlotReportsTheFarValue() throws Exception {
    // Sorted, the input is 1 to 8 followed by 100, and q1 = 3 and q3 = 7 give an interquartile
    // range of 4.
    QueryResult result = new BoxPlot().boxPlot(new double[] {8, 1, 100, 2, 3, 4, 5, 6, 7});

    // n = 9: q1 from indices 1..3, q3 from indices 5..7.
    assertEquals(3, result.getQ1(), 0);
    assertEquals(5, result.getQ2(), 0);
    assertEquals(7, result.getQ3(), 0);
    // Q0 and Q4 are the lowest and highest samples inside the fences, so Q4 is 8, not 100.
    assertEquals(1, result.getQ0(), 0);
    assertEquals(8, result.getQ4(), 0);
    // Computed as 1.58 * IQR / sqrt(n) = 1.58 * 4 / 3 with n = 9.
    assertEquals(1.58 * 4 / 3, result.getNotchMargin(), 1e-12);
    assertArrayEquals(new double[] {100}, result.getOutliers(), 0);
    JSONObject json = result.toJSON().getJSONObject(0);
    assertEquals("[100.0]", json.getString("outliers"));
    // JSON values are strings, so Q1 reads back as "3.0".
    assertEquals("3.0", json.getString("Q1"));
  }

  @Test
  public void customWhiskerAndEvenQuartileSlices() throws Exception {
    // n = 8: q1 from indices 1..2 (2, 3), q3 from 5..6 (6, 7).
    QueryResult result = new BoxPlot().boxPlot(new double[] {-9, 2, 3, 4, 5, 6, 7, 30}, 0.5, 1.0);
    assertEquals(2.5, result.getQ1(), 0);
    assertEquals(6.5, result.getQ3(), 0);
    // The whisker margin is 0.5 * (6.5 - 2.5) = 2, so the fences are 0.5 and 8.5. That leaves -9
    // and 30 outside, with 2 and 7 as the whisker ends.
    assertEquals(2.0, result.getWhiskerMarginTukeyStyle(), 0);
    assertEquals(2, result.getQ0(), 0);
    assertEquals(7, result.getQ4(), 0);
    assertArrayEquals(new double[] {-9, 30}, result.getOutliers(), 0);
  }

  @Test
  public void midMeanWeightsAndModeTies() {
    BoxPlot boxPlot = new BoxPlot();
    // For n = 8, the result is the mean of the middle half of the sorted input, 3, 4, 5 and 6,
    // which is 4.5.
    assertEquals(4.5, boxPlot.midMean(new double[] {8, 1, 2, 3, 4, 5, 6, 7}), 1e-12);
    // n = 10: indices 2 and 7 are halved, the sum of 2..7 is divided by 5.
    assertEquals((1 + 3 + 4 + 5 + 6 + 3.5) / 5,
        boxPlot.midMean(new double[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}), 1e-12);
    // 2 comes first, but 3 is the first to reach the highest count.
    assertEquals(3, boxPlot.mode(new double[] {2, 3, 3, 2, 1}), 0);
    // An empty array gives 0.
    assertEquals(0, boxPlot.mode(new double[0]), 0);
  }

  @Test
  public void nullOrTooFewSamplesAreBadRequests() {
    // Four samples are refused, while the eight and nine samples above are accepted.
    double[][] inputs = {null, {1, 2, 3, 4}};
    for (double[] input : inputs) {
      try {
        new BoxPlot().boxPlot(input);
        fail();
      } catch (MLException e) {
        assertEquals(StatusCode.BAD_REQUEST, e.getStatusCode());
      }
      try {
        new AdjustedBoxPlot().adjustedBoxPlot(input);
        fail();
      } catch (MLException e) {
        assertEquals(StatusCode.BAD_REQUEST, e.getStatusCode());
      }
    }
  }

}
