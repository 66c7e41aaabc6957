/*
 * Feeds QuestionList items to a list view, one text row per question title. setDataChanged either
 * replaces or appends to the adapter's own list and then asks the view to redraw.
 */
package com.cylanex.sdk.ui.service.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.ui.data.model.QuestionList;

import java.util.ArrayList;
import java.util.List;

/**
 * 常见问题列表的适配器
 */
public class QuestionListAdapter extends BaseAdapter {

    /**
     * The adapter owns this list, and callers change it only through setDataChanged.
     */
    private final List<QuestionList> currentList = new ArrayList<>();

    /**
     * With isRefresh false, the new items are appended after the current ones, which supports
     * loading further pages. With true, the list is cleared first.
     */
    public void setDataChanged(List<QuestionList> other, boolean isRefresh) {
        if (isRefresh) {
            currentList.clear();
        }
        currentList.addAll(other);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public QuestionList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift whenever the list is refreshed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is given. The layout's root must be a TextView,
        // because the row is cast to one.
        if (convertView == null) {
            Context context = parent.getContext();
            convertView = LayoutInflater.from(context).inflate(ResHelper.getLayout(context, "yc_item_question_list"), null);
        }
        ((TextView) convertView).setText(getItem(position).getTitle());
        return convertView;
    }
}
