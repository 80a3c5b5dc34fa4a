package com.norvatia.ml.timeseries.stl;

import com.github.brandtg.stl.StlDecomposition;
import com.github.brandtg.stl.StlResult;
import com.norvatia.ml.algo.regression.ols.ComputePredictions;
import com.norvatia.ml.algo.regression.ols.FitRegressionModel;
import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.algo.regression.ols.QueryResult;
import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.timeseries.spectralanalysis.FrequencyDomainOperations;
import com.norvatia.ml.timeseries.trendline.TrendHandler;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Set;
import java.util.stream.DoubleStream;

import org.json.JSONObject;

public class STLDecomposition {

	/**
	 * Stays null with the no-argument constructor. additiveModel and multiplicativeModel then fail
	 * inside their try blocks and throw MLException.
	 */
	private StlDecomposition stl = null;
	/**
	 * Set by the component forecasts and read when the performance indicators are built. Its final
	 * value is that of the last forecast run.
	 */
	private int hyperparameters = 0;

	public STLDecomposition() { }
	
	/**
	 * Constructor to allow input of frequency
	 * 
	 * @param instants		Number of instants				 
	 * @param frequency		frequency of the time series
	 * 
	 */
	public STLDecomposition(int instants, int frequency) {
		this.stl = new StlDecomposition(frequency);
	}
	
	public static JSONObject components(TimeSeriesData timeSeriesData)
			throws MLException {

        RefineTimeSeries refine = new RefineTimeSeries((ArrayList) timeSeriesData.getList());
        double[] dummyTime = refine.getDummyTime();
        double[] series = refine.getSeries();

        TrendHandler trendHandler = new TrendHandler(refine);

        FrequencyDomainOperations fDomain;
        if (trendHandler.isTrendDetected()) {
            fDomain = new FrequencyDomainOperations(trendHandler
                    .detrend(refine.getSeries()), false);
        } else {
            fDomain = new FrequencyDomainOperations(series, false);
        }
        // The frequency comes from the detrended series when a trend is found, but the
        // decomposition below still runs on the original series.
        int stlFrequency = fDomain.getTopValidFrequency(7);
		StlDecomposition stl = new StlDecomposition(stlFrequency);

		StlResult stlComponents = stl.decompose(dummyTime, series);

		return new JSONObject().put("frequency", stlFrequency)
				.put("timestamps", refine.getTime()).put("series", series)
				.put("trendComponent", stlComponents.getTrend())
				.put("seasonalComponent", stlComponents.getSeasonal())
				.put("residualComponent", stlComponents.getRemainder());
	}

	/**
	 * This method is independent of user choice of Additive or Multiplicative
	 * STL models. It makes the forecast using both models, compares their RMSE
	 * and selects and outputs the best model among the 2.
	 * 
	 * @param time			The instants of the series			
	 * @param series		The entire time series
	 * @param forecastPoints		The number of forecasts needed
	 * @return The best forecast among the Additive and the Multiplicative Models
	 * @throws MLException
	 */
	public Forecast bestSTLModel(double[] time, double[] series, int frequency, int forecastPoints, long lastTimestamp, long interval, Set<DayOfWeek> holidays, ZoneId zoneId, int[] businessMinutes) throws MLException {

		double additiveRMSE = 0.0;
		Forecast additiveResults = null;
		Forecast multiplicativeResults = null;
		try {
			additiveResults = additiveModel(time, series, frequency, forecastPoints, lastTimestamp, interval, holidays, zoneId, businessMinutes);
			additiveRMSE = additiveResults.getPerformanceIndicators().getRMSE();
		} catch (MLException aE1) {
			try {
				// If the additive model fails, the multiplicative result is returned without any
				// RMSE comparison.
				return multiplicativeModel(time, series, frequency, forecastPoints, lastTimestamp, interval, holidays, zoneId, businessMinutes);
			} catch (MLException mE1) {
				throw new MLException(mE1.getLocalizedMessage(), null);
			}
		}
		try {
			multiplicativeResults = multiplicativeModel(time, series, frequency, forecastPoints, lastTimestamp, interval, holidays, zoneId, businessMinutes);

			// Ties go to the multiplicative model because the comparison is strict. If the
			// multiplicative model fails here, the additive result is returned.
			return additiveRMSE < multiplicativeResults.getPerformanceIndicators().getRMSE() ? additiveResults : multiplicativeResults;
		} catch (MLException mE1) {
			return additiveResults;
		}
	}

	/**
	 * Returns a Forecast Object after setting the PerformanceIndicator and ForecastFitDetails 
	 * in the object after forecasting the series(additive).
	 * 
	 * @param time			The instants of the series			
	 * @param series		The entire time series
	 * @param forecastPoints		The number of forecasts needed
	 * @return The forecast
	 * @throws MLException
	 */
	public Forecast additiveModel(double[] time, double[] series, int frequency, int forecastPoints, long lastTimestamp, long interval, Set<DayOfWeek> holidays, ZoneId zoneId, int[] businessMinutes) throws MLException {
		try {
			// Each component forecast below returns time.length + forecastPoints values, which the
			// sum loop relies on.
			StlResult stlDecomposition = this.stl.decompose(time, series);
			// Find the Components
			// Trend Component
			double[] forecastedTrendComponent = forecastTrendComponent(time,
					stlDecomposition.getTrend(), forecastPoints);
			// Seasonal Component
			double[] forecastedSeasonalComponent = forecastSeasonalComponent(
					stlDecomposition.getSeasonal(), forecastPoints, frequency);
			// Residual Component
			double[] forecastedResidualComponent = forecastResidualComponent(
					time, stlDecomposition.getRemainder(), forecastPoints);

			int instants = time.length;
			int totalInstants = instants + forecastPoints;
			double[] additiveModelEstimate = new double[totalInstants];
			for (int eachInstant = 0; eachInstant < totalInstants; eachInstant++) {
				additiveModelEstimate[eachInstant] = MathUtils.twoDecimalFormat(forecastedTrendComponent[eachInstant]
						+ forecastedSeasonalComponent[eachInstant]
						+ forecastedResidualComponent[eachInstant]);
			}

			JSONObject forecast = null;
			if (zoneId != null) {
				forecast = TimeSeriesUtils.businessHourHolidayOperations(holidays, zoneId, businessMinutes, forecastPoints, lastTimestamp, interval,
						additiveModelEstimate);
			} else {
				forecast = new JSONObject();
				for (int eachForecast = 0; eachForecast < forecastPoints; eachForecast++) {

					// Future keys step from the last timestamp. For example, lastTimestamp 1000
					// and interval 60 give keys 1060, 1120 and so on.
					forecast.put(String.valueOf((lastTimestamp + (eachForecast + 1) * interval)),
							additiveModelEstimate[instants + eachForecast]);
				}
			}
			return new Forecast(frequency, ForecastParameters.ForecastModel.STL_MODELS, new PerformanceIndicators(series,
					additiveModelEstimate, true, this.hyperparameters), forecast, additiveModelEstimate)
					.setSTLForecastFitDetails(new STLForecastFitDetails(forecastedTrendComponent,
							forecastedSeasonalComponent, forecastedResidualComponent,
							ForecastParameters.STLModel.ADDITIVE));

		} catch (Exception aE) {

			// Any failure, including runtime exceptions from the decomposition or regression, is
			// reported under this one code.
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR,
					"5011, Could not decompose using STL !", null);
		}

	}

	/**
	 * Returns a Forecast Object after setting the PerformanceIndicator and ForecastFitDetails 
	 * in the object after forecasting the series(Multiplicative).
	 * 
	 * @param time			The instants of the series			
	 * @param series		The entire time series
	 * @param forecastPoints		The number of forecasts needed
	 * @return The forecast
	 * @throws MLException
	 */
	public Forecast multiplicativeModel(double[] time, double[] series, int frequency, int forecastPoints, long lastTimestamp, long interval, Set<DayOfWeek> holidays, ZoneId zoneId, int[] businessMinutes) throws MLException {

		try {
			// The series is decomposed in log space, so adding the components there means
			// multiplying them on the original scale.
			double[] logSeries = TimeSeriesUtils.findLog(series);
			StlResult stlDecomposition = this.stl.decompose(time, logSeries);
			// Find the Components
			// Trend Component
			double[] forecastedTrendComponent = forecastTrendComponent(time,
					stlDecomposition.getTrend(), forecastPoints);
			// Seasonal Component
			double[] forecastedSeasonalComponent = forecastSeasonalComponent(
					stlDecomposition.getSeasonal(), forecastPoints, frequency);
			// Residual Component
			double[] forecastedResidualComponent = forecastResidualComponent(
					time, stlDecomposition.getRemainder(), forecastPoints);

			int instants = time.length;
			int totalInstants = instants + forecastPoints;
			double[] multiplicativeModelEstimate = new double[instants + forecastPoints];
			/*The exponent is used since the estimate of exp(trend) would be
			calculated*/
			for (int eachInstant = 0; eachInstant < totalInstants; eachInstant++) {

				// The exponent is applied to the sum, so each estimate is exp(trend) *
				// exp(seasonal) * exp(residual).
				multiplicativeModelEstimate[eachInstant] = MathUtils.twoDecimalFormat(Math
						.exp(forecastedTrendComponent[eachInstant]
								+ forecastedSeasonalComponent[eachInstant]
								+ forecastedResidualComponent[eachInstant]));

			}

			JSONObject forecast = null;
			if (zoneId != null) {
				forecast = TimeSeriesUtils.businessHourHolidayOperations(holidays, zoneId, businessMinutes, forecastPoints, lastTimestamp, interval,
						multiplicativeModelEstimate);
			} else {
				forecast = new JSONObject();
				for (int eachForecast = 0; eachForecast < forecastPoints; eachForecast++) {

					forecast.put(String.valueOf((lastTimestamp + (eachForecast + 1) * interval)), multiplicativeModelEstimate[instants + eachForecast]);
				}
			}

			return new Forecast(frequency, ForecastParameters.ForecastModel.STL_MODELS, new PerformanceIndicators(series,
					multiplicativeModelEstimate, true, this.hyperparameters), forecast, multiplicativeModelEstimate)
					.setSTLForecastFitDetails(
							new STLForecastFitDetails(forecastedTrendComponent, forecastedSeasonalComponent,
									forecastedResidualComponent, ForecastParameters.STLModel.MULTIPLICATIVE)
									.setLogTransformedSeries(logSeries));

		} catch (Exception mE) {

			// Any failure is reported under the same message as the additive model, but with a
			// different status code.
			throw new MLException(StatusCode.BAD_REQUEST,
					"5011, Could not decompose using STL !", null);
		}
	}

	/**
	 * This method forecasts the respective components obained by running stl over a series
	 * Forecasts are done with a Linear model over time
	 * for trend and residual components
	 * 
	 * @param time				The instants of the series
	 * @param trendComponent	Trend Component of the series
	 * @param forecastPoints	The number of forecast(future values) needed for each variable
	 * @return The forecast.
	 * @throws MLException
	 */

	/*
	 * This method is for the trend component forecasts
	 * Time is taken as the input
	 * In the case of the Additive model this method is used along with
	 * forecastSeasonalComponent() and forecastResidualComponent()
	 * to find the additive forecast and in the case of the Multiplicative model
	 * this method is used along with forecastSeasonalComponent() and forecastResidualComponent()
	 * to find the multiplicative forecast.
	 */
	private double[] forecastTrendComponent(double[] time,
			double[] trendComponent, int forecastPoints) throws MLException {
		// Overwritten by forecastResidualComponent when both run, as they do in the additive and
		// multiplicative models.
		this.hyperparameters = 2;
		int instants = time.length;
		int totalDimension = instants + forecastPoints;
		double[][] independentVariables = new double[instants][1];
		for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
			independentVariables[eachInstant][0] = time[eachInstant];
		}

		QueryResult regressionFit = new FitRegressionModel().fit(
				trendComponent,
				independentVariables,
				new OLSRegressionParameters()
						.setRegressionModel(OLSRegressionParameters.RegressionModel.LINEAR));

		// Predictions are made at positions 1 to instants + forecastPoints, not at the values in
		// time. For example, 10 instants and 3 forecasts give 1 to 13.
		double[] predictFor = new double[totalDimension];
		for (int eachForecastPoint = 0; eachForecastPoint < totalDimension; eachForecastPoint++) {
			predictFor[eachForecastPoint] = eachForecastPoint + 1;
		}
		return new ComputePredictions().predict(predictFor, regressionFit);
	}

	/*
	 * This method is for the Seasonal Component forecasts
	 * Seasonal Component after previous frequency is repeated
	 * In the case of the Additive model this method is used along with
	 * forecastTrendComponent() and forecastResidualComponent()
	 * to find the additive forecast. In the case of the Multiplicative model
	 * this method is used along with forecastTrendComponent() and forecastResidualComponent()
	 * to find the multiplicative forecast.
	 */
	private double[] forecastSeasonalComponent(double[] seasonalComponent,
			int forecastPoints, int frequency) throws MLException {

		// Fitted values are kept as they are. Each future value copies the value at the same
		// phase, counted from index 0.
		int learningSize = seasonalComponent.length;
		double[] forecast = new double[learningSize + forecastPoints];
		System.arraycopy(seasonalComponent, 0, forecast, 0, learningSize);
		for (int eachForecastPoint = 0; eachForecastPoint < forecastPoints; eachForecastPoint++) {
			// For example, 10 learned values with frequency 4 make index 10 copy index 2 and index
			// 11 copy index 3. A frequency of 0 throws ArithmeticException.
			forecast[learningSize + eachForecastPoint] = forecast[(learningSize + eachForecastPoint)
					% (frequency)];
		}
		// Both the learned and the repeated values are rounded to two decimals.
		return DoubleStream.of(forecast).map(value -> MathUtils.twoDecimalFormat(value)).toArray();
	}

	
	/*
	 * This method is for the Residual Component forecasts
	 * Forecasts are done with a Linear model
	 * with time taken as the input
	 * In the case of the Additive model this method is used along with
	 * forecastSeasonalComponent() and forecastTrendComponent()
	 * to find the additive forecast and in the case of the Multiplicative model
	 * this method is used along with forecastSeasonalComponent() and forecastTrendComponent()
	 * to find the multiplicative forecast.
	 */
	private double[] forecastResidualComponent(double[] time,
			double[] residualComponent, int forecastPoints) throws MLException {
		// Set after the trend forecast, so this value is the one the performance indicators
		// receive.
		this.hyperparameters = 4;
		int instants = time.length;
		int totalDimension = instants + forecastPoints;
		double[][] independentVariables = new double[instants][1];
		for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
			independentVariables[eachInstant][0] = time[eachInstant];

		}

		QueryResult regressionFit = new FitRegressionModel().fit(
				residualComponent,
				independentVariables,
				new OLSRegressionParameters()
						.setRegressionModel(OLSRegressionParameters.RegressionModel.LINEAR));

		// As for the trend, this predicts at positions 1 to instants + forecastPoints rather than
		// at the values in time.
		double[] predictFor = new double[totalDimension];
		for (int eachForecastPoint = 0; eachForecastPoint < totalDimension; eachForecastPoint++) {
			predictFor[eachForecastPoint] = eachForecastPoint + 1;
		}
		return new ComputePredictions().predict(predictFor, regressionFit);
	}

}
