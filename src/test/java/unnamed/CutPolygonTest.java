package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class CutPolygonTest {
  GameScreen game;

  /**
   * Takes x,y pairs in order; an odd-length array throws when it reads the missing last y.
   */
  static Polygon polygon(boolean closed, int[] xy) {
    Polygon poly = new Polygon(closed);
    for (int i = 0; i < xy.length; i += 2) {
      poly.xs.addElement(new Integer(xy[i]));
      poly.ys.addElement(new Integer(xy[i + 1]));
    }
    return poly;
  }

  /** A game whose loop is stopped at once, so only the calls below change it. */
  @Before
  public void setUp() throws Exception {
    GameTest.start();
    game = new GameScreen();
    game.init();
    game.running = false;
  }

  /** The starting rectangle in slot 0, the other slots empty, and a ball at each given point. */
  void level(int[] ballsXY) {
    // One ball and one polygon slot per pair. The tests read a ball's kind as the slot of the
    // polygon that holds it, and it starts at 0.
    game.obstacleCount = ballsXY.length / 2;
    game.obstacles = new Polygon[game.obstacleCount];
    game.balls = new MovingBody[game.obstacleCount];
    for (int i = 0; i < game.obstacleCount; i++) {
      game.obstacles[i] = new Polygon(true);
      game.balls[i] = new MovingBody(1, 1, ballsXY[2 * i], ballsXY[2 * i + 1], 2, 0);
    }
    game.obstacles[0] = polygon(true, new int[] {10, 10, 118, 10, 118, 82, 10, 82});
    // 108 by 72 gives 7776.
    game.remainingArea = game.obstacles[0].computeArea();
  }

  @Test
  public void cutAcrossRemovesThePartWithoutABall() {
    level(new int[] {100, 46});
    assertTrue(game.cutPolygon(game.obstacles[0], polygon(false, new int[] {40, 10, 40, 82}), 0));
    // The cut at x 40 drops the 30 columns on the left, so 108 - 30 = 78 columns of 72 rows are
    // left.
    assertEquals(78 * 72, game.remainingArea);
    assertEquals(78 * 72, game.obstacles[0].computeArea());
    assertEquals(0, game.balls[0].kind);
  }

  @Test
  public void eachPartWithABallIsKeptInItsOwnSlot() {
    level(new int[] {100, 46, 20, 46});
    // The path runs bottom to top, the reverse of the previous test.
    assertTrue(game.cutPolygon(game.obstacles[0], polygon(false, new int[] {40, 82, 40, 10}), 0));
    // Both parts hold a ball, so none of the 7776 is removed; it is only split over two slots.
    assertEquals(7776, game.remainingArea);
    assertEquals(7776, game.obstacles[0].computeArea() + game.obstacles[1].computeArea());
    assertTrue(new Geometry().isInsidePolygon(100, 46, game.obstacles[game.balls[0].kind]));
    assertTrue(new Geometry().isInsidePolygon(20, 46, game.obstacles[game.balls[1].kind]));
    assertTrue(game.balls[0].kind != game.balls[1].kind);
  }

  @Test
  public void notchWithBothEndsOnOneEdgeIsRemoved() {
    level(new int[] {100, 46});
    assertTrue(game.cutPolygon(game.obstacles[0],
        polygon(false, new int[] {30, 10, 30, 40, 50, 40, 50, 10}), 0));
    // The notch is 20 wide (x 30 to 50) and 30 deep (y 10 to 40), so 600 goes.
    assertEquals(7776 - 600, game.remainingArea);
    assertFalse(new Geometry().isInsidePolygon(40, 30, game.obstacles[0]));
    assertTrue(new Geometry().isInsidePolygon(40, 60, game.obstacles[0]));
  }

  @Test
  public void pathNotEndingOnThePolygonChangesNothing() {
    level(new int[] {100, 46});
    assertFalse(game.cutPolygon(game.obstacles[0], polygon(false, new int[] {40, 10, 40, 60}), 0));
    // The same cut fails on an open copy of the rectangle.
    assertFalse(game.cutPolygon(polygon(false, new int[] {10, 10, 118, 10, 118, 82, 10, 82}),
        polygon(false, new int[] {40, 10, 40, 82}), 0));
    assertEquals(7776, game.remainingArea);
    // A refused cut adds no vertex to the polygon.
    assertEquals(4, game.obstacles[0].xs.size());
  }

  /** One tick of play; dt is taken at its cap of 60 ms, so the cursor moves 2.4 pixels a tick. */
  void tick() {
    game.timestamp = (int) System.currentTimeMillis() - 1000;
    game.updatePlay();
  }

  void press(int gameAction) {
    game.gameAction = gameAction;
    game.keyPending = true;
  }

  @Test
  public void sidePathClosedMovingVerticallyIsNotReopenedThere() {
    // startLevel runs first so that level() then replaces its obstacles and balls.
    game.startLevel();
    level(new int[] {50, 46});
    // The ball is frozen so it cannot touch the trail and cost a life.
    game.balls[0].stepX = 0;
    game.balls[0].stepY = 0;
    game.sparkCount = 0;
    // The L's lower right block is missing. Cutting down x 100, the right side (x 101) closes on
    // the step at y 58 while the left side (x 99) runs on, and the next tick probes the step again.
    game.obstacles[0] = polygon(true, new int[] {10, 10, 118, 10, 118, 58, 100, 58, 100, 82, 10, 82});
    // 108 * 48 + 90 * 24 = 7344.
    game.remainingArea = game.obstacles[0].computeArea();
    // Starting above the top edge, DOWN stops at y 9, one pixel short of the edge at y 10.
    game.cursor = new Tracker(100, 5);
    press(Canvas.DOWN);
    for (int t = 0; t < 10; t++)
      tick();
    assertEquals(9, game.cursor.tileY);
    press(Canvas.DOWN);
    for (int t = 0; t < 10 && !game.tracing[0]; t++)
      tick();
    boolean reopened = false;
    for (int t = 0; t < 60 && game.tracing[0]; t++) {
      tick();
      // 7344 - 17 * 48 = 6528 is the area once only the 17 by 48 block right of x 101 is gone.
      // Reaching it while cutting backward counts as the step being cut again.
      reopened |= game.remainingArea == 7344 - 17 * 48 && game.cuttingBackward;
    }
    assertFalse(game.tracing[0]);
    assertFalse(reopened);
    // Only columns 10 to 98 are left, 89 * 72 = 6408, so the step block went with the right part.
    assertEquals(89 * 72, game.remainingArea);
  }
}
