/*
 * Turns objects into Kryo bytes and back, either in memory or through a file, using one configured
 * Kryo per thread. objectToFile and fileToObject wrap objectToBytes and bytesToObject, so a file
 * holds exactly the bytes objectToBytes produced. Reading needs the same class that was written,
 * because writeObject stores no class name.
 */
package com.norvatia.ml.wrapper.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Kryo serialization of stored models, with versioned fields.
 */
public final class KryoWrapper {

  /**
   * Kryo instances are not thread-safe, so each thread lazily gets its own, configured the same
   * way.
   */
  private static final ThreadLocal<Kryo> KRYO = ThreadLocal.withInitial(() -> {
    Kryo kryo = new Kryo();
    // Any class can be written without registering it first.
    kryo.setRegistrationRequired(false);
    // Reference tracking keeps shared and cyclic objects shared after reading, instead of
    // duplicating them or recursing without end.
    kryo.setReferences(true);
    // Fields carry versions, so a newer class can read bytes written before a field was added.
    kryo.setDefaultSerializer(VersionFieldSerializer.class);
    return kryo;
  });

  private KryoWrapper() {
  }

  public static byte[] objectToBytes(Object object) throws MLException {
    // Starts with a 4096-byte buffer that may grow without limit (-1).
    try (Output output = new Output(4096, -1)) {
      KRYO.get().writeObject(output, object);
      // Returns a copy of only the bytes written.
      return output.toBytes();
    } catch (KryoException e) {
      throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Unable to serialize the model", e);
    }
  }

  public static Object bytesToObject(byte[] bytes, Class<?> type) throws MLException {
    try (Input input = new Input(bytes)) {
      return KRYO.get().readObject(input, type);
    } catch (KryoException e) {
      throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Unable to read the model", e);
    }
  }

  public static void objectToFile(String path, Object object) throws MLException {
    try {
      Path file = Paths.get(path);
      Files.createDirectories(file.getParent());
      Files.write(file, objectToBytes(object));
    } catch (IOException e) {
      throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Unable to write " + path, e);
    }
  }

  public static Object fileToObject(String path, Class<?> type) throws MLException {
    try {
      return bytesToObject(Files.readAllBytes(Paths.get(path)), type);
    } catch (IOException e) {
      // Any file read failure, a missing file included, is reported as BAD_REQUEST, whereas
      // unreadable bytes surface from bytesToObject as INTERNAL_SERVER_ERROR.
      throw new MLException(StatusCode.BAD_REQUEST, "Model not available !", e);
    }
  }

}
