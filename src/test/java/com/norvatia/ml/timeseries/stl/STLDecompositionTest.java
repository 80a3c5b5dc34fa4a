/*
 * Tests STLDecomposition on a daily series: a trend of 100 + 0.5 per day plus a seven-day pattern.
 * components must find period 7, fill a missing day and return parts that add back to the filled
 * series. additiveModel must continue the pattern for a week. multiplicativeModel must reject a
 * zero value. bestSTLModel must then keep the additive fit and place its forecasts on weekdays
 * only.
 */
package com.norvatia.ml.timeseries.stl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.STLModel;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;

import java.time.DayOfWeek;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.Test;

public class STLDecompositionTest {

  private static final long DAY = 86_400_000L;
  private static final long START = 1_704_067_200_000L; // Monday
  private static final double[] WEEK = {0, 10, 20, 15, 5, -10, -20};

  private static double value(int day) {
    return 100 + 0.5 * day + WEEK[day % 7];
  }

  private static double[] positions(int n) {
    // Positions run 1..n as doubles, one per point.
    return IntStream.rangeClosed(1, n).asDoubleStream().toArray();
  }

  private static double[] series(int n) {
    return IntStream.range(0, n).mapToDouble(STLDecompositionTest::value).toArray();
  }

  @Test
  public void componentsFindWeeklyFrequencyAndAddBackToTheGapFilledSeries() throws MLException {
    List<String> rows = new ArrayList<>();
    for (int day = 0; day < 56; day++) {
      // Day 20 is left out so components must fill it in.
      if (day != 20) {
        rows.add((START + day * DAY) + "," + value(day));
      }
    }
    JSONObject components = STLDecomposition.components(new TimeSeriesData(rows));

    assertEquals(7, components.getInt("frequency"));
    // Index 20 gets day 20's timestamp back, so the output is on a full daily grid.
    assertEquals(START + 20 * DAY, ((long[]) components.get("timestamps"))[20]);
    double[] series = (double[]) components.get("series");
    // The filled value is the mean of its two neighbours.
    assertEquals((value(19) + value(21)) / 2, series[20], 1e-9);
    for (int day = 0; day < 56; day++) {
      // Trend, seasonal and residual must add back to the series on every day, including the
      // filled one.
      assertEquals(series[day], ((double[]) components.get("trendComponent"))[day]
          + ((double[]) components.get("seasonalComponent"))[day]
          + ((double[]) components.get("residualComponent"))[day], 1e-6);
    }
  }

  @Test
  public void additiveForecastContinuesTheWeeklyPattern() throws MLException {
    // Eight weeks of points ending at day 55, forecast 7 steps of one day ahead.
    Forecast forecast = new STLDecomposition(56, 7).additiveModel(positions(56), series(56), 7, 7,
        START + 55 * DAY, DAY, null, null, null);

    assertEquals(7, forecast.getForecast().length());
    for (int day = 56; day < 63; day++) {
      // Each forecast must be within 5% of the true value of that future day.
      assertEquals(value(day), forecast.getForecast().getDouble(String.valueOf(START + day * DAY)),
          0.05 * value(day));
    }
  }

  @Test
  public void multiplicativeFailsOnAZeroButBestModelAnswersOnWorkdays() throws MLException {
    // The last point is Friday 2024-02-23; weekend holidays move the forecast to Monday.
    double[] series = series(54);
    series[10] = 0;
    STLDecomposition stl = new STLDecomposition(54, 7);
    try {
      stl.multiplicativeModel(positions(54), series, 7, 5, START + 53 * DAY, DAY, null, null, null);
      fail("a zero has no log");
    } catch (MLException exception) {
      assertTrue(exception.getMessage().startsWith("5011"));
    }
    // Saturday and Sunday are excluded in UTC.
    Forecast best = stl.bestSTLModel(positions(54), series, 7, 5, START + 53 * DAY, DAY,
        EnumSet.of(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY), ZoneOffset.UTC, new int[] {0, 1440});

    assertEquals(STLModel.ADDITIVE, best.getSTLForecastFitDetails().getSTLModel());
    assertEquals(5, best.getForecast().length());
    // Days 54 and 55 fall on the weekend, so the 5 forecasts land on days 56 to 60. Each one
    // equals estimates[day - 2]: the first is entry 54, right after the 54 fitted points.
    for (int day = 56; day < 61; day++) {
      assertEquals(best.getEstimates()[day - 2],
          best.getForecast().getDouble(String.valueOf(START + day * DAY)), 0);
    }
  }

}
