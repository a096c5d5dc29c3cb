/*
 * Exposes an MPAndroidChart line chart to React Native as the view "RNLineChartView", configured
 * from the props "chartData", "grid", "animation", "showLegend" and "legendTextColor".
 * createViewInstance fixes the static look: hidden value axes, no touch interaction, and a Y axis
 * starting at 0. setChartData validates the data, builds X labels and filled data sets, records
 * the overall min and max, then calls setGrid itself with the last saved grid. That call means the
 * min/max labels and grid lines appear whichever of the two props arrives first. The instance
 * fields hold the latest props and animation durations between these calls.
 */
package com.zalvovik.sites;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class RNLineChartViewManager extends SimpleViewManager<LineChart> {

    public static final String REACT_CLASS = "RNLineChartView";
    /**
     * Hardware acceleration is only turned on from API 18 (JELLY_BEAN_MR2) upward.
     */
    public static final boolean HWA = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    private final float SMALL_TEXT_RESIZE_FACTOR = 1.3f;

    /**
     * Last "grid" prop, kept so setChartData can redraw the grid after new data arrives.
     */
    private ReadableMap grid;
    /**
     * Min and max of the first data set's raw values, without yOffset; used for the value labels
     * in setGrid.
     */
    private double overallMinVal;
    private double overallMaxVal;
    /**
     * Animation durations in milliseconds; they stay 0 until the "animation" prop supplies them.
     */
    private int xAnimDuration;
    private int yAnimDuration;
    /**
     * Only assigned once hasAllRequiredProps passes, so setGrid never reads an incomplete map.
     */
    private ReadableMap chartData;

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override   // the most important method here, returning view with basic initialization
    protected LineChart createViewInstance(ThemedReactContext context) {

        LineChart chart = new LineChart(context);

        //set visual appearance
        chart.setHardwareAccelerationEnabled(HWA);
        chart.setDescription("");
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);
        chart.getXAxis().setDrawAxisLine(false);
        chart.getAxisLeft().setDrawAxisLine(false);
        chart.getAxisLeft().setDrawGridLines(false);
        chart.getAxisLeft().setDrawLabels(false);
        chart.getAxisLeft().setDrawZeroLine(false);
        chart.getAxisLeft().setDrawLimitLinesBehindData(true);
        chart.getAxisRight().setDrawAxisLine(false);
        chart.getAxisRight().setDrawLabels(false);
        chart.getAxisRight().setDrawGridLines(false);
        chart.getAxisRight().setDrawZeroLine(false);
        chart.getAxisRight().setDrawLimitLinesBehindData(true);
        chart.setHighlightPerDragEnabled(false);
        chart.setHighlightPerTapEnabled(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setPinchZoom(false);
        chart.setScaleEnabled(false);

        //set axis lines generally
        chart.getXAxis().setAxisLineWidth(1);
        chart.getAxisLeft().setAxisLineWidth(1);
        chart.getAxisRight().setAxisLineWidth(1);

        //always start Y axis from 0
        chart.getAxisLeft().setAxisMinValue(0);
        // Together with the axis max chosen in setChartData, this keeps the baseline at 0.
        chart.getAxisRight().setAxisMinValue(0);

        //return chart
        return chart;

    }

    @ReactProp(name = "chartData")
    public void setChartData(LineChart view, ReadableMap chartData) {

        // Invalid data is ignored entirely, leaving the previously shown chart in place.
        if(hasAllRequiredProps(chartData)) {

            this.chartData = chartData;

            //process labels and values arrays
            ArrayList<String> xVals = new ArrayList<>();
            // groupSize is used as a divisor and modulus below, so it must be at least 1.
            int groupSize = chartData.getInt("groupSize");
            ReadableArray groupLabels = chartData.getArray("groupLabels");
            ReadableArray rawDataSets = chartData.getArray("dataSets");
            ReadableArray values = rawDataSets.getMap(0).getArray("values");//assuming that first array in a data set is a longest one
            String groupLabelsType = chartData.getString("groupLabelsType");
            // Safe only because hasAllRequiredProps rejects an empty first data set.
            overallMaxVal = overallMinVal = values.getDouble(0);//will calculate with other values in for loop below
            for(int i=0;i<values.size();i++){
                // For example, with groupSize 3 and 7 values, indices 0, 3 and 6 take groupLabels
                // 0, 1 and 2, and the rest get their index as text ("1", "2", "4", "5").
                // groupLabels therefore needs at least ceil(size / groupSize) entries.
                xVals.add(i % groupSize == 0 ? groupLabels.getString(i / groupSize) : Integer.toString(i));
                double val = values.getDouble(i);
                if(val<overallMinVal) overallMinVal=val;
                if(val>overallMaxVal) overallMaxVal=val;
            }
            // With an all-zero series and min fixed at 0, the axis would have no span. Pinning the
            // max at 1 draws a flat line at the bottom.
            if(overallMaxVal==0){//if values are empty its better to set something to see a plain horizontal line
                view.getAxisLeft().setAxisMaxValue(1);
                view.getAxisRight().setAxisMaxValue(1);
            }else{//default (0 and max values on top of long value axis)
                view.getAxisLeft().resetAxisMaxValue();
                view.getAxisRight().resetAxisMaxValue();
            }


            //set labels
            view.getXAxis().setLabelsToSkip(groupSize-1);//one label every n values

            //set data sets
            LineData data = new LineData(xVals, getDataSets(chartData));
            view.setData(data);

            //animate chart appearance
            view.animateXY(xAnimDuration, yAnimDuration);

            //styling
            int labelsColorHex = getParsedColor(chartData.getString("labelsColor"));
            view.getXAxis().setTextColor(labelsColorHex);
            // Axis labels are drawn only for the "limit" type; the "single" type draws its own
            // limit-line labels below instead.
            view.getXAxis().setDrawLabels(groupLabelsType.equals("limit"));
            // setGrid runs after setData so that getAxisMaximum reflects the new data.
            setGrid(view, grid);//generates lines/labels

            /* custom labels */
            view.getXAxis().removeAllLimitLines();
            if(groupLabelsType.equals("single")){
                double singleLabelPosRatio = chartData.getDouble("singleLabelPosRatio");
                for(int i=0;i<values.size();i+=groupSize){
                    // The label sits a fraction of a group past the group start. For example, with
                    // groupSize 4 and ratio 0.5, labels land at x = 2, 6, 10 and so on.
                    LimitLine labelLine = new LimitLine(i + groupSize * (float)singleLabelPosRatio, groupLabels.getString(i / groupSize));
                    labelLine.setLineColor(Color.TRANSPARENT);
                    labelLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
                    labelLine.setTextColor(labelsColorHex);
                    labelLine.setTextSize(labelLine.getTextSize()*SMALL_TEXT_RESIZE_FACTOR);
                    view.getXAxis().addLimitLine(labelLine);
                }
            }

        }//end hasAllRequiredProps

    }

    @ReactProp(name = "grid")
    public void setGrid(LineChart view, ReadableMap grid){
        // Saved even when chartData is missing, so the later setChartData call can apply it.
        this.grid = grid;//save param for update
        if(grid!=null && chartData!=null){//wait for grid and labels data at the same time

            // All horizontal lines and labels are placed as ratios of this maximum. For example, a
            // ratio of 0.9 with axisMax 200 puts the line at 180.
            float axisMax = view.getAxisLeft().getAxisMaximum();

            //labels
            view.getAxisLeft().removeAllLimitLines();
            //show max value label only if different than the minimum
            if(overallMaxVal > overallMinVal) {
                // The label text is the first set's maximum, rounded to a whole number. Because
                // the label's line is transparent, only the text shows.
                LimitLine overallMaxLabel = new LimitLine((float) chartData.getDouble("maxValLabelPosRatio") * axisMax, String.valueOf(Math.round(overallMaxVal)));
                overallMaxLabel.setLineColor(Color.TRANSPARENT);
                overallMaxLabel.setTextSize(overallMaxLabel.getTextSize() * SMALL_TEXT_RESIZE_FACTOR);
                overallMaxLabel.setTextColor(getParsedColor(chartData.getString("maxValLabelColor")));
                view.getAxisLeft().addLimitLine(overallMaxLabel);//draw above the max y label
            }
            //draw always min value
            LimitLine overallMinLabel = new LimitLine((float) chartData.getDouble("minValLabelPosRatio") * axisMax, String.valueOf(Math.round(overallMinVal)));
            overallMinLabel.setLineColor(Color.TRANSPARENT);
            overallMinLabel.setTextSize(overallMinLabel.getTextSize()*SMALL_TEXT_RESIZE_FACTOR);
            overallMinLabel.setTextColor(getParsedColor(chartData.getString("minValLabelColor")));
            view.getAxisLeft().addLimitLine(overallMinLabel);

            //Xlines (vertical)
            view.getXAxis().setGridColor(getParsedColor(grid.getString("xLinesColor")));

            //Ylines (horizontal)
            LimitLine topLine = new LimitLine((float)grid.getDouble("topLinePosRatio") * axisMax, "");
            topLine.setLineColor(getParsedColor(grid.getString("topLineColor")));
            topLine.setLineWidth(1);
            view.getAxisLeft().addLimitLine(topLine);
            LimitLine bottomLine = new LimitLine((float)grid.getDouble("bottomLinePosRatio") * axisMax, "");
            bottomLine.setLineColor(getParsedColor(grid.getString("bottomLineColor")));
            bottomLine.setLineWidth(1);
            view.getAxisLeft().addLimitLine(bottomLine);

        }
    }

    @ReactProp(name = "showLegend")
    public void setShowLegend(LineChart view, boolean showLegend) {
        view.getLegend().setEnabled(showLegend);
    }

    @ReactProp(name = "legendTextColor")
    public void setLegendTextColor(LineChart view, String legendTextColor) {
        view.getLegend().setTextColor(getParsedColor(legendTextColor));
    }

    @ReactProp(name = "animation")
    public void setAnimation(LineChart view, ReadableMap animation) {

        //save animation params
        if(animation.hasKey("xDurationInSec")) {
            // Seconds are converted to milliseconds: 1.5 becomes 1500. A missing key keeps the
            // previous duration.
            xAnimDuration = (int)(animation.getDouble("xDurationInSec") * 1000);
        }
        if(animation.hasKey("yDurationInSec")) {
            yAnimDuration = (int)(animation.getDouble("yDurationInSec") * 1000);
        }

        //animate chart
        view.animateXY(xAnimDuration, yAnimDuration);

    }

    /* HELPERS */

    // build an array of custom data sets
    private List<ILineDataSet> getDataSets(ReadableMap chartData) {

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        int rawDataSetsSize = chartData.getArray("dataSets").size();
        // yOffset shifts every plotted point but not overallMinVal or overallMaxVal, so the labels
        // still show the raw values.
        double yOffset = chartData.getDouble("yOffset");

        //iterate raw data sets
        for (int i = 0; i < rawDataSetsSize; i++) {

            //create empty data set
            ArrayList<Entry> entries = new ArrayList<>();

            //fill data set with values
            ReadableMap rawDataSet = chartData.getArray("dataSets").getMap(i);
            ReadableArray values = rawDataSet.getArray("values");
            for(int j=0;j<values.size();j++){
                // The X position is the value's index, matching the xVals labels built in
                // setChartData.
                entries.add(new Entry((float)(values.getDouble(j) + yOffset), j));
            }
            LineDataSet set = new LineDataSet(entries, rawDataSet.getString("legend"));

            //some visual set customize
            set.setColor(getParsedColor(rawDataSet.getString("lineHexColor")));
            set.setDrawCircles(false);
            set.setDrawValues(false);
            set.setDrawFilled(true);
            // The fill fades from the max fill color at the top to the min fill color at the
            // bottom.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            int[] colors = {getParsedColor(rawDataSet.getString("maxFillHexColor")), getParsedColor(rawDataSet.getString("minFillHexColor"))};
            drawable.setColors(colors);
            set.setFillDrawable(drawable);
            set.setLineWidth(1);

            //add created data set
            dataSets.add(set);

        }

        return dataSets;

    }

    // convert RGBA hex (#RRGGBBAA) to ARGB
    private int getParsedColor(String argbHex) {
        return Color.parseColor("#".concat(argbHex.substring(7,9)).concat(argbHex.substring(1,7)));
    }

    // check minimum required properties to create and display chart
    private boolean hasAllRequiredProps(ReadableMap chartData) {

        // These are the chartData keys read by setChartData, getDataSets and setGrid; the grid
        // map's own keys are not checked here.
        if(
                chartData.hasKey("groupSize") &&
                        chartData.hasKey("groupLabels") &&
                        chartData.hasKey("groupLabelsType") &&
                        chartData.hasKey("singleLabelPosRatio") &&
                        chartData.hasKey("labelsColor") &&
                        chartData.hasKey("yOffset") &&
                        chartData.hasKey("minValLabelPosRatio") &&
                        chartData.hasKey("minValLabelColor") &&
                        chartData.hasKey("maxValLabelPosRatio") &&
                        chartData.hasKey("maxValLabelColor") &&
                        chartData.hasKey("dataSets")
                ){
            ReadableArray dataSets = chartData.getArray("dataSets");
            // An empty dataSets array returns false and falls through to the end.
            if(dataSets.size() != 0) {
                for (int i = 0; i < dataSets.size(); i++) {
                    ReadableMap dataSet = dataSets.getMap(i);
                    if(
                            !dataSet.hasKey("legend") ||
                                    !dataSet.hasKey("lineHexColor") ||
                                    !dataSet.hasKey("minFillHexColor") ||
                                    !dataSet.hasKey("maxFillHexColor") ||
                                    !dataSet.hasKey("values") ||
                                    (i == 0 && dataSet.getArray("values").size() == 0)//first data set must not be empty
                            ) {
                        return false;
                    }
                }
                return true;
            }
        }

        return false;

    }


}
