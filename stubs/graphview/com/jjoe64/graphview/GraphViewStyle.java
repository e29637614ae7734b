/*
 * Stand-in for GraphView 3.x's style settings (see GraphView.java); the grid colour is drawn.
 */
package com.jjoe64.graphview;

import android.graphics.Color;

public class GraphViewStyle {

    int gridColor = Color.LTGRAY;

    public void setGridColor(int color) {
        gridColor = color;
    }

    public void setHorizontalLabelsColor(int color) {
    }

    public void setVerticalLabelsColor(int color) {
    }

    public void setTextSize(float size) {
    }

    public void setNumHorizontalLabels(int count) {
    }

    public void setNumVerticalLabels(int count) {
    }

    public void setVerticalLabelsWidth(int width) {
    }
}
