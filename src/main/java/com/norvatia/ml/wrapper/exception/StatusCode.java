package com.norvatia.ml.wrapper.exception;

/**
 * Status of a failed request.
 */
public enum StatusCode {
  BAD_REQUEST, INTERNAL_SERVER_ERROR
}
