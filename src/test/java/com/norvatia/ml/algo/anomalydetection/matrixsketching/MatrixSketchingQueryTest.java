/*
 * Exercises training, querying and deleting matrix sketching models in Redis and in file storage.
 * Each test trains on synthetic records under a fresh model key, queries single CSV or JSON
 * points, and reads the stored SketchMatrix back to see how the queries changed it. One mutable
 * parameter object passes through train and query, so a setter chain inside a test changes it for
 * every later call.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import static org.junit.Assert.*;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.Granularity;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MatrixSketchingQueryTest {

    private static final Storage REDIS = Storage.REDIS;
    /**
     * Fits the training relation with x = 52: the second value is about 2x plus a small cosine
     * term, and the third is x - 20.
     */
    private static final String NORMAL = "52,104.5,32";
    /**
     * Breaks the relation between all three values.
     */
    private static final String FAR = "500,-300,900";
    /**
     * A millisecond timestamp used as the base for the granularity test. The offsets 600_000,
     * 2_400_000 and 3_660_000 mean 10, 40 and 61 minutes later.
     */
    private static final long TEN_O_CLOCK = 1704880800_000L;

    static List<String> records(int count) {
        List<String> records = new ArrayList<>();
        for (int t = 0; t < count; t++) {
            // x swings between 40 and 60. The second value is 2x plus cos t and the third is x -
            // 20 plus half of sin 7t, so all three stay tied to one signal.
            double x = 50 + 10 * Math.sin(t / 3.0);
            records.add(x + "," + (2 * x + Math.cos(t)) + "," + (x - 20 + Math.sin(t * 7) / 2));
        }
        return records;
    }

    private static MatrixSketchingParameters params() throws MLException {
        // Every test starts from default parameters with criterionValue 0.5.
        return new MatrixSketchingParameters().setCriterionValue(0.5);
    }

    private static ModelKey train(MatrixSketchingParameters params, Storage storage) throws MLException {
        // nanoTime gives each run a new model id, so no test reads a model left behind by an
        // earlier run.
        ModelKey key = new ModelKey("test", "ms" + System.nanoTime());
        new MatrixSketchingTrainer().train(new TrainerParameters(key, new TimeSeriesData(records(60))), params, storage);
        return key;
    }

    private static QueryResult query(ModelKey key, MatrixSketchingParameters params, Storage storage, Object point) throws MLException {
        // A JSONObject becomes a keyed point, and any other value is cast to a single CSV line.
        TimeSeriesData data = point instanceof JSONObject ? new TimeSeriesData((JSONObject) point) : new TimeSeriesData(List.of((String) point));
        return (QueryResult) new MatrixSketchingQuery().query(new QueryParameters(key, data), params, storage);
    }

    private static SketchMatrix stored(ModelKey key, Storage storage, String suffix) throws MLException {
        // Redis keeps Kryo bytes under the model's Redis key plus a suffix such as :HOURLY. File
        // storage reads from the model path and ignores the suffix.
        return (SketchMatrix) (storage.equals(REDIS)
                ? KryoWrapper.bytesToObject(Redis.getCluster().get((key.generateRedisKey() + suffix).getBytes()), SketchMatrix.class)
                : KryoWrapper.fileToObject(MLFiles.getMatrixSketchingModelPath(key.getModelId()), SketchMatrix.class));
    }

    private static RealMatrix lookUp(ModelKey key, String suffix) throws MLException {
        return stored(key, REDIS, suffix).getGranularitySpecificLookUp();
    }

    private static JSONObject point(double d) {
        return new JSONObject().put("a", 52).put("c", 32).put("d", d);
    }

    private static String error(ModelKey key, MatrixSketchingParameters params, Storage storage, Object point) {
        MLException e = assertThrows(MLException.class, () -> query(key, params, storage, point));
        assertEquals(StatusCode.BAD_REQUEST, e.getStatusCode());
        // Returns the message so the caller can check its prefix.
        return e.getMessage();
    }

    @Test
    public void trainQueryAndDeleteInBothStorages() throws MLException {
        // Runs the same scenario for every Storage value.
        for (Storage storage : Storage.values()) {
            var params = params();
            ModelKey key = train(params, storage);
            assertEquals(List.of(0), query(key, params, storage, NORMAL).getNormalIndices());
            QueryResult far = query(key, params, storage, FAR);
            assertEquals(List.of(0), far.getAnomalyIndices());
            // The anomalous point gets an explanation with three entries.
            assertEquals(3, far.getExplanation().get(0).size());
            // After 60 training records and the two queries, the look-up has 61 columns.
            assertEquals(61, stored(key, storage, "").getGranularitySpecificLookUp().getColumnDimension());
            new MatrixSketchingTrainer().delete(key, params, storage);
            // Once the model is deleted, a query fails with BAD_REQUEST.
            error(key, params, storage, NORMAL);
        }
    }

    @Test
    public void queryChecksAttributeOrderAndFeatureSpace() throws MLException {
        var params = params();
        ModelKey key = train(params, REDIS);
        JSONObject point = new JSONObject().put("a", 52).put("b", 104.5).put("c", 32);
        // A JSON point is refused while no attributeOrder is set.
        assertTrue(error(key, params, REDIS, point).startsWith("Set attributeOrder !"));
        // A CSV point with two of the three values is refused.
        assertTrue(error(key, params, REDIS, "52,104.5").startsWith("Dimension mismatch"));
        params.setAttributeOrder(new JSONArray("[\"a\",\"b\",\"c\"]"));
        query(key, params, REDIS, point);
        // The order given with the query is stored with the model.
        assertEquals(3, stored(key, REDIS, "").getAttributeOrder().length());
        // Adds the keys f3 to f64, which is 62 keys, for 65 features in all.
        for (int feature = 3; feature < 65; feature++) {
            point.put("f" + feature, feature);
        }
        assertTrue(error(key, params.setDriftInFeatureSpace(true), REDIS, point).startsWith("Currently supports only 64"));
    }

    @Test
    public void featureSpaceGrowsAndShrinksWithJsonQueries() throws MLException {
        var params = params().setDriftInFeatureSpace(true).setAttributeOrder(new JSONArray("[\"a\",\"b\",\"c\"]"));
        ModelKey key = train(params, REDIS);
        for (int q = 0; q < 8; q++) {
            // Each query holds a, b, c and a new d that alternates between 7 and 8.
            query(key, params, REDIS, point(7 + q % 2).put("b", 104.5));
        }
        // After these eight queries, d has joined the three trained features.
        assertEquals(4, stored(key, REDIS, "").getNoOfFeatures());
        for (int q = 0; q < 7; q++) {
            // From here on, b is absent from every query.
            query(key, params, REDIS, point(8));
        }
        // After seven queries without b, it is dropped, and d keeps its place after a and c.
        assertEquals("[\"a\",\"c\",\"d\"]", stored(key, REDIS, "").getAttributeOrder().toString());
        assertEquals(3, stored(key, REDIS, "").getNoOfFeatures());
    }

    @Test
    public void granularitySketchesTakeClosedWindows() throws MLException {
        // Each granularity keeps its own look-up, stored under its own suffix.
        var params = params().setCurrentGranularity(Granularity.HOURLY)
                .setGranularities(new JSONArray("[\"HOURLY\",\"DAILY\",\"WEEKLY\",\"MONTHLY\"]"));
        ModelKey key = train(params, REDIS);
        query(key, params.setTimestamp(TEN_O_CLOCK + 600_000), REDIS, NORMAL);
        query(key, params.setTimestamp(TEN_O_CLOCK + 2400_000), REDIS, "54,108.5,34");
        // The queries at 10 and 40 minutes fall within one hour, so the hourly look-up keeps its
        // 60 columns.
        assertEquals(60, lookUp(key, ":HOURLY").getColumnDimension());
        query(key, params.setTimestamp(TEN_O_CLOCK + 3660_000), REDIS, NORMAL);
        // At 61 minutes the hour has closed. Its new column is the mean of the two earlier points,
        // for example (52 + 54) / 2 = 53, not the point just sent.
        assertArrayEquals(new double[] {53, 106.5, 33}, lookUp(key, ":HOURLY").getColumn(60), 1e-9);
        // The day is still open.
        assertEquals(60, lookUp(key, ":DAILY").getColumnDimension());
        query(key, params.setQuerySyncWithGranularity(true), REDIS, "54,108.5,34");
        // With sync on, the daily look-up takes the queried point itself.
        assertArrayEquals(new double[] {54, 108.5, 34}, lookUp(key, ":DAILY").getColumn(60), 1e-9);
    }

    @Test
    public void causalLinksRestartAndPastWeek() throws MLException {
        // Drift is judged over a window of the last two points.
        var params = params().setCDIdentificationWindow(2).setDeepExplain(true);
        ModelKey key = train(params.setConceptDriftTolerance(0.5), REDIS);
        // Causal explanation uses a lag of 1 and 24 past records.
        params.setCausalExplain(true).setLag(1).setPastWeek(records(24));
        query(key, params, REDIS, FAR);
        QueryResult far = query(key, params, REDIS, FAR);
        // Two anomalies in a window of two exceed the 0.5 tolerance, so the second FAR query
        // reports drift and gives a deep explanation.
        assertTrue(far.isDriftIdentified() && far.getDeepExplanation().get(0) != null);
        // Causal links computed during the query are stored with the model.
        assertNotNull(stored(key, REDIS, "").getCausalLinks());
        // Restarting the tracking clears the drift.
        assertFalse(query(key, params.setRestartConceptDriftTracking(true), REDIS, NORMAL).isDriftIdentified());
        // Clears the restart flag, which would otherwise stay set on the shared parameters.
        query(key, params.setRestartConceptDriftTracking(false), REDIS, NORMAL);
        // A batch larger than the two tracked points evicts them all.
        assertFalse(((QueryResult) new MatrixSketchingQuery().query(new QueryParameters(key, new TimeSeriesData(records(3))), params, REDIS)).isDriftIdentified());
    }

    @Test
    public void causalLinksFromALookUpShorterThanTwelvePoints() throws MLException {
        // Lowers the minimum number of points for causal discovery to 5, so eight training records
        // are enough.
        var params = params().setMinDataPointsForPCMCI(5);
        ModelKey key = new ModelKey("test", "ms" + System.nanoTime());
        new MatrixSketchingTrainer().train(new TrainerParameters(key, new TimeSeriesData(records(8))), params, REDIS);
        query(key, params.setCausalExplain(true).setLag(1), REDIS, NORMAL);
        // Links are computed and stored even from this short look-up.
        assertNotNull(stored(key, REDIS, "").getCausalLinks());
    }
}
