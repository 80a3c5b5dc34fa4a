/*
 * Checks PCMCI with the partial-correlation test on seeded data whose true lagged links are known.
 * Results come as a map keyed by the effect variable's index as a string. run fixes every
 * argument, so only the data varies between tests. links renders an effect's SignificantLinks in
 * list order as "variable(t-lag) ".
 */
package com.norvatia.ml.algo.causalinference.pcmci;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

public class PCMCITest {

  private static Map<String, List<SignificantLinks>> run(double[][] data) {
    return new PCMCI(data, PCMCI.CondTest.PAR_CORR, null).runPCMCI(0, 3, -1, -1, -1, 1, null, 0.01, null, 0.3);
  }

  private static String links(Map<String, List<SignificantLinks>> links, String effect) {
    StringBuilder text = new StringBuilder();
    links.get(effect).forEach(l -> text.append(l.getVariable()).append("(t-").append(l.getLag()).append(") "));
    return text.toString();
  }

  @Test
  public void findsPlantedLaggedLink() {
    Random random = new Random(7);
    double[][] data = new double[500][2];
    for (int t = 1; t < data.length; t++) {
      data[t][0] = random.nextGaussian();
      // Variable 1 is 0.8 times variable 0 one step earlier plus noise of sd 0.5, so the only true
      // link is 0 to 1 at lag 1. Row 0 stays at zero.
      data[t][1] = 0.8 * data[t - 1][0] + 0.5 * random.nextGaussian();
    }
    Map<String, List<SignificantLinks>> links = run(data);
    assertEquals("0(t-1) ", links(links, "1"));
    // The expected correlation is 0.8 / sqrt(0.64 + 0.25), about 0.85, which clears 0.7.
    assertTrue(links.get("1").get(0).getValue() > 0.7 && links.get("1").get(0).getPValue() <= 0.01);
    // Variable 0 is pure noise, so it must have no links at all.
    assertEquals("", links(links, "0"));
  }

  @Test
  public void conditioningRemovesCommonDriverLinks() {
    // 2 drives 0 at lag 1 and 1 at lag 2: 0(t-1) and 1(t) correlate without a link
    Random random = new Random(11);
    double[][] data = new double[600][3];
    for (int t = 2; t < data.length; t++) {
      data[t][2] = random.nextGaussian();
      data[t][0] = 0.9 * data[t - 1][2] + 0.3 * random.nextGaussian();
      data[t][1] = 0.9 * data[t - 2][2] + 0.3 * random.nextGaussian();
    }
    Map<String, List<SignificantLinks>> links = run(data);
    assertEquals("2(t-1) ", links(links, "0"));
    // Each asserted string holds only the driver at its true lag, so the 0(t-1) to 1(t)
    // correlation was conditioned away.
    assertEquals("2(t-2) ", links(links, "1"));
  }
}
