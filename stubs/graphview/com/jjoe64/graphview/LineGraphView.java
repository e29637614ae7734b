/*
 * Stand-in for GraphView 3.x's line chart (see GraphView.java).
 */
package com.jjoe64.graphview;

import android.content.Context;

public class LineGraphView extends GraphView {

    private final GraphViewTouchListener touchListener;

    public LineGraphView(Context context, String title, GraphViewTouchListener touchListener) {
        super(context, title);
        this.touchListener = touchListener;
    }
}
