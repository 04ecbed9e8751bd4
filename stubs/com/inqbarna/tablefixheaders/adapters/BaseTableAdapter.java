/*
 * Stand-in for com.inqbarna.tablefixheaders.adapters.BaseTableAdapter of TableFixHeaders, which no
 * registry here serves: what a TableFixHeaders asks of its data. Rows and columns count from 0;
 * row -1 is the fixed header row, column -1 the fixed first column, (-1, -1) the corner cell.
 */
package com.inqbarna.tablefixheaders.adapters;

import android.view.View;
import android.view.ViewGroup;

public abstract class BaseTableAdapter {
    public abstract int getRowCount();

    public abstract int getColumnCount();

    public abstract View getView(int row, int column, View convertView, ViewGroup parent);

    /** Width in pixels of the cells of column. */
    public abstract int getWidth(int column);

    /** Height in pixels of the cells of row. */
    public abstract int getHeight(int row);

    public abstract int getItemViewType(int row, int column);

    public abstract int getViewTypeCount();
}
