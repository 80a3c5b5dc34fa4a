/*
 * Holds the results of a forecast run and turns them into a JSON array with one entry per series.
 * The results are an estimate matrix, one Forecast per series carrying fit statistics, and run
 * settings such as lags and forecast horizon. The constructor takes the four result arrays, and
 * the chained setters fill in the scalar settings. forecastPoints must be set before toJSON,
 * because the multivariate layout uses it to decide where forecasts start in the estimate matrix.
 * isMultivariate chooses between two layouts: one draws on the shared estimate matrix and
 * regression fit details, the other on each Forecast's own forecast, estimates and model
 * description.
 */
package com.norvatia.ml.timeseries.multivariateforecast;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.utils.MatrixUtils;
import com.norvatia.ml.wrapper.util.MathUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultivariateForecast {

    private JSONArray forecastVsTime = null;
    /**
     * toJSON takes column i of this matrix for the series at eachSeriesPI[i], so in the
     * multivariate layout it needs at least as many columns as eachSeriesPI has entries.
     */
    private double[][] estimateMatrix = null;
    private double[][] refinedSeries = null;
    /**
     * The length of this array sets how many entries toJSON emits, so it must be non-null before
     * toJSON is called, whichever layout is used.
     */
    private Forecast[] eachSeriesPI = null;
    /**
     * This is not computed per series: toJSON copies the same value into every entry of the
     * multivariate layout.
     */
    private double consolidatedAIC = 0d;
    private int optimalLag = 0;
    private int maxLag = 0;
    /**
     * In toJSON, forecastPoints is subtracted from the estimate matrix's row count to get the
     * first forecast row; for example, 100 rows and 10 points give a start of 90. Left at 0, the
     * start equals the row count.
     */
    private int trainSplit = 0, forecastPoints = 0;
    private long interval = 0l;
    private long lastTimeStamp = 0l;
    /**
     * Defaults to true, so toJSON produces the multivariate layout unless setMultivariate(false)
     * is called first.
     */
    private boolean isMultivariate = true;

    /**
     * The arrays are stored by reference, not copied, so later changes by the caller show up in
     * toJSON. The scalar settings keep their zero defaults until their setters run.
     */
    public MultivariateForecast( final JSONArray forecastVsTime,
                                 final double[][] estimateMatrix,
                                 final double[][] refinedSeries,
                                 final Forecast[] eachSeriesPI ) {
        this.forecastVsTime = forecastVsTime;
        this.estimateMatrix = estimateMatrix;
        this.refinedSeries = refinedSeries;
        this.eachSeriesPI = eachSeriesPI;
    }

    public int getForecastPoints() {
        return forecastPoints;
    }

    /**
     * Each setter returns this, so a caller can chain the settings after the constructor.
     */
    public MultivariateForecast setForecastPoints( int forecastPoints ) {
        this.forecastPoints = forecastPoints;
        return this;
    }

    public long getLastTimeStamp() {
        return lastTimeStamp;
    }

    public MultivariateForecast setLastTimeStamp( long lastTimeStamp ) {
        this.lastTimeStamp = lastTimeStamp;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public MultivariateForecast setInterval( long interval ) {
        this.interval = interval;
        return this;
    }

    public boolean isMultivariate() {
        return isMultivariate;
    }

    public MultivariateForecast setMultivariate( boolean isMultivariate ) {
        this.isMultivariate = isMultivariate;
        return this;
    }

    public int getTrainSplit() {
        return trainSplit;
    }

    public MultivariateForecast setTrainSplit( int trainSplit ) {
        this.trainSplit = trainSplit;
        return this;
    }

    public double[][] getRefinedSeries() {
        return refinedSeries;
    }

    public MultivariateForecast setRefinedSeries( double[][] refinedSeries ) {
        this.refinedSeries = refinedSeries;
        return this;
    }

    public int getMaxLag() {
        return maxLag;
    }

    public MultivariateForecast setMaxLag( int maxLag ) {
        this.maxLag = maxLag;
        return this;
    }

    public int getOptimalLag() {
        return optimalLag;
    }

    public MultivariateForecast setOptimalLag( int optimalLag ) {
        this.optimalLag = optimalLag;
        return this;
    }

    public JSONArray getForecastVsTime() {
        return forecastVsTime;
    }

    public MultivariateForecast setForecastVsTime( JSONArray forecastVsTime ) {
        this.forecastVsTime = forecastVsTime;
        return this;
    }

    public double[][] getEstimateMatrix() {
        return estimateMatrix;
    }

    public MultivariateForecast setEstimateMatrix( double[][] estimateMatrix ) {
        this.estimateMatrix = estimateMatrix;
        return this;
    }

    public Forecast[] getEachSeriesPI() {
        return eachSeriesPI;
    }

    public MultivariateForecast setEachSeriesPI( Forecast[] eachSeriesPI ) {
        this.eachSeriesPI = eachSeriesPI;
        return this;
    }

    public double getConsolidatedAIC() {
        return consolidatedAIC;
    }

    public MultivariateForecast setConsolidatedAIC( double consolidatedAIC ) {
        this.consolidatedAIC = consolidatedAIC;
        return this;
    }

    /**
     * Each series becomes one JSONObject, wrapped under its 1-based position; three series give
     * [{"1":{...}},{"2":{...}},{"3":{...}}]. A JSONException from any put aborts the whole array,
     * so no partial result is returned.
     */
    public JSONArray toJSON() throws JSONException {
        JSONArray forecastResult = new JSONArray();
        JSONObject json = null;
        // A new JSONObject is made for each series, so no keys carry over from one series to the
        // next.
        for ( int eachColumns = 0 ; eachColumns < eachSeriesPI.length ; eachColumns++ ) {
            json = new JSONObject();
            if ( isMultivariate == true ) {
                // A non-finite RMSE is reported as 9999 and a non-finite MAPD-based accuracy as 0,
                // because org.json rejects NaN and infinite doubles with a JSONException. The
                // other metrics are passed through unchanged or through fourDecimalFormat.
                double rmse = eachSeriesPI[eachColumns].getPerformanceIndicators().getRMSE();
                double aicc = eachSeriesPI[eachColumns].getPerformanceIndicators().getAICc();
                double bic = eachSeriesPI[eachColumns].getPerformanceIndicators().getBIC();
                double mapdBasedAccuracy = eachSeriesPI[eachColumns].getPerformanceIndicators().getMAPDBasedAccuracy();
                // "forecasts" reads the column from row length minus forecastPoints onward, while
                // "estimates" reads it from row 0, so the estimates also cover the forecast rows.
                // MaxLag, OptimalLag and ConsolidatedAIC are run-wide values repeated in every
                // series entry.
                json
                        .put( "Multivariate", isMultivariate )
                        .put( "forecasts", MatrixUtils
                                .getColumn( estimateMatrix, eachColumns, ( estimateMatrix.length - forecastPoints ) ) )
                        .put( "estimates", MatrixUtils.getColumn( estimateMatrix, eachColumns, 0 ) )

                        .put( "MaxLag", maxLag )
                        .put( "OptimalLag", optimalLag )
                        .put( "rmse", ( Double.isFinite( rmse ) ? rmse : 9999 ) )
                        .put( "leps", eachSeriesPI[eachColumns].getPerformanceIndicators().getLEPS() )
                        .put( "mapdBasedAccuracy", ( Double.isFinite( mapdBasedAccuracy ) ? mapdBasedAccuracy : 0d ) )
                        .put( "aicc", MathUtils.fourDecimalFormat( aicc ) )
                        .put( "bic", MathUtils.fourDecimalFormat( bic ) )
                        .put( "lepsBasedAccuracy",
                                eachSeriesPI[eachColumns].getPerformanceIndicators().getLEPSBasedAccuracy() )
                        .put( "quality", eachSeriesPI[eachColumns].getPerformanceIndicators().getForecastQuality() )
                        .put( "confidenceMargins",
                                eachSeriesPI[eachColumns].getPerformanceIndicators().getConfidenceMargins() )
                        .put( "predictionMargins",
                                eachSeriesPI[eachColumns].getPerformanceIndicators().getPredictionMargins() )
                        .put( "correctedRMSE",
                                eachSeriesPI[eachColumns].getRegressionFitDetails().getCorrectedRMSE() )
                        .put( "residualStdError",
                                eachSeriesPI[eachColumns].getRegressionFitDetails().getResidualStdError() )
                        .put( "rSquared", MathUtils.fourDecimalFormat(
                                eachSeriesPI[eachColumns].getRegressionFitDetails().getRSquared() ) )
                        .put( "adjustedRSquare", MathUtils.fourDecimalFormat(
                                eachSeriesPI[eachColumns].getRegressionFitDetails().getAdjustedRSquared() ) )
                        .put( "correctedAdjustedRsquare", MathUtils.fourDecimalFormat(
                                eachSeriesPI[eachColumns].getRegressionFitDetails().getCorrectedAdjustedRSquared() ) )
                        .put( "Fstatistics",
                                MathUtils.fourDecimalFormat(
                                        eachSeriesPI[eachColumns].getRegressionFitDetails().getFStatistic() ) )
                        .put( "pValue",
                                MathUtils.fourDecimalFormat(
                                        eachSeriesPI[eachColumns].getRegressionFitDetails().getPValue() ) )
                        .put( "regressionAccuracy",
                                MathUtils.fourDecimalFormat(
                                        eachSeriesPI[eachColumns].getRegressionFitDetails().getAccuracy() ) )
                        .put( "residualStdev", MathUtils.fourDecimalFormat(
                                eachSeriesPI[eachColumns].getRegressionFitDetails().getResidualStdev() ) )
                        .put( "YSEaboutEstimates",
                                eachSeriesPI[eachColumns].getRegressionFitDetails().getYSEAboutEstimates() )
                        .put( "ConsolidatedAIC", consolidatedAIC )
                ;
            } else {
                // In the univariate layout, the model flags, frequency and chosen model type come
                // from each Forecast itself, and the estimate matrix is not read.
                json
                        .put( "Multivariate", isMultivariate )
                        .put( "hasTrend", eachSeriesPI[eachColumns].hasTrendGivenModel() )
                        .put( "isSeasonal", eachSeriesPI[eachColumns].isSeasonalGivenModel() )
                        .put( "frequency", eachSeriesPI[eachColumns].getFrequency() )
                        .put( "bestFitForecastModel", eachSeriesPI[eachColumns].getForecastModel() );
                // The same non-finite substitutions as in the multivariate branch apply here, so
                // both layouts report RMSE and MAPD-based accuracy the same way.
                double rmse = eachSeriesPI[eachColumns].getPerformanceIndicators().getRMSE();
                double mapdBasedAccuracy = eachSeriesPI[eachColumns].getPerformanceIndicators().getMAPDBasedAccuracy();
                double aicc = eachSeriesPI[eachColumns].getPerformanceIndicators().getAICc();
                double bic = eachSeriesPI[eachColumns].getPerformanceIndicators().getBIC();
                json
                        .put( "rmse", ( Double.isFinite( rmse ) ? rmse : 9999 ) )
                        .put( "leps", eachSeriesPI[eachColumns].getPerformanceIndicators().getLEPS() )
                        .put( "lepsBasedAccuracy",
                                eachSeriesPI[eachColumns].getPerformanceIndicators().getLEPSBasedAccuracy() )
                        .put( "mapdBasedAccuracy", ( Double.isFinite( mapdBasedAccuracy ) ? mapdBasedAccuracy : 0d ) )
                        .put( "aicc", MathUtils.fourDecimalFormat( aicc ) )
                        .put( "bic", MathUtils.fourDecimalFormat( bic ) )
                        .put( "quality", eachSeriesPI[eachColumns].getPerformanceIndicators().getForecastQuality() )
                        .put( "confidenceMargins",
                                eachSeriesPI[eachColumns].getPerformanceIndicators().getConfidenceMargins() )
                        .put( "predictionMargins",
                                eachSeriesPI[eachColumns].getPerformanceIndicators().getPredictionMargins() )
                        .put( "forecast", eachSeriesPI[eachColumns].getForecast() )
                        .put( "estimates", eachSeriesPI[eachColumns].getEstimates() );
                // Exactly one model-description key is added to match the chosen model type. A
                // model type with no case here adds no description key, and the entry still
                // carries the metrics above.
                switch ( eachSeriesPI[eachColumns].getForecastModel() ) {
                    case STL_MODELS:
                        json.put( "stlModel", eachSeriesPI[eachColumns].getSTLForecastFitDetails().getSTLModel() );
                        break;
                    case ETS_MODELS:
                        json.put( "etsModel", eachSeriesPI[eachColumns].getETSFitDetails().getETSModel() );
                        break;
                    case ARIMA_MODELS:
                        json.put( "arimaModel",
                                eachSeriesPI[eachColumns].getArimaFitDetails().getSimpleArimaModelString() );
                        break;
                    case REGRESSION_MODELS:
                        // The regression model is read once so it can be both written out and
                        // tested. The "degree" key is added only when the model is POLYNOMIAL, so
                        // readers must treat it as optional.
                        OLSRegressionParameters.RegressionModel regressionModel = eachSeriesPI[eachColumns]
                                .getRegressionFitDetails().getRegressionModel();
                        json.put( "regressionModel",
                                eachSeriesPI[eachColumns].getRegressionFitDetails().getRegressionModel() );
                        if ( regressionModel.equals( OLSRegressionParameters.RegressionModel.POLYNOMIAL ) == true ) {
                            json.put( "degree", eachSeriesPI[eachColumns].getRegressionFitDetails().getDegree() );
                        }
                        break;
                }
            }
            // The key is the series' 1-based index as a string, so entry "1" belongs to
            // eachSeriesPI[0] and to column 0 of the estimate matrix.
            forecastResult.put( new JSONObject().put( String.valueOf( eachColumns + 1 ), json ) );
        }
        return forecastResult;
    }

}
