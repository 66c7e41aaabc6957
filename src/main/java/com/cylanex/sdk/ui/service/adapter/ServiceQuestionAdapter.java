/*
 * Feeds ServiceQuestion items to a list view, one text row per category name. Each setDataChanged
 * call replaces the whole list and then asks the view to redraw.
 */
package com.cylanex.sdk.ui.service.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.ui.data.model.ServiceQuestion;

import java.util.ArrayList;
import java.util.List;

/**
 * 常见问题分类的适配器
 */
public class ServiceQuestionAdapter extends BaseAdapter {

    private final List<ServiceQuestion> currentList = new ArrayList<>();

    /**
     * Clears before adding, so unlike QuestionListAdapter this adapter never appends.
     */
    public void setDataChanged(List<ServiceQuestion> other) {
        currentList.clear();
        currentList.addAll(other);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public ServiceQuestion getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is given. The inflated root must be a TextView,
        // because it is cast to one.
        if (convertView == null) {
            Context context = parent.getContext();
            convertView = LayoutInflater.from(context).inflate(ResHelper.getLayout(context, "yc_item_service_question"), null);
        }
        ((TextView) convertView).setText(getItem(position).getName());
        return convertView;
    }
}
