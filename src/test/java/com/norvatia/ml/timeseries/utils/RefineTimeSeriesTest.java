package com.norvatia.ml.timeseries.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class RefineTimeSeriesTest {

  @Test
  public void intervalIsTheMostRecurrentGapAndTheLeastOnATie() {
    // Sorted gaps: 60, 60, 120, 120 and a duplicate.
    assertEquals(60L, RefineTimeSeries.mostRecurrentLeastInterval(
        new ArrayList<>(Arrays.asList(360L, 0L, 60L, 240L, 120L, 360L))));
  }

  @Test
  public void sortsMergesDuplicatesAndFillsGapsAndNulls() throws MLException {
    ArrayList<Long> time = new ArrayList<>(Arrays.asList(300L, 0L, 100L, 100L, 400L, 500L));
    ArrayList<Double> series = new ArrayList<>(Arrays.asList(7.0, null, 2.0, 4.0, null, 9.0));
    RefineTimeSeries refine = new RefineTimeSeries(time, series, null, false);

    assertArrayEquals(new long[] {0, 100, 200, 300, 400, 500}, refine.getTime());
    // A leading null takes the first value; the gap at 200 and the null at 400 lie on lines.
    assertArrayEquals(new double[] {3, 3, 5, 7, 8, 9}, refine.getSeries(), 1e-9);

    // The spike lies outside Tukey's fences and takes the line between its neighbours.
    ArrayList<Long> eight = new ArrayList<>(Arrays.asList(0L, 1L, 2L, 3L, 4L, 5L, 6L, 7L));
    ArrayList<Double> spiked = new ArrayList<>(Arrays.asList(10.0, 11.0, 10.0, 11.0, 500.0, 12.0, 10.0, 11.0));
    assertEquals(11.5, new RefineTimeSeries(eight, spiked, 1L, true).getSeries()[4], 1e-9);
  }

}
