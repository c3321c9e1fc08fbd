/*
 * Answers hit and containment questions about polygons whose vertices sit in the parallel xs/ys
 * vectors. Edges run from each vertex to the next, plus a closing edge from the last vertex back
 * to the first when closed is set. Several tests treat a segment as vertical when its x values
 * match and otherwise handle it as horizontal using its start y. Edge results are the index of the
 * edge's starting vertex, or -1 when nothing matches. The nearest-edge and tracker searches step
 * by two, taking horizontal and vertical edges to alternate around the outline.
 */
package unnamed;

public final class Geometry {

  /**
   * Returns the first edge whose segment contains the point exactly, with both endpoints
   * inclusive; for example edge (0,0)-(0,10) contains (0,4), so index 0 is returned. An empty
   * polygon gives -1.
   */
  public final int edgeAtPoint(int px, int py, Polygon poly) {
    if (poly.xs.size() == 0)
      return -1;
    int i = 0;
    while (i < poly.xs.size() - 1) {
      int x1 = ((Integer) poly.xs.elementAt(i)).intValue();
      int x2 = ((Integer) poly.xs.elementAt(i + 1)).intValue();
      int y1 = ((Integer) poly.ys.elementAt(i)).intValue();
      int y2 = ((Integer) poly.ys.elementAt(i + 1)).intValue();
      if (x1 == x2 && x1 == px) {
        if (py >= y1 && py <= y2 || py <= y1 && py >= y2)
          return i;
      } else if (y1 == y2 && y1 == py
          && (px >= x1 && px <= x2 || px <= x1 && px >= x2))
        return i;
      i++;
    }
    // After the loop i is the last vertex, so this tests the closing edge back to vertex 0; a
    // one-vertex closed polygon tests that vertex against itself.
    if (poly.closed) {
      int x1 = ((Integer) poly.xs.elementAt(i)).intValue();
      int x2 = ((Integer) poly.xs.elementAt(0)).intValue();
      int y1 = ((Integer) poly.ys.elementAt(i)).intValue();
      int y2 = ((Integer) poly.ys.elementAt(0)).intValue();
      if (x1 == x2 && x1 == px) {
        if (py >= y1 && py <= y2 || py <= y1 && py >= y2)
          return i;
      } else if (y1 == y2 && y1 == py
          && (px >= x1 && px <= x2 || px <= x1 && px >= x2))
        return i;
    }
    return -1;
  }

  /**
   * Tests a circle of radius plus safe against the open trail of edges followed by a final leg
   * from the last vertex to the tracker point. Touching any vertex, or touching both a vertical
   * and a non-vertical edge, gives 2. Needs at least one vertex, because the last vertex is read
   * after the loop.
   */
  public final int bodyHitEdge(MovingBody body, Polygon poly, int trackerX,
      int trackerY, int safe) {
    // returns: -1 = none, 0 = vertical, 1 = horizontal, 2 = corner
    int side = -1;
    int i = 0;
    while (i < poly.xs.size() - 1) {
      int x1 = ((Integer) poly.xs.elementAt(i)).intValue();
      int x2 = ((Integer) poly.xs.elementAt(i + 1)).intValue();
      int y1 = ((Integer) poly.ys.elementAt(i)).intValue();
      int y2 = ((Integer) poly.ys.elementAt(i + 1)).intValue();
      // Distances stay squared to skip a square root: with radius 5 and safe 2 a vertex counts as
      // hit within squared distance 49, that is 7 units.
      if (squaredDistance(body.posX, body.posY, x1, y1) <= (body.radius + safe)
          * (body.radius + safe))
        return 2;
      // A vertical edge is hit when the body's widened x range covers it and the centre's y lies
      // between the endpoints; an earlier non-vertical hit turns this into a corner.
      if (x1 == x2) {
        if (body.posX - body.radius - safe <= x1 && body.posX + body.radius
            + safe >= x1
            && (body.posY >= y1 && body.posY <= y2 || body.posY <= y1
                && body.posY >= y2)) {
          if (side == 1)
            return 2;
          side = 0;
        }
      } else if (body.posY - body.radius - safe <= y1 && body.posY + body.radius
          + safe >= y1
          && (body.posX >= x1 && body.posX <= x2 || body.posX <= x1
              && body.posX >= x2)) {
        if (side == 0)
          return 2;
        side = 1;
      }
      i++;
    }
    int x1 = ((Integer) poly.xs.elementAt(i)).intValue();
    int y1 = ((Integer) poly.ys.elementAt(i)).intValue();
    if (squaredDistance(body.posX, body.posY, x1, y1) <= (body.radius + safe)
        * (body.radius + safe))
      return 2;
    // The last leg runs to the tracker, which is not stored in the polygon, so it is tested on its
    // own with trackerX and trackerY as the far end.
    if (x1 == trackerX) {
      if (body.posX - body.radius - safe <= x1 && body.posX + body.radius
          + safe >= x1
          && (body.posY >= y1 && body.posY <= trackerY || body.posY <= y1
              && body.posY >= trackerY)) {
        if (side == 1)
          return 2;
        side = 0;
      }
    } else if (body.posY - body.radius - safe <= y1 && body.posY + body.radius
        + safe >= y1
        && (body.posX >= x1 && body.posX <= trackerX || body.posX <= x1
            && body.posX >= trackerX)) {
      if (side == 0)
        return 2;
      side = 1;
    }
    return side;
  }

  /**
   * Looks for a horizontal edge near the tracker: its y within 3 of tileY and tileX strictly
   * inside its x range widened by 3 at each end. Returns the first such start index, or -1 for
   * fewer than two vertices.
   */
  public final int findVerticalEdgeHit(Tracker tracker, Polygon poly) {
    if (poly.xs.size() <= 1)
      return -1;
    int i = 0;
    int x1 = ((Integer) poly.xs.elementAt(0)).intValue();
    int x2 = ((Integer) poly.xs.elementAt(1)).intValue();
    int y1 = ((Integer) poly.ys.elementAt(0)).intValue();
    int y2 = ((Integer) poly.ys.elementAt(1)).intValue();
    // Starts on the first horizontal edge; stepping by two then visits only horizontal edges when
    // the outline alternates.
    if (y1 == y2) {
      i = 0;
    } else {
      i = 1;
    }
    
    // The bound size-2 stops before the edge ending at the last vertex, and the closing edge is
    // not tested.
    while (i < poly.xs.size() - 2) {
      x1 = ((Integer) poly.xs.elementAt(i)).intValue();
      x2 = ((Integer) poly.xs.elementAt(i + 1)).intValue();
      y1 = ((Integer) poly.ys.elementAt(i)).intValue();
      y2 = ((Integer) poly.ys.elementAt(i + 1)).intValue();
      if (Math.abs(y1 - tracker.tileY) < 3
          && (x1 + 3 > tracker.tileX && x2 - 3 < tracker.tileX || x1 - 3 < tracker.tileX
              && x2 + 3 > tracker.tileX))
        return i;
      i += 2;
    }
    return -1;
  }

  /**
   * Mirror of findVerticalEdgeHit over vertical edges: x within 3 of tileX and tileY strictly
   * inside the y range widened by 3.
   */
  public final int findHorizontalEdgeHit(Tracker tracker, Polygon poly) {
    if (poly.xs.size() <= 1)
      return -1;
    int i = 0;
    int x1 = ((Integer) poly.xs.elementAt(0)).intValue();
    int x2 = ((Integer) poly.xs.elementAt(1)).intValue();
    int y1 = ((Integer) poly.ys.elementAt(0)).intValue();
    int y2 = ((Integer) poly.ys.elementAt(1)).intValue();
    if (x1 == x2) {
      i = 0;
    } else {
      i = 1;
    }
    
    while (i < poly.xs.size() - 2) {
      x1 = ((Integer) poly.xs.elementAt(i)).intValue();
      x2 = ((Integer) poly.xs.elementAt(i + 1)).intValue();
      y1 = ((Integer) poly.ys.elementAt(i)).intValue();
      y2 = ((Integer) poly.ys.elementAt(i + 1)).intValue();
      if (Math.abs(x1 - tracker.tileX) < 3
          && (y1 + 3 > tracker.tileY && y2 - 3 < tracker.tileY || y1 - 3 < tracker.tileY
              && y2 + 3 > tracker.tileY))
        return i;
      i += 2;
    }
    return -1;
  }

  /**
   * Searches horizontal edges that span fromX and lie between fromY and toY, keeping the one
   * nearest fromY; ties go to the later edge.
   */
  public final int findNearestEdgeX(int fromX, int fromY, int toX,
      int toY, Polygon poly) {
    if (poly.xs.size() <= 1)
      return -1;
    int i = 0;
    int best = -1;
    int x1 = ((Integer) poly.xs.elementAt(0)).intValue();
    int x2 = ((Integer) poly.xs.elementAt(1)).intValue();
    int y1 = ((Integer) poly.ys.elementAt(0)).intValue();
    int y2 = ((Integer) poly.ys.elementAt(1)).intValue();
    int diff = 0;
    // The distance bound is seeded from the first horizontal edge whether or not it spans fromX,
    // so an edge farther from fromY than that one is never chosen. Example: with fromY 10, toY 30
    // and spanning edges at y 15 then 25, the bound is 5 and the result is edge 0.
    if (y1 == y2) {
      i = 0;
      diff = Math.abs(y1 - fromY);
    } else {
      i = 1;
      diff = Math.abs(y2 - fromY);
    }
    
    while (i < poly.xs.size() - 1) {
      x1 = ((Integer) poly.xs.elementAt(i)).intValue();
      x2 = ((Integer) poly.xs.elementAt(i + 1)).intValue();
      y1 = ((Integer) poly.ys.elementAt(i)).intValue();
      y2 = ((Integer) poly.ys.elementAt(i + 1)).intValue();
      if ((fromY >= y1 && toY <= y1 || fromY <= y1 && toY >= y1)
          && (x1 >= fromX && x2 <= fromX || x1 <= fromX
              && x2 >= fromX)
          && Math.abs(y1 - fromY) <= diff) {
        diff = Math.abs(y1 - fromY);
        best = i;
      }
      i += 2;
    }
    // The closing edge is considered only when the step-by-two walk lands exactly on the last
    // vertex, which puts it on the horizontal parity; like the others it wins a tie.
    if (poly.closed && i == poly.xs.size() - 1) {
      x1 = ((Integer) poly.xs.elementAt(i)).intValue();
      x2 = ((Integer) poly.xs.elementAt(0)).intValue();
      y1 = ((Integer) poly.ys.elementAt(i)).intValue();
      y2 = ((Integer) poly.ys.elementAt(0)).intValue();
      if ((fromY >= y1 && toY <= y1 || fromY <= y1 && toY >= y1)
          && (x1 >= fromX && x2 <= fromX || x1 <= fromX
              && x2 >= fromX)
          && Math.abs(y1 - fromY) <= diff) {
        best = i;
      }
    }
    return best;
  }

  /**
   * Mirror search over vertical edges spanning fromY whose x lies between fromX and toX,
   * nearest to fromX.
   */
  public final int findNearestEdgeY(int fromX, int fromY, int toX, int toY,
      Polygon poly) {
    if (poly.xs.size() <= 1)
      return -1;
    int i = 0;
    int best = -1;
    int x1 = ((Integer) poly.xs.elementAt(0)).intValue();
    int x2 = ((Integer) poly.xs.elementAt(1)).intValue();
    int y1 = ((Integer) poly.ys.elementAt(0)).intValue();
    int y2 = ((Integer) poly.ys.elementAt(1)).intValue();
    int diff = 0;
    if (x1 == x2) {
      i = 0;
      diff = Math.abs(x1 - fromX);
    } else {
      i = 1;
      diff = Math.abs(x2 - fromX);
    }
    
    while (i < poly.xs.size() - 1) {
      x1 = ((Integer) poly.xs.elementAt(i)).intValue();
      x2 = ((Integer) poly.xs.elementAt(i + 1)).intValue();
      y1 = ((Integer) poly.ys.elementAt(i)).intValue();
      y2 = ((Integer) poly.ys.elementAt(i + 1)).intValue();
      if ((fromX >= x1 && toX <= x1 || fromX <= x1 && toX >= x1)
          && (y1 >= fromY && y2 <= fromY || y1 <= fromY && y2 >= fromY)
          && Math.abs(x1 - fromX) <= diff) {
        diff = Math.abs(x1 - fromX);
        best = i;
      }
      i += 2;
    }
    // Same parity rule as findNearestEdgeX: the closing edge is tested only when the walk ends on
    // the last vertex.
    if (poly.closed && i == poly.xs.size() - 1) {
      x1 = ((Integer) poly.xs.elementAt(i)).intValue();
      x2 = ((Integer) poly.xs.elementAt(0)).intValue();
      y1 = ((Integer) poly.ys.elementAt(i)).intValue();
      y2 = ((Integer) poly.ys.elementAt(0)).intValue();
      if ((fromX >= x1 && toX <= x1 || fromX <= x1 && toX >= x1)
          && (y1 >= fromY && y2 <= fromY || y1 <= fromY && y2 >= fromY)
          && Math.abs(x1 - fromX) <= diff) {
        best = i;
      }
    }
    return best;
  }

  /**
   * Casts a ray from the point toward larger y and counts crossings with non-vertical edges; an
   * odd count means inside. Open or empty polygons are never inside.
   */
  public final boolean isInsidePolygon(int px, int py, Polygon poly) {
    if (poly.xs.size() == 0)
      return false;
    if (!poly.closed)
      return false;
    int count = 0;
    int i = 0;
    while (i < poly.xs.size() - 1) {
      int x1 = ((Integer) poly.xs.elementAt(i)).intValue();
      int x2 = ((Integer) poly.xs.elementAt(i + 1)).intValue();
      if (x1 != x2) {
        int y1 = ((Integer) poly.ys.elementAt(i)).intValue();
        // The x test includes the lower end and excludes the upper, so a ray through a shared
        // vertex counts once. Example: square (0,0),(10,0),(10,10),(0,10) and point (5,5): only
        // the edge at y 10 crosses, count 1, inside.
        if (y1 > py && (x1 <= px && x2 > px || x1 > px && x2 <= px))
          count++;
      }
      i++;
    }
    // The closing edge from the last vertex to the first always takes part here, since only closed
    // polygons reach this point.
    int x1 = ((Integer) poly.xs.elementAt(poly.xs.size() - 1)).intValue();
    int x2 = ((Integer) poly.xs.elementAt(0)).intValue();
    if (x1 != x2) {
      int y1 = ((Integer) poly.ys.elementAt(poly.xs.size() - 1)).intValue();
      if (y1 > py && (x1 <= px && x2 > px || x1 > px && x2 <= px))
        count++;
    }
    if (count % 2 != 0)
      return true;
    return false;
  }

  public final int squaredDistance(int x1, int y1, int x2, int y2) {
    return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
  }

}
