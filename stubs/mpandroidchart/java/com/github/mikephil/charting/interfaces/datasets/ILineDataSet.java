// Stand-in for MPAndroidChart v3.1.0 (not served by any reachable registry): a line data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet extends IDataSet<Entry> {
}
