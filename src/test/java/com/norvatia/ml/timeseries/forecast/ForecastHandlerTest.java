/*
 * Drives ForecastHandler.singleSeriesForecast with ENSEMBLE_MODEL and STLModel.COMPETE on series
 * spaced one minute apart. It checks which model family is kept. A 60-point sine with period 12
 * goes to the STL family, with frequency 12 and the last input timestamp. A 3-point straight line
 * goes to the regression family.
 */
package com.norvatia.ml.timeseries.forecast;

import static org.junit.Assert.assertEquals;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.STLModel;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;

import org.junit.Test;

public class ForecastHandlerTest {

  private static Forecast forecast(int points, boolean seasonal) throws MLException {
    ArrayList<Long> time = new ArrayList<>();
    ArrayList<Double> series = new ArrayList<>();
    for (int t = 0; t < points; t++) {
      // Timestamps step by 60000 ms, the same interval passed to the handler.
      time.add(60000L * t);
      series.add(seasonal ? 10 + 5 * Math.sin(2 * Math.PI * t / 12) + t % 3 * 0.1 : 2.0 * t);
    }
    return new ForecastHandler().singleSeriesForecast(time, series, 60000L, false, true, 3, -1, ForecastModel.ENSEMBLE_MODEL,
        STLModel.COMPETE, new OLSRegressionParameters(), null, null, null, null, null);
  }

  @Test
  public void ensembleKeepsTheFamilyWithTheLowestRmse() throws MLException {
    Forecast stl = forecast(60, true);
    assertEquals(ForecastModel.STL_MODELS, stl.getForecastModel());
    assertEquals(12, stl.getFrequency());
    // The last timestamp is that of point 59, the last input.
    assertEquals(59 * 60000L, stl.getLastTimestamp());

    // Three points hold less than two seasons (7 when no period is found): no STL.
    assertEquals(ForecastModel.REGRESSION_MODELS, forecast(3, false).getForecastModel());
  }

}
