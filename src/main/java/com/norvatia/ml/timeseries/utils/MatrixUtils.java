package com.norvatia.ml.timeseries.utils;

/**
 * Helpers on row-major double matrices.
 */
public final class MatrixUtils {

  private MatrixUtils() {
  }

  /** The values of one column, from row fromRow to the last row. */
  public static double[] getColumn(double[][] matrix, int column, int fromRow) {
    double[] values = new double[matrix.length - fromRow];
    for (int row = fromRow; row < matrix.length; row++) {
      values[row - fromRow] = matrix[row][column];
    }
    return values;
  }

}
