package net.soldetix.dart.util;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import k0.b_2;
import k0.e_2;
import k0.f_2;
import k0.g_2;
import k0.j_2;

import lecho.lib.hellocharts.view.c_2;

import net.soldetix.dart.R;

/**
 * Line chart with zoom disabled whose Y range runs from 0 to 20% above the highest value seen.
 */
public class Graph extends c_2
{
    final private String TAG = "Graph";

    private f_2 chartData = null;
    private int maxPoints = 0;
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
        chartData = new f_2();
        b_2 axisX = new b_2();
        axisX.n(true);
        axisX.o(true);
        axisX.q(getResources().getColor(R.color.nosig_dark));
        axisX.s(getResources().getColor(R.color.nosig_dark));
        axisX.p(true);
        chartData.n(axisX);
        b_2 axisY = new b_2();
        List<k0.c_2> yValues = new ArrayList<k0.c_2>();
        yValues.add(new k0.c_2(0));
        axisY.t(yValues);
        axisY.q(getResources().getColor(R.color.nosig_dark));
        axisY.s(getResources().getColor(R.color.nosig_dark));
        chartData.m(axisY);
        setZoomEnabled(false);
    }

    /**
     * Example: maxY 50 gives a viewport from 0 to 60.
     */
    private void resetViewport() {
        j_2 v = new j_2(getMaximumViewport());
        v.e = 0;
        v.c = maxY * 1.2f;
        setMaximumViewport(v);
        setCurrentViewport(v);
    }

    public int addLine(int color) {
        List<g_2> lineValues = new ArrayList<>();
        e_2 line = new e_2(lineValues);
        line.s(color);
        line.u(false);
        line.v(2);
        line.t(true);
        // The returned index is the handle later passed to addValue.
        chartData.q().add(line);
        return chartData.q().size() - 1;
    }

    public void addValue(int line, float x, float y) {
        g_2 value = new g_2(x, y);
        // Values only ever raise maxY; only setMaxY can lower it.
        if (y > maxY) {
            maxY = y;
            resetViewport();
        }
        List<g_2> lv = chartData.q().get(line).k();
        lv.add(value);
        // Once the line holds more than maxPoints, the oldest point is dropped. 0 means no limit.
        if (maxPoints > 0 && lv.size() > maxPoints) {
            lv.remove(0);
        }
        setLineChartData(chartData);
        resetViewport();
    }

    /**
     * Empties every line but keeps the lines, so indexes from addLine stay valid. Does not redraw
     * or reset maxY.
     */
    public void clearData() {
        int l,i;
        for (e_2 lc : chartData.q()) {
            l = lc.k().size();
            for (i=0; i<l; i++) {
                lc.k().remove(0);
            }
        }
    }

    @Override
    public f_2 getChartData() {
        if (chartData == null) {
            chartData = new f_2();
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
     * maxX is in seconds. Example: 90061 gives "1d1h1m1s".
     */
    public void setXAxisName(int maxX) {
        String text = "";
        if (maxX > 604800) text += (maxX / 604800) + "w";
        if (maxX % 604800 > 86400) text += (maxX % 604800 / 86400) + "d";
        if (maxX % 86400 > 3600) text += (maxX % 86400 / 3600) + "h";
        if (maxX % 3600 > 60) text += (maxX % 3600 / 60) + "m";
        text += (maxX % 60) + "s";
        chartData.b().r(text);
    }

    public void setYAxisName(String name) {
        chartData.h().r(name);
    }

}
