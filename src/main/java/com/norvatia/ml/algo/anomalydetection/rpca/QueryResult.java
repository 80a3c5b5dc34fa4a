package com.norvatia.ml.algo.anomalydetection.rpca;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Anomalies found by the OutlierDetector, keyed by position from the first reported point, each
 * with its "actual", "expected" and "deviation" values, and the expected value of every reported
 * point.
 */
public class QueryResult implements QueryResponse {

	private final Map<Integer, Map<String, Double>> lowerAnomalies;
	private final Map<Integer, Map<String, Double>> upperAnomalies;
	private final double[] expectedValues;

	QueryResult(Map<Integer, Map<String, Double>> lowerAnomalies,
			Map<Integer, Map<String, Double>> upperAnomalies, double[] expectedValues) {
		this.lowerAnomalies = lowerAnomalies;
		this.upperAnomalies = upperAnomalies;
		this.expectedValues = expectedValues;
	}

	public Map<Integer, Map<String, Double>> getLowerAnomalies() {
		return lowerAnomalies;
	}

	public Map<Integer, Map<String, Double>> getUpperAnomalies() {
		return upperAnomalies;
	}

	public double[] getExpectedValues() {
		return expectedValues;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JSONArray toJSON() {
		return new JSONArray().put(new JSONObject()
				.put("lowerAnomalies", new JSONObject(lowerAnomalies))
				.put("upperAnomalies", new JSONObject(upperAnomalies))
				.put("expectedValues", new JSONArray(expectedValues)));
	}

}
