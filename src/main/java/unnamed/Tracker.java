/*
 * Tracks a point on whole-unit coordinates with a fixed-point shadow at 1000 times the position.
 * setDx and setDy each clear the other axis, so the point moves along one axis at a time; advance
 * adds pending speed times elapsed milliseconds and truncates, keeping the prior tile. Example:
 * pendingDx 50 over 20 ms adds 1000, one tile. setTileX, setTileY, reset and the constructor drop
 * any fractional progress.
 */
package unnamed;

public final class Tracker {

  public int tileX;
  public int tileY;
  public int prevTileX;
  public int prevTileY;
  public int fixedX;
  public int fixedY;
  public int pendingDx;
  public int pendingDy;

  public Tracker(int startX, int startY) {
    tileX = startX;
    tileY = startY;
    prevTileX = tileX;
    prevTileY = tileY;
    fixedX = tileX * 1000;
    fixedY = tileY * 1000;
    pendingDx = 0;
    pendingDy = 0;
  }

  public final void setDx(int dx) {
    pendingDx = dx;
    pendingDy = 0;
  }

  public final void setDy(int dy) {
    pendingDy = dy;
    pendingDx = 0;
  }

  public final boolean isDxIdle() {
    return pendingDx == 0;
  }

  public final boolean isDyIdle() {
    return pendingDy == 0;
  }

  public final int signDx() {
    return pendingDx > 0 ? 1 : pendingDx < 0 ? -1 : 0;
  }

  public final int signDy() {
    return pendingDy > 0 ? 1 : pendingDy < 0 ? -1 : 0;
  }

  public final void setTileX(int x) {
    tileX = x;
    fixedX = tileX * 1000;
  }

  public final void setTileY(int y) {
    tileY = y;
    fixedY = tileY * 1000;
  }

  public final void advance(int elapsedMs) {
    prevTileX = tileX;
    prevTileY = tileY;
    fixedX += pendingDx * elapsedMs;
    fixedY += pendingDy * elapsedMs;
    tileX = fixedX / 1000;
    tileY = fixedY / 1000;
  }

  public final void reset() {
    pendingDx = 0;
    pendingDy = 0;
    prevTileX = tileX;
    prevTileY = tileY;
    fixedX = tileX * 1000;
    fixedY = tileY * 1000;
  }

  public final void rememberTile() {
    prevTileX = tileX;
    prevTileY = tileY;
  }
}
