/*
 * Finds anomalies in a univariate series and reports them on its last points. The series is first
 * differenced when forced, or when an augmented Dickey-Fuller test finds a unit root. With at
 * least two seasons of data, robust PCA splits the standardized series into a low rank part, which
 * gives the expected values, and a sparse part, which is flagged above the threshold. Shorter
 * series use a rolling median of the preceding points instead. The reported points are then
 * clamped, filtered by relative size and split into lower and upper anomalies.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.DefaultRealMatrixChangingVisitor;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.descriptive.rank.Median;
import org.apache.commons.math3.stat.ranking.NaturalRanking;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * Finds the anomalies of a univariate series: robust PCA (inexact augmented Lagrange multipliers)
 * of the season x periods matrix of the standardized series, or, with fewer than two seasons of
 * data, the median of the recent points.
 */
public class OutlierDetector {

	/** 5% critical value of the Dickey-Fuller test with a constant. */
	private static final double ADF_CRITICAL_VALUE = -2.86;
	/**
	 * Relative stop criterion of robust PCA: the residual's Frobenius norm must fall to this
	 * fraction of the data's.
	 */
	private static final double TOLERANCE = 1e-7;
	/**
	 * Cap on robust PCA iterations; if the tolerance is never reached, the parts from the last
	 * iteration are used.
	 */
	private static final int MAX_ITERATIONS = 1000;

	/**
	 * Detects on the train + query list of the data, reporting on its last queryListSize points.
	 */
	public QueryResult detectOutlier(TimeSeriesData data, RPCAParameters parameters,
			int trainListSize, int queryListSize) {
		// History is the training list and the reported points are the query list, so the data
		// must hold at least trainListSize + queryListSize values, or indexing past its end fails.
		return detectOutlier(Utils.asDoubleList(data.getList()), parameters.doADFT(),
				parameters.isForceDiff(), parameters.isCount(), parameters.isPercentage(),
				parameters.reportAsInteger(), parameters.isSuppressNegatives(), trainListSize,
				queryListSize, parameters.getRecentPoints(), parameters.getLeastSeason(),
				parameters.getThreshold(), parameters.getFilterAnomaliesBelow(),
				parameters.getFilterLowerAnomaliesBelow(), parameters.getFilterUpperAnomaliesBelow());
	}

	/**
	 * Detects on the whole data and reports on the reportedPoints values after the first
	 * historyPoints; positions count from the first reported point.
	 */
	public QueryResult detectOutlier(List<Double> data, boolean doADFT, boolean forceDiff,
			boolean count, boolean percentage, boolean reportAsInteger, boolean suppressNegatives,
			int historyPoints, int reportedPoints, int recentPoints, int leastSeason,
			double threshold, double filterAnomaliesBelow, double filterLowerAnomaliesBelow,
			double filterUpperAnomaliesBelow) {
		double[] actual = data.stream().mapToDouble(Double::doubleValue).toArray();
		boolean diff = forceDiff || (doADFT && !isStationary(actual));
		double[] series = diff ? differences(actual) : actual;
		// Is 1 when the series was differenced, since the differences are one shorter, else 0; it
		// maps data indices to series indices.
		int shift = actual.length - series.length;

		double mean = StatUtils.mean(series);
		double sd = Math.sqrt(StatUtils.variance(series));
		// A constant series has zero deviation; setting it to 1 keeps the standardization and the
		// median test from dividing by zero.
		if (sd == 0) {
			sd = 1;
		}
		double[] expectedSeries = new double[series.length];
		boolean[] flagged = new boolean[series.length];
		int season = chooseSeason(series, leastSeason);
		// Robust PCA needs at least two full periods, e.g. 14 points for a season of 7.
		if (series.length >= 2 * season) {
			double[] standardized = new double[series.length];
			for (int i = 0; i < series.length; i++) {
				standardized[i] = (series[i] - mean) / sd;
			}
			// parts[0] is the low rank part and parts[1] the sparse part, both in standardized
			// units, so the threshold counts standard deviations.
			double[][] parts = robustPCA(standardized, season);
			for (int i = 0; i < series.length; i++) {
				// The low rank part is scaled back, e.g. 0.5 with sd 4 and mean 10 gives 12.
				expectedSeries[i] = parts[0][i] * sd + mean;
				flagged[i] = Math.abs(parts[1][i]) > threshold;
			}
		}
		else {
			Median median = new Median();
			for (int i = 0; i < series.length; i++) {
				// Takes up to recentPoints values before i, excluding i itself: with recentPoints
				// 5 and i 2, values 0 and 1.
				double[] recent = Arrays.copyOfRange(series, Math.max(0, i - recentPoints), i);
				// The first point has no history and is its own expected value, so it is never
				// flagged.
				expectedSeries[i] = recent.length == 0 ? series[i] : median.evaluate(recent);
				flagged[i] = Math.abs(series[i] - expectedSeries[i]) / sd > threshold;
			}
		}

		double[] expectedValues = new double[reportedPoints];
		Map<Integer, Map<String, Double>> lowerAnomalies = new TreeMap<>();
		Map<Integer, Map<String, Double>> upperAnomalies = new TreeMap<>();
		for (int position = 0; position < reportedPoints; position++) {
			int index = historyPoints + position;
			// seriesIndex is one lower when differenced, since difference k - 1 is the step from
			// actual[k - 1] to actual[k].
			int seriesIndex = index - shift;
			// A differenced expectation is the previous actual value plus the expected step; a
			// seriesIndex of -1 has no step and expects itself.
			double expected = seriesIndex < 0 ? actual[index]
					: (diff ? actual[index - 1] : 0) + expectedSeries[seriesIndex];
			if (count) {
				// Adjustments run in order: counts are rounded and kept non-negative (-0.4 becomes
				// 0, 7.6 becomes 8), percentages are clamped to [0, 100], then negatives may be
				// suppressed.
				expected = Math.max(0, Math.round(expected));
			}
			if (percentage) {
				expected = Math.min(100, Math.max(0, expected));
			}
			if (suppressNegatives) {
				expected = Math.max(0, expected);
			}
			// Every reported point gets its adjusted expected value, anomaly or not;
			// replaceAnomalies reads these values.
			expectedValues[position] = expected;
			double deviation = actual[index] - expected;
			// Clamping can make the expected value equal the actual one, and a zero deviation is
			// never reported even when the point was flagged.
			if (seriesIndex < 0 || !flagged[seriesIndex] || deviation == 0) {
				continue;
			}
			double filter = Math.max(filterAnomaliesBelow,
					deviation > 0 ? filterUpperAnomaliesBelow : filterLowerAnomaliesBelow);
			// The stricter of the general and side-specific filters applies: with expected 200 and
			// filter 0.1, a deviation of 15 is dropped and 25 is kept; with expected 0, nothing is
			// dropped.
			if (Math.abs(deviation) < filter * Math.abs(expected)) {
				continue;
			}
			Map<String, Double> anomaly = new LinkedHashMap<>();
			anomaly.put("actual", report(actual[index], reportAsInteger));
			anomaly.put("expected", report(expected, reportAsInteger));
			anomaly.put("deviation", report(deviation, reportAsInteger));
			(deviation > 0 ? upperAnomalies : lowerAnomalies).put(position, anomaly);
		}
		// TreeMaps keep each side's anomalies in ascending position order.
		return new QueryResult(lowerAnomalies, upperAnomalies, expectedValues);
	}

	/**
	 * The data as text, with each anomaly among its last queryListSize values replaced by its
	 * expected value.
	 */
	public List<String> replaceAnomalies(List<Double> data, QueryResult queryResult,
			int queryListSize) {
		List<String> replaced = new ArrayList<>(data.size());
		// Indices before offset are history and get negative positions, which no anomaly key
		// matches, so they are copied unchanged.
		int offset = data.size() - queryListSize;
		for (int index = 0; index < data.size(); index++) {
			int position = index - offset;
			boolean anomaly = queryResult.getLowerAnomalies().containsKey(position)
					|| queryResult.getUpperAnomalies().containsKey(position);
			// Both branches print as doubles, e.g. 12 becomes "12.0".
			replaced.add(String.valueOf(anomaly
					? queryResult.getExpectedValues()[position] : data.get(index)));
		}
		return replaced;
	}

	/**
	 * Drops the oldest entries until at most window remain.
	 * @return the number of entries dropped
	 */
	public static int windowProcess(List<String> list, int window) {
		// Drops from the front: 10 entries with window 7 lose the 3 oldest, and a window at or
		// above the size drops none.
		int dropped = Math.max(0, list.size() - window);
		list.subList(0, dropped).clear();
		return dropped;
	}

	private static double report(double value, boolean reportAsInteger) {
		return reportAsInteger ? Math.round(value) : value;
	}

	private static double[] differences(double[] series) {
		// The result is one shorter than the input: [3, 5, 4] gives [2, -1].
		double[] differences = new double[series.length - 1];
		for (int i = 0; i < differences.length; i++) {
			differences[i] = series[i + 1] - series[i];
		}
		return differences;
	}

	/**
	 * Augmented Dickey-Fuller test with a constant and cube root of n lagged differences.
	 */
	private static boolean isStationary(double[] series) {
		// Lags are the floor of the cube root of n - 1: 100 values give cbrt(99) ≈ 4.6, so 4 lags
		// and 95 regression rows.
		int lags = (int) Math.cbrt(series.length - 1);
		int rows = series.length - lags - 1;
		// The regression has lags + 2 parameters with its intercept; without at least one spare
		// row the test is skipped and the series is treated as stationary.
		if (rows <= lags + 2) {
			return true;
		}
		double[] change = new double[rows];
		double[][] regressors = new double[rows][lags + 1];
		for (int row = 0; row < rows; row++) {
			// t starts at lags + 1, so the deepest lagged difference, series[t - lags] - series[t
			// - lags - 1], stays in range.
			int t = row + lags + 1;
			change[row] = series[t] - series[t - 1];
			regressors[row][0] = series[t - 1];
			for (int lag = 1; lag <= lags; lag++) {
				regressors[row][lag] = series[t - lag] - series[t - lag - 1];
			}
		}
		OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
		try {
			regression.newSampleData(change, regressors);
			// Index 1 skips the intercept the regression adds by default; a t statistic below the
			// critical value rejects a unit root, so the series counts as stationary.
			return regression.estimateRegressionParameters()[1]
					/ regression.estimateRegressionParametersStandardErrors()[1] < ADF_CRITICAL_VALUE;
		} catch (MathIllegalArgumentException e) {
			// a singular design (e.g. a constant series) gives no test
			return true;
		}
	}

	/**
	 * The lag >= leastSeason with the highest significant autocorrelation, else leastSeason. The
	 * autocorrelation is taken on the ranks, so that a few spikes do not set the season.
	 */
	private static int chooseSeason(double[] values, int leastSeason) {
		int season = leastSeason;
		// On a constant series all ranks tie and every autocorrelation comes out 0 / 0 = NaN,
		// which never beats best, so leastSeason is kept.
		double[] series = new NaturalRanking().rank(values);
		double mean = StatUtils.mean(series);
		// Sample variance times n - 1 is the sum of squared deviations, the usual autocorrelation
		// denominator.
		double variance = StatUtils.variance(series, mean) * (series.length - 1);
		// A lag must beat the 95% white noise band 1.96 / sqrt(n), e.g. 0.196 for 100 points, and
		// then every earlier best.
		double best = 1.96 / Math.sqrt(series.length);
		// Lags stop at half the length; if leastSeason exceeds that, it is returned and the caller
		// falls back to the median.
		for (int lag = leastSeason; lag <= series.length / 2; lag++) {
			double autocorrelation = 0;
			for (int t = 0; t + lag < series.length; t++) {
				autocorrelation += (series[t] - mean) * (series[t + lag] - mean);
			}
			autocorrelation /= variance;
			if (autocorrelation > best) {
				best = autocorrelation;
				season = lag;
			}
		}
		return season;
	}

	/**
	 * Splits the series, laid out as a season x periods matrix (the first period padded from the
	 * next), into low rank and sparse parts by inexact ALM.
	 * @return the low rank and the sparse part, as series
	 */
	private static double[][] robustPCA(double[] series, int season) {
		// Periods round up: 10 values with season 4 make 3 periods and 2 padding cells.
		int periods = (series.length + season - 1) / season;
		int offset = periods * season - series.length;
		RealMatrix matrix = new Array2DRowRealMatrix(season, periods);
		for (int i = 0; i < season * periods; i++) {
			int index = i - offset;
			// Values are aligned so the last one ends the last column, and each padding cell takes
			// the same phase from the next period: in the example, column 0 holds series 2, 3, 0,
			// 1.
			matrix.setEntry(i % season, i / season, series[index < 0 ? index + season : index]);
		}
		RealMatrix sparse = matrix.scalarMultiply(0);
		RealMatrix low = sparse;
		double norm = new SingularValueDecomposition(matrix).getSingularValues()[0];
		// An all-zero matrix has norm 0, so both parts stay zero and nothing is flagged.
		if (norm > 0) {
			// The usual robust PCA weight: a 7 x 12 matrix gives 1 / sqrt(12) ≈ 0.29.
			double lambda = 1 / Math.sqrt(Math.max(season, periods));
			double maxAbs = StatUtils.max(Arrays.stream(series).map(Math::abs).toArray());
			RealMatrix multiplier = matrix.scalarMultiply(1 / Math.max(norm, maxAbs / lambda));
			double mu = 1.25 / norm;
			double muBar = mu * 1e7;
			double frobenius = matrix.getFrobeniusNorm();
			for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
				// The sparse part is soft-thresholded before low, which uses it; then the
				// multiplier moves by the residual and the penalty grows by half, up to muBar.
				sparse = shrink(matrix.subtract(low).add(multiplier.scalarMultiply(1 / mu)), lambda / mu);
				low = thresholdSingularValues(
						matrix.subtract(sparse).add(multiplier.scalarMultiply(1 / mu)), 1 / mu);
				RealMatrix residual = matrix.subtract(low).subtract(sparse);
				multiplier = multiplier.add(residual.scalarMultiply(mu));
				mu = Math.min(mu * 1.5, muBar);
				if (residual.getFrobeniusNorm() <= TOLERANCE * frobenius) {
					break;
				}
			}
		}
		double[][] parts = new double[2][series.length];
		for (int index = 0; index < series.length; index++) {
			// Skips the padding cells when mapping back to series positions.
			int i = index + offset;
			parts[0][index] = low.getEntry(i % season, i / season);
			parts[1][index] = sparse.getEntry(i % season, i / season);
		}
		return parts;
	}

	/**
	 * Changes the given matrix in place and returns it: with tau 0.5, 2 becomes 1.5 and -0.3
	 * becomes 0.
	 */
	private static RealMatrix shrink(RealMatrix matrix, double tau) {
		matrix.walkInOptimizedOrder(new DefaultRealMatrixChangingVisitor() {
			@Override
			public double visit(int row, int column, double value) {
				return Math.signum(value) * Math.max(Math.abs(value) - tau, 0);
			}
		});
		return matrix;
	}

	/**
	 * Shrinks every singular value by tau and rebuilds U S VT: values 5 and 0.8 with tau 1 become
	 * 4 and 0, dropping a rank.
	 */
	private static RealMatrix thresholdSingularValues(RealMatrix matrix, double tau) {
		SingularValueDecomposition svd = new SingularValueDecomposition(matrix);
		double[] values = svd.getSingularValues();
		for (int i = 0; i < values.length; i++) {
			values[i] = Math.max(values[i] - tau, 0);
		}
		return svd.getU().multiply(MatrixUtils.createRealDiagonalMatrix(values)).multiply(svd.getVT());
	}

}
