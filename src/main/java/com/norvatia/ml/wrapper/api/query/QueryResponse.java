package com.norvatia.ml.wrapper.api.query;

import org.json.JSONArray;

/**
 * Result of a query or an execution.
 */
public interface QueryResponse {

  /**
   * The result as JSON.
   */
  JSONArray toJSON();

}
