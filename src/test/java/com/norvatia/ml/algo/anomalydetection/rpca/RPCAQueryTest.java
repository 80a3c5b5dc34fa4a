/*
 * Runs RPCAQuery against models trained by RPCATrainerTest.train. The first test loops over every
 * Storage value and checks that a two-point query flags only the far-off value and that both query
 * points are appended to the stored model. The second test uses REDIS only and passes a season
 * key. It checks that the stored series grows by exactly the raw query values, with no smoothing.
 * Each test deletes its model at the end.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import static org.junit.Assert.assertEquals;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class RPCAQueryTest {

  @BeforeClass
  public static void setHome() throws Exception {
    // File-backed storage needs the temporary ml.home that the trainer test sets up.
    RPCATrainerTest.setHome();
  }

  @Test
  public void queryReportsOnlyFarOffPoint() throws Exception {
    for (Storage storage : Storage.values()) {
      ModelKey key = RPCATrainerTest.train(storage, 60);
      // Points 60 and 61 of the pattern are 11 and 20.
      QueryResult result = (QueryResult) new RPCAQuery().query(
          new QueryParameters(key, new TimeSeriesData(Arrays.asList("11", "500"))),
          new RPCAParameters(), storage);
      assertEquals("{}", result.getLowerAnomalies().toString());
      assertEquals("[1]", result.getUpperAnomalies().keySet().toString());
      assertEquals(20, result.getUpperAnomalies().get(1).get("expected"), 0.5);
      assertEquals(11, result.getExpectedValues()[0], 0.5);
      // Retained, with the far-off point smoothed.
      List<Double> model = RPCATrainerTest.model(key, storage);
      // 60 trained points plus 2 query points gives 62, and the stored last point is the expected
      // value rather than 500.
      assertEquals(62, model.size());
      assertEquals(result.getExpectedValues()[1], model.get(61), 0);
      new RPCATrainer().delete(key, null, storage);
    }
  }

  @Test
  public void queryWithSeasonKeyAppendsOnlyQueryPoints() throws Exception {
    ModelKey key = RPCATrainerTest.train(Storage.REDIS, 56);
    List<Double> expected = RPCATrainerTest.model(key, Storage.REDIS);
    // i takes the values 56, 58 and 60, giving three queries of two pattern values each, for
    // pattern positions 56 through 61.
    for (int i = 56; i < 62; i += 2) {
      List<String> query = Arrays.asList(String.valueOf(RPCATrainerTest.WEEK[i % 7]),
          String.valueOf(RPCATrainerTest.WEEK[(i + 1) % 7]));
      new RPCAQuery().query(new QueryParameters(key, new TimeSeriesData(query)),
          new RPCAParameters().setSeasonKey(1), Storage.REDIS);
      // The stored values are the query strings parsed as they are, unlike the smoothed point
      // checked in the first test.
      expected.addAll(Utils.asDoubleList(query));
    }
    assertEquals(expected, RPCATrainerTest.model(key, Storage.REDIS));
    new RPCATrainer().delete(key, null, Storage.REDIS);
  }

}
