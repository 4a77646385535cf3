/* Stand-in for MPAndroidChart's LineData: the data sets a LineChart draws. */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    public final List<LineDataSet> dataSets = new ArrayList<>();

    /** Adds a data set. */
    public void a(LineDataSet set) {
        dataSets.add(set);
    }

    /** Adds an entry to the data set at index. */
    public void b(Entry entry, int index) {
        // An index with no data set throws here; MPAndroidChart logs it and drops the entry.
        dataSets.get(index).entries.add(entry);
    }

    /** Data changed: nothing is cached here. */
    public void u() {}

    /** Entry count of all data sets. */
    public int j() {
        int count = 0;
        for (LineDataSet set : dataSets) {
            count += set.entries.size();
        }
        return count;
    }
}
