/*
 * React Native view manager "RNBarChartView" that renders an MPAndroidChart BarChart from two
 * props. chartData holds labels and data sets; customStyles holds stacking, spacing, colours,
 * axes, legend and animation. The latest value of each prop is stored on the manager because each
 * depends on the other. Data is built with the styles' colours and bar spacing. A style change
 * that alters stacking or spacing rebuilds the data from the stored chartData. insertData builds
 * grouped bars with one data set per series, while insertStackedData builds one data set of
 * stacked entries. Both paths finish in applyCustomStyles, which styles the chart and redraws it.
 */
package com.zalvovik.sites;

import android.graphics.Color;
import android.os.Build;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RNBarChartViewManager extends SimpleViewManager<BarChart> {

    public static final String REACT_CLASS = "RNBarChartView";

    /**
     * Hardware acceleration is enabled only on API 18 (JELLY_BEAN_MR2) and later.
     */
    public static final boolean HWA = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    /**
     * Chooses between the grouped and stacked build paths. Only setCustomStyles changes it.
     */
    private boolean isStacked = false;
    // Last chartData used
    private ReadableMap chartData;
    // Last customStyles used
    private ReadableMap customStyles;

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected BarChart createViewInstance(ThemedReactContext ctx) {
        BarChart chartView = new BarChart(ctx);
        chartView.setHardwareAccelerationEnabled(HWA);
        // Disable the description text
        chartView.setDescription("");
        // Configure chart
        chartView.getAxisRight().setDrawGridLines(false);
        chartView.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chartView.setHighlightPerTapEnabled(false);
        chartView.setHighlightPerDragEnabled(false);
        chartView.setDoubleTapToZoomEnabled(false);
        chartView.setPinchZoom(false);
        chartView.getAxisLeft().setDrawZeroLine(false);
        chartView.getAxisRight().setDrawZeroLine(false);
        chartView.getXAxis().setDrawGridLines(false);
        chartView.getAxisRight().setDrawAxisLine(false);
        chartView.getAxisLeft().setDrawAxisLine(false);
        chartView.getAxisLeft().setDrawGridLines(true);

        // The int cast truncates, so a tick at 12.7 is labelled "12". Both y axes share this
        // formatter and show whole numbers only.
        YAxisValueFormatter yAxisValueFormatter = new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, YAxis yAxis) {
                return String.valueOf((int)v);
            }
        };
        chartView.getAxisLeft().setValueFormatter(yAxisValueFormatter);
        chartView.getAxisRight().setValueFormatter(yAxisValueFormatter);
        // Both y axes start at 0, so bars grow from a zero baseline rather than from the smallest
        // value.
        chartView.getAxisLeft().setAxisMinValue(0);
        chartView.getAxisRight().setAxisMinValue(0);

        return chartView;
    }

    @ReactProp( name = "chartData" )
    public void setChartData(BarChart view, ReadableMap chartData) {
        // A null prop is ignored and the previously stored chartData is kept.
        if (chartData != null) {
            if (this.isStacked) {
                insertStackedData(view, chartData);
            } else {
                insertData(view, chartData);
            }
        }
    }

    @ReactProp( name = "customStyles" )
    public void setCustomStyles(BarChart view, ReadableMap customStyles) {
        if (customStyles != null) {
            // "stacked" is read without a hasKey check, so every customStyles map is expected to
            // contain it.
            Boolean isStacked = customStyles.getBoolean("stacked");
            Boolean isStackedChanged = isStacked != this.isStacked;
            if (isStackedChanged) {
                this.isStacked = isStacked;
            }

            // Compares spacing between the previous and new styles. On the first styles prop the
            // old value is -1 (no styles), so any new ratio, including the default 15, forces a
            // rebuild.
            Boolean forceChartDataUpdate = isStackedChanged || this.getBarSpaceRatio(this.customStyles) !=
                this.getBarSpaceRatio(customStyles);

            // Stored before the rebuild because the insert methods read colours and spacing from
            // this field.
            this.customStyles = customStyles;

            if (forceChartDataUpdate) {
                // Apply custom styles with last chartData
                this.setChartData(view, this.chartData);
            } else {
                this.applyCustomStyles(view);
            }
        }
    }

    /**
     * Grouped layout: data set i becomes one BarDataSet whose value j sits at x index j. The data
     * set gets colour i and the shared bar and group spacing.
     */
    private void insertData(BarChart chartView, ReadableMap chartData) {
        this.chartData = chartData;
        ArrayList<String> xVals = new ArrayList<String>();

        ReadableArray labels = chartData.getArray("labels");
        for (int i = 0; i < labels.size(); i++) {
            xVals.add(labels.getString(i));
        }

        ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
        int rawDataSetsSize = chartData.getArray("dataSets").size();

        float barSpaceRatio = this.getBarSpaceRatio(this.customStyles);

        for (int i = 0; i < rawDataSetsSize; i++) {
            ArrayList<BarEntry> yVals = new ArrayList<BarEntry>();
            ReadableMap rawDataSet = chartData.getArray("dataSets").getMap(i);
            ReadableArray rawDataSetValues = rawDataSet.getArray("values");
            String legend = rawDataSet.getString("legend");
            // A null legend is replaced with "" before it names the data set.
            if (legend == null) {
                legend = "";
            }

            for (int j = 0; j < rawDataSetValues.size(); j++) {
                yVals.add(new BarEntry((float)rawDataSetValues.getDouble(j), j));
            }

            BarDataSet barDataSet = new BarDataSet(yVals, legend);

            int[] colors = this.getDataSetColors();

            // colors[i] requires dataSetColors to hold at least as many entries as there are data
            // sets.
            if (colors != null) {
                barDataSet.setColor(colors[i]);
            }

            barDataSet.setBarSpacePercent(barSpaceRatio);

            // Do not display labels on bars
            barDataSet.setDrawValues(false);

            dataSets.add(barDataSet);
        }

        BarData data = new BarData(xVals, dataSets);
        data.setGroupSpace(barSpaceRatio);

        chartView.setData(data);

        this.applyCustomStyles(chartView);
    }

    /**
     * Stacked layout with one entry per label, holding that label's value from every data set. For
     * example, labels [Jan, Feb] with data sets A [1, 2] and B [3, 4] give entries [1, 3] at 0 and
     * [2, 4] at 1. Each data set needs at least as many values as there are labels.
     */
    private void insertStackedData(BarChart chartView, ReadableMap chartData) {
        this.chartData = chartData;
        ReadableArray labels = chartData.getArray("labels");
        int rawDataSetsSize = chartData.getArray("dataSets").size();

        ArrayList<String> labelsArray = new ArrayList<String>();
        ArrayList<BarEntry> yValues = new ArrayList<BarEntry>();
        String[] legend = new String[rawDataSetsSize];

        for (int i = 0; i < labels.size(); i++) {
            labelsArray.add(labels.getString(i));
            float[] stackedVals = new float[rawDataSetsSize];

            for (int j = 0; j < rawDataSetsSize; j++) {
                ReadableMap rawDataSet = chartData.getArray("dataSets").getMap(j);
                stackedVals[j] = (float)rawDataSet.getArray("values").getDouble(i);

                // Stack legend names are collected only during the first label's pass. With no
                // labels, the legend array keeps null entries.
                if (i == 0) {
                    legend[j] = rawDataSet.getString("legend");
                }
            }

            yValues.add(new BarEntry(stackedVals, i));
        }

        BarDataSet dataSet = new BarDataSet(yValues, "");
        dataSet.setStackLabels(legend);

        int[] colors = this.getDataSetColors();

        if (colors != null) {
            // Colours are applied per stack segment, in data set order.
            dataSet.setColors(colors);
        }

        BarData data = new BarData(labelsArray, dataSet);

        float barSpaceRatio = this.getBarSpaceRatio(this.customStyles);
        dataSet.setBarSpacePercent(barSpaceRatio);
        data.setGroupSpace(barSpaceRatio);

        // Do not display labels on bars
        dataSet.setDrawValues(false);

        chartView.setData(data);

        this.applyCustomStyles(chartView);
    }

    /**
     * Returns null when there are no styles or no dataSetColors array. Otherwise it parses each
     * entry with colorFromRgbaString, so unparseable entries become black.
     */
    private int[] getDataSetColors() {
        if (this.customStyles == null) {
            return null;
        }

        ReadableArray colorValues = this.customStyles.getArray("dataSetColors");
        int[] colors = null;

        if (colorValues != null) {
            colors = new int[colorValues.size()];

            for (int i = 0; i < colorValues.size(); i++) {
                colors[i] = colorFromRgbaString(colorValues.getString(i));
            }
        }

        return colors;
    }

    private float getBarSpaceRatio(ReadableMap customStyles) {
        // -1 marks no styles; a ratio of 0.3 becomes 30, and styles without one keep the chart's
        // default bar space of 15.
        return (customStyles == null) ? -1 : !customStyles.hasKey("barSpaceRatio") ? 15
            : (float)customStyles.getDouble("barSpaceRatio") * 100;
    }

    /**
     * Only keys present in customStyles change the chart. Settings applied by an earlier styles
     * prop stay in place when a later one omits them.
     */
    private void applyCustomStyles(BarChart chartView) {
        // Styles arrive later through setCustomStyles
        if (this.customStyles == null) {
            // The chart is still invalidated so freshly set data is drawn without styles.
            chartView.invalidate();
            return;
        }

        if (this.customStyles.hasKey("animationInSec")) {
            // Converts seconds to milliseconds: 0.5 gives a 500 ms vertical animation.
            chartView.animateY((int)(this.customStyles.getDouble("animationInSec") * 1000));
        }

        ReadableMap gridLines = this.customStyles.getMap("gridLines");
        if (gridLines != null) {
            if (gridLines.hasKey("color")) {
                int color = colorFromRgbaString(gridLines.getString("color"));

                // The colour goes to the x axis line and to both y axes' grid lines, since x grid
                // lines are disabled at creation.
                chartView.getXAxis().setAxisLineColor(color);
                chartView.getAxisLeft().setGridColor(color);
                chartView.getAxisRight().setGridColor(color);
            }

            if (gridLines.hasKey("width")) {
                float width = (float)gridLines.getDouble("width");

                chartView.getXAxis().setAxisLineWidth(width);
                chartView.getAxisRight().setGridLineWidth(width);
                chartView.getAxisLeft().setGridLineWidth(width);
            }
        }


        ReadableMap legend = this.customStyles.getMap("legend");
        if (legend != null) {
            if (legend.hasKey("visible")) {
                chartView.getLegend().setEnabled(legend.getBoolean("visible"));
            }

            if (legend.hasKey("textColor")) {
                chartView.getLegend().setTextColor(colorFromRgbaString(legend.getString("textColor")));
            }
        }

        ReadableMap yAxis = this.customStyles.getMap("yAxis");
        if (yAxis != null) {
            if (yAxis.hasKey("textColor")) {
                int textColor = colorFromRgbaString(yAxis.getString("textColor"));

                chartView.getAxisLeft().setTextColor(textColor);
                chartView.getAxisRight().setTextColor(textColor);
            }

            if (yAxis.hasKey("position")) {
                String position = yAxis.getString("position");

                // Accepts "left", "right" or "both". Any other string hides the labels on both y
                // axes.
                chartView.getAxisLeft().setDrawLabels(position.equals("left") || position.equals("both"));
                chartView.getAxisRight().setDrawLabels(position.equals("right") || position.equals("both"));
            }

            if (yAxis.hasKey("fontSize")) {
                float fontSize = (float)yAxis.getDouble("fontSize");

                chartView.getAxisLeft().setTextSize(fontSize);
                chartView.getAxisRight().setTextSize(fontSize);
            }

            if (yAxis.hasKey("labelsCount")) {
                int labelsCount = yAxis.getInt("labelsCount");

                // Passing true forces exactly labelsCount labels, evenly spaced, on each y axis.
                chartView.getAxisLeft().setLabelCount(labelsCount, true);
                chartView.getAxisRight().setLabelCount(labelsCount, true);
            }
        }

        ReadableMap xAxis = this.customStyles.getMap("xAxis");
        if (xAxis != null) {
            if (xAxis.hasKey("textColor")) {
                chartView.getXAxis().setTextColor(colorFromRgbaString(xAxis.getString("textColor")));
            }

            if (xAxis.hasKey("fontSize")) {

                chartView.getXAxis().setTextSize((float) xAxis.getDouble("fontSize"));
            }

            if (xAxis.hasKey("labelsToSkip")) {

                // Skips that many labels between drawn ones: 1 shows every second label.
                chartView.getXAxis().setLabelsToSkip(xAxis.getInt("labelsToSkip"));
            }
        }

        chartView.invalidate();
    }

    /**
     * Parses "rgba(r, g, b, a)" with alpha in 0..1. For example, "rgba(255, 0, 0, 0.5)" gives
     * alpha 0.5 × 255 = 127.5, truncated to 127, so the result is argb(127, 255, 0, 0). Any other
     * format, such as "#ff0000" or "rgb(...)", falls through to black.
     */
    private int colorFromRgbaString(String rgba) {
        Pattern rgbaRegex = Pattern.compile("rgba *\\( *([0-9]+), *([0-9]+), *([0-9]+), *(.+) *\\)");
        Matcher matcher = rgbaRegex.matcher(rgba);

        if (matcher.matches()) {
            double alpha = Double.valueOf(matcher.group(4)) * 255;
            int red = Integer.valueOf( matcher.group(1) );
            int green = Integer.valueOf( matcher.group(2) );
            int blue = Integer.valueOf( matcher.group(3) );

            return Color.argb((int)alpha, red, green, blue);
        }

        return Color.BLACK;
    }
}
