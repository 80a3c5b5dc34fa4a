package com.norvatia.ml.timeseries.multivariateforecast;

import com.norvatia.ml.wrapper.util.MathUtils;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;

/**
 * This class enables the Calculation and storage of Performance indicators
 * and methods to calculate various other performance indicators using the above
 * performance indicators for tuning of Model Paramters in VAR
 * 
 *
 */
public class VARPerformanceIndicators {

	/**
	 * Filled once by the constructor; getAIC also stores its last result in aic.
	 */
	double[][] residuals = null;
	int modelParameters = 0;
	int lag = 0;
	int variables = 0;
	int observationMinusLag = 0;
	double aic = 0.0;

	/**
	 * This constructor initializes the variables needed for calculation of
	 * performance indicators of the VAR model
	 * 
	 * @param variable
	 *            Number of variables for which forecast is needed
	 * @param observation
	 *            Number of observations in the training data
	 * @param residuals
	 *            Residuals calculated in the model
	 * @param modelParameters
	 *            Hyper parameters fitted in the linear regression model
	 * @param lag
	 *            Lagged variable of the model
	 */
	VARPerformanceIndicators(int variable, int observation, double[][] residuals, int modelParameters, int lag) {
		this.residuals = residuals;
		this.modelParameters = modelParameters;
		this.lag = lag;
		this.variables = variable;
		// For example, 100 observations with lag 2 gives 98 usable rows.
		this.observationMinusLag = observation - this.lag;
	}

	/**
	 * This method calculates the log likelihood of the model
	 * 
	 * @return The model likelihood
	 */
	protected double getLikelihood() {


		// Multiplies residuals by its transpose, so the matrix is square with one row and column
		// per row of residuals.
		double[][] sse = MatrixUtils.createRealMatrix(this.residuals)
				.multiply(MatrixUtils.createRealMatrix(this.residuals).transpose()).getData();
		// With zero usable rows the sums are left unscaled, which avoids dividing by zero.
		if (this.observationMinusLag != 0) {
			for (int eachRow = 0; eachRow < sse.length; eachRow++) {
				for (int eachColumn = 0; eachColumn < sse[0].length; eachColumn++) {
					sse[eachRow][eachColumn] = sse[eachRow][eachColumn] / this.observationMinusLag;
				}
			}
		}

		double determinant = new LUDecomposition(MatrixUtils.createRealMatrix(sse)).getDeterminant();

		// Math.log gives NaN for a negative determinant and -Infinity for zero, and getAIC passes
		// either on.
		return Math.log(determinant);
	}

	/**
	 * This method calculates the Akaike Information critertion value for the
	 * model
	 * 
	 * @return The value of AIC
	 */
	public double getAIC() {
		// For example, lag 2 and 3 variables give 2 * 9 + 3 = 21 free parameters.
		double freeParameters = this.lag * Math.pow(this.variables, 2) + this.variables;
		// With 98 usable rows and 21 free parameters the penalty is 2.0 / 98 * 21, about 0.43.
		// Zero usable rows makes it Infinity.
		this.aic = MathUtils.fourDecimalFormat(getLikelihood() + 2.0 / this.observationMinusLag * freeParameters);

		return this.aic;
	}

}
