/*
 * Tests OutlierDetector.detectOutlier on 60-point series built from RPCATrainerTest.WEEK. Each
 * test checks which indices land in the upper and lower anomaly maps and what expected values come
 * back. The tests cover the history split, the three filters, the short-series median fallback,
 * the value-adjustment flags and the ADF and differencing switches. The detect helper fixes every
 * other positional argument, so each test varies only the ones it names. windowProcess is checked
 * on its own: it trims a list in place and returns how many elements it removed.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class OutlierDetectorTest {

  /** The weekly pattern with a spike of +40 at 17 (on 13) and a dip of -9 at 44 (on 14). */
  private static List<Double> weeks() {
    List<Double> data = new ArrayList<>();
    for (int i = 0; i < 60; i++) {
      // i % 7 cycles through the pattern, so index 17 sits on WEEK[3] = 13 and index 44 on WEEK[2]
      // = 14, which the expected values asserted below rely on.
      data.add(RPCATrainerTest.WEEK[i % 7] + (i == 17 ? 40 : 0) - (i == 44 ? 9 : 0));
    }
    return data;
  }

  private static QueryResult detect(List<Double> data, boolean adft, boolean diff, int history,
      double filter, double lowerFilter, double upperFilter) {
    // history and 60 - history always add up to the 60 points that weeks() builds.
    return new OutlierDetector().detectOutlier(data, adft, diff, false, false, false, false,
        history, 60 - history, 12, 7, 0, filter, lowerFilter, upperFilter);
  }

  private static String found(QueryResult result) {
    // Both key sets go into one string such as "[17] [44]", so one comparison checks upper and
    // lower positions together.
    return result.getUpperAnomalies().keySet() + " " + result.getLowerAnomalies().keySet();
  }

  @Test
  public void upperAndLowerAnomaliesAndFilters() {
    QueryResult result = detect(weeks(), false, false, 0, 0.2, 0, 0);
    assertEquals("[17] [44]", found(result));
    assertEquals(13, result.getUpperAnomalies().get(17).get("expected"), 1e-3);
    assertEquals(-9, result.getLowerAnomalies().get(44).get("deviation"), 1e-3);
    // The first 40 points are history: positions count from the first reported point.
    QueryResult recent = detect(weeks(), false, false, 40, 0.2, 0, 0);
    // 44 - 40 = 4: the dip is reported at index 4 of the non-history part, and its expected value
    // 14 is WEEK[44 % 7].
    assertEquals("[] [4]", found(recent));
    assertEquals(14, recent.getExpectedValues()[4], 1e-3);
    // Raising the filter from 0.2 to 1 drops the -9 dip but keeps the +40 spike.
    assertEquals("[17] []", found(detect(weeks(), false, false, 0, 1, 0, 0)));
    // With filter 0 and the last argument at 4, only the dip is left; with the lower filter at 1
    // instead, only the spike is left.
    assertEquals("[] [44]", found(detect(weeks(), false, false, 0, 0, 0, 4)));
    assertEquals("[17] []", found(detect(weeks(), false, false, 0, 0, 1, 0)));
  }

  @Test
  public void shortSeriesFallbackAndValueAdjustments() {
    // Fewer than two seasons of 7: the median of up to 3 points before each point.
    List<Double> data = Arrays.asList(-5.6, 2.4, 7.7, 150.3, 160.2, 170.0);
    OutlierDetector detector = new OutlierDetector();
    // The fifth boolean is true here: the anomaly entries come out rounded, while
    // getExpectedValues stays unrounded.
    QueryResult result = detector.detectOutlier(data, false, false, false, false, true, false,
        0, 6, 3, 7, 1, 0, 0, 0);
    // Trace of the median fallback. The first point has no predecessor and keeps -5.6. The median
    // of {-5.6} is -5.6, and of {-5.6, 2.4} it is -1.6. The three-point medians of the points
    // before 150.3, 160.2 and 170.0 are 2.4, 7.7 and 150.3.
    assertArrayEquals(new double[] {-5.6, -5.6, -1.6, 2.4, 7.7, 150.3}, result.getExpectedValues(), 1e-9);
    // The threshold is in standard deviations (about 84): only 147.9 and 152.5 exceed one.
    assertEquals("[3, 4] []", found(result));
    // 150.3 - 2.4 = 147.9 is shown rounded as actual 150.0, expected 2.0 and deviation 148.0.
    assertEquals("{actual=150.0, expected=2.0, deviation=148.0}",
        result.getUpperAnomalies().get(3).toString());
    double[][] adjusted = {{0, 0, 0, 2, 8, 150}, {0, 0, 0, 2.4, 7.7, 100}, {0, 0, 0, 2.4, 7.7, 150.3}};
    // Each flag alone turns the three negative expected values into 0. The first flag also rounds
    // the other values, the second caps 150.3 at 100, and the third changes nothing else.
    for (int flag = 0; flag < 3; flag++) {
      assertArrayEquals(adjusted[flag], detector.detectOutlier(data, false, false, flag == 0,
          flag == 1, false, flag == 2, 0, 6, 3, 7, 1, 0, 0, 0).getExpectedValues(), 1e-9);
    }
  }

  @Test
  public void adfTestDifferencesOnlyNonStationarySeries() {
    Random random = new Random(1);
    List<Double> walk = new ArrayList<>(Arrays.asList(100.0));
    for (int i = 1; i < 60; i++) {
      walk.add(walk.get(i - 1) + random.nextGaussian() * 3);
    }
    // A random walk from 100 with Gaussian steps of sd 3 and a fixed seed is not stationary. The
    // ADF switch therefore gives exactly the forced-differencing result, unlike no differencing,
    // and the first expected value stays the first point.
    double[] tested = detect(walk, true, false, 0, 0.2, 0, 0).getExpectedValues();
    assertArrayEquals(detect(walk, false, true, 0, 0.2, 0, 0).getExpectedValues(), tested, 0);
    assertFalse(Arrays.equals(detect(walk, false, false, 0, 0.2, 0, 0).getExpectedValues(), tested));
    assertEquals(walk.get(0), tested[0], 0);
    double[] stationary = detect(weeks(), false, false, 0, 0.2, 0, 0).getExpectedValues();
    // The weekly series is periodic, and the ADF switch leaves its expected values exactly as they
    // are without it.
    assertArrayEquals(stationary, detect(weeks(), true, false, 0, 0.2, 0, 0).getExpectedValues(), 0);
  }

  @Test
  public void windowProcessDropsOldest() {
    List<String> list = new ArrayList<>(Arrays.asList("1", "2", "3", "4", "5"));
    // The calls share one list and run in order: 5 elements with window 5 drop none, window 4
    // drops one, and the remaining 4 with window 2 drop two, leaving the newest two.
    assertEquals(0, OutlierDetector.windowProcess(list, 5));
    assertEquals(1, OutlierDetector.windowProcess(list, 4));
    assertEquals(2, OutlierDetector.windowProcess(list, 2));
    assertEquals(Arrays.asList("4", "5"), list);
  }

}
