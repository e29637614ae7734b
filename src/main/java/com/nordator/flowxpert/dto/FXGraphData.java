/*
 * Collects calculated results and errors as y values keyed by x in sorted maps, tracks the
 * bounding box of all added values, and turns the data into GraphView series for drawing. Callers
 * add values, call populateSeries to rebuild the three series lists, then read them through the
 * getters, which hand out the live lists. The methods that touch the maps and series lists are
 * synchronized on the instance, so adding and rebuilding from different threads do not interleave.
 */
package com.nordator.flowxpert.dto;

import android.graphics.Color;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class FXGraphData
{
    private enum TYPE { RESULT, ERROR }

    private List<GraphViewSeries> mGraphResultSeries;
    private List<GraphViewSeries> mGraphErrorsSeries;
    private List<GraphViewSeries> mGraphPointsSeries;

    private GraphViewSeries.GraphViewSeriesStyle mStyleGood;
    private GraphViewSeries.GraphViewSeriesStyle mStyleError;
    private GraphViewSeries.GraphViewSeriesStyle mStylePoints;

    private String mStringGood;
    private String mStringError;
    private String mStringPoints;

    private SortedMap<Double, Double> mResults;
    private SortedMap<Double, Double> mErrors;
    private SortedMap<Double, Double> mPoints;
    /**
     * Records whether each x is a result or an error; a later add at the same x overwrites the
     * earlier kind, and populateSeries walks this map in ascending x.
     */
    private SortedMap<Double, FXGraphData.TYPE> mTypes;

    // ranges
    private double mMinX;
    private double mMaxX;
    private double mMinY;
    private double mMaxY;


    public FXGraphData()
    {
        reset();
    }

    public synchronized List<GraphViewSeries> getResultGraph()
    {
        return mGraphResultSeries;
    }

    public synchronized List<GraphViewSeries> getErrorsGraph()
    {
        return mGraphErrorsSeries;
    }

    public synchronized List<GraphViewSeries> getPointsGraph()
    {
        return mGraphPointsSeries;
    }

    /**
     * Errors are put after results, so at an x present in both the error's y wins.
     */
    public synchronized TreeMap<Double, Double> retrieveAllCalculatedPoints()
    {
        TreeMap<Double, Double> allPoints = new TreeMap<>();
        allPoints.putAll(mResults);
        allPoints.putAll(mErrors);
        return  allPoints;
    }

    public synchronized void addResult(double x, double y)
    {
        // store result
        mResults.put(x, y);

        // include points
        mPoints.put(x, y);

        // put data point
        mTypes.put(x, TYPE.RESULT);

        updateMinMax(x, y);
    }

    public synchronized void addError(double x, double y)
    {
        // store errors
        mErrors.put(x, y);

        // put data point
        mTypes.put(x, TYPE.ERROR);

        // adjust ranges including max/min
        updateMinMax(x, y);
    }

    public void addBoundary(Double x, Double y)
    {
        // adjust ranges
        updateMinMax(x, y);
    }

    /**
     * Walks points in ascending x: consecutive results share one connected series, and a result at
     * the start or after an error closes the current series and opens a new one, so lines never
     * join across an error. Example: R at 1, R at 2, E at 3, R at 4 yields result series [empty,
     * {1,2}, {4}] and one error series at 3; the leading empty series comes from the first switch
     * away from the null start type.
     */
    public synchronized void populateSeries()
    {
        mGraphErrorsSeries.clear();
        mGraphResultSeries.clear();
        mGraphPointsSeries.clear();

        // good series
        GraphView.GraphViewData[] data = {};
        GraphViewSeries connectedResults = new GraphViewSeries(mStringGood, mStyleGood, data);
        TYPE _type = null;

        for(Double key : mTypes.keySet())
        {
            TYPE _currentType = mTypes.get(key);

            if(_currentType == TYPE.ERROR)
            {
                Double val = mErrors.get(key);
                // Each error becomes its own series holding the same point twice.
                data = new GraphView.GraphViewData[] {
                        new GraphView.GraphViewData(key, val),
                        new GraphView.GraphViewData(key, val)
                };
                mGraphErrorsSeries.add(new GraphViewSeries(mStringError, mStyleError, data));
            }
            else if(_currentType != _type)
            {
                mGraphResultSeries.add(connectedResults);
                data = new GraphView.GraphViewData[] {};
                connectedResults = new GraphViewSeries(mStringGood, mStyleGood, data);
                Double val = mResults.get(key);
                // false keeps the view from scrolling to the end, and 5000 is the most data points
                // the series keeps.
                connectedResults.appendData(new GraphView.GraphViewData(key, val), false, 5000);
            }
            else // _currentType == _type
            {
                Double val = mResults.get(key);
                connectedResults.appendData(new GraphView.GraphViewData(key, val), false, 5000);
            }

            _type = _currentType;
        }

        // append results
        mGraphResultSeries.add(connectedResults);

        // construct points series
        for(Double key : mPoints.keySet())
        {
            // mPoints holds only points added since the last populate, because it is cleared at
            // the end, so this list shows just the newest points.
            data = new GraphView.GraphViewData[] {
                    new GraphView.GraphViewData(key, mPoints.get(key)),
                    new GraphView.GraphViewData(key, mPoints.get(key)),
            };

            mGraphPointsSeries.add(new GraphViewSeries(mStringPoints, mStylePoints, data));
        }

        // clear points
        mPoints.clear();
    }


    /**
     * The MAX_VALUE starting values let the first point set all four bounds at once.
     */
    private void updateMinMax(double x, double y)
    {
        mMinX = x < mMinX ? x : mMinX;
        mMaxX = x > mMaxX ? x : mMaxX;

        mMinY = y < mMinY ? y : mMinY;
        mMaxY = y > mMaxY ? y : mMaxY;
    }

    public double minX()
    {
        return mMinX;
    }

    public double maxX()
    {
        return mMaxX;
    }

    public double rangeX()
    {
        return mMaxX - mMinX;
    }

    /**
     * Adds 5% of the Y range as headroom when asked. Example: minY 10, maxY 30 gives 31 here and 9
     * from minY(true).
     */
    public double maxY(boolean extraOffset)
    {
        final double factor = 0.05;

        double result = mMaxY;

        if(extraOffset)
        {
            result += (mMaxY - mMinY) * factor;
        }

        return result;
    }

    public double minY(boolean extraOffset)
    {
        final double factor = 0.05;

        double result = mMinY;

        if(extraOffset)
        {
            result -= (mMaxY - mMinY) * factor;
        }

        return result;
    }

    public double rangeY()
    {
        return mMaxY - mMinY;
    }

    /**
     * Final because the constructor calls it. Builds new series lists instead of clearing them, so
     * lists handed out earlier keep their old contents; until a point is added, rangeX and rangeY
     * are negative infinity.
     */
    public final synchronized void reset()
    {
        mStyleGood = new GraphViewSeries.GraphViewSeriesStyle(Color.parseColor("#f36e17"), 4, false);
        mStringGood = "good results";
        mGraphResultSeries = new ArrayList<>();

        mStylePoints = new GraphViewSeries.GraphViewSeriesStyle(Color.parseColor("#f36e17"), 1, true);
        mStringPoints = "points";
        mGraphPointsSeries = new ArrayList<>();

        mStyleError = new GraphViewSeries.GraphViewSeriesStyle(Color.parseColor("#ff0000"), 4, true);
        mStringError = "error results";
        mGraphErrorsSeries = new ArrayList<>();

        // standard points
        mResults = new TreeMap<>();
        mErrors = new TreeMap<>();
        mTypes = new TreeMap<>();

        mPoints = new TreeMap<>();

        // min max
        mMinX = Double.MAX_VALUE;
        mMaxX = -Double.MAX_VALUE;
        mMinY = Double.MAX_VALUE;
        mMaxY = -Double.MAX_VALUE;
    }


    /**
     * Counts distinct x values in mTypes, so errors count as well as results.
     */
    public synchronized int numberOfResults()
    {
        return mTypes.size();
    }

    public synchronized void clearPointsData()
    {
        if(mGraphPointsSeries != null)
        {
            mGraphPointsSeries.clear();
        }

        if(mPoints != null)
        {
            mPoints.clear();
        }
    }
}
