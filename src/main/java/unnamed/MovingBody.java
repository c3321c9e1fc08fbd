/*
 * Moves a circular body in fixed point: fixedX/fixedY hold the position times 1000, and advance
 * adds step times elapsed milliseconds, then truncates to whole-unit posX/posY while keeping the
 * prior position. restoreX/restoreY undo the last step on one axis, dropping any fraction, and
 * flipX/flipY reverse that axis. Example: step 40 over 25 ms adds 1000, one unit.
 */
package unnamed;

public final class MovingBody {

  public int stepX;
  public int stepY;
  public int posX;
  public int posY;
  public int prevX;
  public int prevY;
  public int fixedX;
  public int fixedY;
  public int radius;
  public int kind;

  public MovingBody(int dirX, int dirY, int startX, int startY, int rad,
      int inside) {
    
    stepX = 40 * dirX;
    stepY = 40 * dirY;
    
    // A kind of -1 moves at 30 instead of 40 thousandths per millisecond for each direction unit.
    if (inside == -1) {
      stepX = 30 * dirX;
      stepY = 30 * dirY;
    }
    
    posX = startX;
    posY = startY;
    prevX = posX;
    prevY = posY;
    fixedX = posX * 1000;
    fixedY = posY * 1000;

    radius = rad;
    kind = inside;
  }

  public final void advance(int elapsedMs) {
    prevX = posX;
    prevY = posY;
    fixedX += stepX * elapsedMs;
    fixedY += stepY * elapsedMs;
    posX = fixedX / 1000;
    posY = fixedY / 1000;
  }

  public final void flipX() {
    stepX = -stepX;
  }

  public final void flipY() {
    stepY = -stepY;
  }

  public final void restoreX() {
    posX = prevX;
    fixedX = posX * 1000;
  }

  public final void restoreY() {
    posY = prevY;
    fixedY = posY * 1000;
  }

  public final int signX() {
    // A zero step reports -1.
    return stepX > 0 ? 1 : -1;
  }

  public final int signY() {
    return stepY > 0 ? 1 : -1;
  }

}
