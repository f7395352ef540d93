// Stand-in for MPAndroidChart v3.1.0 (not served by any reachable registry): formats axis labels and values.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
