/*
 * Declares the persist, fetch and delete operations that a model store provides for a model's
 * model, data and property files, each keyed by modelId and zuid. The implementation is chosen at
 * run time: callers get it from getImplementation and then call the abstract methods on it, and
 * the class itself keeps no state.
 */
package com.norvatia.ml.wrapper.storage;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Moves a model's zipped files to and from the file store. The implementation is found with
 * ServiceLoader.
 */
public abstract class FileStorageHandler {

  public abstract void persistModel(String modelId, String zuid) throws MLException;

  public abstract void persistData(String modelId, String zuid) throws MLException;

  public abstract void persistProperty(String modelId, String zuid) throws MLException;

  public abstract void fetchModel(String modelId, String zuid) throws MLException;

  public abstract void fetchData(String modelId, String zuid) throws MLException;

  public abstract void fetchProperty(String modelId, String zuid) throws MLException;

  public abstract void deleteData(String modelId, String zuid) throws MLException;

  public abstract void deleteProperty(String modelId, String zuid) throws MLException;

  public abstract void deleteModel(String modelId, String zuid) throws MLException;

  public static FileStorageHandler getImplementation() throws MLException {
    // Each call builds a new ServiceLoader, so each call creates a fresh provider instance. When
    // several providers are registered, the first one the iterator yields is used and the rest are
    // ignored.
    Iterator<FileStorageHandler> implementations = ServiceLoader.load(FileStorageHandler.class).iterator();
    if (!implementations.hasNext()) {
      throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "No file storage available !", null);
    }
    return implementations.next();
  }

}
