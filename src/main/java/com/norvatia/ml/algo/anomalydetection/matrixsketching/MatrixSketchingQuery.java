/*
 * Answers an anomaly query against a stored sketch model loaded from Redis or from file storage,
 * chosen by the storage argument. queryModel fixes the model's attribute order and feature space,
 * checks that the query matches it, and applies concept drift settings from the parameters. It can
 * recompute causal links with PCMCI, runs detection, and writes the changed model back. For
 * non-static granularities, normal points are fed to the granularity trackers, and any granularity
 * whose update is due is loaded, updated and pushed under its own key. The pull and push helpers
 * record timing and byte sizes in instance fields that the final log line reads.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.Granularity;
import com.norvatia.ml.algo.causalinference.pcmci.PCMCI;
import com.norvatia.ml.algo.causalinference.pcmci.PCMCI.CondTest;
import com.norvatia.ml.algo.causalinference.pcmci.SignificantLinks;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONArray;
import org.json.JSONObject;

public class MatrixSketchingQuery extends Query {

    private static final Logger LOGGER = Logger.getLogger(MatrixSketchingQuery.class.getName());
    
    /**
     * These are written by pullFromRedis and pushToRedis and read only by the log line in
     * queryModel; with several pushes or pulls in one query, the last call's values are the ones
     * logged.
     */
    private long fetchTime = 0;
    private long pushTime = 0;
    private int fetchedModelSize = 0;
    private int pushModelSize = 0;

    @Override
    protected void checkAlgorithmMisMatch(ModelKey modelKey) throws MLException {
        // empty method
    }

    @Override
    protected void fetchModel(ModelKey modelKey, Storage storage) throws MLException {

        // Only file storage uses the inherited fetch; a Redis model is read inside queryModel,
        // where the key depends on granularity.
        if (storage.equals(Storage.STRATUS)) {
            super.fetchModel(modelKey, storage);
        }
        // Do nothing for Redis
    }

    @Override
    protected QueryResponse queryModel(QueryParameters queryParameters, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {

        MatrixSketchingParameters parameters = (MatrixSketchingParameters) algorithmParameters;

        ModelKey modelKey = queryParameters.getModelKey();
        String modelId = modelKey.getModelId();

        long tag = parameters.getTag();
        Granularity currentGranularity = parameters.getCurrentGranularity();

        // STATIC uses the model key's main Redis key, and any other granularity uses the key
        // prefix plus the granularity name.
        SketchMatrix sketch = storage.equals(Storage.REDIS)
                ? pullFromRedis(modelKey, tag, currentGranularity)
                : pullFromStratus(modelId);

        TimeSeriesData queryData = (TimeSeriesData) queryParameters.getData();

        JSONArray attributeOrder = sketch.getAttributeOrder();

        /**
         * Attribute ordering is applicable only for JSON structured queryData.
         * It is taken from the parameters when the model has none yet.
         */
        if (queryData.isQueryJSON() && (attributeOrder == null || attributeOrder.isEmpty())) {
            // A JSON query needs an attribute order; when the model has none it is taken from the
            // parameters and saved into the sketch, so it is persisted on the next push.
            if (parameters.getAttributeOrder().isEmpty()) {
                throw new MLException(StatusCode.BAD_REQUEST, "Set attributeOrder ! ", null);
            }
            attributeOrder = parameters.getAttributeOrder();
            sketch.setAttributeOrder(attributeOrder);
        }

        boolean isDriftInFeatureSpace = parameters.isDriftInFeatureSpace();
        if (isDriftInFeatureSpace) {
            JSONObject queryJSON = queryData.getQueryJSON();
            if (queryJSON.length() > MatrixSketchingParameters.MAX_FEATURE_SPACE) {
                throw new MLException(StatusCode.BAD_REQUEST, "Currently supports only 64 features !", null);
            }
            // adapts the sketch to the query's feature space
            new DynamicFeatureSpaceAdaptation(sketch, queryData.getQueryJSON());
            attributeOrder = sketch.getAttributeOrder();
        }

        MatrixSketching matrixSketching = new MatrixSketching();
        matrixSketching.setSketch(sketch);
        matrixSketching.triggerIncrementalFeatureSpaceSketchUpdate(queryData.getQueryJSON());

        HashMap<String, ArrayList<Double>> pendingAdditions = sketch.getPendingAdditions();

        // Rows of the resulting matrix are features and columns are query points, as the row check
        // below and the column copying of normal points show.
        RealMatrix transposedQueryData = StreamingAnomalyDetector.getMatrix(queryData, attributeOrder, sketch.getPendingDeletions(), pendingAdditions, sketch.getScalingRanges(), isDriftInFeatureSpace);
        int queryFeatureSpace = transposedQueryData.getRowDimension();
        int trainFeatureSpace = sketch.getNoOfFeatures();

        // The query must have exactly as many feature rows as the model, for example Q5!=S4 when a
        // 5-feature query meets a 4-feature sketch.
        if (queryFeatureSpace != trainFeatureSpace) {
            throw new MLException(StatusCode.BAD_REQUEST, "Dimension mismatch in query feature space Q" + queryFeatureSpace + "!=S" + trainFeatureSpace, null);
        }

        Boolean customSplit = sketch.getCustomSplit();
        // A null custom split means the model has never stored one; the parameter value is saved
        // and the drift window is set to the default, which drops the oldest flags beyond that
        // length.
        if (customSplit == null) {
            customSplit = parameters.isCustomSplit();
            sketch.setCustomSplit(customSplit);
            sketch.getConceptDriftTracker().updateCDIdentificationWindow(MatrixSketchingParameters.CONCEPT_DRIFT_TRACKING_WINDOW_DEFAULT);
        }

        if (parameters.restartConceptDriftTracking()) {
            // Clears the anomaly counter and flag list, so isDriftIdentified counts only anomalies
            // from this query on.
            sketch.getConceptDriftTracker().restartConceptDriftTracking();
        }

        RealMatrix pastWeek = null;
        if (Utils.hasValue(parameters.getPastWeek())) {
            pastWeek = MatrixUtils.createRealMatrix(StreamingAnomalyDetector.getTransposedDataMatrix(parameters.getPastWeek()));
        }

        // The time instance feeds only the granularity trackers below; STATIC takes the zone from
        // the parameters, and other granularities from the model.
        String timeZoneId = currentGranularity.equals(Granularity.STATIC) ? parameters.getTimeZoneId() : sketch.getTimeZoneId();
        Calendar timeInstance = StreamingAnomalyDetector.getCurrentTimeInstance(parameters.getTimestamp(), timeZoneId);

        // The core time covers everything from here through detection, including any PCMCI run.
        long startTime = System.currentTimeMillis();
        long coreProcessTime = 0;

        // The causal explain flag on the model is switched on when requested and is never switched
        // off here.
        if ((sketch.getCausalExplain() == null || !sketch.getCausalExplain()) && parameters.isCausalExplain()) {
            sketch.setCausalExplain(true);
        }

        if (parameters.isCausalExplain() && Calendar.SATURDAY != sketch.getLastUpdatedWeekDay()) {
            sketch.setWeeklyUpdate(false);
        }

        // Recomputation needs causal explain, STATIC granularity and more lookup columns than the
        // PCMCI minimum, and also either no stored links, a Saturday marker with the weekly flag
        // cleared, or feature-space drift.
        if (parameters.isCausalExplain() && currentGranularity.equals(Granularity.STATIC)
                && sketch.getGranularitySpecificLookUp().getColumnDimension() > parameters.getMinDataPointsForPCMCI()
                && (sketch.getCausalLinks() == null || (sketch.getLastUpdatedWeekDay() == Calendar.SATURDAY && !sketch.getWeeklyUpdate()) || isDriftInFeatureSpace)) {

            // causal links are recomputed from the latest 12 data points of the lookup
            double[][] pcmciData = sketch.getGranularitySpecificLookUp().transpose().getData();
            int pcmciDataDimension = pcmciData.length;
            // Takes the last 12 rows; for example, 40 rows give rows 28 to 39. With fewer than 12
            // rows all of them are taken.
            double[][] pcmciDataMatrix = Arrays.copyOfRange(pcmciData, Math.max(0, pcmciDataDimension - 12), pcmciDataDimension);

            // The partial correlation test is used, and the maximum lag comes from the parameters
            // while the other PCMCI limits are class constants.
            PCMCI pcmci = new PCMCI(pcmciDataMatrix, CondTest.PAR_CORR, null);

            HashMap<String, List<SignificantLinks>> results = pcmci.runPCMCI(
                    MatrixSketchingParameters.PCMCI_MIN_LAG,
                    parameters.getLag(),
                    MatrixSketchingParameters.PCMCI_MAX_CONDITION_DIMENSION,
                    MatrixSketchingParameters.PCMCI_MAX_CONDITIONS_PX,
                    MatrixSketchingParameters.PCMCI_MAX_CONDITIONS_PY,
                    MatrixSketchingParameters.PCMCI_MAX_COMBINATIONS,
                    null,
                    MatrixSketchingParameters.PCMCI_ALPHA,
                    null,
                    parameters.getCausalThreshold()
            );
            // Stores SATURDAY and sets the weekly flag so the condition above skips recomputation while
            // both markers stay unchanged.
            sketch.setCausalLinks(results);
            sketch.setLastUpdatedWeekDay(Calendar.SATURDAY);
            sketch.setWeeklyUpdate(true);
        }

        matrixSketching.detect(
                transposedQueryData,
                parameters.isCausalExplain(),
                false,
                false,
                parameters.isCount(),
                parameters.isPercentage(),
                parameters.reportAsInteger(),
                parameters.isSuppressNegatives(),
                MatrixSketchingParameters.RPCA_LEAST_SEASON,
                parameters.getCriterionValue(),
                parameters.getCausalThreshold(),
                parameters.getCriterion(),
                pastWeek,
                StreamingAnomalyDetector.getCurrentTimeInstance(0, parameters.getTimeZoneId()),
                currentGranularity,
                attributeOrder
        );

        coreProcessTime = System.currentTimeMillis() - startTime;

        if (storage.equals(Storage.REDIS)) {
            if (currentGranularity.equals(Granularity.STATIC)) {
                // A STATIC model is written back whole under its main key after every query.
                pushToRedis(modelKey.generateRedisKey(), matrixSketching.getSketch());
            } else {
                List<Integer> normalIndices = matrixSketching.getNormalIndices();

                // Only points classed as normal feed the trackers; with none, nothing is pushed
                // for a non-static granularity.
                if (!normalIndices.isEmpty()) {
                    int normalPoints = normalIndices.size();
                    RealMatrix normalMatrix = MatrixUtils.createRealMatrix(queryFeatureSpace, normalPoints);
                    for (int eachColumn = 0; eachColumn < normalPoints; eachColumn++) {
                        normalMatrix.setColumnVector(eachColumn, transposedQueryData.getColumnVector(normalIndices.get(eachColumn)));
                    }

                    GranularityHandler currentGranularityHandler = sketch.getGranularityHandler();

                    // The returned set holds the granularities whose tracked updates are due, and
                    // the tracker map is shared with each updated model below.
                    HashSet<Granularity> updatesTracked = currentGranularityHandler.trackForUpdates(timeInstance, normalMatrix, parameters.isQuerySyncWithGranularity());
                    HashMap<Granularity, GranularityHandler.GranularityTracker> tracker = currentGranularityHandler.getTracker();

                    // updation of the current model
                    if (updatesTracked.contains(currentGranularity)) {
                        // The current granularity's update is added to the already loaded sketch
                        // and then removed from the set, so the loop below handles only other
                        // granularities.
                        matrixSketching.addToSketch(currentGranularityHandler.getGranularityTracker(currentGranularity).getUpdateMatrix());
                        updatesTracked.remove(currentGranularity);
                    }
                    // Pushed even without an update, so that the trackers keep their open windows.
                    pushToRedis(modelKey.generateRedisKeyPrefix() + currentGranularity.name(), matrixSketching.getSketch());

                    SketchMatrix updateModel = null;
                    for (Granularity eachGranularity : updatesTracked) {
                        // Each other granularity's model is loaded, given its pending update
                        // matrix and the shared tracker state, and pushed back under its own key;
                        // matrixSketching then points at the last model loaded.
                        updateModel = pullFromRedis(modelKey, tag, eachGranularity);
                        matrixSketching.setSketch(updateModel);

                        matrixSketching.addToSketch(currentGranularityHandler.getGranularityTracker(eachGranularity).getUpdateMatrix());
                        updateModel.setGranularityHandler(eachGranularity, tracker);
                        pushToRedis(modelKey.generateRedisKeyPrefix() + eachGranularity.name(), updateModel);
                    }
                }
            }
        } else {
            // Models kept in file storage are written back after every query.
            pushToStratus(modelId, modelKey.getZUID(), matrixSketching.getSketch());
        }

        // Fetch figures stay at their earlier values when the model came from file storage,
        // because pullFromStratus does not set them.
        String logMessage = "MS " + modelId
                + " :: fetch : " + fetchedModelSize
                + " bytes : " + fetchTime
                + " :: core : " + coreProcessTime
                + " :: push : " + pushModelSize
                + " bytes : " + pushTime;
        LOGGER.log(Level.INFO, logMessage);

        return new QueryResult(
                sketch.getConceptDriftTracker().isDriftIdentified(),
                matrixSketching.getNormalIndices(),
                matrixSketching.getAnomalyIndices(),
                matrixSketching.getExplanation(),
                matrixSketching.getDeepExplanation()
        );
    }

    private SketchMatrix pullFromRedis(ModelKey modelKey, long tag, Granularity granularity) throws MLException {
        String redisKey = granularity.equals(Granularity.STATIC) ? modelKey.generateRedisKey() : modelKey.generateRedisKeyPrefix() + granularity.name();
        long startTime = System.currentTimeMillis();
        byte[] modelFromRedis = Redis.getCluster().get(redisKey.getBytes());
        // A missing key is reported as a bad request instead of starting a new model.
        if (modelFromRedis == null) {
            throw new MLException(StatusCode.BAD_REQUEST, "Model not available in redis !", null);
        }
        // Only the Redis read is timed; deserialization happens after the timer stops.
        fetchTime = System.currentTimeMillis() - startTime;
        fetchedModelSize = modelFromRedis.length;
        return (SketchMatrix) KryoWrapper.bytesToObject(modelFromRedis, SketchMatrix.class);
    }

    private SketchMatrix pullFromStratus(String modelId) throws MLException {
        // Reads the Kryo-serialized model from its path under the model's folder.
        return (SketchMatrix) KryoWrapper.fileToObject(
                MLFiles.getMatrixSketchingModelPath(modelId), SketchMatrix.class
        );
    }

    private void pushToRedis(String redisKey, SketchMatrix model) throws MLException {
        // Serialization runs before the timer starts, so pushTime measures only the SETEX call.
        byte[] modelInBytes = KryoWrapper.objectToBytes(model);
        long startTime = System.currentTimeMillis();
        // The key expires 604800 seconds, seven days, after its latest push, so each query renews
        // the model's lifetime.
        Redis.getCluster().setex(redisKey.getBytes(), 604800, modelInBytes);
        pushTime = System.currentTimeMillis() - startTime;
        pushModelSize = modelInBytes.length;
    }

    private void pushToStratus(String modelId, String zuId, SketchMatrix model) throws MLException {

        String path = MLFiles.getMatrixSketchingModelPath(modelId);
        // The serialized model is written to the model path, the model folder is zipped beside
        // itself, and the storage implementation then persists it for the given model and zuId.
        KryoWrapper.objectToFile(path, model);

        String modelDirectory = MLFiles.getModelFolderPath(modelId) + File.separator + "model";
        FileUtils.zipFolder(modelDirectory, modelDirectory + ".zip");
        FileStorageHandler impl = FileStorageHandler.getImplementation();
        impl.persistModel(modelId, zuId);
    }

}
