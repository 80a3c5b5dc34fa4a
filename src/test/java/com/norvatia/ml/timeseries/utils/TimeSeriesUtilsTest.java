/*
 * Checks that business-hour forecast keys step over a weekend, so that one-hour steps from Friday
 * 16:00 in New York land on Monday morning.
 */
package com.norvatia.ml.timeseries.utils;

import static org.junit.Assert.assertEquals;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.EnumSet;

import org.json.JSONObject;
import org.junit.Test;

public class TimeSeriesUtilsTest {

  @Test
  public void businessHourSteppingSkipsClosedHoursAndHolidays() {
    ZoneId newYork = ZoneId.of("America/New_York");
    // The 540 and 1020 minutes open the day at 9:00 and close it at 17:00.
    long fridayFour = ZonedDateTime.of(2024, 1, 5, 16, 0, 0, 0, newYork).toInstant().toEpochMilli();
    JSONObject forecast = TimeSeriesUtils.businessHourHolidayOperations(
        EnumSet.of(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY), newYork, new int[] {540, 1020}, 3,
        fridayFour, 3_600_000L, new double[] {1, 2, 7, 8, 9});

    // Closed from Friday 17:00 to Monday 9:00.
    assertEquals(3, forecast.length());
    // Keys are epoch-millisecond strings, and the values 7, 8 and 9 are the array's last three, so
    // 1 and 2 get no key.
    for (int hour = 9; hour <= 11; hour++) {
      long key = ZonedDateTime.of(2024, 1, 8, hour, 0, 0, 0, newYork).toInstant().toEpochMilli();
      assertEquals(hour - 2, forecast.getDouble(String.valueOf(key)), 0);
    }
  }

}
