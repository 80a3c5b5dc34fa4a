package com.norvatia.ml.wrapper.api.data;

/**
 * Base type of request data.
 */
public abstract class Data {

}
