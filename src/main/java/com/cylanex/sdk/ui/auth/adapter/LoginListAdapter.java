/*
 * Lists saved login records in the record window, and each row can delete its own record. A delete
 * removes the record from AccountManager storage and from the adapter's list, then redraws the
 * rows. When the last record is gone, the delete also dismisses the owning window.
 */
package com.cylanex.sdk.ui.auth.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.ui.auth.LoginRecordWindow;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.LoginRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录记录弹窗的适配器，行内可删除记录
 */
public class LoginListAdapter extends BaseAdapter {

    private final List<LoginRecord> currentList = new ArrayList<>();

    private final LoginRecordWindow window;

    public LoginListAdapter(LoginRecordWindow window) {
        this.window = window;
    }

    /**
     * A null list is treated as empty, so the rows are simply cleared.
     */
    public void setDataChanged(List<LoginRecord> dataChanged) {
        currentList.clear();
        if (dataChanged != null) {
            currentList.addAll(dataChanged);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public LoginRecord getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        final LoginRecord item = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(ResHelper.getLayout(context, "yc_item_login_record"), null);
            holder = new ViewHolder();
            holder.account = ResHelper.findViewById(convertView, "xt_tv_record_account");
            holder.delete = ResHelper.findViewById(convertView, "xt_iv_record_delete");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.account.setText(item.getAccount());
        // Rebound on each call, so a reused row deletes the record it currently shows.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storage is updated first. List.remove then drops the first element equal to item
                // and redraws.
                AccountManager.with().deleteRecordsById(item.getId());
                currentList.remove(item);
                notifyDataSetChanged();
                if (currentList.isEmpty()) {
                    window.dismiss();
                }
            }
        });
        return convertView;
    }

    public static class ViewHolder {
        public TextView account;
        public ImageView delete;
    }
}
