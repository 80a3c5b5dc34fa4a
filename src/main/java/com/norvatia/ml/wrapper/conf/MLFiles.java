/*
 * Builds every model path under one home folder, then one folder per model id. The home is
 * ml.home, or an ml folder in the Java temp directory when that property is unset.
 */
package com.norvatia.ml.wrapper.conf;

import java.io.File;

/**
 * Paths of model files, under the folder set by the system property ml.home.
 */
public final class MLFiles {

  private MLFiles() {
  }

  public static String getHome() {
    // The property is read on each call, so a change of ml.home moves all later paths.
    return System.getProperty("ml.home", System.getProperty("java.io.tmpdir") + File.separator + "ml");
  }

  public static String getModelFolderPath(String modelId) {
    return getHome() + File.separator + modelId;
  }

  public static String getModelDataFolderPath(String modelId) {
    return getModelFolderPath(modelId) + File.separator + "data";
  }

  public static String getModelDataFilePath(String modelId) {
    return getModelDataFolderPath(modelId) + File.separator + "data.txt";
  }

  public static String getModelPropertyFilePath(String modelId) {
    return getModelFolderPath(modelId) + File.separator + "model.properties";
  }

  public static String getMatrixSketchingModelPath(String modelId) {
    return getModelFolderPath(modelId) + File.separator + "model" + File.separator + "sketch.bin";
  }

}
