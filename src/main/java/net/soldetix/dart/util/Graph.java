/*
 * A line chart view on top of hellocharts that keeps one LineChartData model for all its series.
 * addLine creates a series and returns its index, and addValue appends points to that index, trims
 * to maxPoints and pushes the model back to the view. The vertical range is always 0 to 1.2 times
 * the largest y seen. setXAxisName renders a second count as a w/d/h/m/s label.
 */
package net.soldetix.dart.util;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;

import lecho.lib.hellocharts.view.LineChartView;

import net.soldetix.dart.R;

public class Graph extends LineChartView
{
    final private String TAG = "Graph";

    /**
     * The model that every line is added to; it reaches the view only through setLineChartData in
     * addValue.
     */
    private LineChartData chartData = null;
    /**
     * Zero means no limit on points per line.
     */
    private int maxPoints = 0;
    /**
     * Running maximum of y; addValue only raises it, and setMaxY can preset it.
     */
    private float maxY = 0;

    public Graph(Context context) {
        super(context);
        init();
    }

    public Graph(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        chartData = new LineChartData();
        Axis axisX = new Axis();
        axisX.setHasLines(true);
        axisX.setHasSeparationLine(true);
        axisX.setLineColor(getResources().getColor(R.color.nosig_dark));
        axisX.setTextColor(getResources().getColor(R.color.nosig_dark));
        axisX.setHasTiltedLabels(true);
        chartData.setAxisXBottom(axisX);
        Axis axisY = new Axis();
        List<AxisValue> yValues = new ArrayList<AxisValue>();
        // The Y axis gets a single label, at 0.
        yValues.add(new AxisValue(0));
        axisY.setValues(yValues);
        axisY.setLineColor(getResources().getColor(R.color.nosig_dark));
        axisY.setTextColor(getResources().getColor(R.color.nosig_dark));
        chartData.setAxisYLeft(axisY);
        // Zoom is off, so only resetViewport changes the visible range.
        setZoomEnabled(false);
    }

    /**
     * Keeps the current horizontal extent and sets the vertical range to 0..maxY*1.2, for example
     * maxY 50 gives a top of 60.
     */
    private void resetViewport() {
        Viewport v = new Viewport(getMaximumViewport());
        v.bottom = 0;
        v.top = maxY * 1.2f;
        setMaximumViewport(v);
        setCurrentViewport(v);
    }

    public int addLine(int color) {
        List<PointValue> lineValues = new ArrayList<>();
        Line line = new Line(lineValues);
        line.setColor(color);
        line.setHasPoints(false);
        line.setStrokeWidth(2);
        line.setCubic(true);
        chartData.getLines().add(line);
        // The returned index is the line's position in the model's list and is the value addValue
        // expects.
        return chartData.getLines().size() - 1;
    }

    public void addValue(int line, float x, float y) {
        PointValue value = new PointValue(x, y);
        if (y > maxY) {
            maxY = y;
            // resetViewport runs again after setLineChartData, so the range is applied to the
            // view's state once the new data is set.
            resetViewport();
        }
        List<PointValue> lv = chartData.getLines().get(line).getValues();
        lv.add(value);
        // At most one point is dropped per call, for example with maxPoints 60 the 61st point
        // removes the oldest.
        if (maxPoints > 0 && lv.size() > maxPoints) {
            lv.remove(0);
        }
        setLineChartData(chartData);
        resetViewport();
    }

    /**
     * Empties each line but keeps the lines themselves, so indexes from addLine stay valid; maxY
     * and the view are left unchanged.
     */
    public void clearData() {
        int l,i;
        for (Line lc : chartData.getLines()) {
            l = lc.getValues().size();
            for (i=0; i<l; i++) {
                lc.getValues().remove(0);
            }
        }
    }

    @Override
    public LineChartData getChartData() {
        // Creates the model if the field is still null, so callers never receive null.
        if (chartData == null) {
            chartData = new LineChartData();
        }
        return chartData;
    }

    public void setMaxPoints(int maxPoints) {
        this.maxPoints = maxPoints;
    }

    public void setMaxY(int maxY) {
        this.maxY = maxY;
    }

    /**
     * Builds the label from seconds, showing only the nonzero units above seconds. For example,
     * 90061 gives 1d (90061/86400), then 1h (3661/3600), then 1m (61/60), then 1s, which is
     * "1d1h1m1s".
     */
    public void setXAxisName(int maxX) {
        String text = "";
        if (maxX >= 604800) text += (maxX / 604800) + "w";
        if (maxX % 604800 >= 86400) text += (maxX % 604800 / 86400) + "d";
        if (maxX % 86400 >= 3600) text += (maxX % 86400 / 3600) + "h";
        if (maxX % 3600 >= 60) text += (maxX % 3600 / 60) + "m";
        text += (maxX % 60) + "s";
        chartData.getAxisXBottom().setName(text);
    }

    public void setYAxisName(String name) {
        chartData.getAxisYLeft().setName(name);
    }

}
