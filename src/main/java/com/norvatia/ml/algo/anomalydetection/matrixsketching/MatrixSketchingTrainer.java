package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.Granularity;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * Trains the sketches that MatrixSketchingQuery answers from: one for STATIC and, in Redis, one
 * for each other granularity of the parameters.
 */
public final class MatrixSketchingTrainer extends Trainer {

    public static final String IDENTIFIER = "matrixsketching";

    /**
     * Trains on the CSV records of the data and stores the sketches
     * @return Training result as a JSON
     */
    @Override
    public JSONObject train(TrainerParameters trainParams, AlgorithmParameters algoParams, Storage storage) throws MLException {

        long startingTime = System.currentTimeMillis();
        MatrixSketchingParameters parameters = (MatrixSketchingParameters) algoParams;

        List<String> records = ((TimeSeriesData) trainParams.getData()).getList();
        if (records.isEmpty()) {
            throw new MLException(StatusCode.BAD_REQUEST, "No data points given.", null);
        }
        double[][] data = StreamingAnomalyDetector.getTransposedDataMatrix(records);

        ModelKey modelKey = trainParams.getModelKey();
        String modelId = modelKey.getModelId();

        if (storage.equals(Storage.REDIS)) {
            store(modelKey.generateRedisKey(), trainSketch(data, parameters, Granularity.STATIC));
            for (Granularity granularity : parameters.getGranularities()) {
                if (!granularity.equals(Granularity.STATIC)) {
                    store(modelKey.generateRedisKeyPrefix() + granularity.name(), trainSketch(data, parameters, granularity));
                }
            }
            return new JSONObject().put("modelId", modelId);
        }

        KryoWrapper.objectToFile(MLFiles.getMatrixSketchingModelPath(modelId), trainSketch(data, parameters, Granularity.STATIC));
        JSONObject trainingResult = new JSONObject().put("trainingTime", System.currentTimeMillis() - startingTime);
        writeProperties(trainParams, algoParams, trainingResult);
        String modelDirectory = MLFiles.getModelFolderPath(modelId) + File.separator + "model";
        FileUtils.zipFolder(modelDirectory, modelDirectory + ".zip");
        FileStorageHandler impl = FileStorageHandler.getImplementation();
        impl.persistModel(modelId, modelKey.getZUID());
        impl.persistProperty(modelId, modelKey.getZUID());
        return trainingResult.put("modelId", modelId);
    }

    private SketchMatrix trainSketch(double[][] data, MatrixSketchingParameters parameters, Granularity granularity) throws MLException {
        MatrixSketching matrixSketching = new MatrixSketching();
        matrixSketching.train(
                data,
                parameters.getSketchingAlgorithm(),
                parameters.isDeepExplain(),
                parameters.isCausalExplain(),
                parameters.isCustomSplit(),
                parameters.preScale(),
                parameters.getCDIdentificationWindow(),
                parameters.getMinDataPointsForPCMCI(),
                parameters.getLag(),
                parameters.getConceptDriftTolerance(),
                granularity,
                parameters.getAttributeOrder()
        );
        SketchMatrix sketch = matrixSketching.getSketch();
        sketch.setTimeZoneId(parameters.getTimeZoneId());
        sketch.setGranularityHandler(granularity, new GranularityHandler().getTracker());
        return sketch;
    }

    private void store(String redisKey, SketchMatrix sketch) throws MLException {
        // Expires after 7 days, like the query's pushes.
        Redis.getCluster().setex(redisKey.getBytes(), 604800, KryoWrapper.objectToBytes(sketch));
    }

    /**
     * Deletes the sketches of a model
     */
    @Override
    public JSONObject delete(ModelKey modelKey, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
        if (storage.equals(Storage.REDIS)) {
            Redis.getCluster().del(modelKey.generateRedisKey());
            for (Granularity granularity : Granularity.values()) {
                Redis.getCluster().del(modelKey.generateRedisKeyPrefix() + granularity.name());
            }
        } else {
            FileStorageHandler.getImplementation().deleteModel(modelKey.getModelId(), modelKey.getZUID());
            FileStorageHandler.getImplementation().deleteProperty(modelKey.getModelId(), modelKey.getZUID());
        }
        return new JSONObject().put("message", "Model deleted");
    }
}
