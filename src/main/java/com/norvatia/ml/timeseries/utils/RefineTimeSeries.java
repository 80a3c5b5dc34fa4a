package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.algo.anomalydetection.boxplot.BoxPlot;
import com.norvatia.ml.algo.anomalydetection.boxplot.QueryResult;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A series made regular: sorted by time, duplicate timestamps merged (mean), gaps at the interval
 * and missing values filled by linear interpolation in time, and optionally the values outside
 * Tukey's fences smoothed the same way.
 */
public class RefineTimeSeries {

  private long[] time;
  private double[] series;

  /**
   * @param rows "timestamp,value" rows; an empty value is missing
   */
  public RefineTimeSeries(ArrayList<String> rows) throws MLException {
    ArrayList<Long> time = new ArrayList<>();
    ArrayList<Double> series = new ArrayList<>();
    for (String row : rows) {
      String[] fields = row.split(",");
      time.add(Long.parseLong(fields[0].trim()));
      series.add(fields.length > 1 && Utils.hasValue(fields[1]) ? Double.parseDouble(fields[1]) : null);
    }
    refine(time, series, null, false);
  }

  /**
   * @param series   values at each time, null when missing
   * @param interval the step of the series, null to take the most recurrent one
   */
  public RefineTimeSeries(ArrayList<Long> time, ArrayList<Double> series, Long interval,
      boolean smoothenAnomalies) throws MLException {
    refine(time, series, interval, smoothenAnomalies);
  }

  private void refine(ArrayList<Long> time, ArrayList<Double> series, Long interval,
      boolean smoothenAnomalies) throws MLException {
    long step = interval == null ? mostRecurrentLeastInterval(time) : interval;
    TreeMap<Long, double[]> sums = new TreeMap<>();
    for (int index = 0; index < time.size(); index++) {
      double[] sum = sums.computeIfAbsent(time.get(index), key -> new double[2]);
      if (series.get(index) != null) {
        sum[0] += series.get(index);
        sum[1]++;
      }
    }
    ArrayList<Long> times = new ArrayList<>();
    ArrayList<Double> values = new ArrayList<>();
    for (Map.Entry<Long, double[]> entry : sums.entrySet()) {
      Long next = sums.higherKey(entry.getKey());
      times.add(entry.getKey());
      values.add(entry.getValue()[1] == 0 ? null : entry.getValue()[0] / entry.getValue()[1]);
      for (long gap = entry.getKey() + step; next != null && gap < next; gap += step) {
        times.add(gap);
        values.add(null);
      }
    }
    this.time = times.stream().mapToLong(Long::longValue).toArray();
    this.series = interpolate(values);
    if (smoothenAnomalies) {
      QueryResult boxPlot = new BoxPlot().boxPlot(this.series.clone());
      double margin = boxPlot.getWhiskerMarginTukeyStyle();
      for (int index = 0; index < values.size(); index++) {
        double value = this.series[index];
        values.set(index, value < boxPlot.getQ1() - margin || value > boxPlot.getQ3() + margin
            ? null : value);
      }
      this.series = interpolate(values);
    }
  }

  /** Fills each null linearly in time between its known neighbours, or with the nearest one. */
  private double[] interpolate(ArrayList<Double> values) {
    int n = values.size();
    double[] filled = new double[n];
    int previous = -1;
    for (int index = 0; index <= n; index++) {
      if (index < n && values.get(index) == null) {
        continue;
      }
      for (int missing = previous + 1; missing < index; missing++) {
        if (previous < 0) {
          filled[missing] = values.get(index);
        } else if (index == n) {
          filled[missing] = filled[previous];
        } else {
          double share = (double) (time[missing] - time[previous]) / (time[index] - time[previous]);
          filled[missing] = filled[previous] + share * (values.get(index) - filled[previous]);
        }
      }
      if (index < n) {
        filled[index] = values.get(index);
        previous = index;
      }
    }
    return filled;
  }

  public long[] getTime() {
    return time;
  }

  public double[] getSeries() {
    return series;
  }

  /** The positions 1..n of the refined series. */
  public double[] getDummyTime() {
    double[] dummyTime = new double[series.length];
    for (int index = 0; index < dummyTime.length; index++) {
      dummyTime[index] = index + 1;
    }
    return dummyTime;
  }

  /** The most frequent positive gap between the sorted timestamps, the least on a tie. */
  public static long mostRecurrentLeastInterval(ArrayList<Long> time) {
    ArrayList<Long> sorted = new ArrayList<>(time);
    Collections.sort(sorted);
    HashMap<Long, Integer> intervals = new HashMap<>();
    for (int index = 1; index < sorted.size(); index++) {
      long gap = sorted.get(index) - sorted.get(index - 1);
      if (gap > 0) {
        intervals.merge(gap, 1, Integer::sum);
      }
    }
    return selectMostRecurrentLeastInterval(intervals);
  }

  /** The interval with the highest count, the least one on a tie. */
  public static long selectMostRecurrentLeastInterval(HashMap<Long, Integer> intervals) {
    return Collections.max(intervals.entrySet(), Map.Entry.<Long, Integer>comparingByValue()
        .thenComparing(Map.Entry.comparingByKey(Comparator.reverseOrder()))).getKey();
  }

}
