package com.bea.wcp.sip.engine.server.olp;

import static com.bea.wcp.sip.engine.server.olp.StatsAlgorithm.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** A threshold's window of samples, filled in ring order (one per second) as Threshold.refresh does. */
class StatsAlgorithmTest {

  @Test
  void windowValuesBeforeFullAfterFullAndAfterWrap() {
    Float[] w = new Float[5];
    for (int i = 0; i < 4; i++) w[i] = 10f * (i + 1);
    for (StatsAlgorithm a : new StatsAlgorithm[] {average, rate, percntile}) {
      assertEquals(0f, calculate(w, 3, 1000, a, 50), a.name()); // not a full window yet
    }
    assertEquals(40f, calculate(w, 3, 1000, value, 0));

    w[4] = 50f; // 10 20 30 40 50, newest last
    assertEquals(30f, calculate(w, 4, 1000, average, 0));
    assertEquals(10f, calculate(w, 4, 1000, rate, 0)); // (50 - 10) over 4 s
    assertEquals(40f, calculate(w, 4, 1000, percntile, 75));
    assertEquals(46f, calculate(w, 4, 1000, percntile, 90), 1e-4);
    assertEquals(50f, calculate(w, 4, 1000, percntile, 100));

    w[0] = 90f; // newest at 0, oldest (20) after it
    assertEquals(17.5f, calculate(w, 0, 1000, rate, 0)); // (90 - 20) over 4 s
    assertEquals(46f, calculate(w, 0, 1000, average, 0));
    assertEquals(90f, calculate(w, 0, 1000, value, 0));
  }
}
