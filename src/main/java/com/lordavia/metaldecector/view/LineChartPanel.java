/*
 * Plots a live, time-stamped line of integer readings on a chart found in a host view. A subclass
 * supplies the legend title through getTitle, and the caller sets rootView and colorHex before
 * calling init. init looks up the chart, builds an empty data container and data set, then
 * configures the axes and legend. Each addValue call records a clock label, appends an entry and
 * scrolls the view. The label list and the entry positions grow together, so the axis formatter
 * can turn an x position back into its label.
 */
package com.lordavia.metaldecector.view;

import android.graphics.Color;
import android.view.View;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.lordavia.metaldetector.cn.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class LineChartPanel {
    public String title;
    public View rootView;
    public String colorHex;
    /**
     * Passed to the left axis in setupAxes, but addValue passes peakValue + 20 in its place on
     * every call.
     */
    public int axisLabelCount = 45;
    public int axisMinimum = 30;
    public float granularity = 0.5f;
    public int valueStep;
    XAxis xAxis;
    YAxis leftAxis;
    private LineChart chart;
    private LineDataSet dataSet;
    private LineData lineData;
    /**
     * One "HH:mm:ss" label per added value, in insertion order, looked up by the x-axis formatter.
     */
    private List<String> timeLabels = new ArrayList<>();
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * Highest value passed to addValue, starting at 0, so negative readings never change it.
     */
    int peakValue = 0;

    /**
     * Needs chart already assigned, because createDataSet attaches the new data container to it.
     */
    private void initData() {
        createDataSet();
    }

    private void setupAxes() {
        // X轴设置
        xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.H(false);
        xAxis.J(1f);
        xAxis.I(false);
        xAxis.E(Color.WHITE);
        xAxis.h(Color.WHITE);
        // 以记录的时间作为X轴标签
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // The modulo wraps an out-of-range x instead of throwing; with 3 labels, x = 4.0
                // gives index 1. An empty list yields an empty label.
                if (timeLabels.size() > 0) {
                    return timeLabels.get(((int) value) % (timeLabels.size()));
                } else
                    return "";
            }
        });
        // Y轴设置
        leftAxis = chart.getAxisLeft();
        leftAxis.I(true);
        leftAxis.G(axisMinimum);
        leftAxis.J(granularity);
        leftAxis.E(Color.WHITE);
        leftAxis.h(Color.WHITE);
        leftAxis.F(axisLabelCount);
        leftAxis.L(10, false);

        // 禁用右侧 Y轴
        chart.getAxisRight().g(false);
    }

    /**
     * The data set starts with no entries and is not yet added to lineData; addValue adds it when
     * dataSet.J0() returns 0.
     */
    private void createDataSet() {
        dataSet = new LineDataSet(null, getTitle());
        // Color.parseColor throws IllegalArgumentException for an unrecognised string, so colorHex
        // must hold a valid colour before init.
        dataSet.T0(Color.parseColor(colorHex));
        dataSet.e1(false);
        dataSet.f1(2f);
        dataSet.j1(false);
        dataSet.i1(1f);
        dataSet.h1(Color.parseColor("#78C256"));
        dataSet.W0(13f);
        dataSet.V0(Color.parseColor("#78C256"));
        dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        dataSet.U0(false);
        dataSet.k1(false);

        lineData = new LineData();
        chart.setData(lineData);

        chart.invalidate();
    }

    private void setupLegend() {
        // 启用和设置图例
        com.github.mikephil.charting.components.Legend legend = chart.getLegend();
        legend.g(true);
        legend.G(false);
        legend.setOrientation(com.github.mikephil.charting.components.Legend.LegendOrientation.HORIZONTAL);
        legend.setHorizontalAlignment(com.github.mikephil.charting.components.Legend.LegendHorizontalAlignment.LEFT);
        legend.setVerticalAlignment(com.github.mikephil.charting.components.Legend.LegendVerticalAlignment.BOTTOM);
        legend.J(8f);
        legend.setForm(com.github.mikephil.charting.components.Legend.LegendForm.LINE);
        legend.i(8f);
        legend.h(Color.WHITE);
    }


    /**
     * Requires init to have run, since it uses dataSet, lineData, leftAxis and chart.
     */
    public void addValue(final int value) {
        if (value > peakValue) {
            peakValue = value;
        }
        if (dataSet.J0()==0) {
            lineData.a(dataSet);
        }
        chart.setData(lineData);
        // Example: after values 50 then 30, peakValue stays 50 and 70 is passed.
        leftAxis.F(peakValue + 20);
        // Added before the entry so that label index and entry x stay in step.
        timeLabels.add(timeFormat.format(System.currentTimeMillis()));

        Entry entry = new Entry(dataSet.J0(), value);
        lineData.b(entry, 0);
        lineData.u();
        chart.t();
        // Limits the visible window to 10 x units, so older points scroll off as new ones arrive.
        chart.setVisibleXRangeMaximum(10);
        chart.Q(lineData.j() - 5);

    }

    /**
     * Used as the data set's legend label when init builds it.
     */
    public abstract String getTitle();

    /**
     * rootView must already contain a view with id lineChart. The chart must be found before the
     * other steps, which all configure it.
     */
    public void init() {
        chart = rootView.findViewById(R.id.lineChart);
        initData();
        setupAxes();
        setupLegend();
        chart.setEnabled(false);
        chart.getDescription().g(false);
        chart.setTouchEnabled(true);
        chart.setScaleEnabled(true);
    }

}
