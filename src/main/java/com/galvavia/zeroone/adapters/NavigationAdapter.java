/*
 * Fills a drawer's navigation list with one TextView per string, taken from a list, a plain array
 * or a string-array resource. Every setData overload ends in the List version, which replaces the
 * data and refreshes the list. One index can be marked so that its row is drawn in grey instead of
 * white.
 */
package com.galvavia.zeroone.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvavia.zeroone.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This adapter is used for presentation of menu items by drawer navigation.
 * Each menu item is {@code TextView}
 */
public class NavigationAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private List<String> mData;
    /**
     * -1 means no row is marked, since no row has that index.
     */
    private int mIndexUntappableItem = -1;

    public NavigationAdapter(Context context) {
        mContext = context;
        mData = new ArrayList<>();
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    public void setData(List<String> data) {
        if (data != null) {
            mData = data;
        } else {
            // A null list becomes an empty one, so getCount and getView never see null.
            mData = new ArrayList<>();
        }

        notifyDataSetChanged();
    }

    public void setData(int arrayTextId) {
        // The resource id must name a string array.
        setData(mContext.getResources().getStringArray(arrayTextId));
    }

    public void setData(String[] data) {
        // Arrays.asList wraps the array rather than copying it, so the array's own elements are
        // what the rows show.
        setData(Arrays.asList(data));
    }

    public void setUntappableItemForIndex(int index) {
        // Does not refresh the list; the grey colour appears the next time rows are drawn.
        mIndexUntappableItem = index;
    }

    public int getIndexUntappableItem() {
        return mIndexUntappableItem;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        TextView tvNavigationItem;
        if (v == null) {
            // navigation_item must have a TextView root, because the inflated view is cast to one
            // directly.
            v = mLayoutInflater.inflate(R.layout.navigation_item, null);
            tvNavigationItem = (TextView) v;
        } else {
            tvNavigationItem = (TextView) v;
        }

        // The colour is set on every call because a recycled row keeps the colour of the row it
        // showed before.
        tvNavigationItem.setTextColor(mIndexUntappableItem == position ? Color.GRAY : Color.WHITE);

        tvNavigationItem.setText(mData.get(position));
        return v;
    }
}
