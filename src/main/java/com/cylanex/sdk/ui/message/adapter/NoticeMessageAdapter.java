/*
 * Shows game notice messages in a list, built the same way as the activity adapter: setDataChanged
 * replaces or appends entries and refreshes the list, and getView fills a reused row with a
 * shortened title, description, publish time and a read or unread label. Rows come from a layout
 * resolved by name, with their text views cached in a ViewHolder in the row's tag.
 */
package com.cylanex.sdk.ui.message.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.ui.data.model.NoticeMessageList;

import java.util.ArrayList;
import java.util.List;

public class NoticeMessageAdapter extends BaseAdapter {

    /**
     * Only setDataChanged writes this list; every other method reads it by position.
     */
    private final List<NoticeMessageList> currentList = new ArrayList<>();

    public void setDataChanged(List<NoticeMessageList> other) {
        setDataChanged(other, true);
    }

    /**
     * 设置公告消息列表数据
     *
     * @param other 实际数据
     */
    public void setDataChanged(List<NoticeMessageList> other, boolean isRefresh) {
        // Refresh clears first; otherwise new entries go after the existing ones, as with paged
        // loading.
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
    public NoticeMessageList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable across refreshes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        NoticeMessageList item = getItem(position);

        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated once per new row, without a parent; recycled rows reuse the holder from
            // their tag.
            convertView = inflater.inflate(ResHelper.getLayout(context, "yc_item_notice_message"), null);

            viewHolder = new ViewHolder();
            viewHolder.title = ResHelper.findViewById(convertView, "xt_notice_tv_title");
            viewHolder.desc = ResHelper.findViewById(convertView, "xt_notice_tv_desc");
            viewHolder.time = ResHelper.findViewById(convertView, "xt_notice_tv_time");
            viewHolder.status = ResHelper.findViewById(convertView, "xt_notice_tv_status");

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        String title = item.getTitle();
        // Longer than 11 characters means the first 11 plus an ellipsis, e.g. a 20-character title
        // becomes 14 characters.
        if (title.length() > 11) {
            title = title.substring(0, 11) + "...";
        }
        viewHolder.title.setText(title);
        viewHolder.desc.setText(item.getDescription());
        viewHolder.time.setText(String.format("发布于%s", item.getCreateTime()));
        // Both branches set label and color so recycled rows never keep another item's read state.
        if (item.getIsRead() == 1) {
            viewHolder.status.setText("已读");
            viewHolder.status.setTextColor(Color.parseColor("#8a8a8a"));
        } else {
            viewHolder.status.setText("未读");
            viewHolder.status.setTextColor(Color.parseColor("#0FC8C8"));
        }
        return convertView;
    }

    public static class ViewHolder {
        public TextView title;
        public TextView desc;
        public TextView time;
        public TextView status;
    }

}
