// Stand-in for MPAndroidChart's ViewPortHandler (not served): only a parameter type of IValueFormatter here.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
