/*
 * Builds an RPCA model from a time series and handles its later update and deletion. train runs
 * OutlierDetector over the whole input, replaces the detected anomalies and applies window
 * processing. It then appends the cleaned series to a Redis list, or writes it to the model data
 * file; on the file path it also writes properties and calls postTrainProcess, which zips and
 * persists the folder for STRATUS. update reuses RPCAQuery.queryModel, so updated data follows the
 * same retain, smoothing and push rules as a query. delete removes the Redis key, or asks
 * FileStorageHandler to drop both data and properties.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import redis.clients.jedis.JedisCluster;

/**
 * Trains the RPCA model 
 */
public final class RPCATrainer extends Trainer {

	public static final String IDENTIFIER = "rpca";

	public RPCATrainer() {

	}

	/**
	 * Returns an empty JSON object; the stored series itself is produced by train.
	 */
	protected JSONObject createModel(TrainerParameters trainerParameters,
			AlgorithmParameters algorithmParameters) {
		return new JSONObject();
	}

	/**
	 * Trains the model with the given parameters and data
	 * @return Training result as a JSON
	 */
	@Override
	public JSONObject train(TrainerParameters trainParams,
			AlgorithmParameters algoParams, Storage storage) throws MLException {

		// startingTime feeds trainingTime, which is reported only on the file path; the Redis
		// branch returns just the modelId.
		long startingTime = System.currentTimeMillis();
		RPCAParameters parameters = (RPCAParameters)algoParams;

		// The unchecked conversion turns the raw string list into doubles, and an empty series is
		// rejected with BAD_REQUEST before any detection runs.
		@SuppressWarnings("unchecked")
		List<Double> trainingPoints = Utils.asDoubleList(
				((TimeSeriesData)trainParams.getData()).getList());
		int trainingPointsCount = trainingPoints.size();

		if(trainingPointsCount == 0) {
			throw new MLException(StatusCode.BAD_REQUEST, "No data points given.", null);
		}

		OutlierDetector detector = new OutlierDetector();
		// The whole series counts as training. Start index 0 and length trainingPointsCount cover
		// every point, the four boolean flags are passed as false, and thresholds and filters come
		// from the parameters.
		QueryResult outliersDetected = detector.detectOutlier(
				trainingPoints,
				parameters.doADFT(),
				parameters.isForceDiff(),
				false,
				false,
				false,
				false,
				0,
				trainingPointsCount,
				parameters.getRecentPoints(),
				parameters.getLeastSeason(),
				parameters.getThreshold(),
				parameters.getFilterAnomaliesBelow(),
				parameters.getFilterLowerAnomaliesBelow(),
				parameters.getFilterUpperAnomaliesBelow());

		// Anomalies found over all trainingPointsCount points are replaced, giving the string
		// series that becomes the stored model.
		List<String> anomaliesReplaced = detector.
				replaceAnomalies(
						trainingPoints,
						outliersDetected,
						trainingPointsCount);

		// Training writes the whole list in one step, so unlike queryModel no popWindow branching
		// follows.
		OutlierDetector.windowProcess(anomaliesReplaced, parameters.getWindow());

		ModelKey modelKey = trainParams.getModelKey();
		String modelId = modelKey.getModelId();
		String redisKey = modelKey.generateRedisKey();

		if(storage.equals(Storage.REDIS)) {
			JedisCluster redisCluster = Redis.getCluster();
			// rpush appends to whatever list already sits at redisKey, and expire sets its
			// lifetime to 604800 seconds. Queries later read this list back with lrange.
			redisCluster.rpush(
					redisKey,
					Utils.listToArray(anomaliesReplaced));
			redisCluster.expire(redisKey, 604800);

			return new JSONObject().put(
					"modelId",
					modelId);
		}
		else {
			// Non-Redis storage writes the series to the model data file. The JSON steps below are
			// wrapped so that a JSONException surfaces as INTERNAL_SERVER_ERROR.
			FileUtils.writeListAsFile(
					anomaliesReplaced,
					MLFiles.getModelDataFilePath(modelId));
			JSONObject trainingResult = new JSONObject();
			try {
				trainingResult.put(
						"trainingTime",
						(System.currentTimeMillis()-startingTime));
				// Properties are written before postTrainProcess because, for STRATUS, that step
				// persists the properties along with the zipped data folder.
				writeProperties(trainParams, algoParams, trainingResult);
				postTrainProcess(trainParams.getModelKey(), storage);
				trainingResult.put("modelId", modelId);
				return trainingResult;
			} catch (JSONException e) {
				throw new MLException(
						StatusCode.INTERNAL_SERVER_ERROR,
						e.getLocalizedMessage(),
						e);
			}
		}
	}

	/**
	 * Mini batch updates the old model with new data points
	 * @param updateParameters - The model key and the new batch of data points
	 * @param algorithmParameters - Algorithm parameters used during update
	 * @param updateType - Push / replace type
	 * @param storage - File | Redis
	 * @return - Success message
	 */
	public JSONObject update(TrainerParameters updateParameters, 
			AlgorithmParameters algorithmParameters,
			UpdateType updateType,
			Storage storage) throws MLException {
		// An update is a query run for its side effects: the new points are scored and, when
		// retain is set, stored through the same Redis or file path. The QueryResult is dropped.
		new RPCAQuery().queryModel(
				new QueryParameters(
						updateParameters.getModelKey(),
						updateParameters.getData()),
				algorithmParameters,
				storage);
		return new JSONObject().put("message", "Model updated");		
	}

	/**
	 * Handles model creation
	 * @param modelKey - zuid and model id
	 * @param storage - Redis | File
	 */
	protected void postTrainProcess(ModelKey modelKey,
			Storage storage) throws MLException {
		// Zipping runs before persistData and persistProperty; other storage types return without
		// doing anything.
		if (storage.equals(Storage.STRATUS)) {
			String modelId = modelKey.getModelId();
			String userId = modelKey.getZUID();
			String dataDir = MLFiles.getModelDataFolderPath(modelId);
			FileUtils.zipFolder(dataDir, dataDir + ".zip");
			FileStorageHandler impl = FileStorageHandler.getImplementation();
			impl.persistData(modelId, userId);
			impl.persistProperty(modelId, userId);
		}
	}

	/**
	 * Handles model against updates
	 * @param modelKey - zuid and model id
	 * @param updateType - push | replace
	 * @param storage - File | Redis
	 */
	protected void postUpdateProcess(ModelKey modelKey,
			UpdateType updateType,
			Storage storage) throws MLException {
		// For STRATUS, an update ends with the same zip-and-persist step as training.
		if (storage.equals(Storage.STRATUS)) {
			postTrainProcess(modelKey, storage);
		}
	}

	/**
	 * Deletes a model
	 */
	@Override
	public JSONObject delete(ModelKey modelKey,
			AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
		// A Redis model lives in one key, so deleting that key removes it; other storage types
		// delete both data and properties through FileStorageHandler.
		if (storage.equals(Storage.REDIS)) {
			Redis.getCluster().del(modelKey.generateRedisKey());
			return new JSONObject().put("message", "Model deleted");
		}
		else { 
			String modelId = modelKey.getModelId();
			String zuid = modelKey.getZUID();
			FileStorageHandler.getImplementation().deleteData(modelId, zuid);
			FileStorageHandler.getImplementation().deleteProperty(modelId, zuid);
			return new JSONObject().put("message", "Model deleted");
		}
	}
}
