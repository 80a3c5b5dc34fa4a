/*
 * Base of model trainers. Subclasses train a model or delete it, each returning a JSON result, and
 * writeProperties stores a training result as the model's property file.
 */
package com.norvatia.ml.wrapper.api.train;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.FileUtils;

import java.util.Collections;

import org.json.JSONObject;

/**
 * Trains, stores and deletes models.
 */
public abstract class Trainer {

  public abstract JSONObject train(TrainerParameters trainerParameters,
      AlgorithmParameters algorithmParameters, Storage storage) throws MLException;

  public abstract JSONObject delete(ModelKey modelKey, AlgorithmParameters algorithmParameters,
      Storage storage) throws MLException;

  /**
   * Writes the training result as the model's property file.
   */
  protected void writeProperties(TrainerParameters trainerParameters,
      AlgorithmParameters algorithmParameters, JSONObject trainingResult) throws MLException {
    // The JSON text is written as the file's only line, at <home>/<modelId>/model.properties, a
    // path keyed by the model id alone.
    FileUtils.writeListAsFile(Collections.singletonList(trainingResult.toString()),
        MLFiles.getModelPropertyFilePath(trainerParameters.getModelKey().getModelId()));
  }

}
