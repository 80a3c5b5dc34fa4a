package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Set;

import org.json.JSONObject;

/**
 * Helpers of the forecasts: the log transform and business-hour forecast keys.
 */
public final class TimeSeriesUtils {

  private TimeSeriesUtils() {
  }

  /** The natural log of each value; a value at or below 0 has none. */
  public static double[] findLog(double[] series) throws MLException {
    double[] logSeries = new double[series.length];
    for (int index = 0; index < series.length; index++) {
      if (series[index] <= 0) {
        throw new MLException(StatusCode.BAD_REQUEST,
            "No log of the value " + series[index] + " at position " + index, null);
      }
      logSeries[index] = Math.log(series[index]);
    }
    return logSeries;
  }

  /**
   * Keys the last forecastPoints estimates by the business timestamps after lastTimestamp: keys
   * step by interval, skipping holidays and minutes of the day outside
   * [businessMinutes[0], businessMinutes[1]); the k-th kept key gets the k-th forecast.
   */
  public static JSONObject businessHourHolidayOperations(Set<DayOfWeek> holidays, ZoneId zoneId,
      int[] businessMinutes, int forecastPoints, long lastTimestamp, long interval,
      double[] estimates) {
    JSONObject forecast = new JSONObject();
    int first = estimates.length - forecastPoints;
    long timestamp = lastTimestamp;
    for (int kept = 0; kept < forecastPoints; ) {
      timestamp += interval;
      ZonedDateTime dateTime = Instant.ofEpochMilli(timestamp).atZone(zoneId);
      int minute = dateTime.getHour() * 60 + dateTime.getMinute();
      if (!holidays.contains(dateTime.getDayOfWeek())
          && minute >= businessMinutes[0] && minute < businessMinutes[1]) {
        forecast.put(String.valueOf(timestamp), estimates[first + kept++]);
      }
    }
    return forecast;
  }

}
