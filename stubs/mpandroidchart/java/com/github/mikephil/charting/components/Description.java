// Stand-in for MPAndroidChart v3.1.0 (not served by any reachable registry): chart description.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
