/*
 * Answers a query against a stored model in three steps that query() runs in order: a check of the
 * model's algorithm, the fetch of the model files, and the subclass's own query.
 */
package com.norvatia.ml.wrapper.api.query;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;

/**
 * Answers queries against a stored model.
 */
public abstract class Query {

  protected abstract void checkAlgorithmMisMatch(ModelKey modelKey) throws MLException;

  protected abstract QueryResponse queryModel(QueryParameters queryParameters,
      AlgorithmParameters algorithmParameters, Storage storage) throws MLException;

  /**
   * Brings a model kept in the file store into the model folder.
   */
  protected void fetchModel(ModelKey modelKey, Storage storage) throws MLException {
    // Only the file store needs a fetch; for Redis nothing is done here.
    if (storage.equals(Storage.STRATUS)) {
      String modelId = modelKey.getModelId();
      FileStorageHandler.getImplementation().fetchModel(modelId, modelKey.getZUID());
      // Unpacks <model folder>/model.zip into <model folder>/model.
      String modelDirectory = MLFiles.getModelFolderPath(modelId) + java.io.File.separator + "model";
      FileUtils.unzipFolder(modelDirectory + ".zip", modelDirectory);
    }
  }

  public QueryResponse query(QueryParameters queryParameters,
      AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
    // The check runs before the fetch, so a failing check stops the query before any file is
    // fetched.
    checkAlgorithmMisMatch(queryParameters.getModelKey());
    fetchModel(queryParameters.getModelKey(), storage);
    return queryModel(queryParameters, algorithmParameters, storage);
  }

}
