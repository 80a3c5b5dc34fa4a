/*
 * Builds a Tukey box plot from a sample array, and offers mid-mean and mode helpers on the same
 * kind of input. boxPlot validates the input through preCheck and sorts the array in place. It
 * then derives quartiles with the private median and scans inward from both ends to find the
 * whisker ends and outliers. The protected constants are shared with the adjusted variant that
 * subclasses this class.
 */
package com.norvatia.ml.algo.anomalydetection.boxplot;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BoxPlot {

  /**
   * Smallest input length accepted by preCheck; the subclass reads it as well.
   */
  protected static final int MIN_OBSERVATIONS = 5;
  protected static final double TUKEY_WHISKER_COEFFICIENT = 1.5;
  protected static final double CONFIDENCE_COEFFICIENT = 1.58;
  
  
  /**
   * Tukey's box plot, having default 1.5 for whisker coefficient.
   * 
   */
  public QueryResult boxPlot(double[] data) throws MLException {
    return this.boxPlot(data, TUKEY_WHISKER_COEFFICIENT, CONFIDENCE_COEFFICIENT);
  }

  /**
   * Tukey's box plot, having custom whisker coefficient.
   * 
   */
  public QueryResult boxPlot(double[] data, double whiskerCoefficient,  double notchConfidenceCoefficient) 
      throws MLException {
    
    preCheck(data);
    
    int population = data.length;
    int halfSize = population / 2;

    Arrays.sort(data);

    double q0 = data[0];
    double q4 = data[population - 1];
    double q2 = median(data);
    // Both halves leave out the minimum and maximum. With 8 values, q1 is the median of data[1]
    // and data[2] and q3 that of data[5] and data[6]. With 7 values, they are data[1..2] and
    // data[4..5].
    double q1 = median(Arrays.copyOfRange(data, 1, halfSize - ((population % 2 == 0) ? 1 : 0)));
    double q3 = median(Arrays.copyOfRange(data, halfSize + 1, population - 1));
    double interQuartileRange = q3 - q1;
    double whiskerMargin = whiskerCoefficient * interQuartileRange;
    double notchMargin = notchConfidenceCoefficient * interQuartileRange / Math.sqrt(population);
    double lowerNotch = q2 - notchMargin;
    double upperNotch = q2 + notchMargin;
    double Q0Estimate = q1 - whiskerMargin;
    double Q4Estimate = q3 + whiskerMargin;
    double scanPoint = 0.0;
    ArrayList<Double> outliersList = new ArrayList<Double>();

    // Walks up from the smallest value; each value below q1 minus the whisker margin is an
    // outlier, and the first value at or above it becomes q0. The walk stops before halfSize, so
    // if it never breaks, q0 keeps data[0].
    for (int eachIndexFromQ0 = 0; eachIndexFromQ0 < halfSize; eachIndexFromQ0++) {

      scanPoint = data[eachIndexFromQ0];
      if (data[eachIndexFromQ0] >= Q0Estimate) {
        q0 = scanPoint;
        break;

      } else {
        outliersList.add(scanPoint);
      }
    }

    // Mirrors the lower scan from the largest value down to halfSize+1, so upper outliers are
    // appended in descending order after the ascending lower ones.
    for (int eachIndexFromQ4 = population - 1; eachIndexFromQ4 > halfSize; eachIndexFromQ4--) {

      scanPoint = data[eachIndexFromQ4];
      if (scanPoint <= Q4Estimate) {
        q4 = scanPoint;
        break;

      } else {
        outliersList.add(scanPoint);
      }

    }

    double[] outliers = outliersList.stream().mapToDouble(d -> d).toArray();

    return new QueryResult(q0, q1, q2, q3, q4, interQuartileRange, 
        whiskerMargin, notchMargin, lowerNotch, upperNotch, outliers);

  }

  private double median(double[] data) {

    int population = data.length;
    return (population % 2 == 0) ? (data[population / 2] + data[(population / 2) - 1]) / 2
        : data[population / 2];

  }

  /**
   * Sorts in place and drops n/4 values from each end; when n is not a multiple of 4, the two
   * boundary values are scaled down inside the array itself. Example n=10: chunk 2 and weight 0.5,
   * so indices 2..7 are summed with data[2] and data[7] halved, and the sum is divided by 10-4-2+1
   * = 5.
   */
  public double midMean(double[] data) {

    int nOfSamples = data.length;
    Arrays.sort(data);
    int chunk = nOfSamples / 4;
    double weight = 1;

    if (nOfSamples % 4 != 0) {

      weight = 1 - ((nOfSamples / 4.0) - chunk);
      data[chunk] = data[chunk] * weight;
      data[nOfSamples - chunk - 1] = data[nOfSamples - chunk - 1] * weight;
    }

    return Arrays.stream(data, chunk, nOfSamples - chunk).sum()
        / (nOfSamples - (2 * chunk) - 2 + (2 * weight));

  }

  /**
   * Returns the first value to reach a new highest count, so [2,3,3,2] gives 3; an empty array
   * gives 0.0.
   */
  public double mode(double[] data) {

    Map<Double, Integer> countMap = new HashMap<>();
    int maxCount = 0;
    int count = 0;
    double mode = 0.0;

    for (double value : data) {

      countMap.put(value, countMap.getOrDefault(value, 0) + 1);
      count = countMap.get(value);

      if (count > maxCount) {

        maxCount = count;
        mode = value;
      }
    }

    return mode;

  }
  
  /**
   * Runs before sorting, so null or short input fails with BAD_REQUEST and leaves the array
   * untouched.
   */
  private void preCheck(double[] data) throws MLException {
    
    if(data == null) {
      throw new MLException(StatusCode.BAD_REQUEST, "data cannot be null !", null);
    }
    
    if(data.length < MIN_OBSERVATIONS) {
      throw new MLException(StatusCode.BAD_REQUEST, 
          "data should have at least " + MIN_OBSERVATIONS + " entries !", null);
    }
    
  }

}
