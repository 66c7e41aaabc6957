/*
 * Shows developer replies to player comments in a list, with the same replace-or-append data
 * handling and ViewHolder row reuse as the other message adapters. Each row shows the original
 * message and its time, shows the reply line only when reply text exists, colors both texts by
 * read state, and labels the entry as replied or not from its status field.
 */
package com.cylanex.sdk.ui.message.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.ui.data.model.CommentMessageList;

import java.util.ArrayList;
import java.util.List;

public class CommentMessageAdapter extends BaseAdapter {

    /**
     * Backing data for all adapter queries; only setDataChanged modifies it.
     */
    private final List<CommentMessageList> currentList = new ArrayList<>();

    public void setDataChanged(List<CommentMessageList> other) {
        setDataChanged(other, true);
    }

    /**
     * 设置回复消息列表数据
     *
     * @param other 实际数据
     */
    public void setDataChanged(List<CommentMessageList> other, boolean isRefresh) {
        // True drops the old entries before adding; false appends the new page after them.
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
    public CommentMessageList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id only identifies an entry until the next refresh.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        CommentMessageList item = getItem(position);

        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // The layout is found by resource name and inflated with no parent; the holder is
            // stored in the tag below so later recycles skip the view lookups.
            convertView = inflater.inflate(ResHelper.getLayout(context, "yc_item_comment_message"), null);

            viewHolder = new ViewHolder();
            viewHolder.message = ResHelper.findViewById(convertView, "xt_feedback_tv_message");
            viewHolder.replyMessage = ResHelper.findViewById(convertView, "xt_feedback_tv_reply_message");
            viewHolder.status = ResHelper.findViewById(convertView, "xt_feedback_tv_status");
            viewHolder.time = ResHelper.findViewById(convertView, "xt_feedback_tv_time");

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.message.setText(item.getMessage());
        // The creation time is shown as given, without the publish-time prefix the notice and
        // activity rows add.
        viewHolder.time.setText(item.getCreateTime());
        // Visibility is set in both branches so a recycled row never keeps an earlier item's
        // reply; GONE also removes the reply line's space.
        if (!TextUtils.isEmpty(item.getReplyMessage())) {
            viewHolder.replyMessage.setText(item.getReplyMessage());
            viewHolder.replyMessage.setVisibility(View.VISIBLE);
        } else {
            viewHolder.replyMessage.setVisibility(View.GONE);
        }
        // Read state (1) against any other value picks the text color of both message and reply,
        // independent of the reply status below.
        viewHolder.message.setTextColor(item.getIsRead() == 1 ? Color.parseColor("#8a8a8a") : Color.parseColor("#f9f9f9"));
        viewHolder.replyMessage.setTextColor(item.getIsRead() == 1 ? Color.parseColor("#8a8a8a") : Color.parseColor("#f9f9f9"));

        // Status 1 shows the replied label in the same color as read text; any other value shows
        // the not-replied label in the highlight color.
        if (item.getStatus() == 1) {
            viewHolder.status.setText("已回复");
            viewHolder.status.setTextColor(Color.parseColor("#8a8a8a"));
        } else {
            viewHolder.status.setText("未回复");
            viewHolder.status.setTextColor(Color.parseColor("#0FC8C8"));
        }
        return convertView;
    }

    public static class ViewHolder {
        public TextView message;
        public TextView replyMessage;
        public TextView status;
        public TextView time;
    }
}
