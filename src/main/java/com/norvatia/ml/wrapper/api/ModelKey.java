package com.norvatia.ml.wrapper.api;

/**
 * Identifies a model of a user.
 */
public class ModelKey {

  private static final String SEPARATOR = ":";

  private final String zuid;
  private final String modelId;

  public ModelKey(String zuid, String modelId) {
    this.zuid = zuid;
    this.modelId = modelId;
  }

  public String getZUID() {
    return zuid;
  }

  public String getModelId() {
    return modelId;
  }

  public String generateRedisKey() {
    return zuid + SEPARATOR + modelId;
  }

  /**
   * The model's key plus a separator, to which a suffix such as a granularity name is appended.
   */
  public String generateRedisKeyPrefix() {
    return generateRedisKey() + SEPARATOR;
  }

}
