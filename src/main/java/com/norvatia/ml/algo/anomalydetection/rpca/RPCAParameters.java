/*
 * Holds the tunable settings of the RPCA anomaly model as plain mutable fields, each with a
 * default fixed when the object is created. Several of these defaults are read from
 * MatrixSketchingParameters constants. A caller reads each setting through its getter and changes
 * it through a setter. The setter stores the value without checks and hands back the same
 * instance, so one object can be built and adjusted in a single expression before the model reads
 * it.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingParameters;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;

/**
 * Parameters of the RPCA anomaly model. The setters return this so they can be chained.
 */
public class RPCAParameters extends AlgorithmParameters {

	private int seasonKey = 0;
	/**
	 * These defaults are read from MatrixSketchingParameters when the object is created, so
	 * changing one of those shared constants also changes the RPCA defaults.
	 */
	private boolean doADFT = MatrixSketchingParameters.RPCA_DOADFT;
	private boolean forceDiff = MatrixSketchingParameters.RPCA_FORCEDIFF;
	private int recentPoints = MatrixSketchingParameters.RPCA_RECENT_POINTS;
	private int leastSeason = MatrixSketchingParameters.RPCA_LEAST_SEASON;
	private double threshold = 0.0;
	/**
	 * The general filter defaults to 0.2 while the lower and upper filters default to 0; the three
	 * are stored separately, and setting one leaves the others untouched.
	 */
	private double filterAnomaliesBelow = 0.2;
	private double filterLowerAnomaliesBelow = 0;
	private double filterUpperAnomaliesBelow = 0;
	private boolean retain = true;
	private boolean smoothen = true;
	/**
	 * The window default comes from MatrixSketchingParameters.RETAIN, which is separate from the
	 * retain flag above; the two are set independently.
	 */
	private int window = MatrixSketchingParameters.RETAIN;
	private boolean count = false;
	private boolean percentage = false;
	private boolean reportAsInteger = false;
	private boolean suppressNegatives = false;

	public int getSeasonKey() {
		return seasonKey;
	}

	public RPCAParameters setSeasonKey(int seasonKey) {
		this.seasonKey = seasonKey;
		return this;
	}

	/**
	 * This boolean accessor is named after the field with no is prefix, as are retain(),
	 * smoothen() and reportAsInteger(), while isForceDiff(), isCount(), isPercentage() and
	 * isSuppressNegatives() carry the prefix.
	 */
	public boolean doADFT() {
		return doADFT;
	}

	public RPCAParameters setDoADFT(boolean doADFT) {
		this.doADFT = doADFT;
		return this;
	}

	public boolean isForceDiff() {
		return forceDiff;
	}

	public RPCAParameters setForceDiff(boolean forceDiff) {
		this.forceDiff = forceDiff;
		return this;
	}

	public int getRecentPoints() {
		return recentPoints;
	}

	/**
	 * Like every setter in this class, it makes no range check, so zero or negative values are
	 * stored as given.
	 */
	public RPCAParameters setRecentPoints(int recentPoints) {
		this.recentPoints = recentPoints;
		return this;
	}

	public int getLeastSeason() {
		return leastSeason;
	}

	public RPCAParameters setLeastSeason(int leastSeason) {
		this.leastSeason = leastSeason;
		return this;
	}

	public double getThreshold() {
		return threshold;
	}

	public RPCAParameters setThreshold(double threshold) {
		this.threshold = threshold;
		return this;
	}

	public double getFilterAnomaliesBelow() {
		return filterAnomaliesBelow;
	}

	public RPCAParameters setFilterAnomaliesBelow(double filterAnomaliesBelow) {
		this.filterAnomaliesBelow = filterAnomaliesBelow;
		return this;
	}

	public double getFilterLowerAnomaliesBelow() {
		return filterLowerAnomaliesBelow;
	}

	public RPCAParameters setFilterLowerAnomaliesBelow(double filterLowerAnomaliesBelow) {
		this.filterLowerAnomaliesBelow = filterLowerAnomaliesBelow;
		return this;
	}

	public double getFilterUpperAnomaliesBelow() {
		return filterUpperAnomaliesBelow;
	}

	public RPCAParameters setFilterUpperAnomaliesBelow(double filterUpperAnomaliesBelow) {
		this.filterUpperAnomaliesBelow = filterUpperAnomaliesBelow;
		return this;
	}

	public boolean retain() {
		return retain;
	}

	public RPCAParameters setRetain(boolean retain) {
		this.retain = retain;
		return this;
	}

	public boolean smoothen() {
		return smoothen;
	}

	public RPCAParameters setSmoothen(boolean smoothen) {
		this.smoothen = smoothen;
		return this;
	}

	public int getWindow() {
		return window;
	}

	public RPCAParameters setWindow(int window) {
		this.window = window;
		return this;
	}

	public boolean isCount() {
		return count;
	}

	public RPCAParameters setCount(boolean count) {
		this.count = count;
		return this;
	}

	public boolean isPercentage() {
		return percentage;
	}

	public RPCAParameters setPercentage(boolean percentage) {
		this.percentage = percentage;
		return this;
	}

	public boolean reportAsInteger() {
		return reportAsInteger;
	}

	public RPCAParameters setReportAsInteger(boolean reportAsInteger) {
		this.reportAsInteger = reportAsInteger;
		return this;
	}

	public boolean isSuppressNegatives() {
		return suppressNegatives;
	}

	public RPCAParameters setSuppressNegatives(boolean suppressNegatives) {
		this.suppressNegatives = suppressNegatives;
		return this;
	}

}
