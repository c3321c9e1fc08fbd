/*
 * Stores an outline as parallel xs/ys vectors and measures its area by splitting it into
 * axis-aligned rectangles. computeArea sorts vertex indices by x to collect the distinct x values,
 * then by y to group vertices into rows, recording each row's vertex columns in spans. A sweep
 * upward through the rows keeps a list of edge columns, emits one rectangle per pair for each band
 * between rows, and toggles in the next row's columns. The rectangles are left index-aligned in
 * the four run vectors, which every call rebuilds.
 */
package unnamed;

import java.util.Vector;

public final class Polygon {
  public boolean closed;

  public Polygon(boolean isClosed) {
    this.closed = isClosed;
  }

  public Vector xs = new Vector();
  public Vector ys = new Vector();
  /**
   * One entry per rectangle at the same index in all four: left x, smaller y, width and height.
   */
  public Vector runStarts = new Vector();
  public Vector runYs = new Vector();
  public Vector runWidths = new Vector();
  public Vector runHeights = new Vector();
  /**
   * Scratch refilled by computeArea: order holds sorted vertex indices, distinctX/distinctY the
   * sorted distinct coordinates, and spans the per-row distinctX indices padded with -1.
   */
  private int[] order;
  private int[] distinctX;
  private int[] distinctY;
  private int[][] spans;

  // Splits the polygon into rectangles (kept in the run vectors) and returns their total area.
  public final int computeArea() {
    int pxArea = 0;
    order = new int[xs.size()];
    runStarts.removeAllElements();
    runYs.removeAllElements();
    runWidths.removeAllElements();
    runHeights.removeAllElements();

    // insertion sort of the vertex indices by x
    for (int a = 0; a < xs.size(); a++) {
      order[a] = a;
      int cur = a;
      for (int b = a - 1; b >= 0; b--) {
        if (((Integer)xs.elementAt(order[cur])).intValue() < ((Integer)xs.elementAt(order[b])).intValue()) {
          // The XOR swap is valid because cur and b always name different slots.
          order[cur] ^= order[b];
          order[b] ^= order[cur];
          order[cur] ^= order[b];
          cur = b;
        }
      }
    }
    // Counts distinct x values: one for the first, plus one at every change between neighbours in
    // sorted order.
    int i = 1;
    for (int a = 0; a < xs.size() - 1; a++) {
      if (((Integer)xs.elementAt(order[a])).intValue() != ((Integer)xs.elementAt(order[a + 1])).intValue()) i++;
    }
    distinctX = new int[i];
    i = 0;
    for (int a = 0; a < xs.size() - 1; a++) {
      if (((Integer)xs.elementAt(order[a])).intValue() != ((Integer)xs.elementAt(order[a + 1])).intValue())
        distinctX[i++] = ((Integer)xs.elementAt(order[a])).intValue();
    }
    // The loop writes a value only when the next one differs, so the largest x is added here; at
    // least one vertex is needed.
    distinctX[i] = ((Integer)xs.elementAt(order[xs.size() - 1])).intValue();

    // insertion sort of the vertex indices by y
    for (int a = 0; a < ys.size(); a++) {
      order[a] = a;
      int cur = a;
      for (int b = a - 1; b >= 0; b--) {
        if (((Integer)ys.elementAt(order[cur])).intValue() < ((Integer)ys.elementAt(order[b])).intValue()) {
          order[cur] ^= order[b];
          order[b] ^= order[cur];
          order[cur] ^= order[b];
          cur = b;
        }
      }
    }
    int rows = 1;
    for (int a = 0; a < ys.size() - 1; a++) {
      if (((Integer)ys.elementAt(order[a])).intValue() != ((Integer)ys.elementAt(order[a + 1])).intValue()) rows++;
    }

    // Only rows-1 rows are kept because the group at the largest y is never closed by the loop
    // below, and no band lies above it.
    spans = new int[rows - 1][distinctX.length];
    distinctY = new int[rows];
    int row = 0;
    int groupStart = 0;
    // A group of equal y values ends where the next sorted y differs; groupStart marks its first
    // position in order.
    for (int a = 0; a < xs.size() - 1; a++) {
      if (((Integer)ys.elementAt(order[a])).intValue() != ((Integer)ys.elementAt(order[a + 1])).intValue()) {
        distinctY[row] = ((Integer)ys.elementAt(order[a])).intValue();
        int b = 0;
        // indices into distinctX of the vertices on this y, without repeats, in x order
        for (i = 0; i < distinctX.length; i++) {
          for (int c = a; c >= groupStart; c--) {
            if (((Integer)xs.elementAt(order[c])).intValue() == distinctX[i]) {
              int d;
              // Skips a column already recorded for this row, so two vertices at the same x and y
              // add it once.
              for (d = b - 1; d >= 0; d--)
                if (distinctX[spans[row][d]] == distinctX[i]) break;

              if (d < 0) spans[row][b++] = i;

            }
          }
        }
        while (b < distinctX.length)
          spans[row][b++] = -1;

        row++;
        groupStart = a + 1;
      }
    }
    distinctY[row] = ((Integer)ys.elementAt(order[ys.size() - 1])).intValue();

    int[] bandEdges = new int[distinctX.length];
    int[] nextBandEdges = new int[distinctX.length];
    int curPos = 0;
    int nextPos = 0;
    int run = 0;
    // Needs at least two distinct y values, since spans[0] must exist; the first row's columns
    // open the sweep.
    for (int a = 0; a < distinctX.length; a++)
      bandEdges[a] = spans[0][a];

    // Each band between distinctY[a] and distinctY[a+1] emits rectangles from consecutive index
    // pairs in bandEdges. Example: bandEdges {0,2,-1} with distinctX {10,20,40} and band height 5
    // gives one run at x 10, width 30, area 150.
    for (int a = 0; a < rows - 1; a++) {
      int b = 0;
      while (b < distinctX.length && bandEdges[b] != -1) {
        runStarts.addElement(new Integer(distinctX[bandEdges[b]]));
        runYs.addElement(new Integer(distinctY[a]));
        // Relies on the edge list holding an even count of entries so bandEdges[b+1] exists for
        // each start.
        runWidths.addElement(new Integer(distinctX[bandEdges[b + 1]] - distinctX[bandEdges[b]]));
        runHeights.addElement(new Integer(distinctY[a + 1] - distinctY[a]));

        pxArea += ((Integer)runHeights.elementAt(run)).intValue() * ((Integer)runWidths.elementAt(run)).intValue();

        run++;
        b += 2;
      }
      curPos = 0;
      nextPos = 0;
      i = 0;
      // The top band has no following row in spans, so the merge is skipped after it.
      if (a >= rows - 2) continue;
      // merge the current edge list with the next row's vertices; equal entries cancel out
      while (curPos < distinctX.length && nextPos < distinctX.length) {
        if (bandEdges[curPos] == -1) {
          if (spans[a + 1][nextPos] != -1) {
            nextBandEdges[i] = spans[a + 1][nextPos];
            i++;
            nextPos++;
          } else {
            break;
          }
        } else if (spans[a + 1][nextPos] != -1) {
          // Both lists ascend, so a sorted merge keeps order, and a column present in both
          // cancels. Example: bandEdges {0,2} and next row {1,2} over distinctX {10,20,40} give
          // {0,1}, narrowing the band from 10..40 to 10..20.
          if (bandEdges[curPos] < spans[a + 1][nextPos]) {
            nextBandEdges[i] = bandEdges[curPos];
            i++;
            curPos++;
          } else if (bandEdges[curPos] > spans[a + 1][nextPos]) {
            nextBandEdges[i] = spans[a + 1][nextPos];
            i++;
            nextPos++;
          } else {
            nextPos++;
            curPos++;
          }
        } else if (bandEdges[curPos] != -1) {
          nextBandEdges[i] = bandEdges[curPos];
          i++;
          curPos++;
        } else {
          break;
        }
      }
      // Padding with -1 lets the emit loop and the next merge stop at the real end.
      while (i < distinctX.length)
        nextBandEdges[i++] = -1;

      // Copied back element by element so nextBandEdges can be reused as scratch for the next row.
      for (int c = 0; c < distinctX.length; c++)
        bandEdges[c] = nextBandEdges[c];

    }

    return pxArea;
  }
}
