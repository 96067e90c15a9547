/*
 * Shows a list of Language objects as single text rows for a spinner-style widget, labelling each
 * row with the object's toString.
 */
package com.galvavia.zeroone.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.models.Language;

import java.util.ArrayList;

public class SelectLanguagesAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<Language> mLanguages;

    public SelectLanguagesAdapter(Context context, ArrayList<Language> langs) {
        mInflater = LayoutInflater.from(context);

        // A null list becomes an empty one so getCount returns 0; otherwise the caller's own list
        // is kept, so later changes to it show up here.
        mLanguages = new ArrayList<>();
        if (langs != null)
            mLanguages = langs;
    }

    @Override
    public int getCount() {
        return mLanguages.size();
    }

    @Override
    public Language getItem(int position) {
        return mLanguages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        TextView tv;

        // A recycled row is reused as is; the spinner_item layout must have a TextView root for
        // either cast to hold.
        if (view == null)
            tv = (TextView) mInflater.inflate(R.layout.spinner_item, viewGroup, false);
        else
            tv = (TextView) view;

        tv.setText(getItem(position).toString());

        return tv;
    }
}
