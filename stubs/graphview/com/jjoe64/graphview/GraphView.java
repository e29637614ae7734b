/*
 * Stand-in for the GraphView 3.x chart library (com.jjoe64.graphview), which no registry serves
 * in that API. A plain view that draws its series as lines (or points) in the viewport; legend,
 * labels and gestures are not drawn or handled.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class GraphView extends LinearLayout {

    public static class GraphViewData {
        final double valueX;
        final double valueY;

        public GraphViewData(double valueX, double valueY) {
            this.valueX = valueX;
            this.valueY = valueY;
        }
    }

    public interface GraphViewTouchListener {
        void onViewportUpdate(float x, float y, double viewportStart, double viewportSize);
    }

    private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
    private final GraphViewStyle style = new GraphViewStyle();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double viewportStart;
    private double viewportSize;
    private boolean manualYBounds;
    private double maxY;
    private double minY;

    /**
     * The title is ignored here, whereas GraphView draws it above the chart.
     */
    protected GraphView(Context context, String title) {
        super(context);
        setWillNotDraw(false);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addSeries(GraphViewSeries s) {
        series.add(s);
        invalidate();
    }

    public void removeSeries(GraphViewSeries s) {
        series.remove(s);
        invalidate();
    }

    public void removeAllSeries() {
        series.clear();
        invalidate();
    }

    public void setViewPort(double start, double size) {
        viewportStart = start;
        viewportSize = size;
        invalidate();
    }

    public void setScalable(boolean scalable) {
    }

    public void setShowLegend(boolean showLegend) {
    }

    public void setManualYAxisBounds(double max, double min) {
        manualYBounds = true;
        maxY = max;
        minY = min;
        invalidate();
    }

    public void redrawAll() {
        invalidate();
    }

    public GraphViewStyle getGraphViewStyle() {
        return style;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double low = minY, high = maxY;
        if (!manualYBounds) {
            low = Double.MAX_VALUE;
            high = -Double.MAX_VALUE;
            for (GraphViewSeries s : series) {
                for (GraphViewData d : s.data) {
                    low = Math.min(low, d.valueY);
                    high = Math.max(high, d.valueY);
                }
            }
        }
        // This stub draws nothing until setViewPort gives a positive size, whereas GraphView fits
        // the x range to all its data while the viewport size is zero.
        if (viewportSize <= 0 || high < low) {
            return;
        }
        double spanY = high > low ? high - low : 1;
        paint.setColor(style.gridColor);
        canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, paint);
        for (GraphViewSeries s : series) {
            paint.setColor(s.style.color);
            paint.setStrokeWidth(s.style.thickness);
            float lastX = 0, lastY = 0;
            for (int i = 0; i < s.data.size(); i++) {
                GraphViewData d = s.data.get(i);
                float x = (float) ((d.valueX - viewportStart) / viewportSize * getWidth());
                float y = (float) (getHeight() - (d.valueY - low) / spanY * getHeight());
                if (s.style.drawPoints) {
                    canvas.drawCircle(x, y, s.style.thickness + 2, paint);
                } else if (i > 0) {
                    canvas.drawLine(lastX, lastY, x, y, paint);
                }
                lastX = x;
                lastY = y;
            }
        }
    }
}
