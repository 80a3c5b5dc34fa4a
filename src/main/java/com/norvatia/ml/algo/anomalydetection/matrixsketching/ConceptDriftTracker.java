package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps an anomaly flag and a set of detected attributes for each recent data point. update()
 * keeps both lists the same length so that position i in each refers to the same point.
 */
public class ConceptDriftTracker implements Serializable {

    private static final long serialVersionUID = 2L;

    /**
     * Window of recent data points processed for identifying concept drift
     */
    private int cdIdentificationWindow = 24 * 60 / 5;

    /**
     * Counts the number of anomalies in recent data points
     */
    private int currentCount = 0;

    /**
     * Tolerance specifies the percentage of snapshot data points to be classified as anomalies within a time window to identify concept drift
     */
    private double conceptDriftTolerance = 0.75;

    /**
     * Points to the rolling snapshot window if looking for the specific number of last anomalies
     */
    private LinkedList<Boolean> anomalyChronology = null;

    /**
     * Detected anomalous attributes logged for each recent data point.
     */
    @VersionFieldSerializer.Since(1)
    private LinkedList<HashSet<String>> detectedAttributesChronology = null;

    public ConceptDriftTracker() {
        // empty constructor used for Kryo serialization, deserialization
    }

    /**
     * Constructor initializing the required fields for tracking concept drift updates
     *
     * @param cdIdentificationWindow    Window of recent data points processed for identifying concept drift
     * @param conceptDriftTolerance     Tolerance specifies the percentage of snapshot data points to be classified as anomalies
     *                              within a time window to identify concept drift
     */
    protected ConceptDriftTracker(int cdIdentificationWindow, double conceptDriftTolerance) {
        this.cdIdentificationWindow = cdIdentificationWindow;
        this.conceptDriftTolerance = conceptDriftTolerance;
        this.anomalyChronology = new LinkedList<>();
        detectedAttributesChronology = new LinkedList<>();
    }

    /**
     * Used to identify if concept drift has happened within the recent data points' window
     *
     * @return whether concept drift has been identified or not
     */
    protected boolean isDriftIdentified() {
        // Drift needs strictly more anomalies than tolerance times window. For example, window 288
        // and tolerance 0.75 give a limit of 216, so 217 anomalous points are required.
        return (currentCount > conceptDriftTolerance * cdIdentificationWindow);
    }

    /**
     * Used to update the chronology of recent data points' anomaly status and detected anomalous attributes
     *
     * @param anomalyIndices    List of indices representing the column vector position of the detected anomalies
     * @param sampleSize        Number of data points in the snapshot matrix
     */
    protected void update(List<Integer> anomalyIndices, int sampleSize) {

        int chronologyDimension;
        
        // Pads with one empty set per existing flag, so that the paired evictions below keep both
        // lists in step.
        if (detectedAttributesChronology.isEmpty() && !anomalyChronology.isEmpty()) { // avoids un-intended lists for model migrations
            for (chronologyDimension = anomalyChronology.size(); chronologyDimension > 0; chronologyDimension--) {
                detectedAttributesChronology.add(new HashSet<>());
            }
        }
        
        // Once the window is reached, sampleSize of the oldest entries are evicted, one for each
        // incoming point, not just the overflow. A batch larger than the lists empties them.
        if (anomalyChronology.size() >= cdIdentificationWindow) {
            for (int eachRemoval = 0; eachRemoval < sampleSize; eachRemoval++) {
                if (Boolean.TRUE.equals(anomalyChronology.pollFirst())) {
                    currentCount--;
                }
                detectedAttributesChronology.pollFirst();
            }
        }

        for (int eachSample = 0; eachSample < sampleSize; eachSample++) {
            // A null index list records the whole batch as normal. Indices are positions within
            // this batch, from 0 to sampleSize - 1.
            if (anomalyIndices != null && anomalyIndices.contains(eachSample)) {
                anomalyChronology.add(true);
                currentCount++;
            } else {
                anomalyChronology.add(false);
            }
            // Each new point gets an empty set, which updateDetectedAttributesChronology fills
            // later.
            detectedAttributesChronology.add(new HashSet<>());
        }
    }

    protected void updateDetectedAttributesChronology(int anomalyIndex, int currentBatch, HashSet<String> detectedAttributes) {
        // The latest batch occupies the last currentBatch entries. For example, size 300 and batch
        // 12 give a start of 288, so anomalyIndex 3 maps to entry 291.
        int chronologyIndex = detectedAttributesChronology.size() - currentBatch;
        detectedAttributesChronology.get(chronologyIndex + anomalyIndex).addAll(detectedAttributes);
    }

    /**
     * When looking for the last specific number of anomalies to be classified to identify concept drift,
     * we need to update the sliding window as those many last anomalies can be scattered anywhere in the data points
     * hence, upon change in detection parameter values
     *
     * @param window    Window of recent data points processed for identifying concept drift
     */
    protected void updateCDIdentificationWindow(int window) {
        cdIdentificationWindow = window;
        // Trims the oldest flags with their attribute sets and lowers the count for each anomalous
        // one removed.
        while (anomalyChronology.size() > window) {
            if (anomalyChronology.removeFirst()) {
                currentCount--;
            }
            detectedAttributesChronology.pollFirst();
        }
    }

    /**
     * Used to reset the chronology of recent data points' anomaly status that will be used to track the concept drift updates
     */
    protected void restartConceptDriftTracking() {
        // Only the anomaly flags and their count are reset.
        currentCount = 0;
        anomalyChronology = new LinkedList<>();
    }

    protected int getCDIdentificationWindow() {
        return cdIdentificationWindow;
    }

    protected double getConceptDriftTolerance() {
        return conceptDriftTolerance;
    }

    /**
     * Returns the live list, so changes made by the caller change the tracker.
     */
    public LinkedList<HashSet<String>> getDetectedAttributesChronology() {
        return detectedAttributesChronology;
    }

    public void setDetectedAttributesChronology(LinkedList<HashSet<String>> detectedAttributesChronology) {
        this.detectedAttributesChronology = detectedAttributesChronology;
    }
}
