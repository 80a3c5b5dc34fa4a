package com.norvatia.ml.wrapper.api;

/**
 * How an update changes a model.
 */
public enum UpdateType {
  PUSH, REPLACE
}
