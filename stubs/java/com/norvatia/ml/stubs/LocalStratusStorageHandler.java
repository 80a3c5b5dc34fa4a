/*
 * Stand-in for the Stratus file store, an outside server that is not available here. It keeps
 * each model's zips and property file in a local folder, <ml.home>/stratus/<zuid>/<modelId>,
 * copying them there on persist, back into the model folder on fetch, and removing them on delete.
 */
package com.norvatia.ml.stubs;

import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class LocalStratusStorageHandler extends FileStorageHandler {

  private static Path stored(String modelId, String zuid, String name) {
    return Paths.get(MLFiles.getHome(), "stratus", zuid, modelId, name);
  }

  private static Path modelZip(String modelId) {
    return Paths.get(MLFiles.getModelFolderPath(modelId), "model.zip");
  }

  private static Path dataZip(String modelId) {
    return Paths.get(MLFiles.getModelDataFolderPath(modelId) + ".zip");
  }

  private static Path property(String modelId) {
    return Paths.get(MLFiles.getModelPropertyFilePath(modelId));
  }

  private static void copy(Path from, Path to) throws MLException {
    try {
      Files.createDirectories(to.getParent());
      Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
    } catch (NoSuchFileException e) {
      throw new MLException(StatusCode.BAD_REQUEST, "Model not available in stratus !", e);
    } catch (IOException e) {
      throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, e.getMessage(), e);
    }
  }

  private static void delete(Path path) throws MLException {
    try {
      Files.deleteIfExists(path);
    } catch (IOException e) {
      throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, e.getMessage(), e);
    }
  }

  @Override
  public void persistModel(String modelId, String zuid) throws MLException {
    copy(modelZip(modelId), stored(modelId, zuid, "model.zip"));
  }

  @Override
  public void persistData(String modelId, String zuid) throws MLException {
    copy(dataZip(modelId), stored(modelId, zuid, "data.zip"));
  }

  @Override
  public void persistProperty(String modelId, String zuid) throws MLException {
    copy(property(modelId), stored(modelId, zuid, "model.properties"));
  }

  @Override
  public void fetchModel(String modelId, String zuid) throws MLException {
    copy(stored(modelId, zuid, "model.zip"), modelZip(modelId));
  }

  @Override
  public void fetchData(String modelId, String zuid) throws MLException {
    copy(stored(modelId, zuid, "data.zip"), dataZip(modelId));
  }

  @Override
  public void fetchProperty(String modelId, String zuid) throws MLException {
    copy(stored(modelId, zuid, "model.properties"), property(modelId));
  }

  @Override
  public void deleteData(String modelId, String zuid) throws MLException {
    delete(stored(modelId, zuid, "data.zip"));
  }

  @Override
  public void deleteProperty(String modelId, String zuid) throws MLException {
    delete(stored(modelId, zuid, "model.properties"));
  }

  @Override
  public void deleteModel(String modelId, String zuid) throws MLException {
    delete(stored(modelId, zuid, "model.zip"));
  }

}
