/*
 * Feeds a list view with rebate activity rows kept in an in-memory list that callers fill through
 * setDataChanged, which either replaces or appends a page and then asks the view to redraw.
 * getView inflates or recycles a row, then derives three things from each item: the label and
 * background of the apply button from pid_type, the in-progress or ended status from activity_time
 * and the end time compared with now, and whether the button is enabled. A tap on the button hands
 * the row's item to the consumer set through setOnRebateApplyCallbacks.
 */
package com.cylanex.sdk.ui.welfare.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylanex.sdk.core.callback.OnConsumer;
import com.cylanex.sdk.core.content.ContextCompat;
import com.cylanex.sdk.core.util.DateHelper;
import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.ui.data.model.RebateActivityList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivityListAdapter extends BaseAdapter {

    private final List<RebateActivityList> currentList = new ArrayList<>();

    /**
     * Read at click time rather than at bind time, so it may be set before or after rows are
     * shown; while it is null, taps do nothing.
     */
    private OnConsumer<RebateActivityList> onRebateApplyCallbacks;

    public void setOnRebateApplyCallbacks(OnConsumer<RebateActivityList> onRebateApplyCallbacks) {
        this.onRebateApplyCallbacks = onRebateApplyCallbacks;
    }

    /**
     * With isRefresh true the held list is replaced; with false the new page is appended after the
     * items already held. The redraw happens in both cases.
     */
    public void setDataChanged(List<RebateActivityList> dataChanged, boolean isRefresh) {
        if (isRefresh) {
            currentList.clear();
        }
        currentList.addAll(dataChanged);
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public RebateActivityList getItem(int position) {
        return currentList.get(position);
    }

    /**
     * The position doubles as the id, so ids are not stable once the list is refreshed or
     * reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        Context context = parent.getContext();
        RebateActivityList item = getItem(position);
        // Only a freshly inflated row looks up its views; the holder is stored as the tag so
        // recycled rows skip the lookups, and the else branch relies on every row having been
        // tagged here.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(ResHelper.getLayout(context, "yc_item_activity_list"), null);
            viewHolder = new ViewHolder();
            viewHolder.txtActivityStatus = ResHelper.findViewById(convertView, "txtActivityStatus");
            viewHolder.txtActivityTitle = ResHelper.findViewById(convertView, "txtActivityTitle");
            viewHolder.txtApplyType = ResHelper.findViewById(convertView, "txtApplyType");
            viewHolder.ac_iv_item_dot = ResHelper.findViewById(convertView, "ac_iv_item_dot");
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // pid_type 0 gets the "apply for rebate" label on the accent background; any other value
        // gets "automatic rebate" on the plain item background. Both branches set the background
        // because the row may be recycled from the other kind.
        if (item.getPid_type() == 0) {
            viewHolder.txtApplyType.setText("申请返利");
            viewHolder.txtApplyType.setBackground(ContextCompat.getDrawable(context, ResHelper.getDrawableId(context, "yc_draw_accent_button")));
        } else {
            viewHolder.txtApplyType.setText("自动返利");
            viewHolder.txtApplyType.setBackground(ContextCompat.getDrawable(context, ResHelper.getDrawableId(context, "yc_draw_item_background")));
        }


        // Falls back to 0 when the helper returns no date.
        Date currentDate = DateHelper.findDateByTimestamp(String.valueOf(System.currentTimeMillis()));
        long currentTimeMillis;
        if (currentDate != null) {
            currentTimeMillis = currentDate.getTime();
        } else {
            currentTimeMillis = 0;
        }


        // When the helper returns null for the end time it becomes 0, so with activity_time 0 the
        // row reads as ended, since 0 is not greater than a current time of 0 or more.
        Date endDate = DateHelper.findDateByTimestamp(item.getEndtime());
        long endTimeMillis;
        if (endDate != null) {
            endTimeMillis = endDate.getTime();
        } else {
            endTimeMillis = 0;
        }
        // Only activity_time 0 looks at the end time; any other value shows "in progress"
        // regardless of it. Example: an end time one hour ahead gives "in progress", one hour past
        // gives "ended".
        if (item.getActivity_time() == 0) {
            if (endTimeMillis > currentTimeMillis)
                viewHolder.txtActivityStatus.setText("进行中");
            else viewHolder.txtActivityStatus.setText("已结束");
        } else {
            viewHolder.txtActivityStatus.setText("进行中");
        }
        // The apply button is enabled only for pid_type 0 rows that are open: activity_time 1, or
        // activity_time 0 with an end time still ahead. A row with activity_time 2 thus reads "in
        // progress" but keeps the button disabled.
        if (item.getPid_type() == 0) {
            boolean isActive = item.getActivity_time() == 1 || (item.getActivity_time() == 0 && endTimeMillis > currentTimeMillis);
            viewHolder.txtApplyType.setEnabled(isActive);
        } else {
            viewHolder.txtApplyType.setEnabled(false);
        }
        // Without a type name the title stands alone; otherwise it reads title|type name, e.g.
        // "Weekend event|Top-up".
        if (TextUtils.isEmpty(item.getType_name())) {
            viewHolder.txtActivityTitle.setText(item.getTitle());
        } else {
            viewHolder.txtActivityTitle.setText(String.format("%s|%s", item.getTitle(), item.getType_name()));
        }
        // Set on every bind, so a recycled row's button reports the item now at this position, not
        // the one it first showed.
        viewHolder.txtApplyType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRebateApplyCallbacks != null) {
                    onRebateApplyCallbacks.accept(item);
                }
            }
        });
        return convertView;
    }

    /**
     * Caches a row's views; one is created per inflated row and kept in that row's tag.
     */
    private static class ViewHolder {

        public TextView txtActivityTitle;

        private TextView txtActivityStatus;

        public TextView txtApplyType;
        public ImageView ac_iv_item_dot;
    }
}
