/*
 * Shows several ListAdapters as one flat list in which each section takes one header row followed
 * by its adapter's rows. Every lookup by position goes through locate, which walks the sections in
 * order and subtracts each section's 1 + count to turn a flat position into a section index and a
 * row, -1 for the header. Counts are read from the child adapters on every call, so positions
 * shift whenever a child's count changes. Subclasses only supply the header view.
 */
package com.util.android.widget;

import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins adapters into one list. Each section is a header row, which can't be selected, followed
 * by the rows of its adapter.
 */
public abstract class SectionedAdapter extends BaseAdapter {
    private final List<Section> sections = new ArrayList<>();

    private static class Section {
        final Object tag;
        final String title;
        final ListAdapter adapter;

        Section(Object tag, String title, ListAdapter adapter) {
            this.tag = tag;
            this.title = title;
            this.adapter = adapter;
        }
    }

    /**
     * Called for header rows only, with the tag and title that were given to addSection.
     */
    protected abstract View getHeaderView(Object tag, String title, View convertView, ViewGroup parent);

    public void addSection(Object tag, String title, ListAdapter adapter) {
        sections.add(new Section(tag, title, adapter));
        // Notifies the list so it counts its rows again, because a new section adds 1 + its
        // adapter's count positions.
        notifyDataSetChanged();
    }

    /**
     * @return the position of the section's header, or of its first row when skipHeader is set;
     *         -1 for an unknown tag
     */
    public int getSectionStart(Object tag, boolean skipHeader) {
        int position = 0;
        for (Section s : sections) {
            // Tags are compared by identity, not equals, so callers must pass the very object they
            // gave to addSection.
            if (s.tag == tag) return skipHeader ? position + 1 : position;
            // Example: with sections of 2 and 3 rows, the second header is at 3 and its first row
            // is at 4.
            position += 1 + s.adapter.getCount();
        }
        return -1;
    }

    /**
     * @return the number of rows in the section, without its header
     */
    public int getSectionSize(Object tag) {
        for (Section s : sections) {
            if (s.tag == tag) return s.adapter.getCount();
        }
        // An unknown tag gives 0, the same as an empty section.
        return 0;
    }

    /**
     * Splits list positions into one array per section, in section order, indexed by the row
     * within the section. Header positions are left out.
     */
    public SparseBooleanArray[] splitSelections(SparseBooleanArray selections) {
        SparseBooleanArray[] result = new SparseBooleanArray[sections.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = new SparseBooleanArray();
        }
        for (int i = 0; i < selections.size(); ++i) {
            int[] place = locate(selections.keyAt(i));
            // Header positions give row -1 and are dropped. Values are copied as they are, so
            // false entries pass through too.
            if (place[1] >= 0) result[place[0]].put(place[1], selections.valueAt(i));
        }
        return result;
    }

    /**
     * @return the index of the section that holds the position and the row within it, -1 for its
     *         header
     */
    private int[] locate(int position) {
        for (int i = 0; i < sections.size(); ++i) {
            int size = sections.get(i).adapter.getCount();
            // Position 0 of a section is its header, so position <= size covers the header and all
            // size rows. With sizes 2 and 3, position 4 is greater than 2, becomes 4 - 3 = 1, and
            // maps to section 1, row 0.
            if (position <= size) return new int[] {i, position - 1};
            position -= 1 + size;
        }
        // Reached when the position is at or past getCount, after every section has been
        // subtracted.
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Section s : sections) {
            count += 1 + s.adapter.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] place = locate(position);
        Section s = sections.get(place[0]);
        return place[1] < 0 ? s.tag : s.adapter.getItem(place[1]);
    }

    @Override
    public long getItemId(int position) {
        // Flat positions double as ids, so an id changes when rows are added to an earlier
        // section.
        return position;
    }

    /**
     * Type 0 is the header. Each section's row types follow those of the sections before it.
     */
    @Override
    public int getViewTypeCount() {
        // Starts at 1 for the view type that all headers share.
        int count = 1;
        for (Section s : sections) {
            count += s.adapter.getViewTypeCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] place = locate(position);
        if (place[1] < 0) return 0;
        // Row types are offset so that sections never collide: if section 0 has 2 types, section
        // 1's type 0 becomes 1 + 2 + 0 = 3.
        int type = 1;
        for (int i = 0; i < place[0]; ++i) {
            type += sections.get(i).adapter.getViewTypeCount();
        }
        return type + sections.get(place[0]).adapter.getItemViewType(place[1]);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Header rows are never enabled, so this is false and the list asks isEnabled for each
        // row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] place = locate(position);
        // Headers give false; rows use their own adapter's answer.
        return place[1] >= 0 && sections.get(place[0]).adapter.isEnabled(place[1]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] place = locate(position);
        Section s = sections.get(place[0]);
        // convertView is passed on unchanged. The distinct view types keep the list from handing a
        // header view to a row adapter, or a row view to getHeaderView.
        return place[1] < 0 ? getHeaderView(s.tag, s.title, convertView, parent)
                : s.adapter.getView(place[1], convertView, parent);
    }
}
