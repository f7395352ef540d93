// Stand-in for MPAndroidChart v3.1.0 (not served by any reachable registry): a y axis.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public void setDrawZeroLine(boolean enabled) {
    }
}
