/*
 * Holds process-wide header edge indices; setHeaderEdge changes only the start.
 */
package com.syledex;

public class HeaderEdgeHelper {
  public static int headerEdgeStartIndex = 0;
  public static int headerEdgeEndIndex = 1;

  public static void setHeaderEdge(int edge) {
    headerEdgeStartIndex = edge;
  }
}
