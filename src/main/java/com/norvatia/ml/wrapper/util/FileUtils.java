/*
 * Static helpers that zip and unzip model folders, delete files, and write a list of strings as a
 * text file and read it back. I/O failures are rethrown as MLException with a status code that
 * tells a client error apart from a server error.
 */
package com.norvatia.ml.wrapper.util;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * File operations on model folders.
 */
public final class FileUtils {

  private FileUtils() {
  }

  /**
   * Zips the files of a folder, with paths relative to it.
   */
  public static void zipFolder(String folder, String zipPath) throws MLException {
    Path source = Paths.get(folder);
    // The zip file is created or truncated. Both it and the walk stream are closed when the loop
    // ends or fails.
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(Paths.get(zipPath)));
        Stream<Path> files = Files.walk(source)) {
      // Only regular files become entries, so empty subfolders are not kept. The cast lets the
      // filtered stream feed a for-each loop. Entry names are relative, so folder/a/b.bin is
      // stored as a/b.bin, and unzipFolder restores it under whatever folder it is given.
      for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
        zip.putNextEntry(new ZipEntry(source.relativize(file).toString()));
        // Streams the file's bytes into the entry opened just above, and closeEntry ends that
        // entry.
        Files.copy(file, zip);
        zip.closeEntry();
      }
    } catch (IOException e) {
      throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Unable to zip " + folder, e);
    }
  }

  public static void unzipFolder(String zipPath, String folder) throws MLException {
    // The target is normalized first so it compares correctly with the normalized entry paths
    // below.
    Path target = Paths.get(folder).normalize();
    try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Paths.get(zipPath)))) {
      for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
        // An entry such as ../x.bin normalizes to a path outside the target and fails the
        // startsWith check. That stops the whole unzip with BAD_REQUEST, and files already written
        // stay in place.
        Path file = target.resolve(entry.getName()).normalize();
        if (!file.startsWith(target)) {
          throw new MLException(StatusCode.BAD_REQUEST, "Bad zip entry " + entry.getName(), null);
        }
        // Parent folders are created for each entry because zips made by zipFolder hold no folder
        // entries.
        Files.createDirectories(file.getParent());
        // Reads only the current entry's bytes and overwrites any file of the same name.
        Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING);
      }
    } catch (IOException e) {
      throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Unable to unzip " + zipPath, e);
    }
  }

  /**
   * Deletes a file; a missing one is ignored.
   */
  public static void deleteFile(String path) throws MLException {
    try {
      Files.deleteIfExists(Paths.get(path));
    } catch (IOException e) {
      // A non-empty folder cannot be removed this way and ends here as INTERNAL_SERVER_ERROR.
      throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Unable to delete " + path, e);
    }
  }

  public static void writeListAsFile(List<String> list, String path) throws MLException {
    try {
      Path file = Paths.get(path);
      Files.createDirectories(file.getParent());
      // Writes one UTF-8 line per element and replaces any earlier content, so an empty list gives
      // an empty file.
      Files.write(file, list);
    } catch (IOException e) {
      throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Unable to write " + path, e);
    }
  }

  public static List<String> convertFileToList(String path) throws MLException {
    try {
      return Files.readAllLines(Paths.get(path));
    } catch (NoSuchFileException e) {
      throw new MLException(StatusCode.BAD_REQUEST, "Model not available !", e);
    } catch (IOException e) {
      throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Unable to read " + path, e);
    }
  }

}
