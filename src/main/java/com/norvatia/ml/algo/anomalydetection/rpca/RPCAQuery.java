/*
 * Scores new time-series points against a stored RPCA model and, when asked, folds them back into
 * that model. queryModel loads the stored series through getTrainingData and appends the query
 * points to it. It hands the combined list to OutlierDetector with both lengths, so the detector
 * knows where the new points begin. If retain is set, the combined list is optionally smoothed,
 * windowed and written back, either to Redis through pushToRedis or to a model data file that is
 * zipped and persisted through FileStorageHandler. fetchModel pulls STRATUS-stored files back and
 * unzips them into the model data folder.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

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
import com.norvatia.ml.wrapper.util.Utils;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.JedisCluster;

/**
 * Makes predictions and updates
 *
 */
public final class RPCAQuery extends Query {

	private static final Logger LOGGER = Logger.getLogger(RPCAQuery.class.getName());

	public RPCAQuery() {

	}

	/**
	 * Returns the detector's result for the query points; storing them happens only as a side
	 * effect when retain() is set. The casts assume this query is only given RPCAParameters and
	 * TimeSeriesData, and other types fail with ClassCastException.
	 */
	protected QueryResponse queryModel(QueryParameters queryParameters,
			AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
		RPCAParameters rpcaParameters = 
				(RPCAParameters)algorithmParameters;

		ModelKey modelKey = queryParameters.getModelKey();
		String modelId = modelKey.getModelId();
		int seasonKey = rpcaParameters.getSeasonKey();

		TimeSeriesData queryData = 
				(TimeSeriesData)queryParameters.getData();

		// Timing is split into fetch, core and push phases, each measured from its own reset of
		// startTime and logged at the end; pushTime stays 0 unless Redis is written.
		long startTime = System.currentTimeMillis();

		long fetchTime = 0;
		long coreProcessTime = 0;
		long pushTime = 0;

		List<String> dataList = getTrainingData(
				modelKey, storage, seasonKey);
		List<String> queryList = queryData.getList();

		fetchTime = (System.currentTimeMillis() - startTime);

		// Both sizes are taken before the lists are merged; for example, 100 stored points and 5
		// query points give a 105-entry list whose query points sit at indices 100 to 104.
		int trainListSize = dataList.size();
		int queryListSize = queryList.size();

		queryData.setTrainListSize(trainListSize);
		queryData.setQueryListSize(queryListSize);

		// Appending changes the list returned by getTrainingData, and queryData then carries the
		// combined series, which the detector splits using the two sizes.
		dataList.addAll(queryList);

		queryData.setList(dataList);
		startTime = System.currentTimeMillis();
		OutlierDetector detector = new OutlierDetector();
		QueryResult queryResult = detector.detectOutlier(
				queryData,
				rpcaParameters,
				trainListSize,
				queryListSize);



		coreProcessTime = (System.currentTimeMillis() - startTime);
		// Without retain the stored model is left untouched. With smoothen, replaceAnomalies gets
		// queryResult and queryListSize, and its output replaces dataList as what gets stored.
		if(rpcaParameters.retain()) {
			if(rpcaParameters.smoothen()) {
				dataList = detector.replaceAnomalies(
						Utils.asDoubleList(dataList),
						queryResult, queryListSize);
			}
			// windowProcess runs with the configured window and returns the popWindow value that
			// pushToRedis branches on; the size is read after this call.
			int popWindow = OutlierDetector.
					windowProcess(dataList, rpcaParameters.getWindow());
			int pushDimension = dataList.size();
			if(storage.equals(Storage.REDIS)) {
				startTime = System.currentTimeMillis();
				// The sublist is the last queryListSize entries, the newest points; with 105
				// entries and 5 query points it spans indices 100 to 104.
				pushToRedis(modelKey, dataList.subList(
						(pushDimension - queryListSize),
						pushDimension),
						dataList,
						popWindow, seasonKey);
				pushTime = (System.currentTimeMillis() - startTime);
			}
			else {
				// Any storage other than REDIS takes this branch: it rewrites the whole data file,
				// zips the model folder and persists it through FileStorageHandler.
				String userId = queryParameters.getModelKey().getZUID();
				String dataFile = MLFiles.getModelDataFilePath(modelId);
				String dataDir = MLFiles.getModelDataFolderPath(modelId);
				FileUtils.deleteFile(dataFile);
				FileUtils.writeListAsFile(dataList, dataFile);
				FileUtils.zipFolder(dataDir, dataDir + ".zip");
				FileStorageHandler impl = FileStorageHandler.getImplementation();
				impl.persistData(modelId, userId);
			}
		}

		String logMessage = "RPCA "+modelId+" :: "
				+ "fetch : "+trainListSize+" : "+fetchTime+" :: "
				+ "core : "+coreProcessTime+" :: " + "push : "+pushTime;
		LOGGER.log(Level.INFO, logMessage);

		return queryResult;
	}

	@Override
	protected void fetchModel(ModelKey modelKey, Storage storage) throws MLException {
		// fetchData and fetchProperty run before unzipFolder, which expands modelDirectory.zip
		// into the model data folder; other storage types do nothing here.
		if (storage.equals(Storage.STRATUS)) {
			String modelId = modelKey.getModelId();
			String userId = modelKey.getZUID(); 
			String modelDirectory = MLFiles.getModelDataFolderPath(modelId);
			FileStorageHandler impl = FileStorageHandler.getImplementation();
			impl.fetchData(modelId, userId);
			impl.fetchProperty(modelId, userId);
			FileUtils.unzipFolder(modelDirectory + ".zip", modelDirectory);
		}
	}

	@Override
	protected void checkAlgorithmMisMatch(ModelKey modelKey) throws MLException {
		//TODO - check the algorithm match
	}

	/**
	 * Returns the full stored series with the oldest point first. queryModel appends to the
	 * returned list, so it must be modifiable.
	 */
	protected List<String> getTrainingData(ModelKey modelKey,
			Storage storage, int seasonKey) throws MLException {
		if(storage.equals(Storage.REDIS)) {
			List<String> dataFromRedis = Redis
					.getCluster()
					.lrange(modelKey.generateRedisKey(),
							0,
							-1);
			// lrange on a missing key yields an empty list, so an absent or empty model is
			// reported as BAD_REQUEST rather than scored with no history.
			if(dataFromRedis.isEmpty()) {
				throw new MLException(
						StatusCode.BAD_REQUEST,
						"Model not available in redis !",
						null);
			}
			return dataFromRedis;
		}
		else {
			String filePath = MLFiles.getModelDataFilePath(modelKey.getModelId());
			return FileUtils.convertFileToList(filePath);
		}
	}

	/**
	 * Either appends only the new points or rewrites the whole list, and each branch resets the
	 * key's expiry to 604800 seconds.
	 */
	protected void pushToRedis(ModelKey modelKey,
			List<String> addToModel,
			List<String> updatedModel, int popWindow, 
			int seasonKey) {
		String redisKey = modelKey.generateRedisKey();
		JedisCluster redisCluster = Redis.getCluster();


		// A positive seasonKey always rewrites the full list, whatever popWindow is.
		if(seasonKey > 0) {
			redisCluster.del(redisKey);
			redisCluster.rpush(redisKey, Utils.listToArray(updatedModel));
			redisCluster.expire(redisKey, 604800);
		}
		else if (popWindow == 0) {
			// When popWindow is 0, the stored list is kept and the new points are appended at the
			// tail.
			redisCluster.rpush(redisKey,
					Utils.listToArray(addToModel));
			redisCluster.expire(redisKey, 604800);
		}
		else if(popWindow == 1) {
			// When popWindow is 1, the oldest entry is popped from the head before appending, so
			// the list grows by queryListSize minus one.
			redisCluster.lpop(redisKey);
			redisCluster.rpush(redisKey,
					Utils.listToArray(addToModel));
			redisCluster.expire(redisKey, 604800);
		}
		else {
			// For any other popWindow, the key is deleted and refilled with updatedModel, the
			// whole windowed series.
			redisCluster.del(redisKey);
			redisCluster.rpush(redisKey, Utils.listToArray(updatedModel));
			redisCluster.expire(redisKey, 604800);
		}
	}

}
