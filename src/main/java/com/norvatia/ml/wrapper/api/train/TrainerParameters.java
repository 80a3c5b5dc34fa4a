/*
 * Pairs the key of the model to train with its training data; both are fixed at construction and
 * read back unchanged.
 */
package com.norvatia.ml.wrapper.api.train;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.data.Data;

/**
 * The model to train and its data.
 */
public class TrainerParameters {

  private final ModelKey modelKey;
  private final Data data;

  public TrainerParameters(ModelKey modelKey, Data data) {
    this.modelKey = modelKey;
    this.data = data;
  }

  public ModelKey getModelKey() {
    return modelKey;
  }

  public Data getData() {
    return data;
  }

}
