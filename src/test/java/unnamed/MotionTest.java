/*
 * Checks the fixed-point motion of Tracker and MovingBody.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MotionTest {
  @Test
  public void trackerMovesOnOneAxisAndResetDropsTheFraction() {
    Tracker tracker = new Tracker(9, 9);
    // With both steps set, advance moves only x: 30 ms takes tileX from 9 to 10. reset drops the
    // fraction, so fixedX is 10000, and -50 over 10 ms gives 9500, tileX 9.
    tracker.setDy(40);
    tracker.setDx(50);
    tracker.advance(30);
    assertEquals(10, tracker.tileX);
    assertEquals(9, tracker.tileY);
    assertEquals(9, tracker.prevTileX);
    tracker.reset();
    tracker.setDx(-50);
    tracker.advance(10);
    assertEquals(9, tracker.tileX);
    assertEquals(9500, tracker.fixedX);
  }

  @Test
  public void bodiesMoveBySpeedOfTheirKindAndRestoreOnBounce() {
    MovingBody ball = new MovingBody(1, -1, 50, 50, 2, 0);
    MovingBody spark = new MovingBody(1, 1, 50, 50, 2, -1);
    ball.advance(50);
    spark.advance(50);
    assertEquals(52, ball.posX);
    assertEquals(48, ball.posY);
    assertEquals(51, spark.posX);
    ball.flipX();
    // restoreX puts x back to 50, from before the last move; after the flip, 25 ms takes it to 49.
    ball.restoreX();
    ball.advance(25);
    assertEquals(49, ball.posX);
    assertEquals(-1, ball.signX());
  }
}
