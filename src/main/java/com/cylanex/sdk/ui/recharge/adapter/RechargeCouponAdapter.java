/*
 * Backs a list of recharge coupons. setDataChanged copies the caller's list into an internal list
 * and refreshes the view, and getView binds each coupon to a recycled row whose views are looked
 * up by resource name through ResHelper. Each row shows a checked or unchecked icon taken from the
 * coupon's selected flag, the amount and the minimum spend with their last three characters cut
 * off, the description, and the expiry.
 */
package com.cylanex.sdk.ui.recharge.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.ui.data.model.RechargeOrderCouponList;

import java.util.ArrayList;
import java.util.List;

public class RechargeCouponAdapter extends BaseAdapter{

    /**
     * The adapter owns this list and refills it in setDataChanged, so later adds or removes on the
     * caller's list do not change the rows.
     */
    private final List<RechargeOrderCouponList> currentList = new ArrayList<>();

    /**
     * Clearing before adding means each call replaces the rows rather than appending to them.
     */
    public void setDataChanged(List<RechargeOrderCouponList> dataChanged) {
        currentList.clear();
        currentList.addAll(dataChanged);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public RechargeOrderCouponList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids do not stay with a coupon across setDataChanged
        // calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Context context = parent.getContext();
        RechargeOrderCouponList item = getItem(position);

        ViewHolder holder;
        // Views are looked up once per inflated row and cached in a ViewHolder stored as the row's
        // tag, and recycled rows read them back from the tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(ResHelper.getLayout(context,"yc_item_recharge_coupon"), null);
            holder = new ViewHolder();
            holder.xt_root_layout = ResHelper.findViewById(convertView,"xt_root_layout");
            holder.xt_text_view = ResHelper.findViewById(convertView,"xt_text_view");
            holder.xt_tv_voucher_name = ResHelper.findViewById(convertView,"xt_tv_voucher_name");
            holder.xt_iv_check_tag = ResHelper.findViewById(convertView,"xt_iv_check_tag");
            holder.xt_tv_jian = ResHelper.findViewById(convertView,"xt_tv_jian");
            holder.xt_tv_man = ResHelper.findViewById(convertView,"xt_tv_man");
            holder.xt_effective_time = ResHelper.findViewById(convertView,"xt_effective_time");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 优惠卷是否选中状态
        boolean selected = item.isSelected();
        // Both branches set the icon, so a recycled row never keeps the previous coupon's check
        // state.
        if (selected) {
            holder.xt_iv_check_tag.setImageResource(ResHelper.getDrawableId(context, "yc_icon_check_selected"));
        } else {
            holder.xt_iv_check_tag.setImageResource(ResHelper.getDrawableId(context,"yc_icon_check_not_selected"));
        }


        String amount = item.getAmount();
        // Drops the last three characters, so "10.00" becomes "10"; a null amount is passed to
        // setText unchanged.
        if(amount != null){
            amount = amount.substring(0,amount.length()-3);
        }
        holder.xt_tv_jian.setText(amount);

        holder.xt_tv_voucher_name.setText(item.getDesc());
        holder.xt_effective_time.setText("有效期:"+item.getExpire());
        String startfee = item.getStartFee();
        // Uses the same trimming as the amount, so "100.00" shows as 满100可用; with no start fee the
        // text is cleared so a recycled row does not show an old value.
        if(startfee != null){
            startfee = startfee.substring(0,startfee.length()-3);
            holder.xt_tv_man.setText("满"+startfee+"可用");
        } else {
            holder.xt_tv_man.setText("");
        }

        return convertView;
    }

    private static class ViewHolder {
        public RelativeLayout xt_root_layout;
        public TextView xt_text_view;

        public TextView xt_tv_voucher_name;

        public TextView xt_tv_man;
        public TextView xt_tv_jian;
        public TextView xt_effective_time;
        public ImageView xt_iv_check_tag;

    }
}
