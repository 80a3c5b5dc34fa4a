/*
 * Trains a matrix sketch from CSV time series records, stores it in Redis or as persisted model
 * files, and deletes it again. train parses the records into a features x points matrix and trains
 * one STATIC sketch. It then branches on storage: Redis gets the serialized sketch under several
 * expiring keys, and any other storage gets a model file, properties and a zip handed to
 * FileStorageHandler. delete follows the same two branches.
 */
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

    /**
     * Trains on the CSV records of the data and stores the sketches
     * @return Training result as a JSON
     */
    @Override
    public JSONObject train(TrainerParameters trainParams, AlgorithmParameters algoParams, Storage storage) throws MLException {

        // Used only for the trainingTime of the file branch; the Redis branch reports no time.
        long startingTime = System.currentTimeMillis();
        // The cast fails with ClassCastException for any other parameter type.
        MatrixSketchingParameters parameters = (MatrixSketchingParameters) algoParams;

        List<String> records = ((TimeSeriesData) trainParams.getData()).getList();
        // Rejected here because getDataMatrix reads the first record to size the matrix and would
        // fail on an empty list.
        if (records.isEmpty()) {
            throw new MLException(StatusCode.BAD_REQUEST, "No data points given.", null);
        }
        // Trained once at STATIC granularity; the Redis branch stores this same sketch for every
        // granularity.
        SketchMatrix sketch = new MatrixSketching().train(
                StreamingAnomalyDetector.getTransposedDataMatrix(records),
                parameters.getSketchingAlgorithm(),
                parameters.isDeepExplain(),
                parameters.isCausalExplain(),
                parameters.isCustomSplit(),
                parameters.preScale(),
                parameters.getCDIdentificationWindow(),
                parameters.getMinDataPointsForPCMCI(),
                parameters.getLag(),
                parameters.getConceptDriftTolerance(),
                Granularity.STATIC,
                parameters.getAttributeOrder()
        );
        // Set before serialization, so the time zone is stored with the sketch.
        sketch.setTimeZoneId(parameters.getTimeZoneId());

        ModelKey modelKey = trainParams.getModelKey();
        String modelId = modelKey.getModelId();

        if (storage.equals(Storage.REDIS)) {
            // One sketch for every granularity, with the 7-day expiry of the query's pushes.
            byte[] model = KryoWrapper.objectToBytes(sketch);
            // 604800 seconds is 7 x 24 x 3600; the sketch is serialized once and the same bytes go
            // under every key.
            Redis.getCluster().setex(modelKey.generateRedisKey().getBytes(), 604800, model);
            for (Granularity granularity : parameters.getGranularities()) {
                // STATIC is skipped because the main key written above already holds it; the other
                // keys are the prefix plus the enum name, e.g. prefix + "DAILY".
                if (!granularity.equals(Granularity.STATIC)) {
                    Redis.getCluster().setex((modelKey.generateRedisKeyPrefix() + granularity.name()).getBytes(), 604800, model);
                }
            }
            // This branch writes no files and returns no training time.
            return new JSONObject().put("modelId", modelId);
        }

        // Any storage other than REDIS ends here: the sketch file is written first, then the
        // properties, then the zip and the two persist calls, in that order.
        KryoWrapper.objectToFile(MLFiles.getMatrixSketchingModelPath(modelId), sketch);
        // Measured after the sketch file is written but before properties, zipping and persisting.
        JSONObject trainingResult = new JSONObject().put("trainingTime", System.currentTimeMillis() - startingTime);
        writeProperties(trainParams, algoParams, trainingResult);
        String modelDirectory = MLFiles.getModelFolderPath(modelId) + File.separator + "model";
        // The zip sits beside the folder, named after it with ".zip" appended.
        FileUtils.zipFolder(modelDirectory, modelDirectory + ".zip");
        FileStorageHandler impl = FileStorageHandler.getImplementation();
        impl.persistModel(modelId, modelKey.getZUID());
        impl.persistProperty(modelId, modelKey.getZUID());
        return trainingResult.put("modelId", modelId);
    }

    /**
     * Deletes the sketches of a model
     */
    @Override
    public JSONObject delete(ModelKey modelKey, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
        // Deletes the main key and a prefixed key for every Granularity value, not just the
        // trained ones, so no parameters are needed to find them.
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
