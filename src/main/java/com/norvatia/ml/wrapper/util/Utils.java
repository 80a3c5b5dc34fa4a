/*
 * Static null-tolerant checks and conversions between string lists, double lists, arrays and
 * org.json arrays.
 */
package com.norvatia.ml.wrapper.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Small conversions shared by the algorithms.
 */
public final class Utils {

  private Utils() {
  }

  public static boolean hasValue(String value) {
    // A string made only of blanks counts as having no value.
    return value != null && !value.trim().isEmpty();
  }

  public static boolean hasValue(List<?> list) {
    return list != null && !list.isEmpty();
  }

  public static List<Double> asDoubleList(List<String> list) {
    List<Double> doubles = new ArrayList<>(list.size());
    for (String value : list) {
      // Each entry is trimmed, so " 3.5 " gives 3.5. A non-numeric entry throws
      // NumberFormatException and no list is returned.
      doubles.add(Double.parseDouble(value.trim()));
    }
    return doubles;
  }

  public static String[] listToArray(List<String> list) {
    return list.toArray(new String[0]);
  }

  public static JSONArray getJSONArray(List<String> list) {
    return new JSONArray(list);
  }

  public static List<String> getListData(JSONArray array) {
    List<String> list = new ArrayList<>(array.length());
    for (int index = 0; index < array.length(); index++) {
      // Each element goes through String.valueOf, so the number 2 becomes "2" and a JSON null
      // becomes "null".
      list.add(String.valueOf(array.get(index)));
    }
    return list;
  }

}
