package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.Granularity;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.MatrixSketchingType;
import com.norvatia.ml.algo.causalinference.pcmci.SignificantLinks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONArray;

/**
 * The stored model of matrix sketching: the sketch (features x sketch size, its product with its
 * transpose approximating that of the scaled data), the lookup of recent raw points (features x
 * at most RETAIN points), the scaling ranges, the concept drift tracker and the feature space
 * bookkeeping. Plain fields, so that Kryo can store it.
 */
public class SketchMatrix {

    double[][] sketch;
    double[][] lookUp;
    /**
     * Min and max of each feature when the data is pre-scaled, else null.
     */
    double[][] scalingRanges;
    MatrixSketchingType sketchingType;
    boolean deepExplain;

    private JSONArray attributeOrder = new JSONArray();
    private HashMap<String, ArrayList<Double>> pendingAdditions = new HashMap<>();
    private HashMap<String, Integer> pendingDeletions = new HashMap<>();
    private Boolean customSplit;
    private Boolean causalExplain;
    private ConceptDriftTracker conceptDriftTracker;
    private String timeZoneId;
    private int lastUpdatedWeekDay;
    private boolean weeklyUpdate;
    private HashMap<String, List<SignificantLinks>> causalLinks;
    private GranularityHandler granularityHandler;

    public SketchMatrix() {
        granularityHandler = new GranularityHandler();
    }

    SketchMatrix(ConceptDriftTracker conceptDriftTracker) {
        this();
        this.conceptDriftTracker = conceptDriftTracker;
    }

    public JSONArray getAttributeOrder() {
        return attributeOrder;
    }

    public SketchMatrix setAttributeOrder(JSONArray attributeOrder) {
        this.attributeOrder = attributeOrder;
        return this;
    }

    public HashMap<String, ArrayList<Double>> getPendingAdditions() {
        return pendingAdditions;
    }

    public HashMap<String, Integer> getPendingDeletions() {
        return pendingDeletions;
    }

    public double[][] getScalingRanges() {
        return scalingRanges;
    }

    public int getNoOfFeatures() {
        return sketch.length;
    }

    public Boolean getCustomSplit() {
        return customSplit;
    }

    public SketchMatrix setCustomSplit(Boolean customSplit) {
        this.customSplit = customSplit;
        return this;
    }

    public ConceptDriftTracker getConceptDriftTracker() {
        return conceptDriftTracker;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public SketchMatrix setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
        return this;
    }

    public Boolean getCausalExplain() {
        return causalExplain;
    }

    public SketchMatrix setCausalExplain(Boolean causalExplain) {
        this.causalExplain = causalExplain;
        return this;
    }

    public int getLastUpdatedWeekDay() {
        return lastUpdatedWeekDay;
    }

    public SketchMatrix setLastUpdatedWeekDay(int lastUpdatedWeekDay) {
        this.lastUpdatedWeekDay = lastUpdatedWeekDay;
        return this;
    }

    public boolean getWeeklyUpdate() {
        return weeklyUpdate;
    }

    public SketchMatrix setWeeklyUpdate(boolean weeklyUpdate) {
        this.weeklyUpdate = weeklyUpdate;
        return this;
    }

    /**
     * The recent raw points, features x points.
     */
    public RealMatrix getGranularitySpecificLookUp() {
        return MatrixUtils.createRealMatrix(lookUp);
    }

    public HashMap<String, List<SignificantLinks>> getCausalLinks() {
        return causalLinks;
    }

    public SketchMatrix setCausalLinks(HashMap<String, List<SignificantLinks>> causalLinks) {
        this.causalLinks = causalLinks;
        return this;
    }

    public GranularityHandler getGranularityHandler() {
        return granularityHandler;
    }

    /**
     * Hands the trackers (shared by all granularities of a model) to this sketch's handler.
     */
    public SketchMatrix setGranularityHandler(Granularity granularity,
            HashMap<Granularity, GranularityHandler.GranularityTracker> tracker) {
        granularityHandler.setTracker(tracker);
        return this;
    }
}
