/*
 * Checks how SectionedAdapter lays out sections as a header position followed by that section's
 * rows, and how it maps list-wide checked positions back to per-section row indices.
 */
package com.velrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.util.android.widget.SectionedAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SectionedAdapterTest {

    @Test
    public void positionsCountHeaders() {
        SectionedAdapter adapter = new SectionedAdapter() {
            @Override
            protected View getHeaderView(Object tag, String title, View convertView, ViewGroup parent) {
                // Header views are never requested here, since only counts, positions and enabled
                // flags are checked.
                return null;
            }
        };
        String[] tags = {"a", "b", "c"};
        int[] sizes = {2, 0, 3};
        for (int i = 0; i < tags.length; ++i) {
            adapter.addSection(tags[i], tags[i], new ArrayAdapter<>(RuntimeEnvironment.getApplication(),
                    android.R.layout.simple_list_item_1, new String[sizes[i]]));
        }
        // a: header 0, rows 1-2; b: header 3; c: header 4, rows 5-7
        assertEquals(8, adapter.getCount());
        // With false the header position is returned (4). With true, the first row after it (5).
        assertEquals(4, adapter.getSectionStart("c", false));
        assertEquals(5, adapter.getSectionStart("c", true));
        assertEquals(3, adapter.getSectionSize("c"));
        // Header positions are disabled, including the header of the empty section b.
        assertFalse(adapter.isEnabled(3) || adapter.isEnabled(4));
        assertTrue(adapter.isEnabled(5));

        SparseBooleanArray checked = new SparseBooleanArray();
        checked.put(2, true);
        checked.put(5, true);
        checked.put(7, true);
        // Returns one array per section, including an empty one for b. Position 2 becomes row 1 of
        // a, and positions 5 and 7 become rows 0 and 2 of c.
        SparseBooleanArray[] split = adapter.splitSelections(checked);
        assertEquals(3, split.length);
        assertEquals("{1=true}", split[0].toString());
        assertEquals(0, split[1].size());
        assertEquals("{0=true, 2=true}", split[2].toString());
    }
}
