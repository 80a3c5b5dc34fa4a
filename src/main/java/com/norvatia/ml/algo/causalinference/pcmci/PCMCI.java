/*
 * Finds lagged causal links among the columns of a time-by-variable matrix in two phases. runPCMCI
 * first has selectParents prune each variable's lagged candidates. It then retests every cause,
 * lag and effect with parCorr, conditioning on the effect's parents and on the cause's parents
 * shifted by the lag. parCorr correlates regression residuals obtained with an SVD pseudo-inverse
 * and reads each series through lagged. lagged depends on the tauMax that runPCMCI sets first.
 */
package com.norvatia.ml.algo.causalinference.pcmci;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;

/**
 * PCMCI causal discovery on a time x variables matrix: PC1 selects the lagged parents of each
 * variable with partial correlation tests, then the MCI test checks each lagged link conditioned on
 * the parents of both its effect and its (shifted) cause. -1 means no limit.
 */
public class PCMCI {

  public enum CondTest {
    PAR_CORR
  }

  private final double[][] data;
  private final int variables;
  private int tauMax;

  /**
   * data needs at least one row; the test choice and the last argument are not stored.
   */
  public PCMCI(double[][] data, CondTest condTest, Object unused) {
    this.data = data;
    this.variables = data[0].length;
  }

  /**
   * @return the significant links of each effect variable ("0", "1", ...)
   */
  public HashMap<String, List<SignificantLinks>> runPCMCI(int tauMin, int tauMax, int maxCondsDim,
      int maxCondsPx, int maxCondsPy, int maxCombinations, Object unused1, double pcAlpha,
      Object unused2, double causalThreshold) {
    this.tauMax = tauMax;
    // A tauMin of 0 or below still starts at lag 1.
    int fromLag = Math.max(1, tauMin);
    List<List<int[]>> parents = new ArrayList<>();
    for (int j = 0; j < variables; j++) {
      parents.add(selectParents(j, fromLag, maxCondsDim, maxCombinations, pcAlpha));
    }
    HashMap<String, List<SignificantLinks>> links = new HashMap<>();
    for (int j = 0; j < variables; j++) {
      List<SignificantLinks> found = new ArrayList<>();
      for (int i = 0; i < variables; i++) {
        for (int tau = fromLag; tau <= tauMax; tau++) {
          int[] cause = {i, tau};
          List<int[]> conds = new ArrayList<>();
          // Parents come sorted strongest first, so limit keeps the strongest ones; the link under
          // test is left out of its own conditions.
          for (int[] p : limit(parents.get(j), maxCondsPy)) {
            if (p[0] != i || p[1] != tau) {
              conds.add(p);
            }
          }
          for (int[] p : limit(parents.get(i), maxCondsPx)) {
            // A parent (k, 2) of the cause with tau 3 becomes (k, 5) as seen from the effect; with
            // tauMax 4 it is dropped, since lagged cannot reach further back than tauMax.
            int shifted = p[1] + tau;
            if (shifted <= tauMax && conds.stream().noneMatch(c -> c[0] == p[0] && c[1] == shifted)) {
              conds.add(new int[] {p[0], shifted});
            }
          }
          double[] test = parCorr(cause, j, conds);
          if (test[1] <= pcAlpha && Math.abs(test[0]) >= causalThreshold) {
            found.add(new SignificantLinks(String.valueOf(i), tau, test[0], test[1]));
          }
        }
      }
      links.put(String.valueOf(j), found);
    }
    return links;
  }

  /**
   * PC1: drops a candidate parent when it is independent of the target given some p strongest
   * other parents, for p = 0, 1, ...; survivors are sorted by their weakest test statistic.
   */
  private List<int[]> selectParents(int target, int fromLag, int maxCondsDim, int maxCombinations,
      double pcAlpha) {
    // Keys compare by array identity, so lookups must reuse these same instances, as current does
    // through keySet; each strength starts at Double.MAX_VALUE and keeps the smallest |r| seen.
    Map<int[], Double> strength = new LinkedHashMap<>();
    for (int i = 0; i < variables; i++) {
      for (int tau = fromLag; tau <= tauMax; tau++) {
        strength.put(new int[] {i, tau}, Double.MAX_VALUE);
      }
    }
    List<int[]> current = new ArrayList<>(strength.keySet());
    for (int p = 0; p < current.size() && (maxCondsDim < 0 || p <= maxCondsDim); p++) {
      List<int[]> kept = new ArrayList<>();
      for (int[] candidate : current) {
        // others is built from current rather than kept, so a candidate dropped at this level
        // still serves as a condition for the rest of the level.
        List<int[]> others = new ArrayList<>(current);
        others.remove(candidate);
        boolean independent = false;
        // With p = 0 the combination is empty, which gives one unconditional test, after which
        // nextCombination returns null.
        int[] comb = new int[p];
        for (int k = 0; k < p; k++) {
          comb[k] = k;
        }
        for (int tried = 0; !independent && comb != null && p <= others.size()
            && (maxCombinations < 0 || tried < maxCombinations); tried++) {
          List<int[]> conds = new ArrayList<>();
          for (int k : comb) {
            conds.add(others.get(k));
          }
          double[] test = parCorr(candidate, target, conds);
          strength.put(candidate, Math.min(strength.get(candidate), Math.abs(test[0])));
          independent = test[1] > pcAlpha;
          comb = nextCombination(comb, others.size());
        }
        if (!independent) {
          kept.add(candidate);
        }
      }
      kept.sort(Comparator.comparingDouble(c -> -strength.get(c)));
      current = kept;
    }
    return current;
  }

  /**
   * Advances comb in place to the next subset of 0..n-1 in lexicographic order, and returns null
   * after the last one; for example, with n = 4 it turns {0, 3} into {1, 2}.
   */
  private static int[] nextCombination(int[] comb, int n) {
    int k = comb.length - 1;
    while (k >= 0 && comb[k] == n - comb.length + k) {
      k--;
    }
    if (k < 0) {
      return null;
    }
    comb[k]++;
    for (int m = k + 1; m < comb.length; m++) {
      comb[m] = comb[m - 1] + 1;
    }
    return comb;
  }

  private static List<int[]> limit(List<int[]> list, int max) {
    return max < 0 || max >= list.size() ? list : list.subList(0, max);
  }

  /**
   * Partial correlation of X_cause(t - lag) and X_target(t) given the lagged conditions, with the
   * two-sided t-test p-value: {value, pValue}.
   */
  private double[] parCorr(int[] cause, int target, List<int[]> conds) {
    // Only rows from tauMax onward have every lag available; with too few degrees of freedom the
    // test yields r 0 and p 1, which is never significant.
    int n = data.length - tauMax;
    int dof = n - 2 - conds.size();
    if (dof < 1) {
      return new double[] {0, 1};
    }
    RealMatrix z = MatrixUtils.createRealMatrix(n, conds.size() + 1);
    for (int t = 0; t < n; t++) {
      z.setEntry(t, 0, 1);
      for (int c = 0; c < conds.size(); c++) {
        z.setEntry(t, c + 1, lagged(conds.get(c), t));
      }
    }
    double[] x = new double[n];
    double[] y = new double[n];
    for (int t = 0; t < n; t++) {
      x[t] = lagged(cause, t);
      y[t] = data[t + tauMax][target];
    }
    RealMatrix projection = new SingularValueDecomposition(z).getSolver().getInverse();
    double r = new PearsonsCorrelation().correlation(residual(z, projection, x), residual(z, projection, y));
    // A NaN r counts as no link; an |r| of 1 gets p 0, because 1 - r² would be zero.
    if (Double.isNaN(r) || Math.abs(r) >= 1) {
      return Double.isNaN(r) ? new double[] {0, 1} : new double[] {r, 0};
    }
    // For example, r = 0.5 and dof = 12 give t = 0.5 × sqrt(12 / 0.75) = 2.
    double t = r * Math.sqrt(dof / (1 - r * r));
    return new double[] {r, 2 * (1 - new TDistribution(dof).cumulativeProbability(Math.abs(t)))};
  }

  private double lagged(int[] variable, int t) {
    // For example, with tauMax 3, lag 2 and t 0 this reads row 1; a lag of 0 would read the
    // effect's own row.
    return data[t + tauMax - variable[1]][variable[0]];
  }

  private static double[] residual(RealMatrix z, RealMatrix pseudoInverse, double[] v) {
    RealVector vector = MatrixUtils.createRealVector(v);
    return vector.subtract(z.operate(pseudoInverse.operate(vector))).toArray();
  }

}
