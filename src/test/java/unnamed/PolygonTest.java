/*
 * computeArea returns the area and also fills the run lists, one horizontal run per band of rows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PolygonTest {
  @Test
  public void rectangleIsOneRun() {
    Polygon poly = CutPolygonTest.polygon(true, new int[] {10, 10, 118, 10, 118, 82, 10, 82});
    assertEquals(7776, poly.computeArea());
    // The rectangle is one run, 118 - 10 = 108 wide.
    assertEquals(1, poly.runStarts.size());
    assertEquals(108, ((Integer) poly.runWidths.elementAt(0)).intValue());
  }

  @Test
  public void shapeWithAGapSplitsIntoRunsPerBand() {
    Polygon u = CutPolygonTest.polygon(true,
        new int[] {10, 10, 30, 10, 30, 50, 50, 50, 50, 10, 70, 10, 70, 80, 10, 80});
    // The area is 4200 - 800 = 3400, in three runs: the two arms above y 50, the second starting
    // at x 50, and the full band starting at y 50.
    assertEquals(60 * 70 - 20 * 40, u.computeArea());
    assertEquals(3, u.runStarts.size());
    assertEquals(50, ((Integer) u.runStarts.elementAt(1)).intValue());
    assertEquals(50, ((Integer) u.runYs.elementAt(2)).intValue());
    Polygon l = CutPolygonTest.polygon(true, new int[] {10, 10, 60, 10, 60, 40, 100, 40, 100, 80, 10, 80});
    // The L is one 50-wide band on top of one 90-wide band: 1500 + 3600.
    assertEquals(50 * 30 + 90 * 40, l.computeArea());
    assertEquals(2, l.runStarts.size());
  }
}
