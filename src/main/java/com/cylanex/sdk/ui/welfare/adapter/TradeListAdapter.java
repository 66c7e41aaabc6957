/*
 * Feeds a list view with game trade listings held in memory: setDataChanged replaces or appends a
 * page and triggers a redraw, and getView inflates or recycles a row and writes the item's icon,
 * game name, server, features, pay amount, price and title into it. Rows get no click handling
 * here.
 */
package com.cylanex.sdk.ui.welfare.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylanex.sdk.core.image.ImageManagerImpl;
import com.cylanex.sdk.core.util.BigDecimalHelper;
import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.ui.data.model.GameTradeList;

import java.util.ArrayList;
import java.util.List;

public class TradeListAdapter extends BaseAdapter {

    private final List<GameTradeList> currentList = new ArrayList<>();

    /**
     * isRefresh true clears the held listings first; false appends the new page after them.
     */
    public void setDataChanged(List<GameTradeList> dataChanged, boolean isRefresh) {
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
    public GameTradeList getItem(int position) {
        return currentList.get(position);
    }

    /**
     * The position is the id, so ids shift after a refresh.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final GameTradeList item = getItem(position);
        Context context = parent.getContext();
        // Views are looked up once per inflated row and cached in its tag for recycled rows.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(ResHelper.getLayout(context, "yc_item_trade_list"), null);
            holder = new ViewHolder();
            holder.tvTitle = ResHelper.findViewById(convertView, "xt_tv_title");
            holder.ivGameIcon = ResHelper.findViewById(convertView, "xt_iv_game_icon");
            holder.ivTag = ResHelper.findViewById(convertView, "xt_iv_tag");
            holder.tvGameName = ResHelper.findViewById(convertView, "xt_tv_game_name");
            holder.tvServer = ResHelper.findViewById(convertView, "xt_tv_server");
            holder.tvSynopsis = ResHelper.findViewById(convertView, "xt_tv_synopsis");
            holder.tvCumulativeConsumption = ResHelper.findViewById(convertView, "xt_tv_cumulative_consumption");
            holder.tvPrice = ResHelper.findViewById(convertView, "xt_tv_price");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The icon and every text view are rewritten on each bind, so a recycled row shows none of
        // its previous item's text.
        ImageManagerImpl.with().bind(holder.ivGameIcon, item.getIcon());
        holder.tvGameName.setText(item.getGame_name());
        // Server and features get fixed labels, e.g. a server "S1" shows as "区服:S1".
        holder.tvServer.setText(String.format("区服:%s", item.getGame_server()));
        holder.tvSynopsis.setText(String.format("简述:%s", item.getFeatures()));
        holder.tvCumulativeConsumption.setText(item.getPayamount());
        // The price is prefixed with the symbol from BigDecimalHelper, e.g. a price "98" shows as
        // that symbol followed by 98.
        holder.tvPrice.setText(String.format("%s%s", BigDecimalHelper.getCurrencySymbol(), item.getPrice()));
        holder.tvTitle.setText(item.getTitle());
        return convertView;
    }

    /**
     * Holds a row's views, built once per inflated row.
     */
    private static class ViewHolder {

        public ImageView ivGameIcon;

        public ImageView ivTag;

        public TextView tvGameName;

        public TextView tvServer;

        public TextView tvSynopsis;

        public TextView tvCumulativeConsumption;

        public TextView tvPrice;

        public TextView tvTitle;
    }
}
