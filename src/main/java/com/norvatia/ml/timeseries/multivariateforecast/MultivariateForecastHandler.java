/*
 * Forecasts several aligned time series together with a vector autoregression, and falls back to
 * one ensemble forecast per series when a joint fit is not possible. Text rows of a timestamp
 * followed by values are split into columns and a sampling interval. Each column is then refined
 * onto a common grid and optionally detrended. The lag order comes from the caller, from
 * seasonality, or from an AIC search over least-squares fits. Every fit is sized so its lagged
 * design matrix stays near 4096 cells, which shortens the training window or the lag. The helpers
 * pass the train split, optimal lag and multivariate flag back through ForecastParameters, so the
 * main method reads those values only after the fitting calls.
 */
package com.norvatia.ml.timeseries.multivariateforecast;

import com.norvatia.ml.algo.regression.ols.ComputePredictions;
import com.norvatia.ml.algo.regression.ols.FitRegressionModel;
import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.algo.regression.ols.QueryResult;
import com.norvatia.ml.timeseries.arima.ARIMAParameters;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.forecast.ForecastHandler;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.timeseries.spectralanalysis.FourierTransform;
import com.norvatia.ml.timeseries.trendline.TrendHandler;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONArray;
import org.json.JSONObject;

public class MultivariateForecastHandler
{
	public MultivariateForecast forecast(TimeSeriesData data, ForecastParameters parameters) throws MLException
	{
		// Copies the rows into a fresh list, which the parsing overload then reads.
		return forecast(new ArrayList<>(data.getList()), parameters);
	}
	
	public MultivariateForecast forecast(final ArrayList<String> data, ForecastParameters parameters) throws MLException
	{
		int instants = data.size();
		// The number of value columns is taken from the first row only.
		int columnsToForecast = data.get(0).split(",").length - 1;
		long currentInterval = 0;
		String eachDataPoint[] = null;
		ArrayList<Long> timestamps = new ArrayList<Long>();
		ArrayList<ArrayList<Double>> separateColumns = new ArrayList<ArrayList<Double>>();
		HashMap<Long, Integer> intervals = new HashMap<Long, Integer>();
		
		for(int eachColumn=0; eachColumn<columnsToForecast; eachColumn++)
			separateColumns.add(new ArrayList<Double>());

		for(int eachInstant=0; eachInstant< instants; eachInstant++)
		{
			eachDataPoint = data.get(eachInstant).split(",");
			timestamps.add(Long.parseLong(eachDataPoint[0]));

			if( eachInstant != 0)
			{
				// Counts how often each gap between consecutive timestamps occurs; for 0, 60, 120,
				// 180, 300 the counts are 60 seen three times and 120 once.
				currentInterval = timestamps.get(eachInstant) - timestamps.get(eachInstant-1);
				if( intervals.containsKey(currentInterval) )
					intervals.put(currentInterval, intervals.get(currentInterval)+1);
				else
					intervals.put(currentInterval, 1);
			}
				
			for(int eachColumn=1; eachColumn<=columnsToForecast; eachColumn++)
			{
				// String.split drops trailing empty fields, so a row such as 100,1.5, against two
				// value columns has only two fields and all of its values become null, not just
				// the last one.
				if( eachDataPoint.length == columnsToForecast + 1 && Utils.hasValue(eachDataPoint[eachColumn]) )
					separateColumns.get(eachColumn-1).add(Double.parseDouble(eachDataPoint[eachColumn]));
				else
					separateColumns.get(eachColumn-1).add(null);
			}
		}

		// A zero gap comes from repeated timestamps and is dropped so it can never be chosen as
		// the sampling interval.
		intervals.remove(0L);
		long interval = RefineTimeSeries.selectMostRecurrentLeastInterval(intervals);
		// The interval is stored in the parameters, so the main overload does not estimate one
		// again.
		return forecast(timestamps, separateColumns, parameters.setInterval(interval) );
	}
	
	public MultivariateForecast forecast(ArrayList<Long> time, ArrayList<ArrayList<Double>> series, ForecastParameters parameters) throws MLException
	{
		int attributes = series.size(), observations = series.get(0).size();
		int maxLag = 0, trainSplit = 0, minLag = 3, minSeasonalLag = 7, realMatrixUpperBound = 4096;
		Integer optimalLag = parameters.getOptimalLag();
		long lastTimestamp = 0;
		Map<Integer, QueryResult[]> resultsForEachLag = null;
		RefineTimeSeries refineTimeSeries = null;
		double copyOfRefinedSeries[][] = null;
		JSONArray forecastVsTime = null;
		double consolidatedAIC = 0;
		
		if( attributes < 2 )
			throw new MLException(StatusCode.BAD_REQUEST, "4301, Applicable only for multivariate Series", null);
		
		if(parameters.getOptimalLag() != null && parameters.getmaxLag()!=null)
			throw new MLException(StatusCode.BAD_REQUEST, "MaxLag not required when optimal lag is given!", null);
		
		// The bound keeps attributes * lag * remaining points near 4096; a result below 7 triggers
		// the search below for a shorter training window that permits a longer lag.
		maxLag = getMaxLag(observations, attributes);
		trainSplit = observations;
		
		if( maxLag < 0 )
			throw new MLException(StatusCode.BAD_REQUEST, "4302, Insufficient training data!", null);
		
		if( maxLag == 0 || maxLag < minSeasonalLag )
		{
			// With 2 series this gives 4096/14 + 7 = 299 rows, and (299 - 7) * 2 * 7 = 4088 cells
			// fit the limit; with 1000 observations, 299 passes the length tests by being over
			// 100, so maxLag becomes 7 over the last 299 points.
			trainSplit = (realMatrixUpperBound / (attributes * minSeasonalLag) ) + minSeasonalLag;
			
			if( (trainSplit - minSeasonalLag) * attributes * minSeasonalLag <= realMatrixUpperBound && trainSplit < observations && trainSplit > attributes * minSeasonalLag &&
			    (trainSplit > observations * 0.4 || trainSplit > 100 ) )
						maxLag = minSeasonalLag;
			else if ( trainSplit > observations ||  trainSplit > attributes * minSeasonalLag || trainSplit < attributes * minSeasonalLag )
			{
				// Next tries lag 3: for 2 series 4096/6 + 3 = 685 rows, accepted only if shorter
				// than the series and longer than 40 percent of it.
				trainSplit = (realMatrixUpperBound / (attributes * minLag) ) + minLag;
				
				if( (trainSplit - minLag) * attributes * minLag <= realMatrixUpperBound && trainSplit < observations  &&  trainSplit > observations * 0.4 )
					maxLag = minLag;
				else if( trainSplit < observations * 0.4 )
				{
					// The last option is lag 1 over 4096/attributes + 1 rows.
					trainSplit = (realMatrixUpperBound / attributes ) + 1;
					
					if( (trainSplit - 1) * attributes <= realMatrixUpperBound && trainSplit < observations && trainSplit > observations * 0.4 )
						maxLag = 1;
					else
					{
						// Forces the univariate path, because the fixed-lag fit never turns the
						// flag back on and the AIC search restores it to this value.
						parameters.setMultivariate(false);
					}
				}
				else
					trainSplit = observations;
			} 
		}
		
		// A caller's maxLag is checked after the window search, so it may go up to 7 where a
		// shortened window allowed that.
		if(parameters.getmaxLag() != null && parameters.getmaxLag() > maxLag )
			throw new MLException(StatusCode.BAD_REQUEST, "4303, MaxLag not compatible with the given datapoints, suggested maxLag: " + maxLag, null);
		else if( parameters.getmaxLag() != null )
			maxLag = parameters.getmaxLag();
		
		if(parameters.getInterval() == null )
			parameters.setInterval( RefineTimeSeries.mostRecurrentLeastInterval(time) );
		
		// Every later series is refined against this copy of the original timestamps, so each is
		// aligned against the same input times regardless of what the first refinement does with
		// its list.
		ArrayList<Long> actualTime = new ArrayList<Long>(time);
		refineTimeSeries = new RefineTimeSeries(time, series.get(0), parameters.getInterval(), parameters.isSmoothenAnomalies());
		int sizeOfRefinedSeries = refineTimeSeries.getTime().length;
		// Rows are sized from the first refined series and later rows are replaced by each series'
		// own refined array, so all series are expected to refine to the same length.
		double refinedSeries[][] = new double[attributes][sizeOfRefinedSeries]; refinedSeries[0] = refineTimeSeries.getSeries();
		
		for(int eachSeries=1; eachSeries < series.size(); eachSeries++)
		{
			refineTimeSeries = new RefineTimeSeries(new ArrayList<Long>(actualTime),
					series.get(eachSeries), parameters.getInterval(), parameters.isSmoothenAnomalies() );
			refinedSeries[eachSeries] = refineTimeSeries.getSeries();
		}
		
		// The last refined timestamp anchors the forecast keys of the multivariate result.
		lastTimestamp = refineTimeSeries.getTime()[ refineTimeSeries.getTime().length - 1 ];
		
		// Keeps the refined values apart from detrending for the accuracy measures; without
		// differencing, the detrended rows are the very arrays of refinedSeries.
		copyOfRefinedSeries = MatrixUtils.createRealMatrix(refinedSeries).copy().getData();
		
		// Without shortening, the window is the full refined length, which can differ from the raw
		// observation count.
		if(trainSplit == observations)
			trainSplit = sizeOfRefinedSeries;
		
		TrendHandler trendHandlerObject[] = new TrendHandler[attributes];
		double detrendedSeries[][] = new double[attributes][observations];
		
		for(int eachSeries=0; eachSeries<refinedSeries.length; eachSeries++)
		{
			if(parameters.isTrendDifferencing())
			{
				// Each TrendHandler is kept so the same trend can be added back to the predictions
				// later.
				trendHandlerObject[eachSeries] = new TrendHandler(refinedSeries[eachSeries], false);
				detrendedSeries[eachSeries] = trendHandlerObject[eachSeries].detrendWithoutScaling(refinedSeries[eachSeries]);
			}
			else
				detrendedSeries[eachSeries] = refinedSeries[eachSeries];
		}
		
		// A lag of 0 from the seasonality check selects the AIC search below.
		if(optimalLag != null && parameters.getOptimalLag() > maxLag )
			throw new MLException(StatusCode.BAD_REQUEST, "4304, OptimalLag not compatible with the given datapoints, suggested optimalLag range (  1  - " + maxLag + " )", null);
		else if( parameters.getOptimalLag() != null )
			optimalLag = parameters.getOptimalLag();
		else
			optimalLag = getOptimalLagBasedOnSeasonality(detrendedSeries, maxLag);

		QueryResult regressionFits[] = null;
		
		if( optimalLag != 0 )
		{ 
			// The fit also writes the window it used into the parameters.
			regressionFits = fitRegressionModel(detrendedSeries, optimalLag, trainSplit, parameters);
			
			if( regressionFits == null )
			{
				if ( ! parameters.isAllowUnivariateModel() )
					throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "5301, Could not evaluate the parameters because of matrix singularity", null);
					
				parameters.setMultivariate(false);
			}
			
			parameters.setOptimalLag(optimalLag);
		}
		else
		{
			resultsForEachLag = getOptimalLagBasedOnAIC(detrendedSeries, maxLag, trainSplit, parameters);
			// With maxLag 0 the search loop never runs and the map is empty; allMatch on an empty
			// stream is true, so that case is handled like every fit failing.
			boolean allValuesAreNull = resultsForEachLag.values().stream().allMatch(Objects::isNull);
			
			if( allValuesAreNull )
			{
				if( ! parameters.isAllowUnivariateModel() )
					throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "5301, Could not evaluate the parameters because of matrix singularity", null);
				
				parameters.setMultivariate(false);
			}
			
			if( parameters.isMultivariate() )
				regressionFits = resultsForEachLag.get(parameters.getOptimalLag());
		}
		
		if( ! parameters.isMultivariate() )
		{
			Forecast predictions[] = new Forecast[attributes];
			double estimateMatrix[][] = new double[attributes][observations + parameters.getForecast()];
			double refinedSeriesUnivariate[][] = new double[attributes][observations];
			
			for(int eachColumn=0; eachColumn<attributes; eachColumn++)
			{
				// Each column is forecast alone from the raw timestamps and values, and its AICc
				// is summed for the average below.
				predictions[eachColumn] = new ForecastHandler().singleSeriesForecast(time, series.get(eachColumn), parameters.getInterval(), true, 
						true, parameters.getForecast(), -1,
						ForecastParameters.ForecastModel.ENSEMBLE_MODEL, ForecastParameters.STLModel.COMPETE,
						new OLSRegressionParameters(), new ETSParameters(), new ARIMAParameters(), null, null, null);
				
				estimateMatrix[eachColumn] = predictions[eachColumn].getEstimates();
				refinedSeriesUnivariate[eachColumn] = predictions[eachColumn].getRefinedSeries();
				consolidatedAIC += predictions[eachColumn].getPerformanceIndicators().getAICc();
			}
			
			// Transposed so each row is one time step holding every series.
			estimateMatrix = MatrixUtils.createRealMatrix(estimateMatrix).transpose().getData();

			forecastVsTime = new JSONArray();
			for(int eachForecast=0; eachForecast<parameters.getForecast(); eachForecast++)
			{
				JSONObject forecast = new JSONObject();
				// Forecast k is read from row sizeOfRefinedSeries + k and keyed by the first
				// series' last timestamp plus k + 1 intervals.
				forecast.put( String.valueOf(predictions[0].getLastTimestamp() + (eachForecast+1) * parameters.getInterval()),
								new JSONArray( MathUtils.fourDecimalFormat( estimateMatrix[sizeOfRefinedSeries+eachForecast])) );
				forecastVsTime.put(forecast);
			}
			
			consolidatedAIC = MathUtils.fourDecimalFormat(consolidatedAIC / attributes);
			return new MultivariateForecast(forecastVsTime, estimateMatrix, refinedSeriesUnivariate, predictions).setConsolidatedAIC(consolidatedAIC).setForecastPoints(parameters.getForecast())
					.setTrainSplit(refinedSeriesUnivariate[0].length).setLastTimeStamp(lastTimestamp)
					.setInterval(parameters.getInterval()).setOptimalLag(0).setMaxLag(0).setMultivariate(false);
		}
		
		optimalLag = parameters.getOptimalLag();
		// Train split and lag are read back from the parameters, where the fitting step left the
		// values of the chosen fit.
		int finalTrainSplit = parameters.getTrainSplit();
		// Keeps the last finalTrainSplit points of each detrended series.
		double reducedSeries[][] = MatrixUtils.createRealMatrix(detrendedSeries).getSubMatrix(0, attributes-1, sizeOfRefinedSeries - finalTrainSplit, sizeOfRefinedSeries-1).getData();
		int pairs = finalTrainSplit - optimalLag;
		forecastVsTime = new JSONArray();
		double laggedInputForForecast[][] = new double[optimalLag][attributes];
		// Rows are time steps and columns are series; the first finalTrainSplit rows hold the
		// window and the rest receive forecasts.
		double inputMatrixForForecast[][] = new double[finalTrainSplit+parameters.getForecast()][attributes];
		double pastPredictions[][] = new double[attributes][finalTrainSplit];
		double residuals[][] = new double[attributes][finalTrainSplit];
		double individualForecast[] = null;
		
		RealMatrix estimateMatrix = MatrixUtils.createRealMatrix(inputMatrixForForecast);
		estimateMatrix.setSubMatrix(MatrixUtils.createRealMatrix(reducedSeries).transpose().getData(), 0, 0);
		inputMatrixForForecast = estimateMatrix.getData();
		
		// Forecasts are recursive: with lag 2 and a window of 100 rows, step 0 reads rows 99 and
		// 98, and step 1 reads rows 100 and 99, so it uses the first forecast.
		for(int eachForecast=0; eachForecast<parameters.getForecast(); eachForecast++)
		{
			individualForecast = new double[attributes];
			
			// Creates Vector-AR model sample
			laggedInputForForecast = getSubMatrix(inputMatrixForForecast, finalTrainSplit+eachForecast, optimalLag);
			double independentLaggedSample[] = flattenArray(laggedInputForForecast);
			
			for(int eachVariable=0; eachVariable<attributes; eachVariable++)
			{	
				double coefficients[] = regressionFits[eachVariable].getCoefficients();
				// Forecasts use coefficients rounded to four decimals, while the in-sample
				// predictions come from the fit as returned.
				coefficients = MathUtils.fourDecimalFormat(coefficients);
				individualForecast[eachVariable] = new ComputePredictions().estimateLinear( coefficients, independentLaggedSample, true);
			}
			
			inputMatrixForForecast[finalTrainSplit+eachForecast] = individualForecast;
		}
		
		for(int eachVariable=0; eachVariable<attributes; eachVariable++)
		{
			pastPredictions[eachVariable] = regressionFits[eachVariable].getPredictions();
			residuals[eachVariable] = regressionFits[eachVariable].getResiduals();
		}

		double finalPrediction[][] = new double[finalTrainSplit+parameters.getForecast()][attributes];
		
		// The first optimalLag rows have no lagged inputs, so the actual values are copied there;
		// the following rows up to the window end take fitted values and the rest take forecasts.
		for(int eachEstimate=0; eachEstimate<optimalLag; eachEstimate++)
		{
			finalPrediction[eachEstimate] = inputMatrixForForecast[eachEstimate];
		}
		
		for(int eachEstimate=0; eachEstimate<pairs; eachEstimate++)
		{
			finalPrediction[eachEstimate + optimalLag] = MatrixUtils.createRealMatrix(pastPredictions).transpose().getData()[eachEstimate];
		}
		
		for(int eachEstimate=finalTrainSplit; eachEstimate<finalTrainSplit + parameters.getForecast(); eachEstimate++ )
		{
			finalPrediction[eachEstimate] = inputMatrixForForecast[eachEstimate];
		}
		
		finalPrediction = MatrixUtils.createRealMatrix(finalPrediction).transpose().getData();
		
		for(int eachVariable=0; eachVariable<attributes; eachVariable++)
		{
			if( parameters.isTrendDifferencing() )
				finalPrediction[eachVariable] = trendHandlerObject[eachVariable].retrendWithoutScaling(finalPrediction[eachVariable]);
		}

		Forecast eachSeriesPI[] = new Forecast[attributes];
		
		for(int eachVariable=0; eachVariable<attributes; eachVariable++)
		{
			// Accuracy compares the last finalTrainSplit refined values against the predictions,
			// with the coefficient count as the number of parameters.
			PerformanceIndicators performanceIndicators = new PerformanceIndicators(
					Arrays.copyOfRange(copyOfRefinedSeries[eachVariable], sizeOfRefinedSeries - finalTrainSplit, sizeOfRefinedSeries), 
					finalPrediction[eachVariable], 
					false, regressionFits[eachVariable].getCoefficients().length
					);
			
			eachSeriesPI[eachVariable] = new Forecast( performanceIndicators, regressionFits[eachVariable]);
		}

		finalPrediction = MatrixUtils.createRealMatrix(finalPrediction).transpose().getData();
		for(int eachForecast=0; eachForecast<parameters.getForecast(); eachForecast++)
		{
			JSONObject forecast = new JSONObject();
			forecast.put( String.valueOf(lastTimestamp + (eachForecast+1) * parameters.getInterval()),
							new JSONArray( MathUtils.fourDecimalFormat(finalPrediction[finalTrainSplit+eachForecast] )) );
			forecastVsTime.put(forecast);
		}

		// Each of the attributes equations has attributes * optimalLag lag terms; 3 series at lag
		// 2 give 18.
		int modelParameters = attributes * ( attributes * optimalLag );
		consolidatedAIC = new VARPerformanceIndicators(attributes, finalTrainSplit, residuals, modelParameters, optimalLag).getAIC();
		
		return new MultivariateForecast(forecastVsTime, finalPrediction, copyOfRefinedSeries, eachSeriesPI).setConsolidatedAIC(consolidatedAIC).setForecastPoints(parameters.getForecast())
				.setTrainSplit(finalTrainSplit).setLastTimeStamp(lastTimestamp).setInterval(parameters.getInterval()).setOptimalLag(optimalLag).setMaxLag(maxLag).setMultivariate(true);
	}
	
	/**
	 * Concatenates rows in order, each taken to be as long as the first; rows t-1 and t-2 over two
	 * series become x1(t-1), x2(t-1), x1(t-2), x2(t-2), the layout the coefficients follow.
	 */
	protected static double[] flattenArray(double matrix[][])
	{
		int position = 0;
		double[] array = new double[matrix.length * matrix[0].length];
		
		for(int eachSeries=0; eachSeries<matrix.length; eachSeries++)
		{
			System.arraycopy(matrix[eachSeries], 0, array, position, matrix[0].length);
			position += matrix[0].length;
		}
		
		return array;
	}
	
	// Collects the lag rows preceding start, most recent first
	protected static double[][] getSubMatrix(final double originalMatrix[][], int start, int lag)
	{
		int rowsTaken = 0;
		final double[][] subMatrix = new double[lag][originalMatrix[0].length];
		
		// For start 5 and lag 3 this takes rows 4, 3 and 2 in that order; the rows are references
		// to originalMatrix, not copies.
		for(int eachLag=lag;eachLag>0;eachLag--)
			subMatrix[lag - eachLag] = originalMatrix[ Math.abs( start - 1 - ( rowsTaken++ ) ) ];
		
		return subMatrix;
	}
	
	/**
	 * Tries lags from 1 upward and stops at the first successful fit whose AIC is not below the
	 * best so far, so it returns the end of the first descent rather than a global minimum. Failed
	 * lags are stored as null and skipped without stopping, and lags after the stop are absent
	 * from the map. The best lag and its train split are left in params; if every lag fails, they
	 * stay 1 and 0.
	 */
	protected Map<Integer, QueryResult[]> getOptimalLagBasedOnAIC(double scaledSeries[][], int maxLag, int maxTrainSplit, ForecastParameters params) throws MLException
	{
		int modelParameters = 0, attributes = scaledSeries.length, bestTrainSplit = 0, bestLag = 1;
		double consolidatedAIC[] = new double[maxLag], residual[][] = null;
		QueryResult regressionFits[] = null;
		Map<Integer, QueryResult[]> resultsForEachLag = new HashMap<Integer, QueryResult[]>();
		double lowestAIC = Double.MAX_VALUE;
		// A failed lag switches the multivariate flag off in fitRegressionModel. The caller decides
		// once every lag is tried, so the flag is restored after the search.
		boolean multivariate = params.isMultivariate();
		
		for(int eachLag=1; eachLag<=maxLag; eachLag++)
		{
			modelParameters = attributes * ( attributes * eachLag );
			regressionFits = fitRegressionModel(scaledSeries, eachLag, maxTrainSplit, params);
			
			resultsForEachLag.put(eachLag, regressionFits);
			
			// fitRegressionModel has just stored this lag's window length, which sizes the
			// residual rows.
			residual = new double[attributes][ params.getTrainSplit() ];
			
			if( regressionFits != null )
			{
				for(int eachAttribute=0; eachAttribute< attributes; eachAttribute++)
					residual[eachAttribute] = regressionFits[eachAttribute].getResiduals();
				
				consolidatedAIC[eachLag-1] = new VARPerformanceIndicators(attributes, params.getTrainSplit(), residual, modelParameters, eachLag).getAIC();
				
				if( lowestAIC > consolidatedAIC[eachLag-1] )
				{
					lowestAIC = consolidatedAIC[eachLag-1]; bestLag = eachLag;
					bestTrainSplit = params.getTrainSplit();
				}
				else
					break;
			}
		}
		
		params.setTrainSplit(bestTrainSplit);
		params.setOptimalLag(bestLag);
		params.setMultivariate(multivariate);
		
		return resultsForEachLag;
	}
	
	/**
	 * Fits one least-squares equation per series on the last trainSplit points, regressing each
	 * series at time t on all series from t-1 to t-lag, and writes the window length into the
	 * parameters. If any series fails, all fits are discarded and null is returned; multivariate
	 * mode is turned off only when a univariate fallback is allowed.
	 */
	protected QueryResult[] fitRegressionModel(double series[][], int lag, int maxTrainSplit, ForecastParameters parameters) throws MLException
	{
		int attributes = series.length, finalDimension = series[0].length, pairs = 0, trainSplit = 0;
		QueryResult regressionFits[] = new QueryResult[attributes];
		trainSplit = (4096 / (attributes * lag) ) + lag;
		
		// Integer division makes the first test always hold, so the window falls back to
		// maxTrainSplit only when the computed length exceeds the series; for 2 series at lag 3
		// that length is 682 + 3 = 685.
		if( (trainSplit - lag) * attributes * lag <= 4096 &&  trainSplit > finalDimension )
			trainSplit = maxTrainSplit;
		
		parameters.setTrainSplit(trainSplit);
		double reducedSeries[][] = MatrixUtils.createRealMatrix(series).getSubMatrix(0, attributes-1, finalDimension-trainSplit, finalDimension-1).getData();
		finalDimension = reducedSeries[0].length;
		pairs = finalDimension - lag;
		double independentMatrix[][] = new double[pairs][attributes*lag];
		
		// Row i holds the lags before point i + lag, most recent first, and the target passed
		// below is point i + lag of each series.
		for(int eachObservation=0; eachObservation<pairs; eachObservation++)
			independentMatrix[eachObservation] = flattenArray( getSubMatrix(
		MatrixUtils.createRealMatrix(reducedSeries).transpose().getData(), eachObservation + lag, lag));
		
		LinkedHashSet<OLSRegressionParameters.RegressionModel> regressionModels = new LinkedHashSet<OLSRegressionParameters.RegressionModel>();
		regressionModels.add(OLSRegressionParameters.RegressionModel.LINEAR);
		
		try
		{
			for(int eachSeries=0;eachSeries<attributes;eachSeries++)
			{
				regressionFits[eachSeries] = new FitRegressionModel().fit(Arrays.copyOfRange( reducedSeries[eachSeries], lag, finalDimension), independentMatrix, regressionModels, null, true, false);
			}
		}
		catch(MLException singularMatrixException)
		{
			if( parameters.isAllowUnivariateModel() )
				parameters.setMultivariate(false);
			
			regressionFits = null;
		}
		
		return regressionFits;
	}
	
	/**
	 * Starts from observations/(attributes+1) - 1. When attributes * lag * (observations - lag)
	 * reaches 4096, it uses the smaller root of L^2 - observations*L + 4096/attributes = 0
	 * instead. For 1000 points and 2 series, 332 is too large, and the root (1000 -
	 * sqrt(991808))/2 ≈ 2.05 gives 2. A discriminant that is not positive leaves 0.
	 */
	public int getMaxLag(int observations, int attributes)
	{
		int maxLag = observations / (attributes + 1) - 1;
		double a = 0, b = 0, c = 0, discriminant = 0.0, root2 = 0.0;
		
		if( attributes * maxLag * (observations-maxLag) >= 4096 )
		{
			a = 1; b = -observations; c = 4096 / attributes;
			discriminant = ( b * b ) - ( 4 * a * c );
			
			if ( discriminant > 0 )
			{
				root2 = ( -b - Math.sqrt(discriminant) ) / (2*a);
			}
			
			maxLag = (int)root2;
		}
		
		return maxLag;
	}
	
	/**
	 * Takes the largest fundamental frequency among the seasonal series, truncated to an int, with
	 * 0 for a series that is not seasonal; it is returned only when it does not exceed maxLag, and
	 * 0 otherwise sends the caller to the AIC search.
	 */
	public int getOptimalLagBasedOnSeasonality(double series[][], int maxLag) throws MLException
	{
		double frequency[] = new double[series.length];
		FourierTransform fft;
		int maxSeasonality = 0;
		
		for(int eachSeries=0; eachSeries< series.length; eachSeries++)
		{
			fft = new FourierTransform(series[eachSeries], false);
			
			if(  fft.isSeasonal() )
				frequency[eachSeries] = fft.getFundamentalFrequency();
		}
		
		maxSeasonality = (int)MatrixUtils.createRealVector(frequency).getMaxValue();
		
		return maxSeasonality <= maxLag ? maxSeasonality : 0;
	}
}
