/*
 * Stand-in for GraphView 3.x's data series (see GraphView.java).
 */
package com.jjoe64.graphview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GraphViewSeries {

    public static class GraphViewSeriesStyle {
        final int color;
        final int thickness;
        final boolean drawPoints;

        public GraphViewSeriesStyle(int color, int thickness, boolean drawPoints) {
            this.color = color;
            this.thickness = thickness;
            this.drawPoints = drawPoints;
        }
    }

    final String description;
    final GraphViewSeriesStyle style;
    final List<GraphView.GraphViewData> data;

    public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphView.GraphViewData[] values) {
        this.description = description;
        this.style = style;
        this.data = new ArrayList<GraphView.GraphViewData>(Arrays.asList(values));
    }

    /** Appends a value, dropping the oldest past maxDataPoints. */
    public void appendData(GraphView.GraphViewData value, boolean scrollToEnd, int maxDataPoints) {
        // This stub ignores scrollToEnd, whereas GraphView then scrolls its views to the newest
        // value.
        data.add(value);
        while (data.size() > maxDataPoints) {
            data.remove(0);
        }
    }
}
