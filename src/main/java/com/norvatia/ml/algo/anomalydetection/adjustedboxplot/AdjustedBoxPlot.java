/*
 * Computes a skew-adjusted box plot for a sample array. The values are sorted in place, and the
 * quartiles are taken as medians of the lower and upper halves. A medcouple of the sorted data
 * then widens or narrows each fence exponentially. Samples strictly outside the fences are
 * collected as outliers, and all figures are returned in one QueryResult.
 */
package com.norvatia.ml.algo.anomalydetection.adjustedboxplot;

import com.norvatia.ml.algo.anomalydetection.boxplot.BoxPlot;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Adjusted box plot - Medcouple based coefficient Tukey's box plot.
 *
 */
public class AdjustedBoxPlot extends BoxPlot {


  /**
   * Adjusted box plot - Medcouple based coefficient Tukey's box plot, having default 1.5 for
   * whisker coefficient.
   * 
   */
  public QueryResult adjustedBoxPlot(double[] data) throws MLException {
    // Uses 1.5 for the whisker and 1.58 for the notch, both inherited from BoxPlot.
    return this.adjustedBoxPlot(data, TUKEY_WHISKER_COEFFICIENT, CONFIDENCE_COEFFICIENT);
  }
  
  /**
   * Adjusted box plot - Medcouple based coefficient Tukey's box plot, having custom
   * whisker coefficient.
   * 
   */
  public QueryResult adjustedBoxPlot(double[] samples, double whiskerCoefficient,
      double notchConfidenceCoefficient) throws MLException {
    
    if (samples == null) {
      throw new MLException(StatusCode.BAD_REQUEST, "samples cannot be null",
          null);
    }

    int nOfSamples = samples.length;

    if (nOfSamples < MIN_OBSERVATIONS) {
      throw new MLException(StatusCode.BAD_REQUEST,
          "The number of samples should be atleast 5", null);
    }
    
    // For odd sizes the middle sample belongs to neither half: with 7 samples, q1 comes from
    // indices 0..2 and q3 from indices 4..6.
    int halfSize = nOfSamples / 2;

    // Sorting reorders the caller's own array, so the caller sees it sorted after the call; the
    // quartile and median steps depend on this order.
    Arrays.sort(samples);

    double q1 = median(Arrays.copyOfRange(samples, 0, halfSize));
    double q2 = median(samples);
    double q3 = median(Arrays.copyOfRange(samples,
        halfSize + ((nOfSamples % 2 == 0) ? 0 : 1), nOfSamples));
    double interQuartileRange = q3 - q1;
    double medcouple = getMedcouple(samples);
    double lowerFence = 0.0;
    double upperFence = 0.0;

    // With medcouple 0 both branches reduce to Tukey's fences: q1=10, q3=20 and coefficient 1.5
    // give -5 and 35. A positive medcouple shrinks the lower whisker and stretches the upper one,
    // and a negative value does the reverse.
    if (medcouple >= 0.0) {
      lowerFence = q1 - whiskerCoefficient * Math.exp(-4.0 * medcouple)
          * interQuartileRange;
      upperFence = q3 + whiskerCoefficient * Math.exp(3.0 * medcouple)
          * interQuartileRange;
    } else {
      lowerFence = q1 - whiskerCoefficient * Math.exp(-3.0 * medcouple)
          * interQuartileRange;
      upperFence = q3 + whiskerCoefficient * Math.exp(4.0 * medcouple)
          * interQuartileRange;
    }

    // Example: 25 samples, IQR 10 and coefficient 1.58 give 1.58*10/5 = 3.16 on each side of the
    // median.
    double notchMargin = notchConfidenceCoefficient * interQuartileRange / Math.sqrt(nOfSamples);
    double lowerNotch = q2 - notchMargin;
    double upperNotch = q2 + notchMargin;

    ArrayList<Double> outliers = new ArrayList<Double>();
    for (int eachSample = 0; eachSample < nOfSamples; eachSample++) {
      // Both comparisons are strict, so a sample lying exactly on a fence is not an outlier.
      if (samples[eachSample] < lowerFence || samples[eachSample] > upperFence) {
        outliers.add(samples[eachSample]);
      }
    }

    return new QueryResult(medcouple, q1, q2, q3, lowerFence, upperFence,
        interQuartileRange, notchMargin, lowerNotch, upperNotch,
        outliers.stream().mapToDouble(d -> d).toArray());

  }

  private double getMedcouple(double[] samples) {
    return new Medcouple().evaluate(samples);
  }
  
  /**
   * Expects sorted input; an even length averages the two middle values, so [1,2,3,4] gives 2.5.
   */
  private double median(double[] samples) {

    int nOfSamples = samples.length;
    return (nOfSamples % 2 == 0) ? (samples[nOfSamples / 2] + samples[(nOfSamples / 2) - 1]) / 2
        : samples[nOfSamples / 2];

  }

}
