package com.norvatia.ml.wrapper.api;

/**
 * Where a model is kept.
 */
public enum Storage {
  REDIS, STRATUS
}
