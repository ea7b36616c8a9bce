/*
 * Serves a list of rows to a grid, where each row builds its own view, and doubles as a
 * fast-scroll index that maps section i to row i and back. updateRowsAndSections swaps rows and
 * section names together but does not call notifyDataSetChanged, so the caller must do that.
 */
package com.htc.album.mapview.locationtab;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.htc.album.mapview.locationtab.row.Row;

import java.util.List;

/**
 * Grid adapter of the location tabs: one row per group, each row builds its own view; one
 * fast-scroll section per row, named after its group.
 */
class LocationGroupAdapter extends BaseAdapter implements SectionIndexer {
    private List<Row> mRows;
    private String[] mSections;

    LocationGroupAdapter(List<Row> rows, String[] sections) {
        mRows = rows;
        mSections = sections;
    }

    void updateRowsAndSections(List<Row> rows, String[] sections) {
        mRows = rows;
        mSections = sections;
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public Object getItem(int position) {
        return mRows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The recycled view and the position are passed to the row, which decides how to build or
        // reuse it.
        return mRows.get(position).getView(convertView, position);
    }

    @Override
    public Object[] getSections() {
        return mSections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Clamped into 0..rows-1, e.g. section 7 with 5 rows gives 4; with no rows, max(0, -1)
        // gives 0.
        return Math.max(0, Math.min(sectionIndex, mRows.size() - 1));
    }

    @Override
    public int getSectionForPosition(int position) {
        // Clamped the same way against the number of sections, so rows past the last section map
        // to the last one.
        return Math.max(0, Math.min(position, mSections.length - 1));
    }
}
