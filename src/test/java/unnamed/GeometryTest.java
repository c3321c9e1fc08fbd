/*
 * Checks Geometry's point, edge and collision queries against a 108 by 72 rectangle, a U shape and
 * an open trail of three edges.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeometryTest {
  Geometry geometry = new Geometry();
  Polygon rectangle = CutPolygonTest.polygon(true, new int[] {10, 10, 118, 10, 118, 82, 10, 82});
  /** A trail down, right and up: (30,10) (30,40) (60,40) (60,20). */
  Polygon trail = CutPolygonTest.polygon(false, new int[] {30, 10, 30, 40, 60, 40, 60, 20});

  @Test
  public void insideTestCountsEdgesAboveAndNeedsAClosedPolygon() {
    // A U whose gap runs from x 30 to 50, open at the top, down to y 50.
    Polygon u = CutPolygonTest.polygon(true,
        new int[] {10, 10, 30, 10, 30, 50, 50, 50, 50, 10, 70, 10, 70, 80, 10, 80});
    assertTrue(geometry.isInsidePolygon(50, 50, rectangle));
    assertFalse(geometry.isInsidePolygon(5, 50, rectangle));
    assertFalse(geometry.isInsidePolygon(50, 90, rectangle));
    assertTrue(geometry.isInsidePolygon(20, 30, u));
    // (40, 30) lies in the gap, so it is outside; (40, 60), below the gap, is inside. An open
    // trail contains no point.
    assertFalse(geometry.isInsidePolygon(40, 30, u));
    assertTrue(geometry.isInsidePolygon(40, 60, u));
    assertFalse(geometry.isInsidePolygon(40, 30, trail));
  }

  @Test
  public void edgeAtPointIncludesTheClosingEdgeOnlyWhenClosed() {
    // Edge i runs from vertex i to vertex i + 1. The corner (118, 82) reports edge 1, and (10, 40)
    // lies on edge 3, the closing edge from (10, 82) back to (10, 10).
    assertEquals(0, geometry.edgeAtPoint(50, 10, rectangle));
    assertEquals(1, geometry.edgeAtPoint(118, 82, rectangle));
    assertEquals(3, geometry.edgeAtPoint(10, 40, rectangle));
    assertEquals(-1, geometry.edgeAtPoint(50, 50, rectangle));
    assertEquals(-1, geometry.edgeAtPoint(45, 20, trail));
    // The same four points left open have no closing edge, so (10, 40) lies on none.
    assertEquals(-1, geometry.edgeAtPoint(10, 40,
        CutPolygonTest.polygon(false, new int[] {10, 10, 118, 10, 118, 82, 10, 82})));
  }

  @Test
  public void bodyTouchingTheTrailReportsTheSideOrCorner() {
    // (33, 25) touches the trail's first side and (45, 43) lies under its bottom side; both (32,
    // 42) and (33, 37) by the corner at (30, 40) give 2. The last argument turns (70, 24) from -1
    // into 1.
    assertEquals(0, geometry.bodyHitEdge(new MovingBody(1, 1, 33, 25, 2, 0), trail, 80, 20, 1));
    assertEquals(1, geometry.bodyHitEdge(new MovingBody(1, 1, 45, 43, 2, 0), trail, 80, 20, 1));
    assertEquals(2, geometry.bodyHitEdge(new MovingBody(1, 1, 32, 42, 2, 0), trail, 80, 20, 1));
    assertEquals(2, geometry.bodyHitEdge(new MovingBody(1, 1, 33, 37, 2, 0), trail, 80, 20, 1));
    assertEquals(1, geometry.bodyHitEdge(new MovingBody(1, 1, 70, 18, 2, 0), trail, 80, 20, 1));
    assertEquals(-1, geometry.bodyHitEdge(new MovingBody(1, 1, 45, 25, 2, 0), trail, 80, 20, 1));
    assertEquals(-1, geometry.bodyHitEdge(new MovingBody(1, 1, 70, 24, 2, 0), trail, 80, 20, 1));
    assertEquals(1, geometry.bodyHitEdge(new MovingBody(1, 1, 70, 24, 2, 0), trail, 80, 20, 2));
  }

  @Test
  public void nearestEdgeSearchesFindTheEdgeMetAlongTheMove() {
    Polygon thin = CutPolygonTest.polygon(true, new int[] {10, 10, 100, 10, 100, 12, 10, 12});
    // A vertical move from y 8 to 11 crosses the top edge, 0, and one from 84 to 81 crosses the
    // bottom edge, 2. A move inside, or one at x 5 outside the span, gives -1.
    assertEquals(0, geometry.findNearestEdgeX(50, 8, 50, 11, rectangle));
    assertEquals(2, geometry.findNearestEdgeX(50, 84, 50, 81, rectangle));
    assertEquals(-1, geometry.findNearestEdgeX(50, 20, 50, 23, rectangle));
    assertEquals(-1, geometry.findNearestEdgeX(5, 8, 5, 11, rectangle));
    // In the thin strip both edges are crossed, and the one met first in the direction of the move
    // wins: moving up meets y 12 (edge 2), moving down meets y 10 (edge 0).
    assertEquals(2, geometry.findNearestEdgeX(50, 14, 50, 8, thin));
    assertEquals(0, geometry.findNearestEdgeX(50, 8, 50, 14, thin));
    // Horizontal moves work the same way against the right side (1) and the left side (3).
    assertEquals(1, geometry.findNearestEdgeY(120, 50, 117, 50, rectangle));
    assertEquals(3, geometry.findNearestEdgeY(8, 50, 11, 50, rectangle));
    assertEquals(-1, geometry.findNearestEdgeY(8, 90, 11, 90, rectangle));
  }

  @Test
  public void trailCrossingSearchesSkipTheEdgeJustLaid() {
    Tracker tracker = new Tracker(45, 41);
    // (45, 41) lies just below the trail's bottom edge, so it hits edge 1; at (61, 30) only the
    // last edge, at x 60, is near, and it is skipped.
    assertEquals(1, geometry.findVerticalEdgeHit(tracker, trail));
    tracker = new Tracker(45, 30);
    assertEquals(-1, geometry.findVerticalEdgeHit(tracker, trail));
    tracker = new Tracker(31, 25);
    assertEquals(0, geometry.findHorizontalEdgeHit(tracker, trail));
    tracker = new Tracker(61, 30);
    assertEquals(-1, geometry.findHorizontalEdgeHit(tracker, trail));
  }
}
