/*
 * Feeds a list view with gift pack rows, split into recharge gifts followed by free gifts, each
 * group opened by a section title. setDataChanged replaces or appends the items and recounts both
 * groups, and getView uses those counts to decide which row carries a title, then binds icon,
 * name, content, the receive or copy button, and a progress bar built from the remaining-share
 * text. Tapping the receive button passes the gift to the consumer from setOnReceiveCallback, and
 * after a claim notifyDataChanged marks the gift received and stores its key.
 */
package com.cylanex.sdk.ui.welfare.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylanex.sdk.core.callback.OnConsumer;
import com.cylanex.sdk.core.image.ImageManagerImpl;
import com.cylanex.sdk.core.util.BigDecimalHelper;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.widget.ProgressDrawable;
import com.cylanex.sdk.ui.data.model.GiftList;

import java.util.ArrayList;
import java.util.List;

public class GiftListAdapter extends BaseAdapter {

    private final List<GiftList> currentList = new ArrayList<>();

    private OnConsumer<GiftList> onReceiveCallback;

    public void setOnReceiveCallback(OnConsumer<GiftList> callback) {
        this.onReceiveCallback = callback;
    }

    /**
     * Both counts cover the whole held list and are recomputed on every setDataChanged; getView
     * reads them to place the section titles.
     */
    private int freeGiftCount = 0;
    private int rechargeGiftCount = 0;

    /**
     * The counts are recomputed after adding, so an appended page changes them too; the free count
     * is simply all items minus recharge items.
     */
    public void setDataChanged(List<GiftList> dataChanged, boolean isRefresh) {
        if (isRefresh) {
            currentList.clear();
        }
        currentList.addAll(dataChanged);
        rechargeGiftCount = getRechargeGiftCount();
        freeGiftCount = currentList.size() - rechargeGiftCount;
        LogHelper.d("充值礼包个数：" + rechargeGiftCount + "\t免费礼包个数：" + freeGiftCount);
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
        ViewHolder viewHolder;
        final GiftList item = getItem(position);
        Context context = parent.getContext();
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(ResHelper.getLayout(context, "yc_item_gift"), null);
            viewHolder = new ViewHolder();
            viewHolder.tvTitle = ResHelper.findViewById(convertView, "xt_tv_title");
            viewHolder.ivGameIcon = ResHelper.findViewById(convertView, "xt_gift_icon");
            viewHolder.tvGiftName = ResHelper.findViewById(convertView, "xt_gift_name");
            viewHolder.tvGiftContent = ResHelper.findViewById(convertView, "xt_gift_content");
            viewHolder.tvGiftReceive = ResHelper.findViewById(convertView, "xt_gift_receive");
            viewHolder.tvGiftLast = ResHelper.findViewById(convertView, "xt_gift_last");
            viewHolder.tvGiftCopy = ResHelper.findViewById(convertView, "xt_gift_copy");
            viewHolder.xt_rl_view = ResHelper.findViewById(convertView, "xt_rl_view");
            viewHolder.progress = ResHelper.findViewById(convertView, "xt_gift_progress");
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Index of the first free gift; recharge gifts come first in the list
        int firstFreeGiftPosition = 0;
        // With 3 recharge and 4 free gifts the size is 7, so the first free gift sits at 7 - 4 =
        // 3; when every gift is free the index stays 0.
        if (currentList.size() > freeGiftCount) {
            firstFreeGiftPosition = currentList.size() - freeGiftCount;
        }
        // Position 0 gets the recharge title only if it is a recharge gift, and the computed first
        // free index gets the free title only if that item is free; every other row hides the
        // title, which also clears it on recycled rows.
        if (rechargeGiftCount > 0 && position == 0 && item.isRecharge()) {
            viewHolder.tvTitle.setText("充值礼包");
            viewHolder.tvTitle.setVisibility(View.VISIBLE);
        } else if (freeGiftCount > 0 && position == firstFreeGiftPosition && !item.isRecharge()) {
            viewHolder.tvTitle.setText("免费礼包");
            viewHolder.tvTitle.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tvTitle.setVisibility(View.GONE);
        }

        ImageManagerImpl.with().bind(viewHolder.ivGameIcon, item.getGame_icon());
        // gift_status 1 swaps the receive button for the copy button and 0 does the reverse;
        // INVISIBLE keeps the hidden button's space so the row layout does not shift.
        if (item.getGift_status() == 1) {
            // 已领取
            viewHolder.tvGiftReceive.setVisibility(View.INVISIBLE);
            viewHolder.tvGiftCopy.setVisibility(View.VISIBLE);
        } else if (item.getGift_status() == 0) {
            // 未领取
            viewHolder.tvGiftReceive.setVisibility(View.VISIBLE);
            viewHolder.tvGiftCopy.setVisibility(View.INVISIBLE);
        }
        viewHolder.tvGiftName.setText(item.getName());
        viewHolder.tvGiftContent.setText(item.getContent());
        // A new drawable with radius 2 is built on each bind and set as the progress view's
        // background.
        ProgressDrawable progressDrawable = new ProgressDrawable();
        progressDrawable.setRadius(context, 2);
        // Drops the last character, e.g. "80%" becomes "80", and the integer part of the number
        // BigDecimalHelper builds from it becomes the progress.
        String surplus = item.getSurplus();
        if (item != null && TextHelper.isNotEmpty(surplus)) {
            surplus = surplus.substring(0, surplus.length() - 1);
        }
        progressDrawable.setProgress(BigDecimalHelper.format(surplus).intValue());
        viewHolder.progress.setBackground(progressDrawable);
        // The full surplus text is shown with its characters from index 2 onward coloured;
        // Math.min keeps the start inside strings shorter than 2, so an empty surplus gives an
        // empty span.
        SpannableString spannableString = new SpannableString(TextHelper.isNotEmpty(item.getSurplus()) ? item.getSurplus() : "");
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffb500")), Math.min(2, spannableString.length()), spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        viewHolder.tvGiftLast.setText(spannableString);

        // Rebound each bind so it captures this row's gift; it sits on the receive button, which
        // is shown for gift_status 0.
        viewHolder.tvGiftReceive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onReceiveCallback != null) {
                    onReceiveCallback.accept(item);
                }
            }
        });
        return convertView;
    }

    /**
     * Counts recharge gifts anywhere in the list, regardless of position.
     */
    private int getRechargeGiftCount() {
        int count = 0;
        for (GiftList giftList : currentList) {
            if (giftList.isRecharge()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Holds a row's views, filled once per inflated row and kept in its tag.
     */
    public static class ViewHolder {

        public ImageView ivGameIcon;

        public TextView tvGiftName;

        public TextView tvGiftContent;

        public TextView tvGiftReceive;

        public TextView tvGiftLast;

        public TextView tvGiftCopy;

        public View progress;

        public TextView tvTitle;

        public RelativeLayout xt_rl_view;
    }

    /**
     * Finds the first held gift with the same id, marks it received and copies the key from data,
     * then redraws; with no match the list and view stay untouched.
     */
    public void notifyDataChanged(GiftList data) {
        for (int i = 0; i < currentList.size(); i++) {
            if (currentList.get(i).getId() == data.getId()) {
                currentList.get(i).setGift_status(1);
                currentList.get(i).setKey(data.getKey());
                notifyDataSetChanged();
                break;
            }
        }
    }
}
