/*
 * Checks, under Robolectric, that the bar and line chart view managers turn the props JavaScript
 * sends into chart data, colours, spacing and limit lines. Each test gets its manager by name
 * through Bridge, creates a view with a themed context, and pushes props through update, which
 * wraps them in a ReactStylesDiffMap the way React Native delivers them. barData, lineData,
 * barStyles and GRID build the prop maps. Several tests update one view twice to see how a later
 * batch changes what an earlier one built.
 */
package com.zalvovik.sites;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ViewManager;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChartViewManagersTest {
    /**
     * Sends all props as one batch, alternating key and value, and returns the same view so the
     * caller can inspect it.
     */
    private static <T extends android.view.View> T update(ViewManager<T, ?> manager, T view, Object... props) {
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(props)));
        return view;
    }

    /**
     * Two data sets over two labels, Visits 3 and 5 and Sales 1 and 2, so label index 1 holds 5
     * and 2.
     */
    private static JavaOnlyMap barData() {
        return JavaOnlyMap.of("labels", JavaOnlyArray.of("Mon", "Tue"), "dataSets", JavaOnlyArray.of(
            JavaOnlyMap.of("legend", "Visits", "values", JavaOnlyArray.of(3.0, 5.0)),
            JavaOnlyMap.of("legend", "Sales", "values", JavaOnlyArray.of(1.0, 2.0))));
    }

    /**
     * The first colour is always opaque red; each test picks the second, so one test can check an
     * rgba colour with alpha and another a colour in a different form.
     */
    private static JavaOnlyMap barStyles(boolean stacked, String secondColor) {
        return JavaOnlyMap.of("stacked", stacked, "barSpaceRatio", 0.2,
            "dataSetColors", JavaOnlyArray.of("rgba(255, 0, 0, 1)", secondColor));
    }

    @Test
    public void barChartGroupsTheDataSetsWithTheirLegendsColoursAndBarSpace() {
        RNBarChartViewManager manager = Bridge.viewManager("RNBarChartView");
        BarChart chart = manager.createView(Bridge.themedContext(), null);

        // Alpha 0.5 in the second colour is expected as 127. A barSpaceRatio of 0.2 is expected
        // both as group space 0.2 and as bar space 20 percent.
        update(manager, chart, "chartData", barData(), "customStyles", barStyles(false, "rgba(0, 0, 255, 0.5)"));

        BarData data = chart.getBarData();
        assertEquals(List.of("Mon", "Tue"), data.getXVals());
        assertEquals(0.2, data.getGroupSpace(), 0.001);
        IBarDataSet sales = data.getDataSetByIndex(1);
        assertEquals("Sales", sales.getLabel());
        assertEquals(2f, sales.getEntryForXIndex(1).getVal(), 0);
        assertEquals(Color.argb(127, 0, 0, 255), sales.getColor());
        assertEquals(Color.argb(255, 255, 0, 0), data.getDataSetByIndex(0).getColor());
        assertEquals(20, ((BarDataSet) sales).getBarSpacePercent(), 0.001);

        // This batch has customStyles without barSpaceRatio, and the bar space is expected to fall
        // to 15 percent rather than keep the earlier 20.
        update(manager, chart, "customStyles", JavaOnlyMap.of("stacked", false));
        assertEquals(15, ((BarDataSet) chart.getBarData().getDataSetByIndex(1)).getBarSpacePercent(), 0.001);
    }

    @Test
    public void stackedBarChartHasOneStackPerLabelAndBlackForAColourThatIsNotRgba() {
        RNBarChartViewManager manager = Bridge.viewManager("RNBarChartView");
        BarChart chart = manager.createView(Bridge.themedContext(), null);

        update(manager, chart, "chartData", barData(), "customStyles", barStyles(true, "#0000ff"));

        BarData data = chart.getBarData();
        // Stacking folds both data sets into one. Its entry at label index 1 holds Visits 5 then
        // Sales 2, in data set order, and the legends become its stack labels.
        assertEquals(1, data.getDataSetCount());
        IBarDataSet stacks = data.getDataSetByIndex(0);
        assertArrayEquals(new float[] {5f, 2f}, ((BarEntry) stacks.getEntryForXIndex(1)).getVals(), 0);
        assertArrayEquals(new String[] {"Visits", "Sales"}, stacks.getStackLabels());
        // The '#' colour is expected as black, so bar colours are read only in rgba form.
        assertEquals(List.of(Color.argb(255, 255, 0, 0), Color.BLACK), stacks.getColors());
    }

    private static JavaOnlyMap lineData(Object... values) {
        // A null missingKey drops nothing, since no key equals null.
        return lineDataWithout(null, values);
    }

    private static JavaOnlyMap lineDataWithout(String missingKey, Object... values) {
        Object[] keysAndValues = {"groupSize", 2, "groupLabels", JavaOnlyArray.of("W1", "W2"), "groupLabelsType", "single",
            "singleLabelPosRatio", 0.5, "labelsColor", "#102030ff", "yOffset", 1.0,
            "minValLabelPosRatio", 0.1, "minValLabelColor", "#ff0000ff",
            "maxValLabelPosRatio", 0.9, "maxValLabelColor", "#00ff00ff",
            "dataSets", JavaOnlyArray.of(JavaOnlyMap.of("legend", "Visits", "lineHexColor", "#0000ffff",
                "minFillHexColor", "#ffffff00", "maxFillHexColor", "#0000ff80", "values", JavaOnlyArray.of(values)))};
        // Builds the map one pair at a time so that the one key named by missingKey can be left
        // out.
        JavaOnlyMap data = new JavaOnlyMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (!keysAndValues[i].equals(missingKey)) {
                data.merge(JavaOnlyMap.of(keysAndValues[i], keysAndValues[i + 1]));
            }
        }
        return data;
    }

    /**
     * Top line at ratio 1 and bottom line at 0 of the left axis, each with its own colour.
     */
    private static final JavaOnlyMap GRID = JavaOnlyMap.of("xLinesColor", "#cccccc80",
        "topLinePosRatio", 1.0, "topLineColor", "#111111ff", "bottomLinePosRatio", 0.0, "bottomLineColor", "#222222ff");

    @Test
    public void lineChartDrawsOffsetValuesGroupLabelsMinMaxLabelsAndGridLines() {
        RNLineChartViewManager manager = Bridge.viewManager("RNLineChartView");
        LineChart chart = manager.createView(Bridge.themedContext(), null);
        // Made before any props are sent. If the manager tied props to the latest view it created,
        // the checks on chart below would fail.
        manager.createView(Bridge.themedContext(), null); // a second chart on the same screen

        // The grid goes in a batch of its own before chartData, so the grid lines asserted later
        // come from an earlier update.
        update(manager, chart, "grid", GRID);
        update(manager, chart, "chartData", lineData(4.0, 9.0, 2.0), "showLegend", false,
            "legendTextColor", "#abcdefff", "animation", JavaOnlyMap.of("xDurationInSec", 0.0));

        ILineDataSet visits = chart.getLineData().getDataSetByIndex(0);
        // yOffset 1.0 shifts every value up, so 9 at index 1 is expected as 10.
        assertEquals(10f, visits.getEntryForXIndex(1).getVal(), 0);
        // lineHexColor #0000ffff is read as RRGGBBAA. For parseColor's AARRGGBB order, the same
        // opaque blue is written #ff0000ff.
        assertEquals(Color.parseColor("#ff0000ff"), visits.getColor());
        // With groupSize 2, the three points get the labels W1, 1 and W2, and a label modulus of 2
        // leaves every second label showing.
        assertEquals(List.of("W1", "1", "W2"), chart.getLineData().getXVals());
        assertEquals(2, chart.getXAxis().mAxisLabelModulus);
        assertFalse(chart.getLegend().isEnabled());
        // Likewise, #abcdefff moves its alpha to the front as #ffabcdef.
        assertEquals(Color.parseColor("#ffabcdef"), chart.getLegend().getTextColor());

        float max = chart.getAxisLeft().getAxisMaximum();
        List<LimitLine> lines = chart.getAxisLeft().getLimitLines();
        // Four lines are expected, in this order: the max label at 0.9 of the axis maximum, the
        // min label, the top grid line at the maximum and the bottom one at zero. The labels show
        // the raw values 9 and 2, not the offset ones.
        assertEquals(4, lines.size());
        assertEquals("9", lines.get(0).getLabel());
        assertEquals(0.9f * max, lines.get(0).getLimit(), 0.001);
        assertEquals("2", lines.get(1).getLabel());
        assertEquals(Color.parseColor("#ffff0000"), lines.get(1).getTextColor());
        assertEquals(max, lines.get(2).getLimit(), 0.001);
        assertEquals(Color.parseColor("#ff111111"), lines.get(2).getLineColor());
        assertEquals(0f, lines.get(3).getLimit(), 0.001);
        // The group labels also come as x-axis limit lines, one per group.
        assertEquals(List.of("W1", "W2"), List.of(chart.getXAxis().getLimitLines().get(0).getLabel(),
            chart.getXAxis().getLimitLines().get(1).getLabel()));
    }

    @Test
    public void lineChartStaysEmptyWhileARequiredKeyIsMissing() {
        RNLineChartViewManager manager = Bridge.viewManager("RNLineChartView");
        LineChart chart = manager.createView(Bridge.themedContext(), null);
        // Without yOffset, no data is expected to be set at all, even though the grid comes in the
        // same batch.
        update(manager, chart, "chartData", lineDataWithout("yOffset", 4.0, 9.0), "grid", GRID);

        assertNull(chart.getLineData());
    }

    @Test
    public void afterAllZeroDataTheRightAxisFollowsTheDataAsTheLeftOneDoes() {
        RNLineChartViewManager manager = Bridge.viewManager("RNLineChartView");
        LineChart chart = manager.createView(Bridge.themedContext(), null);

        update(manager, chart, "chartData", lineData(0.0, 0.0));
        // All-zero values leave the right axis with a maximum of 1.
        assertEquals(1f, chart.getAxisRight().getAxisMaximum(), 0);
        update(manager, chart, "chartData", lineData(4.0, 9.0));

        YAxis left = chart.getAxisLeft();
        YAxis right = chart.getAxisRight();
        // Real data sent next must bring the right axis in line with the left one and start it at
        // zero, so the range from the all-zero data must not stay.
        assertEquals(left.getAxisMaximum(), right.getAxisMaximum(), 0.001);
        assertEquals(0f, right.getAxisMinimum(), 0);
    }
}
