package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Compares a JSON query's keys with the sketch's attribute order. A new key becomes a pending
 * addition (its values are collected there); a known attribute missing from the query counts one
 * more query as a pending deletion, and leaves the pending deletions when it comes back.
 */
public class DynamicFeatureSpaceAdaptation {

    public DynamicFeatureSpaceAdaptation(SketchMatrix sketch, JSONObject queryJSON) {
        JSONArray attributeOrder = sketch.getAttributeOrder();
        HashMap<String, Integer> pendingDeletions = sketch.getPendingDeletions();
        Set<String> known = new HashSet<>();
        for (int eachAttribute = 0; eachAttribute < attributeOrder.length(); eachAttribute++) {
            String attribute = attributeOrder.getString(eachAttribute);
            known.add(attribute);
            if (queryJSON.has(attribute)) {
                pendingDeletions.remove(attribute);
            } else {
                pendingDeletions.merge(attribute, 1, Integer::sum);
            }
        }
        for (String key : queryJSON.keySet()) {
            if (!known.contains(key)) {
                sketch.getPendingAdditions().putIfAbsent(key, new ArrayList<>());
            }
        }
    }

}
