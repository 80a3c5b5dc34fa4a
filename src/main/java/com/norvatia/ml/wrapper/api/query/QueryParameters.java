/*
 * Pairs the key of the model to query with the query's data; both are fixed at construction.
 */
package com.norvatia.ml.wrapper.api.query;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.data.Data;

/**
 * The model to query and the query's data.
 */
public class QueryParameters {

  private final ModelKey modelKey;
  private final Data data;

  public QueryParameters(ModelKey modelKey, Data data) {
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
