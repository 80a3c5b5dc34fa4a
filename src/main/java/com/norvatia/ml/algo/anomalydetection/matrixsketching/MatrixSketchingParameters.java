/*
 * Holds the tuning options for a streaming matrix-sketching anomaly detector and moves them
 * between typed fields, string-valued JSON and a fluent setter API. A static table maps each of 27
 * parameter names to a lambda that parses a string and calls the matching setter, so the JSON
 * constructor and direct callers go through the same setters. Every setter returns this for
 * chaining, and three setters check ranges and throw MLException with BAD_REQUEST. toJSON writes
 * the same 27 names back, rendering each scalar as a string and each enum by its constant name.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.Granularity;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.MatrixSketchingCriterion;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.MatrixSketchingType;
import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatrixSketchingParameters extends AlgorithmParameters {

    /**
     * Both flags are compile-time constants of primitive type, so Java inlines them into any class
     * that reads them, and changing them means recompiling those readers as well.
     */
    public static final boolean RPCA_DOADFT = false;
    public static final boolean RPCA_FORCEDIFF = false;

    /**
     * These limits and sizes are exposed for other classes; the code in this class reads none of
     * them.
     */
    public static final int MAX_FEATURE_SPACE = 64;
    public static final int MIN_OBSERVATIONS = 7;
    public static final int DEFAULT_REDUCED_DIMENSION = 3;
    public static final int MIN_LOOKUP_POINTS = 168;
    public static final int MIN_SEASON = 24;
    public static final int DAY_CLEAN_WINDOW = 48;
    public static final int REAL_MATRIX_UPPER_BOUND = 4096;
    /**
     * Variable default values
     */
    public static final int RETAIN = 672;
    /**
     * Derived at compile time from RETAIN: 672 * 2 + 1 = 1345, so editing RETAIN moves this value
     * as well.
     */
    public static final int RETAIN_MERGED_LOOKUP = RETAIN * 2 + 1;
    /**
     * Serves as the starting value of cdIdentificationWindow, so a new instance uses 288 until a
     * caller or the JSON sets another count.
     */
    public static final int CONCEPT_DRIFT_TRACKING_WINDOW_DEFAULT = 288;
    public static final int RPCA_RECENT_POINTS = 12;
    public static final int RPCA_LEAST_SEASON = 7;
    /**
     * These defaults have no field, setter or JSON key in this class, so unlike lag and
     * minDataPointsForPCMCI a request cannot override them.
     */
    public static final int PCMCI_MIN_LAG = 0;
    public static final int PCMCI_MAX_CONDITIONS_PX = -1;
    public static final int PCMCI_MAX_CONDITIONS_PY = -1;
    public static final int PCMCI_MAX_CONDITION_DIMENSION = -1;
    public static final int PCMCI_MAX_COMBINATIONS = 1;
    /**
     * Protected rather than public, so only subclasses and classes in this package can read these
     * thresholds.
     */
    protected static final double PCMCI_ALPHA = 0.01;
    protected static final double RPCA_THRESHOLD = 0.0;
    protected static final double RPCA_FILTER_ANOMALIES_BELOW = 0.2;
    protected static final double RPCA_FILTER_UPPER_ANOMALIES_BELOW = 0;
    protected static final double RPCA_FILTER_LOWER_ANOMALIES_BELOW = 0;
    /**
     * Algorithm Parameters
     */
    private boolean deepExplain = false;
    private boolean retrain = false;
    private boolean querySyncWithGranularity = false;
    private boolean customSplit = false;
    private boolean driftInFeatureSpace = false;
    private boolean restartConceptDriftTracking = false;
    private boolean preScale = true;
    private boolean causalExplain = false;
    private boolean isCount = false;
    private boolean isPercentage = false;
    private boolean reportAsInteger = false;
    private boolean suppressNegatives = false;

    private int cdIdentificationWindow = CONCEPT_DRIFT_TRACKING_WINDOW_DEFAULT;
    private int lag = 4;
    private int minDataPointsForPCMCI = 20;

    /**
     * Starts at 0, a value setCriterionValue itself refuses; the no-arg constructor leaves it
     * there, while the argument constructor always replaces it.
     */
    private double criterionValue = 0;
    /**
     * The default 0.75 lies inside the (0, 1] range that setConceptDriftTolerance enforces.
     */
    private double conceptDriftTolerance = 0.75;
    private double causalThreshold = 0.3;
    private long timestamp = 0;
    /**
     * No initializer, so tag starts at the long default of 0.
     */
    private long tag;
    /**
     * Stored as plain text; nothing in this class checks that it names a valid time zone.
     */
    private String timeZoneId = "PST";
    /**
     * setPastWeek replaces this reference without copying and getPastWeek returns it, so the
     * caller and this object share one list.
     */
    private List<String> pastWeek = new ArrayList<>();
    private MatrixSketchingType sketchingAlgorithm = MatrixSketchingType.SKETCH_UPDATE;
    private MatrixSketchingCriterion criterion = MatrixSketchingCriterion.AUTO_SET_THRESHOLD;
    private Granularity currentGranularity = Granularity.STATIC;
    /**
     * Starts with only STATIC, matching the default currentGranularity; setGranularities replaces
     * the whole set rather than adding to it.
     */
    private HashSet<Granularity> granularities = new HashSet<>(Arrays.asList(Granularity.STATIC));
    private JSONArray attributeOrder = new JSONArray();

    /**
     * Its key set is what getParametersName reports. Each lambda casts its first argument to this
     * class, so passing any other AlgorithmParameters subtype throws ClassCastException.
     */
    private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;

    // Maps each parameter name to a setter that parses its string value
    static {
        // Entries go into a local mutable map that is wrapped read-only at the end; no other
        // reference to it escapes, so no later code can add or replace a parser.
        Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(27);
        // Boolean.parseBoolean returns true only for "true" in any letter case; any other text,
        // including null or a typo such as "yes", silently yields false rather than an error.
        tempReferenceMap.put(
                "deepExplain", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setDeepExplain(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put(
                "retrain", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setRetrain(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put(
                "querySyncWithGranularity", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setQuerySyncWithGranularity(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put(
                "customSplit", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setCustomSplit(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put(
                "driftInFeatureSpace", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setDriftInFeatureSpace(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put(
                "restartConceptDriftTracking", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setRestartConceptDriftTracking(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put(
                "preScale", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setPreScale(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put(
                "causalExplain", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setCausalExplain(Boolean.parseBoolean(paramValue)));
        // The key "isCount" maps to setAsCount, and "isPercentage" to setAsPercentage, so these
        // keys follow the field names rather than the setter names.
        tempReferenceMap.put(
                "isCount", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setAsCount(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put(
                "isPercentage", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setAsPercentage(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put(
                "reportAsInteger", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setReportAsInteger(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put(
                "suppressNegatives", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setSuppressNegatives(Boolean.parseBoolean(paramValue)));
        // Integer.parseInt throws NumberFormatException for text like "12.5" or "3000000000", and
        // this setter also throws the checked MLException for negatives, so the project
        // BiConsumer's method must permit MLException or this lambda would not compile.
        tempReferenceMap.put(
                "cdIdentificationWindow", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setCDIdentificationWindow(Integer.parseInt(paramValue)));
        tempReferenceMap.put(
                "lag", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setLag(Integer.parseInt(paramValue)));
        tempReferenceMap.put(
                "minDataPointsForPCMCI", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setMinDataPointsForPCMCI(Integer.parseInt(paramValue)));
        // Double.parseDouble accepts forms such as "1e-3"; text like "0" parses fine but then
        // fails the setter's strictly-positive check.
        tempReferenceMap.put(
                "criterionValue", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setCriterionValue(Double.parseDouble(paramValue)));
        tempReferenceMap.put(
                "conceptDriftTolerance", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setConceptDriftTolerance(Double.parseDouble(paramValue)));
        tempReferenceMap.put(
                "causalThreshold", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setCausalThreshold(Double.parseDouble(paramValue)));
        tempReferenceMap.put(
                "timestamp", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setTimestamp(Long.parseLong(paramValue)));
        // Passed through unparsed; any string, including an empty one, is stored.
        tempReferenceMap.put(
                "timeZoneId", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setTimeZoneId(paramValue));
        // The text must be a JSON array literal or new JSONArray throws JSONException; the list
        // Utils.getListData builds from it is what setPastWeek stores.
        tempReferenceMap.put(
                "pastWeek", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setPastWeek(Utils.getListData(new JSONArray(paramValue))));
        // valueOf matches the exact constant name, case-sensitive, and throws
        // IllegalArgumentException for anything else, so "sketch_update" fails where
        // "SKETCH_UPDATE" works.
        tempReferenceMap.put(
                "sketchingAlgorithm", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setSketchingAlgorithm(MatrixSketchingType.valueOf(paramValue)));
        tempReferenceMap.put(
                "criterion", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setCriterion(MatrixSketchingCriterion.valueOf(paramValue)));
        tempReferenceMap.put(
                "currentGranularity", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setCurrentGranularity(Granularity.valueOf(paramValue)));
        // Unlike the single enum keys above, this one expects a JSON array of constant names, such
        // as ["STATIC"].
        tempReferenceMap.put(
                "granularities", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setGranularities(new JSONArray(paramValue)));
        tempReferenceMap.put(
                "tag", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setTag(Long.parseLong(paramValue)));
        tempReferenceMap.put(
                "attributeOrder", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setAttributeOrder(new JSONArray(paramValue)));
        PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
    }

    /**
     * Setters run in this order, and setCriterionValue throws MLException for a non-positive
     * value, so in that case no object is returned. Fields not set here keep their initializer
     * defaults, and pastWeek is kept by reference.
     */
    public MatrixSketchingParameters(boolean deepExplain, MatrixSketchingType sketchingAlgorithm, MatrixSketchingCriterion criterion, double criterionValue,
            List<String> pastWeek) throws MLException {
        super();
        setDeepExplain(deepExplain);
        setSketchingAlgorithm(sketchingAlgorithm);
        setCriterion(criterion);
        setCriterionValue(criterionValue);
        setPastWeek(pastWeek);
    }

    /**
     * Hands the JSON and the setter map to the superclass helper; the constructor declares
     * MLException, the checked exception the validating setters throw.
     */
    public MatrixSketchingParameters(JSONObject algorithmParamsJson) throws MLException {
        super();
        setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
    }

    /**
     * Keeps every initializer default, including a criterionValue of 0.
     */
    public MatrixSketchingParameters() {
        super();
    }

    public boolean isDeepExplain() {
        return deepExplain;
    }

    /**
     * Set true for deep anomaly explanation
     */
    public MatrixSketchingParameters setDeepExplain(boolean deepExplain) {
        this.deepExplain = deepExplain;
        return this;
    }

    public boolean isRetrain() {
        return retrain;
    }

    /**
     * Start algorithm from beginning. Will result in loss of data from
     * Algorithm Repository
     */
    public MatrixSketchingParameters setRetrain(boolean retrain) {
        this.retrain = retrain;
        return this;
    }

    public boolean isQuerySyncWithGranularity() {
        return querySyncWithGranularity;
    }

    public MatrixSketchingParameters setQuerySyncWithGranularity(boolean querySyncWithGranularity) {
        this.querySyncWithGranularity = querySyncWithGranularity;
        return this;
    }

    public boolean isCustomSplit() {
        return customSplit;
    }

    public MatrixSketchingParameters setCustomSplit(boolean customSplit) {
        this.customSplit = customSplit;
        return this;
    }

    public boolean isDriftInFeatureSpace() {
        return driftInFeatureSpace;
    }

    public MatrixSketchingParameters setDriftInFeatureSpace(boolean driftInFeatureSpace) {
        this.driftInFeatureSpace = driftInFeatureSpace;
        return this;
    }

    /**
     * Named after the field with no is or get prefix, like preScale() and reportAsInteger() below.
     */
    public boolean restartConceptDriftTracking() {
        return restartConceptDriftTracking;
    }

    public MatrixSketchingParameters setRestartConceptDriftTracking(boolean restartConceptDriftTracking) {
        this.restartConceptDriftTracking = restartConceptDriftTracking;
        return this;
    }

    public boolean preScale() {
        return preScale;
    }

    public MatrixSketchingParameters setPreScale(boolean prescale) {
        this.preScale = prescale;
        return this;
    }

    public boolean isCausalExplain() {
        return causalExplain;
    }

    /**
     * Enable causal explanation for anomalies
     */
    public MatrixSketchingParameters setCausalExplain(boolean causalExplain) {
        this.causalExplain = causalExplain;
        return this;
    }

    public MatrixSketchingParameters setAsCount(boolean isCount) {
        this.isCount = isCount;
        return this;
    }

    public boolean isCount() {
        return isCount;
    }

    public MatrixSketchingParameters setAsPercentage(boolean isPercentage) {
        this.isPercentage = isPercentage;
        return this;
    }

    public boolean isPercentage() {
        return isPercentage;
    }

    public MatrixSketchingParameters setReportAsInteger(boolean reportAsInteger) {
        this.reportAsInteger = reportAsInteger;
        return this;
    }

    public boolean reportAsInteger() {
        return reportAsInteger;
    }

    public MatrixSketchingParameters setSuppressNegatives(boolean suppressNegatives) {
        this.suppressNegatives = suppressNegatives;
        return this;
    }

    public boolean isSuppressNegatives() {
        return suppressNegatives;
    }

    public int getCDIdentificationWindow() {
        return cdIdentificationWindow;
    }

    /**
     * History of data points to consider to study Concept Drifts. Negative
     * values are rejected.
     *
     * @param cdIdentificationWindow
     *            is the history of data points to consider
     */
    public MatrixSketchingParameters setCDIdentificationWindow(int cdIdentificationWindow) throws MLException {
        // Zero passes this check, so a window of 0 is accepted while -1 is rejected and the
        // previous window is kept.
        if (cdIdentificationWindow < 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "cdIdentificationWindow cannot be negative !", null);
        }
        this.cdIdentificationWindow = cdIdentificationWindow;
        return this;
    }

    public int getLag() {
        return lag;
    }

    /**
     * lag is the window for Time Lagged Cross Correlation Related to PCMCI
     * calculations
     */
    public MatrixSketchingParameters setLag(int lag) {
        // No range check: any int, including zero or a negative, is stored as given.
        this.lag = lag;
        return this;
    }

    public int getMinDataPointsForPCMCI() {
        return minDataPointsForPCMCI;
    }

    /**
     * minDataPointsForPCMCI is the minimum data points required by PCMCI
     * algorithm for causal explanation of anomalies
     */
    public MatrixSketchingParameters setMinDataPointsForPCMCI(int minDataPointsForPCMCI) {
        // Stored with no range check, so zero or a negative is accepted here.
        this.minDataPointsForPCMCI = minDataPointsForPCMCI;
        return this;
    }

    public double getCriterionValue() {
        return criterionValue;
    }

    /**
     * The value must be in conjunction with criterion(MatrixSketchingCriterion)
     * AUTO_SET_THRESHOLD => This sets the anomaly threshold, and its value
     * range varies by domain. PART_OF_ENERGY =>
     * this sets part of energy required to represent data. Allowed values are
     * in the range of 0 - 1 where, 0 = 0%, 1 = 100% MAX_RANK => this set the
     * maximum rank to be preserved. Allowed values are in the range 0 - N where
     * N is the dimension of the input matrix FS_THROUGH_CORR =>
     * FS_THROUGH_CORR is feature selection through correlation. You can choose
     * correlation threshold to filter out attributes. Allowed values are in the
     * range of 0 - 1, where, 0 = 0%, 1 = 100% FS_THROUGH_RANDOM => Choose
     * count of features you would like feature selection to return. Allowed
     * values are in the range 0 - N where N is the number of features.
     * Values less than or equal to zero are rejected.
     */
    public MatrixSketchingParameters setCriterionValue(double criterionValue) throws MLException {
        // Only strictly positive values pass: 0.5 and 3 are stored, while 0 and -1 throw before
        // assignment, leaving the old value in place.
        if (criterionValue <= 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "Criterion value cannot be less than or equal to zero", null);
        }
        this.criterionValue = criterionValue;
        return this;
    }

    public double getConceptDriftTolerance() {
        return conceptDriftTolerance;
    }

    /**
     * conceptDriftTolerance defines how much error can be tolerated to
     * determine if a concept drift has occurred using Jaccard Index Considering
     * Range 0 (exclusive) to 1 where, 0 = 0% and 1 = 100%
     *
     * @param conceptDriftTolerance
     *            represents Jaccard's Index that is tolerated by user
     */
    public MatrixSketchingParameters setConceptDriftTolerance(double conceptDriftTolerance) throws MLException {
        // Together the two checks admit (0, 1]: 1.0 is accepted, while 0 and 1.01 throw before
        // assignment, so the field keeps its previous value.
        if (conceptDriftTolerance <= 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "conceptDriftTolerance cannot be less than or equal to zero !", null);
        }
        if (conceptDriftTolerance > 1) {
            throw new MLException(StatusCode.BAD_REQUEST, "conceptDriftTolerance cannot be greater than 1 !", null);
        }
        this.conceptDriftTolerance = conceptDriftTolerance;
        return this;
    }

    public double getCausalThreshold() {
        return causalThreshold;
    }

    /**
     * causalThreshold is the threshold that you can set for PCMCI algorithm to
     * report as causal.
     */
    public MatrixSketchingParameters setCausalThreshold(double causalThreshold) {
        // No range check, so any double is stored as the causal threshold.
        this.causalThreshold = causalThreshold;
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public MatrixSketchingParameters setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public long getTag() {
        return tag;
    }

    public MatrixSketchingParameters setTag(long tag) {
        this.tag = tag;
        return this;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public MatrixSketchingParameters setTimeZoneId(String timeZoneId) throws MLException {
        // Stored as given, including null; no zone lookup happens in this setter.
        this.timeZoneId = timeZoneId;
        return this;
    }

    public List<String> getPastWeek() {
        return pastWeek;
    }

    public MatrixSketchingParameters setPastWeek(List<String> pastWeek) {
        // The list is stored by reference, so later changes the caller makes to it show up here.
        this.pastWeek = pastWeek;
        return this;
    }

    public MatrixSketchingType getSketchingAlgorithm() {
        return sketchingAlgorithm;
    }

    /**
     * There are two options available SKETCH_UPDATE = defaults to
     * SketchUpdate(FrequentDirections) and returns y, s, c values SKETCH_SVD =
     * defaults to SketchUpdate(FrequentDirections) using SVD and returns y, s,
     * c values
     */
    public MatrixSketchingParameters setSketchingAlgorithm(MatrixSketchingType sketchingAlgorithm) {
        // Null is accepted here, but toJSON calls name() on this field and would then throw
        // NullPointerException; the same holds for criterion and currentGranularity.
        this.sketchingAlgorithm = sketchingAlgorithm;
        return this;
    }

    public MatrixSketchingCriterion getCriterion() {
        return criterion;
    }

    /**
     * Criterion is strategy used to detect anomalies
     */
    public MatrixSketchingParameters setCriterion(MatrixSketchingCriterion criterion) {
        this.criterion = criterion;
        return this;
    }

    public Granularity getCurrentGranularity() {
        return currentGranularity;
    }

    /**
     * Granularity is time window for which data will be aggregated
     */
    public MatrixSketchingParameters setCurrentGranularity(Granularity currentGranularity) {
        // Stored without checking that it is among the granularities set, and null is not
        // rejected.
        this.currentGranularity = currentGranularity;
        return this;
    }

    /**
     * Returns the live set, so adding or removing through it changes this object's state.
     */
    public HashSet<Granularity> getGranularities() {
        return granularities;
    }

    /**
     * Granularities denote number of levels to collect data at, value of each
     * level must be chosen from enum Granularity. You can choose more than 1
     * granularity. You can know more about granularity by referring to
     * currentGranularity API
     */
    public MatrixSketchingParameters setGranularities(JSONArray granularities) {
        // The old set is dropped before parsing, so an empty array leaves an empty set rather than
        // STATIC, duplicate names collapse to one entry, and an unknown name throws
        // IllegalArgumentException after earlier names were already added to the new set.
        this.granularities = new HashSet<>();
        for (int eachGranularity = 0; eachGranularity < granularities.length(); eachGranularity++) {
            this.granularities.add(Granularity.valueOf(granularities.getString(eachGranularity)));
        }
        return this;
    }

    public JSONArray getAttributeOrder() {
        return attributeOrder;
    }

    public MatrixSketchingParameters setAttributeOrder(JSONArray attributeOrder) {
        // Kept by reference, not copied, so the caller's later edits to the array change this
        // object.
        this.attributeOrder = attributeOrder;
        return this;
    }

    public static Set<String> getParametersName() {
        // Returns a view of the unmodifiable map's keys, so callers cannot add or remove names
        // through it.
        return PARAMS_SETTER_MAP.keySet();
    }

    /**
     * Each scalar goes through String.valueOf, so 0.75 becomes "0.75" and false becomes "false",
     * the text the setter map parses; enums use name(), which valueOf reads back. Granularities
     * are written as the set's toString, for example "[STATIC]", and attributeOrder as its JSON
     * text. org.json drops a key whose value is null, so a null timeZoneId leaves no "timeZoneId"
     * entry.
     */
    public JSONObject toJSON() {
        return new JSONObject()
                .put("deepExplain", String.valueOf(deepExplain))
                .put("retrain", String.valueOf(retrain))
                .put("querySyncWithGranularity", String.valueOf(querySyncWithGranularity))
                .put("customSplit", String.valueOf(customSplit))
                .put("driftInFeatureSpace", String.valueOf(driftInFeatureSpace))
                .put("restartConceptDriftTracking", String.valueOf(restartConceptDriftTracking))
                .put("preScale", String.valueOf(preScale))
                .put("causalExplain", String.valueOf(causalExplain))
                .put("isCount", String.valueOf(isCount))
                .put("isPercentage", String.valueOf(isPercentage))
                .put("reportAsInteger", String.valueOf(reportAsInteger))
                .put("suppressNegatives", String.valueOf(suppressNegatives))
                .put("cdIdentificationWindow", String.valueOf(cdIdentificationWindow))
                .put("lag", String.valueOf(lag))
                .put("minDataPointsForPCMCI", String.valueOf(minDataPointsForPCMCI))
                .put("criterionValue", String.valueOf(criterionValue))
                .put("conceptDriftTolerance", String.valueOf(conceptDriftTolerance))
                .put("causalThreshold", String.valueOf(causalThreshold))
                .put("timestamp", String.valueOf(timestamp))
                .put("tag", String.valueOf(tag))
                .put("timeZoneId", timeZoneId)
                .put("pastWeek", Utils.getJSONArray(pastWeek))
                .put("sketchingAlgorithm", sketchingAlgorithm.name())
                .put("currentGranularity", currentGranularity.name())
                .put("granularities", granularities.toString())
                .put("criterion", criterion.name())
                .put("attributeOrder", attributeOrder.toString());
    }
}
