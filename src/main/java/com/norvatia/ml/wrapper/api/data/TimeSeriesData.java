/*
 * Holds a request's series either as a list of text records or, for a single query point, as a
 * JSON object with an empty record list; isQueryJSON tells the two apart by whether the JSON is
 * set.
 */
package com.norvatia.ml.wrapper.api.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A series as text records, or one query point as JSON.
 */
public class TimeSeriesData extends Data {

  private List<String> list;
  private JSONObject queryJSON;
  private int trainListSize;
  private int queryListSize;

  public TimeSeriesData(List<String> list) {
    setList(list);
  }

  public TimeSeriesData(JSONObject query) {
    this.queryJSON = query;
    this.list = new ArrayList<>();
  }

  public List<String> getList() {
    return list;
  }

  public void setList(List<String> list) {
    // Copies the given list, so later changes to the caller's list do not reach this object.
    this.list = new ArrayList<>(list);
  }

  public void setTrainListSize(int trainListSize) {
    this.trainListSize = trainListSize;
  }

  public void setQueryListSize(int queryListSize) {
    this.queryListSize = queryListSize;
  }

  public boolean isQueryJSON() {
    return queryJSON != null;
  }

  public JSONObject getQueryJSON() {
    return queryJSON;
  }

}
