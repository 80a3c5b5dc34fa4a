/*
 * Holds one matrix sketching answer and renders it as a one-element JSON array. The fields are
 * final, but the collections are the caller's own objects, so changing them later changes what the
 * getters and toJSON return.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result of matrix sketching: the drift flag, the normal and anomalous positions and the
 * explanation (or deep explanation) of each anomaly.
 */
public class QueryResult implements QueryResponse {

    private final boolean driftIdentified;
    private final List<Integer> normalIndices;
    private final List<Integer> anomalyIndices;
    private final Map<Integer, Map<String, Double>> explanation;
    /**
     * Keyed by integer like explanation, but with two further levels of string keys before each
     * value.
     */
    private final Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation;

    protected QueryResult(boolean driftIdentified, List<Integer> normalIndices, List<Integer> anomalyIndices,
            Map<Integer, Map<String, Double>> explanation,
            Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation) {
        // The references are kept as given, without copying.
        this.driftIdentified = driftIdentified;
        this.normalIndices = normalIndices;
        this.anomalyIndices = anomalyIndices;
        this.explanation = explanation;
        this.deepExplanation = deepExplanation;
    }

    public boolean isDriftIdentified() {
        return driftIdentified;
    }

    public List<Integer> getNormalIndices() {
        return normalIndices;
    }

    public List<Integer> getAnomalyIndices() {
        return anomalyIndices;
    }

    public Map<Integer, Map<String, Double>> getExplanation() {
        return explanation;
    }

    public Map<Integer, Map<String, Map<String, Map<String, Double>>>> getDeepExplanation() {
        return deepExplanation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONArray toJSON() {
        // A null explanation is left out.
        JSONObject jsonObject = new JSONObject().put("driftIdentified", driftIdentified)
                .put("normalIndices", new JSONArray(normalIndices))
                .put("anomalyIndices", new JSONArray(anomalyIndices))
                .put("explanation", explanation == null ? null : new JSONObject(explanation))
                .put("deepExplanation", deepExplanation == null ? null : new JSONObject(deepExplanation));
        // toJSON returns an array, so the single object is its only element; org.json writes the
        // Integer map keys as strings, e.g. 3 becomes "3".
        return new JSONArray().put(jsonObject);
    }
}
