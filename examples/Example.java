import com.norvatia.ml.algo.anomalydetection.adjustedboxplot.AdjustedBoxPlot;
import com.norvatia.ml.algo.anomalydetection.boxplot.BoxPlot;

/**
 * Calls the library as a caller would; run with the README's example command.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    double[] samples = {1, 2, 2, 3, 3, 3, 4, 4, 5, 6, 8, 11, 15, 40};

    System.out.println("Box plot: " + new BoxPlot().boxPlot(samples.clone()).toJSON());
    System.out.println("Adjusted box plot: "
        + new AdjustedBoxPlot().adjustedBoxPlot(samples.clone()).toJSON());
  }

}
