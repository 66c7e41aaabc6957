/*
 * Feeds gift-pack rows to a list view from an internal list that each update replaces or extends.
 * Each row shows the game icon through the image manager, the pack and game names, the content,
 * the validity window and the key. Each row also has a copy button. The copy button hands the
 * row's key to TextHelper.plainText and shows a toast from that call's completion Runnable.
 */
package com.cylanex.sdk.ui.account.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylanex.sdk.core.image.ImageManagerImpl;
import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.ui.data.model.GiftList;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的礼包列表的适配器
 */
public class GiftListAdapter extends BaseAdapter {

    private final List<GiftList> currentList = new ArrayList<>();

    /**
     * isRefresh true replaces the rows and false appends them; receive must be non-null.
     */
    public void setDataChanged(List<GiftList> receive, boolean isRefresh) {
        if (isRefresh) {
            currentList.clear();
        }
        currentList.addAll(receive);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public GiftList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        // Final so the copy listener below captures this row's item.
        final GiftList item = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(ResHelper.getLayout(context, "yc_item_my_gift"), null);
            holder = new ViewHolder();
            holder.icon = ResHelper.findViewById(convertView, "xt_iv_gift_icon");
            holder.name = ResHelper.findViewById(convertView, "xt_tv_gift_name");
            holder.gameName = ResHelper.findViewById(convertView, "xt_tv_gift_game_name");
            holder.content = ResHelper.findViewById(convertView, "xt_tv_gift_content");
            holder.time = ResHelper.findViewById(convertView, "xt_tv_gift_time");
            holder.code = ResHelper.findViewById(convertView, "xt_tv_gift_code");
            holder.copy = ResHelper.findViewById(convertView, "xt_tv_gift_copy");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Bound again on every call, reused rows included, so the icon follows the item the row
        // now shows.
        ImageManagerImpl.with().bind(holder.icon, item.getGame_icon());
        holder.name.setText(item.getName());
        holder.gameName.setText(item.getGame_name());
        holder.content.setText(item.getContent());
        holder.time.setText(String.format("有效期:%s至%s", item.getStarttime(), item.getEndtime()));
        holder.code.setText(String.format("礼包码:%s", item.getKey()));
        // A new listener replaces the old one on each bind. A reused row therefore copies the key
        // of its current item, not the one it was first inflated for.
        holder.copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextHelper.plainText(item.getKey(), new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.show("礼包码复制成功!");
                    }
                });
            }
        });
        return convertView;
    }

    public static class ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView gameName;
        public TextView content;
        public TextView time;
        public TextView code;
        public TextView copy;
    }
}
