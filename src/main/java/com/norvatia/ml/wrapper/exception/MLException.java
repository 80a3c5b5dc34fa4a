package com.norvatia.ml.wrapper.exception;

/**
 * Failure of a library call, with the status it maps to.
 */
public class MLException extends Exception {

  private static final long serialVersionUID = 1L;

  private final StatusCode statusCode;

  public MLException(StatusCode statusCode, String message, Throwable cause) {
    super(message, cause);
    this.statusCode = statusCode;
  }

  public MLException(String message, Throwable cause) {
    this(StatusCode.INTERNAL_SERVER_ERROR, message, cause);
  }

  public StatusCode getStatusCode() {
    return statusCode;
  }

}
