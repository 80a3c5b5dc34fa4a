/*
 * Holds fixtures shared by the rpca tests and tests RPCATrainer. train builds the weekly pattern
 * with two spikes, trains it under a fresh ModelKey and returns the key. model reads the stored
 * series back from the Redis list or the model data file. The tests check that training keeps the
 * length but replaces the spikes, that Redis gets a TTL and file storage gets its artifacts, and
 * that a PUSH update trims to the window. They also check that a query after delete, or training
 * on no points, fails with BAD_REQUEST. setHome must run before any file-storage call because it
 * sets ml.home.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class RPCATrainerTest {

  /**
   * Seven-value pattern indexed by i % 7 here and in OutlierDetectorTest and RPCAQueryTest.
   */
  static final double[] WEEK = {10, 12, 14, 13, 11, 20, 22};

  @BeforeClass
  public static void setHome() throws Exception {
    // A new temporary directory per run keeps stored model files apart from earlier runs.
    System.setProperty("ml.home", Files.createTempDirectory("ml").toString());
  }

  /** Trains on the weekly pattern with spikes at 17 (+40 on 13) and 40 (+50 on 20). */
  static ModelKey train(Storage storage, int points) throws MLException {
    List<String> data = new ArrayList<>();
    for (int i = 0; i < points; i++) {
      // Index 17 is 13 + 40 = 53 and index 40 is WEEK[5] + 50 = 70; the test below expects 13 and
      // 20 back.
      data.add(String.valueOf(WEEK[i % 7] + (i == 17 ? 40 : 0) + (i == 40 ? 50 : 0)));
    }
    // The System.nanoTime suffix gives each call a distinct model id, even inside one storage
    // loop.
    ModelKey key = new ModelKey("user", "rpca" + System.nanoTime());
    assertEquals(key.getModelId(), new RPCATrainer().train(new TrainerParameters(key,
        new TimeSeriesData(data)), new RPCAParameters(), storage).getString("modelId"));
    return key;
  }

  static List<Double> model(ModelKey key, Storage storage) throws MLException {
    // lrange from 0 to -1 returns the whole Redis list.
    return Utils.asDoubleList(storage == Storage.REDIS
        ? Redis.getCluster().lrange(key.generateRedisKey(), 0, -1)
        : FileUtils.convertFileToList(MLFiles.getModelDataFilePath(key.getModelId())));
  }

  @Test
  public void trainStoresCleanedSeries() throws Exception {
    for (Storage storage : Storage.values()) {
      ModelKey key = train(storage, 60);
      List<Double> model = model(key, storage);
      assertEquals(60, model.size());
      assertEquals(13, model.get(17), 1e-3);
      assertEquals(20, model.get(40), 1e-3);
      if (storage == Storage.REDIS) {
        assertTrue(Redis.getCluster().ttl(key.generateRedisKey()) > 0);
      } else {
        // File storage keeps each model under home/stratus/user/modelId.
        Path stored = Paths.get(MLFiles.getHome(), "stratus", "user", key.getModelId());
        assertTrue(Files.exists(stored.resolve("data.zip")));
        assertTrue(Files.readString(stored.resolve("model.properties")).contains("trainingTime"));
      }
      new RPCATrainer().delete(key, null, storage);
    }
  }

  @Test
  public void updatePushesSmoothedBatchWithinWindow() throws Exception {
    ModelKey key = train(Storage.REDIS, 60);
    // 60 stored points plus 2 pushed points is 62, and window 61 drops the oldest one. Index 0
    // then holds original point 1 (12), index 59 holds the pushed 11, and index 60 holds 500
    // smoothed to about 20.
    new RPCATrainer().update(new TrainerParameters(key, new TimeSeriesData(Arrays.asList("11", "500"))),
        new RPCAParameters().setWindow(61), UpdateType.PUSH, Storage.REDIS);
    List<Double> model = model(key, Storage.REDIS);
    assertEquals(61, model.size());
    assertEquals("[12.0, 11.0]", Arrays.asList(model.get(0), model.get(59)).toString());
    assertEquals(20, model.get(60), 0.5);
    new RPCATrainer().delete(key, null, Storage.REDIS);
  }

  @Test
  public void deletedOrEmptyModelFails() throws Exception {
    for (Storage storage : Storage.values()) {
      ModelKey key = train(storage, 60);
      new RPCATrainer().delete(key, null, storage);
      try {
        new RPCAQuery().query(new QueryParameters(key, new TimeSeriesData(Arrays.asList("11"))),
            new RPCAParameters(), storage);
        fail();
      } catch (MLException e) {
        assertEquals(StatusCode.BAD_REQUEST, e.getStatusCode());
        // The message names the storage that was queried.
        assertEquals(storage == Storage.REDIS ? "Model not available in redis !"
            : "Model not available in stratus !", e.getMessage());
      }
    }
    try {
      // A series with zero points is rejected rather than stored.
      train(Storage.REDIS, 0);
      fail();
    } catch (MLException e) {
      assertEquals(StatusCode.BAD_REQUEST, e.getStatusCode());
    }
  }

}
