package com.norvatia.ml.wrapper.api.algorithm;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Map;

import org.json.JSONObject;

/**
 * Base class of every algorithm's parameters.
 */
public abstract class AlgorithmParameters {

  /**
   * Calls the setter of each key of the JSON found in the map with the value's text; other keys
   * are left alone.
   */
  protected void setCustomAlgorithmParamValues(JSONObject algorithmParamsJson,
      Map<String, BiConsumer<AlgorithmParameters, String>> settersMap) throws MLException {
    for (String key : algorithmParamsJson.keySet()) {
      BiConsumer<AlgorithmParameters, String> setter = settersMap.get(key);
      if (setter != null) {
        setter.accept(this, String.valueOf(algorithmParamsJson.get(key)));
      }
    }
  }

}
