// Stand-in for MPAndroidChart v3.1.0 (not served by any reachable registry): base of both axes.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    private ValueFormatter valueFormatter = new ValueFormatter() {
    };
    private int labelCount = 6;

    /**
     * The grid, granularity and minimum setters below are ignored here, unlike MPAndroidChart,
     * which applies them when drawing the axis.
     */
    public void setDrawGridLines(boolean enabled) {
    }

    public void setGridColor(int color) {
    }

    public void setGridLineWidth(float width) {
    }

    public void setGranularity(float granularity) {
    }

    public void setAxisMinimum(float min) {
    }

    public void setLabelCount(int count, boolean force) {
        labelCount = count;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setValueFormatter(ValueFormatter f) {
        valueFormatter = f;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
